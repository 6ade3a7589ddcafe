package com.ixvenia.rejoapplication.Tools;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A timer whose callback runs on the main thread. A repeating timer ticks every interval at a
 * fixed rate until stopTimer(); a one-shot timer ticks once and can be started again, also from
 * inside its own callback. isScheduling is true from startTimer() until the timer stops.
 */
public class CustomTimer {

    public interface CustomTimerCallBack {
        void timerCallback(CustomTimer timer);
    }

    public CustomTimerCallBack callBack;
    public boolean isScheduling = false;

    private final long interval;
    private final boolean repeats;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long nextTickTime;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!isScheduling) {
                return;
            }
            if (repeats) {
                long now = SystemClock.uptimeMillis();
                nextTickTime += interval;
                // a tick that came too late does not make the next ones bunch up
                if (nextTickTime <= now) {
                    nextTickTime = now + interval;
                }
                handler.postAtTime(this, nextTickTime);
            } else {
                isScheduling = false;
            }
            CustomTimerCallBack cb = callBack;
            if (cb != null) {
                cb.timerCallback(CustomTimer.this);
            }
        }
    };

    public CustomTimer(long intervalMillis, boolean repeats) {
        this.interval = Math.max(1, intervalMillis);
        this.repeats = repeats;
    }

    /**
     * Starts the timer; the first tick comes one interval later. With restart true a running
     * timer starts its interval over, with false a running timer is left as it is.
     */
    public void startTimer(boolean restart) {
        if (isScheduling && !restart) {
            return;
        }
        handler.removeCallbacks(tick);
        isScheduling = true;
        nextTickTime = SystemClock.uptimeMillis() + interval;
        handler.postAtTime(tick, nextTickTime);
    }

    public void stopTimer() {
        isScheduling = false;
        handler.removeCallbacks(tick);
    }
}
