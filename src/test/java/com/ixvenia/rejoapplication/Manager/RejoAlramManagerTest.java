/*
 * Checks how RejoAlramManager schedules alarms with the system AlarmManager, read back through
 * Robolectric's shadow. alarm inserts an AlramInfo into alram_table.db and returns it. scheduled
 * asserts that exactly one alarm is pending and returns its trigger time. The first test expects
 * an alarm set an hour in the past and one set an hour ahead each to be scheduled at its own
 * stored time. The second test fires the pending alarm of a today-only and a tomorrow-only alarm,
 * expecting a dialog only for today's and the next alarm a day later in both cases.
 */
package com.ixvenia.rejoapplication.Manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.ixvenia.rejoapplication.Adapters.AddTimingAdapter;
import com.ixvenia.rejoapplication.DBHelper.AlramDBHelper;
import com.ixvenia.rejoapplication.DataModels.AlramInfo;
import com.ixvenia.rejoapplication.Dialog.AlramDialogActivity;
import com.ixvenia.rejoapplication.Tools.FileUtil;
import com.ixvenia.rejoapplication.Tools.RejoEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import standin.media.Speaker;
import standin.start.Screens;

/** When alarms are set and on which days they ring. */
@RunWith(RobolectricTestRunner.class)
public class RejoAlramManagerTest {

    /** An alarm without repeat days rings only on its stored date: it is set for that very date. */
    @Test
    public void oneOffAlarmIsSetForTheDateItKeeps() {
        Application app = Screens.prepare();
        RejoAlramManager.getInstance().setContext(app);
        AddTimingAdapter picker = new AddTimingAdapter(app);
        // Uses one past time and one future time. Even the past one must be set for its stored
        // date and not moved to the next day.
        for (int hours : new int[]{-1, 1}) {
            Calendar at = Calendar.getInstance();
            at.add(Calendar.HOUR_OF_DAY, hours);
            // The time passes through AddTimingAdapter's setTime and getTime, so the stored value
            // is the one the picker produces.
            picker.setTime(at.getTimeInMillis() / 1000);
            // hours + 2 gives ids ending in 1 and 3, so the two alarms never share an id.
            AlramInfo info = alarm(app, "17000000000" + (hours + 2), "Once", picker.getTime(), null);
            RejoAlramManager.getInstance().addAlram(info);
            // localTime is in seconds and triggerAtTime is in milliseconds. Both are reduced to
            // whole minutes, so stray seconds do not matter.
            assertEquals(info.localTime / 60, scheduled(app) / 60000);
            // Cancelling before the next round keeps scheduled's one-alarm check valid.
            RejoAlramManager.getInstance().cancelAlram(info);
        }
    }

    /** A repeating alarm rings on its week days only, and after its time it is set again for the next day. */
    @Test
    public void repeatingAlarmRingsOnItsDaysAndIsSetAgain() throws Exception {
        Application app = Screens.prepare();
        Speaker.install();
        // the app hands its main screen to the alarm manager
        RejoAlramManager.getInstance().setContext(Robolectric.buildActivity(Activity.class).setup().get());
        // Puts a sound file under the name bell.m4a, which is the fileName alarm() gives every
        // AlramInfo.
        Files.copy(new File(System.getProperty("standin.data"), "backend/music/morning-bell.wav").toPath(),
                new File(FileUtil.getFilePath(app, "bell.m4a")).toPath());
        Calendar now = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so today is 0 to 6. Below, (today + 1) % 7 wraps
        // Saturday's 6 to 0.
        int today = now.get(Calendar.DAY_OF_WEEK) - 1;
        AlramInfo onToday = alarm(app, "1700000000021", "Today", now.getTimeInMillis() / 1000,
                Collections.singletonList(String.valueOf(today)));
        AlramInfo onTomorrow = alarm(app, "1700000000022", "Tomorrow", now.getTimeInMillis() / 1000,
                Collections.singletonList(String.valueOf((today + 1) % 7)));
        ShadowAlarmManager clock = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // The tomorrow-only alarm goes first, so a dialog seen later can only come from today's
        // alarm.
        for (AlramInfo info : new AlramInfo[]{onTomorrow, onToday}) {
            RejoAlramManager.getInstance().addAlram(info);
            // Fires the single pending alarm at once instead of waiting for its time.
            clock.fireAlarm(clock.getScheduledAlarms().get(0));
            Screens.idle(100);
            Intent dialog = shadowOf(app).getNextStartedActivity();
            if (info == onToday) {
                assertEquals(AlramDialogActivity.class.getName(), dialog.getComponent().getClassName());
                assertEquals("Today", dialog.getStringExtra("name"));
            } else {
                // An alarm whose day is tomorrow, fired today, must start no dialog.
                assertNull(dialog);
            }
            Calendar tomorrow = (Calendar) now.clone();
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            // In both cases the alarm left pending is one day from now, compared to the minute.
            assertEquals(tomorrow.getTimeInMillis() / 60000, scheduled(app) / 60000);
            RejoAlramManager.getInstance().resetAlram();
            // Cancelling leaves no pending alarm, so the next round's addAlram sets the only one
            // that scheduled counts.
            RejoAlramManager.getInstance().cancelAlram(info);
        }
    }

    private static AlramInfo alarm(Application app, String id, String name, long localTime, List<String> days) {
        AlramInfo info = new AlramInfo();
        info.alramId = id;
        info.name = name;
        info.localTime = localTime;
        info.weekDays = days;
        info.noticeWhenMissed = 1;
        info.alramType = RejoEnum.AlramType.AlramTypeSound;
        info.fileName = "bell.m4a";
        info.duration = 2;
        new AlramDBHelper(app, "alram_table.db").insert(info);
        return info;
    }

    /** When the one alarm set goes off. */
    private static long scheduled(Application app) {
        // Fails when zero or several alarms are pending, so every check reads one definite time.
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        return alarms.get(0).triggerAtTime;
    }
}
