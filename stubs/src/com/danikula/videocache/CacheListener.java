// Stand-in for the unserved AndroidVideoCache library's progress callback
// (com.danikula.videocache.CacheListener): how much of a URL's cache file is there, in percent.
package com.danikula.videocache;

import java.io.File;

public interface CacheListener {
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
