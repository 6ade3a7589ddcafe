// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk): the future of the login and NOS upload calls.
package com.netease.nimlib.sdk;

public interface AbortableFuture<T> extends InvocationFuture<T> {
    boolean abort();
}
