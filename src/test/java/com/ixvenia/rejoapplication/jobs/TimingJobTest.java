/*
 * Checks the timer list. Two alarms are written straight into the alarm database and must be shown
 * with their labels and switches. The alarm that is on must be armed when Home opens, and flipping
 * both switches must arm only the other alarm and update the stored flag. saved builds each alarm
 * for today at the given time. DeviceSteps.scheduledAlarms maps alarm ids to trigger times in
 * milliseconds, which are compared by whole minutes against nextOccurrenceMinute.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.DBHelper.AlramDBHelper;
import com.ixvenia.rejoapplication.DataModels.AlramInfo;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.TimingActivity;
import com.ixvenia.rejoapplication.Tools.RejoEnum;
import com.ixvenia.rejoapplication.support.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import standin.start.Screens;

/** The timer list from Home shows the saved alarms; a row's switch arms or cancels its alarm. */
@RunWith(RobolectricTestRunner.class)
public class TimingJobTest {

    @Test
    public void listAndSwitch() throws Exception {
        Application app = Screens.prepare();
        Session.signedIn("rejo", false);
        // alarms saved earlier: a work-day wake-up that is on, a one-off nap that is off
        saved(app, "1700000000001", "Wake", 7, 30, Arrays.asList("1", "2", "3", "4", "5"), 1);
        saved(app, "1700000000002", "Nap", 14, 0, null, 0);

        Activity main = DeviceSteps.home();
        // Only Wake is on, so opening Home must arm it for the next 07:30. Dividing by 60000
        // compares whole minutes and drops seconds and milliseconds.
        assertEquals(DeviceSteps.nextOccurrenceMinute(7, 30), DeviceSteps.scheduledAlarms().get("1700000000001") / 60000);
        main.findViewById(R.id.timing_rl).performClick();
        Activity timing = Screens.next();
        assertTrue(timing instanceof TimingActivity);
        RecyclerView list = timing.findViewById(R.id.recycle_view);
        // Nap is shown in row 0 and Wake in row 1. A null day list shows Never, 14:00 shows the
        // Afternoon label, and days 1 to 5 show Work_days.
        assertEquals("Nap " + app.getString(R.string.Never), text(DeviceSteps.row(list, 0), R.id.info_title));
        assertEquals(app.getString(R.string.Afternoon), text(DeviceSteps.row(list, 0), R.id.am_pm));
        assertEquals("Wake " + app.getString(R.string.Work_days), text(DeviceSteps.row(list, 1), R.id.info_title));
        assertEquals("07:30", text(DeviceSteps.row(list, 1), R.id.time));
        Switch nap = DeviceSteps.row(list, 0).findViewById(R.id.alram_on_off);
        Switch wake = DeviceSteps.row(list, 1).findViewById(R.id.alram_on_off);
        assertFalse(nap.isChecked());
        assertTrue(wake.isChecked());

        // After both taps Nap is on and Wake is off, so exactly one alarm may stay armed: Nap's,
        // for the next 14:00.
        nap.performClick();
        wake.performClick();
        Map<String, Long> armed = DeviceSteps.scheduledAlarms();
        assertEquals(1, armed.size());
        assertEquals(DeviceSteps.nextOccurrenceMinute(14, 0), armed.get("1700000000002") / 60000);
        List<AlramInfo> stored = new AlramDBHelper(app, "alram_table.db").getAllAlramItems();
        // noticeWhenMissed holds each alarm's on flag; the stored list is expected in the same
        // order as the rows, Nap first.
        assertEquals(1, stored.get(0).noticeWhenMissed);
        assertEquals(0, stored.get(1).noticeWhenMissed);
    }

    /**
     * Writes one model alarm for today's date at the given hour and minute, with seconds at 0.
     * Milliseconds are left from the current clock but vanish when localTime is divided down to
     * seconds; for example, 7 and 30 become today's 07:30:00 in epoch seconds. The on argument
     * goes into noticeWhenMissed.
     */
    private static void saved(Application app, String id, String name, int hour, int minute, List<String> days, int on) {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        AlramInfo info = new AlramInfo();
        info.alramId = id;
        info.name = name;
        info.localTime = at.getTimeInMillis() / 1000;
        info.weekDays = days;
        info.noticeWhenMissed = on;
        info.alramType = RejoEnum.AlramType.AlramTypeModel;
        info.fileName = "system_model_1.db";
        info.fileDisplayName = "Pulse";
        new AlramDBHelper(app, "alram_table.db").insert(info);
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
