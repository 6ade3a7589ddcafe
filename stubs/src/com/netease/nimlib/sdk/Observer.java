// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk): the observer the app registers with the
// observeX(observer, true/false) calls. The in-process service behind it is com.netease.nimlib.standin.
package com.netease.nimlib.sdk;

public interface Observer<T> {
    void onEvent(T t);
}
