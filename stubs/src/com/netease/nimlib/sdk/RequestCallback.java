// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk): the result callback of every
// InvocationFuture. The stand-in calls it on the main looper.
package com.netease.nimlib.sdk;

public interface RequestCallback<T> {
    void onSuccess(T param);

    void onFailed(int code);

    void onException(Throwable exception);
}
