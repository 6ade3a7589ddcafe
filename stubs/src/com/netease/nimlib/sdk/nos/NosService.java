// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.nos): file upload to the service's store;
// answers a URL the app can load back.
package com.netease.nimlib.sdk.nos;

import com.netease.nimlib.sdk.AbortableFuture;

import java.io.File;

public interface NosService {
    AbortableFuture<String> upload(File file, String mimeType);
}
