package com.ixvenia.rejoapplication.support;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import com.ixvenia.rejoapplication.R;

import standin.start.Screens;
import standin.toy.ToyDevice;

/**
 * Test set-up: pairs a powered-on toy as a user does (a Home tile tapped with no device current
 * opens AddDeviceActivity, where the user taps the toy's row once the scan shows it), a finger on
 * the app's sliders, and the levels a toy has heard.
 */
public final class Pairing {

    private Pairing() {
    }

    /** Taps the Home tile (main is MainActivity), then the row whose name starts with displayName. */
    public static Activity pairFrom(Activity main, int tileId, String displayName) throws Exception {
        main.findViewById(tileId).performClick();
        Activity add = Screens.next();
        RecyclerView list = add.findViewById(R.id.recycle_view);
        assertTrue(displayName + " not found", Screens.waitFor(() -> row(list, displayName) != null, 5000));
        row(list, displayName).findViewById(R.id.connect_btn).performClick();
        Screens.idle(100);
        return add;
    }

    /** Powers on a new toy, pairs it from the Home tile (or Home's connect button) and returns it. */
    public static ToyDevice pairNew(Activity main, int tileId, String name, int deviceId) throws Exception {
        ToyDevice toy = new ToyDevice(name, deviceId, 80);
        toy.powerOn();
        assertTrue("pairing did not finish", pairFrom(main, tileId, name).isFinishing());
        return toy;
    }

    private static View row(RecyclerView list, String displayName) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.device_name);
            if (name != null && name.getText().toString().startsWith(displayName)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** A finger on the slider track (a child of target) at this fraction of its height from the top. */
    public static void touch(View target, View track, float fromTop, int action) {
        int[] targetAt = new int[2];
        int[] trackAt = new int[2];
        target.getLocationInWindow(targetAt);
        track.getLocationInWindow(trackAt);
        float x = trackAt[0] - targetAt[0] + track.getWidth() / 2f;
        float y = trackAt[1] - targetAt[1] + track.getHeight() * fromTop;
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Lets this much time pass in 10 ms steps. Where a screen animates without end the tests pause
     * Robolectric's Choreographer; each idle then jumps the clock to its end, so the app's timers
     * need the steps to tick at their rate.
     */
    public static void pass(long millis) {
        for (long done = 0; done < millis; done += 10) {
            Screens.idle(10);
        }
    }

    /** The levels (A) the toy has heard since its frame number from, in order, a level heard again at once left out. */
    public static List<Integer> levelsSince(ToyDevice toy, int from) {
        List<Integer> levels = new ArrayList<>();
        for (ToyDevice.Frame frame : toy.getFrames().subList(from, toy.getFrames().size())) {
            if (levels.isEmpty() || levels.get(levels.size() - 1) != frame.levelA) {
                levels.add(frame.levelA);
            }
        }
        return levels;
    }
}
