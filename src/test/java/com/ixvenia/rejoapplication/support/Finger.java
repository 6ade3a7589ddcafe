package com.ixvenia.rejoapplication.support;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import standin.start.Screens;

/** Test set-up: a finger tap (down, up) in the middle of a view, for rows that act on touch events. */
public final class Finger {

    private Finger() {
    }

    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        Screens.idle(100);
    }
}
