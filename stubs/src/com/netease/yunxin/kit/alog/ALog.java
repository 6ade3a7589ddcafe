// Stand-in for the unserved NetEase yunxin kit logger (com.netease.yunxin.kit.alog.ALog):
// the calls the app makes, written to android.util.Log.
package com.netease.yunxin.kit.alog;

import android.util.Log;

public final class ALog {

    private static final String DEFAULT_TAG = "ALog";

    private ALog() {
    }

    public static void d(String msg) {
        Log.d(DEFAULT_TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, String.valueOf(msg), throwable);
    }
}
