/*
 * Advances the main looper's clock in exact steps with pass() to check CustomTimer's timing. A
 * repeating 100 ms timer must first tick at 100 ms on the main looper. startTimer(false) keeps its
 * running interval, startTimer(true) restarts it, and stopTimer stops all ticks. A one-shot 3000
 * ms timer ticks once with isScheduling already false, can be started again from its own callback,
 * and then stays quiet.
 */
package com.ixvenia.rejoapplication.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** CustomTimer: main-thread ticks, repeating or one-shot, restart or keep, stop. */
@RunWith(RobolectricTestRunner.class)
public class CustomTimerTest {

    @Test
    public void repeatingTimerTicksOnTheMainThreadUntilStopped() {
        CustomTimer timer = new CustomTimer(100, true);
        List<Looper> ticks = new ArrayList<>();
        timer.callBack = t -> ticks.add(Looper.myLooper());
        timer.startTimer(true);
        // Trace: at 99 ms there is no tick yet; 401 ms more reaches 500 ms, which makes five
        // ticks.
        pass(99);
        assertEquals(0, ticks.size());
        pass(401);
        assertEquals(5, ticks.size());
        assertSame(Looper.getMainLooper(), ticks.get(4));

        // a start without restart leaves the running interval as it is
        pass(50);
        // At 550 ms this keeps the 600 ms deadline, so 50 ms later the sixth tick falls.
        timer.startTimer(false);
        pass(50);
        assertEquals(6, ticks.size());
        // a restart begins the interval again
        pass(50);
        // At 650 ms the restart moves the next tick to 750 ms, so 700 ms gives none and 750 ms
        // gives the seventh.
        timer.startTimer(true);
        pass(50);
        assertEquals(6, ticks.size());
        pass(50);
        assertEquals(7, ticks.size());

        timer.stopTimer();
        assertFalse(timer.isScheduling);
        pass(1000);
        assertEquals(7, ticks.size());
    }

    @Test
    public void oneShotTicksOnceAndCanStartAgainFromItsCallback() {
        CustomTimer timer = new CustomTimer(3000, false);
        List<Boolean> schedulingInTick = new ArrayList<>();
        timer.callBack = t -> {
            // isScheduling is read inside the tick; the final check needs it false on both ticks.
            schedulingInTick.add(t.isScheduling);
            if (schedulingInTick.size() == 1) {
                // Starting again from the first tick schedules one more tick 3000 ms later, so
                // isScheduling reads true after the first pass.
                t.startTimer(false);
            }
        };
        timer.startTimer(false);
        assertTrue(timer.isScheduling);
        pass(3000);
        assertEquals(1, schedulingInTick.size());
        assertTrue(timer.isScheduling);
        pass(3000);
        assertEquals(2, schedulingInTick.size());
        assertFalse(schedulingInTick.get(0) || schedulingInTick.get(1) || timer.isScheduling);
        pass(10000);
        assertEquals(2, schedulingInTick.size());
    }

    private static void pass(long millis) {
        // Runs every main-looper task that falls due within the given time while moving the clock
        // forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
