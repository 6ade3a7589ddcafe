// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk): the handle an asynchronous service call
// returns; the callback set on it runs on the main looper once the in-process service answers.
package com.netease.nimlib.sdk;

public interface InvocationFuture<T> {
    void setCallback(RequestCallback<T> callback);
}
