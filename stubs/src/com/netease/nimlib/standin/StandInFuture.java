// Stand-in for the NetEase IM SDK's InvocationFuture/AbortableFuture: holds the service's answer and
// hands it to the callback on the main looper (200 -> onSuccess, an exception -> onException, any
// other code -> onFailed); once aborted, no callback runs.
package com.netease.nimlib.standin;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.ResponseCode;

public class StandInFuture<T> implements AbortableFuture<T> {
    private RequestCallback<T> callback;
    private boolean done;
    private int code;
    private T result;
    private Throwable exception;

    static <T> StandInFuture<T> answered(int code, T result) {
        StandInFuture<T> future = new StandInFuture<>();
        future.complete(code, result, null);
        return future;
    }

    static <T> StandInFuture<T> succeeded(T result) {
        return answered(ResponseCode.RES_SUCCESS, result);
    }

    static <T> StandInFuture<T> failed(int code) {
        return answered(code, null);
    }

    @Override
    public synchronized void setCallback(RequestCallback<T> callback) {
        this.callback = callback;
        if (done) {
            deliver();
        }
    }

    @Override
    public synchronized boolean abort() {
        boolean aborted = !done;
        done = true;
        callback = null;
        return aborted;
    }

    synchronized void complete(int code, T result, Throwable exception) {
        if (done) {
            return;
        }
        this.done = true;
        this.code = code;
        this.result = result;
        this.exception = exception;
        if (callback != null) {
            deliver();
        }
    }

    private void deliver() {
        final RequestCallback<T> target = callback;
        callback = null;
        if (target == null) {
            return;
        }
        final int code = this.code;
        final T result = this.result;
        final Throwable exception = this.exception;
        Main.post(() -> {
            if (exception != null) {
                target.onException(exception);
            } else if (code == ResponseCode.RES_SUCCESS) {
                target.onSuccess(result);
            } else {
                target.onFailed(code);
            }
        });
    }
}
