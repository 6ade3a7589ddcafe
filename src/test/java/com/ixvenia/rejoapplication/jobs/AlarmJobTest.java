/*
 * Stores two alarms directly in alram_table.db, one playing a recorded sound and one playing a
 * model, pairs a toy, and fires each alarm through the shadow AlarmManager. Each firing opens
 * AlramDialogActivity with the alarm's name. The sound alarm's frames to the toy include both
 * level 0 and level 100, and after 1.5 s its duration reads 00:01. The model alarm raises channel
 * A above zero within 2 s. The agree button brings channel A back to 0 both times. My models is
 * opened first so the model alarm's files are installed.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.widget.TextView;

import com.ixvenia.rejoapplication.DBHelper.AlramDBHelper;
import com.ixvenia.rejoapplication.DataModels.AlramInfo;
import com.ixvenia.rejoapplication.Dialog.AlramDialogActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.FileUtil;
import com.ixvenia.rejoapplication.Tools.RejoEnum;
import com.ixvenia.rejoapplication.support.Pairing;
import com.ixvenia.rejoapplication.support.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import standin.media.Speaker;
import standin.start.Screens;
import standin.toy.ToyDevice;

/** An alarm goes off: the receiver plays its recorded sound or its model to the toy and shows AlramDialogActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Speaker.ShadowSpeakerVisualizer.class)
public class AlarmJobTest {

    @Test
    public void alarmsPlayToToy() throws Exception {
        Application app = Screens.prepare();
        Speaker.install();
        Session.signedIn("rejo", false);
        // a sound recorded for an alarm earlier (the microphone stand-in keeps recordings as PCM WAV)
        Files.copy(new File(System.getProperty("standin.data"), "backend/music/pulse-beat.wav").toPath(),
                new File(FileUtil.getFilePath(app, "20260101_070000.m4a")).toPath());
        Calendar now = Calendar.getInstance();
        // The sound alarm has no repeat days (null) and a duration of 2.
        AlramInfo sound = saved(app, "1700000000011", "Get up", RejoEnum.AlramType.AlramTypeSound, "20260101_070000.m4a", "Sound 00:02", 2, null);
        // The model alarm repeats only on today's weekday: DAY_OF_WEEK runs from 1 for Sunday to 7
        // for Saturday, so subtracting 1 gives 0..6; on a Wednesday, 4 becomes "3".
        AlramInfo model = saved(app, "1700000000012", "Stretch", RejoEnum.AlramType.AlramTypeModel, "system_model_1.db", "Pulse", 10,
                Collections.singletonList(String.valueOf(now.get(Calendar.DAY_OF_WEEK) - 1)));

        Activity main = DeviceSteps.home();
        ToyDevice toy = Pairing.pairNew(main, R.id.play_now_rl, "GS22", 6);
        // My models installs the model files the model alarm plays
        main.findViewById(R.id.my_model_rl).performClick();
        DeviceSteps.leave(DeviceSteps.nextControlled());

        // The frame count is taken before firing, so levelsSince sees only what this alarm sent.
        int from = toy.getFrames().size();
        goesOff(sound.alramId);
        Activity dialog = Screens.next();
        assertTrue(dialog instanceof AlramDialogActivity);
        assertEquals("Get up", ((TextView) dialog.findViewById(R.id.dialog_name)).getText().toString());
        Screens.idle(1500);
        List<Integer> levels = Pairing.levelsSince(toy, from);
        assertTrue(levels.contains(0) && levels.contains(100));
        assertEquals("00:01", ((TextView) dialog.findViewById(R.id.dialog_duration)).getText().toString());
        dialog.findViewById(R.id.btn_agreed).performClick();
        Screens.idle(300);
        assertEquals(0, toy.getLevelA());

        goesOff(model.alramId);
        dialog = Screens.next();
        assertEquals("Stretch", ((TextView) dialog.findViewById(R.id.dialog_name)).getText().toString());
        assertTrue(Screens.waitFor(() -> toy.getLevelA() > 0, 2000));
        dialog.findViewById(R.id.btn_agreed).performClick();
        Screens.idle(300);
        assertEquals(0, toy.getLevelA());
    }

    /** The phone's alarm clock reaches the alarm's time. */
    private static void goesOff(String alramId) {
        AlarmManager alarms = (AlarmManager) Screens.prepare().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager clock = shadowOf(alarms);
        for (ShadowAlarmManager.ScheduledAlarm alarm : clock.getScheduledAlarms()) {
            // Alarms are matched on the saved intent's type, which carries the alramId, so only
            // the named alarm fires even when both are scheduled.
            if (alramId.equals(shadowOf(alarm.operation).getSavedIntent().getType())) {
                clock.fireAlarm(alarm);
                // The 100 ms idle lets the firing be handled and the dialog start before the
                // caller reads Screens.next.
                Screens.idle(100);
                return;
            }
        }
        // Fails the test when no scheduled alarm carries this id.
        throw new AssertionError("alarm " + alramId + " is not set");
    }

    private static AlramInfo saved(Application app, String id, String name, RejoEnum.AlramType type, String file,
                                   String display, int duration, List<String> days) {
        // Each alarm is set one hour ahead; localTime is in seconds, so 1,700,003,600,000 ms
        // becomes 1,700,003,600.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, 1);
        AlramInfo info = new AlramInfo();
        info.alramId = id;
        info.name = name;
        info.localTime = at.getTimeInMillis() / 1000;
        info.weekDays = days;
        info.noticeWhenMissed = 1;
        info.alramType = type;
        info.fileName = file;
        info.filePath = FileUtil.getFilePath(app, file);
        info.fileDisplayName = display;
        info.duration = duration;
        // Writing straight to the database skips the add screen entirely.
        new AlramDBHelper(app, "alram_table.db").insert(info);
        return info;
    }
}
