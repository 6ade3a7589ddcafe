package com.ixvenia.rejoapplication.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import standin.start.Screens;

/**
 * Test set-up for the device tests: Main's Home shown (support/Pairing pairs a toy from it), and what a
 * finger does on views that only listen to touches.
 */
final class DeviceSteps {

    private DeviceSteps() {
    }

    static Activity home() throws Exception {
        return Screens.show(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** A finger held on the view past the long-press time, then lifted. */
    static void longPress(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        Screens.idle(ViewConfiguration.getLongPressTimeout() + 100);
        long up = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, up, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The row a list shows at this adapter position. */
    static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            // not laid out yet, or below the screen: scroll to it
            list.scrollToPosition(position);
            Screens.idle(50);
            holder = list.findViewHolderForAdapterPosition(position);
        }
        if (holder == null) {
            throw new AssertionError("no row at " + position);
        }
        return holder.itemView;
    }

    /** The next activity the app started, brought up; its controller, so a test can let the user leave it. */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> nextControlled() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The user leaves the screen (back): it finishes and the system takes it down. */
    static void leave(ActivityController<Activity> screen) {
        screen.get().finish();
        screen.pause().stop().destroy();
        Screens.idle(100);
    }

    private static final Map<Activity, Object[]> openedFor = new HashMap<>();

    /** The screen the parent started for a result, brought up. */
    @SuppressWarnings("unchecked")
    static Activity openedFor(Activity parent) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        if (started == null) {
            throw new AssertionError("nothing was started for a result");
        }
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<Activity> type = (Class<Activity>) Class.forName(started.intent.getComponent().getClassName());
        Activity child = Robolectric.buildActivity(type, started.intent).setup().get();
        openedFor.put(child, new Object[]{parent, started.intent});
        return child;
    }

    /** The screen finished: the system hands its result to the screen that started it. */
    static void handBack(Activity child) {
        if (!child.isFinishing()) {
            throw new AssertionError(child + " did not finish");
        }
        Object[] opened = openedFor.remove(child);
        shadowOf((Activity) opened[0]).receiveResult((Intent) opened[1], shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        Screens.idle(50);
    }

    /** The phone announces the Bluetooth adapter's new state, as it does after a switch. */
    static void bluetoothStateBroadcast(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        Screens.idle(50);
    }

    /** The image resource an ImageView shows. */
    static int imageOf(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** The result a finished screen hands back. */
    static Intent resultOf(Activity child) {
        return shadowOf(child).getResultIntent();
    }

    /** What the phone's AlarmManager holds: alarm id (the intent type the app sets) to trigger time. */
    static Map<String, Long> scheduledAlarms() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        Map<String, Long> found = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            found.put(shadowOf(alarm.operation).getSavedIntent().getType(), alarm.triggerAtTime);
        }
        return found;
    }

    /** The next time the clock shows hour:minute (later today, else tomorrow), to the minute. */
    static long nextOccurrenceMinute(int hour, int minute) {
        Calendar now = Calendar.getInstance();
        Calendar at = (Calendar) now.clone();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        if (!at.after(now)) {
            at.add(Calendar.DAY_OF_MONTH, 1);
        }
        return at.getTimeInMillis() / 60000;
    }

    /** The next activity the app started, taken off the list without bringing it up, or null. */
    static Intent takeStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The activity the app started last, not yet brought up, or null. */
    static Intent peekStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }
}
