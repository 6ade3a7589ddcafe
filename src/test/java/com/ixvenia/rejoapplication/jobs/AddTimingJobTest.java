/*
 * Takes an alarm through its whole life in AddTimingActivity, opened from the timing list. Saving
 * too early shows first the missing-name toast, then the missing-type toast. Name, model, repeat
 * days and time are then set through child screens, each closed with DeviceSteps.handBack before
 * the add screen is read. The saved alarm is checked in the list title, in alram_table.db and in
 * the scheduled alarms. Renaming it keeps a single schedule, and a delete confirmed in a dialog
 * clears all three. Rows of the add screen are reached by position: 0 time, 1 type, 2 repeat, 3
 * name, 4 footer.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ixvenia.rejoapplication.AddTimingActivity;
import com.ixvenia.rejoapplication.DBHelper.AlramDBHelper;
import com.ixvenia.rejoapplication.DataModels.AlramInfo;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.RejoEnum;
import com.ixvenia.rejoapplication.support.Session;

import com.ixvenia.rejoapplication.support.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.start.Screens;

/** Add an alarm (name, model, repeat days, time), edit it and delete it in AddTimingActivity. */
@RunWith(RobolectricTestRunner.class)
public class AddTimingJobTest {

    @Test
    public void addEditDelete() throws Exception {
        Application app = Screens.prepare();
        Session.signedIn("rejo", false);
        Activity main = DeviceSteps.home();
        main.findViewById(R.id.timing_rl).performClick();
        Activity timing = Screens.next();
        RecyclerView alarms = timing.findViewById(R.id.recycle_view);
        timing.findViewById(R.id.navi_right_item).performClick();
        Activity add = DeviceSteps.openedFor(timing);
        assertTrue(add instanceof AddTimingActivity);
        RecyclerView rows = add.findViewById(R.id.recycle_view);
        assertEquals(app.getString(R.string.Alram_type), text(DeviceSteps.row(rows, 1), R.id.cell_title));
        // Before a type is chosen, the type row reads None.
        assertEquals(app.getString(R.string.None), text(DeviceSteps.row(rows, 1), R.id.cell_content));

        // Saving with nothing set gives the name toast before the type toast, so the name is
        // checked first.
        save(add);
        assertEquals(app.getString(R.string.Please_set_alram_name), ShadowToast.getTextOfLatestToast());
        Ui.tap(DeviceSteps.row(rows, 3));
        Activity name = DeviceSteps.openedFor(add);
        ((EditText) name.findViewById(R.id.edit_text)).setText("Morning");
        name.findViewById(R.id.navi_right_text_item).performClick();
        DeviceSteps.handBack(name);
        assertEquals("Morning", text(DeviceSteps.row(rows, 3), R.id.cell_content));
        save(add);
        assertEquals(app.getString(R.string.Please_choose_alram_type), ShadowToast.getTextOfLatestToast());

        // the alarm plays a model, picked in My models
        Ui.tap(DeviceSteps.row(rows, 1));
        Ui.popupItem(app.getString(R.string.Model));
        Activity models = DeviceSteps.openedFor(add);
        // modelRow finds the "Pulse" row in the models pager, and tapping its cell picks the model
        // for the alarm.
        modelRow((ViewPager) models.findViewById(R.id.viewPager), "Pulse").findViewById(R.id.cell_id).performClick();
        DeviceSteps.handBack(models);
        assertEquals("Pulse", text(DeviceSteps.row(rows, 1), R.id.cell_content));

        // repeats on Monday and Wednesday
        Ui.tap(DeviceSteps.row(rows, 2));
        Activity days = DeviceSteps.openedFor(add);
        RecyclerView dayList = days.findViewById(R.id.recycle_view);
        // Rows 1 and 3 of the day list show as Week1 and Week3, joined by a space in the summary,
        // and are stored as "1" and "3".
        Ui.tap(DeviceSteps.row(dayList, 1));
        Ui.tap(DeviceSteps.row(dayList, 3));
        days.findViewById(R.id.navi_right_text_item).performClick();
        DeviceSteps.handBack(days);
        String monWed = app.getString(R.string.Week1) + " " + app.getString(R.string.Week3);
        assertEquals(monWed, text(DeviceSteps.row(rows, 2), R.id.cell_content));

        // The time is two hours ahead, so the alarm is in the future; at 09:30 the picker gets
        // 11:30, and at 23:15 it gets 01:15, the hour wrapping past midnight.
        Calendar in2h = Calendar.getInstance();
        in2h.add(Calendar.HOUR_OF_DAY, 2);
        TimePicker picker = DeviceSteps.row(rows, 0).findViewById(R.id.time_picker);
        picker.setHour(in2h.get(Calendar.HOUR_OF_DAY));
        picker.setMinute(in2h.get(Calendar.MINUTE));
        save(add);
        DeviceSteps.handBack(add);
        assertEquals("Morning " + monWed, text(DeviceSteps.row(alarms, 0), R.id.info_title));
        List<AlramInfo> stored = new AlramDBHelper(app, "alram_table.db").getAllAlramItems();
        assertEquals(1, stored.size());
        AlramInfo saved = stored.get(0);
        assertEquals(RejoEnum.AlramType.AlramTypeModel, saved.alramType);
        assertEquals(Arrays.asList("1", "3"), saved.weekDays);
        long at = DeviceSteps.nextOccurrenceMinute(in2h.get(Calendar.HOUR_OF_DAY), in2h.get(Calendar.MINUTE));
        // The trigger is in milliseconds; integer division by 60000 gives whole minutes, e.g.
        // 1,700,000,039,000 ms becomes 28,333,333, so the trigger's seconds do not affect the
        // comparison.
        assertEquals(at, DeviceSteps.scheduledAlarms().get(saved.alramId) / 60000);

        // edit: a new name
        Ui.tap(DeviceSteps.row(alarms, 0).findViewById(R.id.cell_container));
        Activity edit = DeviceSteps.openedFor(timing);
        RecyclerView editRows = edit.findViewById(R.id.recycle_view);
        Ui.tap(DeviceSteps.row(editRows, 3));
        Activity rename = DeviceSteps.openedFor(edit);
        ((EditText) rename.findViewById(R.id.edit_text)).setText("Workout");
        rename.findViewById(R.id.navi_right_text_item).performClick();
        DeviceSteps.handBack(rename);
        save(edit);
        DeviceSteps.handBack(edit);
        assertEquals("Workout " + monWed, text(DeviceSteps.row(alarms, 0), R.id.info_title));
        assertEquals("Workout", new AlramDBHelper(app, "alram_table.db").getAlramById(saved.alramId).name);
        // A single scheduled entry shows that the edit replaced the alarm's schedule instead of
        // adding a second one.
        assertEquals(1, DeviceSteps.scheduledAlarms().size());

        // delete, confirmed in the dialog
        Ui.tap(DeviceSteps.row(alarms, 0).findViewById(R.id.cell_container));
        Activity delete = DeviceSteps.openedFor(timing);
        RecyclerView deleteRows = delete.findViewById(R.id.recycle_view);
        // On an existing alarm's screen, row 4 holds the delete footer button.
        DeviceSteps.row(deleteRows, 4).findViewById(R.id.footer_ok_btn).performClick();
        Activity confirm = Screens.next();
        confirm.findViewById(R.id.btn_confirm).performClick();
        Screens.idle(300);
        DeviceSteps.handBack(delete);
        assertEquals(0, alarms.getAdapter().getItemCount());
        assertNull(new AlramDBHelper(app, "alram_table.db").getAlramById(saved.alramId));
        assertTrue(DeviceSteps.scheduledAlarms().isEmpty());
    }

    /**
     * The right navigation text item saves the add screen; the name and day screens use the same
     * id to confirm.
     */
    private static void save(Activity screen) {
        screen.findViewById(R.id.navi_right_text_item).performClick();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The row of the classic models page that shows this model. */
    private static View modelRow(ViewPager pages, String name) {
        // Each page of the pager is searched in child order, and the first row titled with the
        // name is returned.
        for (int p = 0; p < pages.getChildCount(); p++) {
            RecyclerView list = pages.getChildAt(p).findViewById(R.id.recycle_view);
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                // findViewHolderForAdapterPosition returns null for rows not laid out, so those
                // rows are skipped rather than failing; only displayed rows can match.
                TextView title = holder == null ? null : holder.itemView.findViewById(R.id.model_name);
                if (title != null && name.contentEquals(title.getText())) {
                    return holder.itemView;
                }
            }
        }
        // Reached when no displayed row on any page carries this name.
        throw new AssertionError("no model " + name);
    }
}
