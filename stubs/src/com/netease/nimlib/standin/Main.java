// Stand-in for the NetEase IM SDK's callback thread: every callback, observer and call event of the
// in-process IM service runs on the main looper (under Robolectric: when the main looper is idled).
package com.netease.nimlib.standin;

import android.os.Handler;
import android.os.Looper;

final class Main {
    private Main() {
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static void postDelayed(Runnable runnable, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs);
    }
}
