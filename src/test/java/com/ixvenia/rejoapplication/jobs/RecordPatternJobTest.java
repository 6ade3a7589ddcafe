/*
 * Records a pattern on the control screen of a paired GS22 toy and checks that only the saved
 * recording appears under My models. A first recording named Drop is cancelled. A second attempt
 * with an empty name keeps the naming dialog open with its empty-name tip; it is then named Rise
 * and records a slider press for about two seconds before saving. The second segment of My models
 * must list Rise with duration 00:02 and no Drop row. The record helper opens the naming dialog
 * from the first menu icon and confirms it.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.support.ModelLists;
import com.ixvenia.rejoapplication.support.Pairing;
import com.ixvenia.rejoapplication.support.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.start.Screens;
import standin.toy.ToyDevice;

/** Record a pattern in the control screen, name it, save it: a new model in My models. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class RecordPatternJobTest {

    @Test
    public void savedRecordingIsANewModel() throws Exception {
        Application app = Screens.prepare();
        Session.signedIn("rejo", false);
        new ToyDevice("GS22", 7, 80).powerOn();
        Activity main = Screens.show(new Intent(app, MainActivity.class));
        Pairing.pairFrom(main, R.id.play_now_rl, "GS22");
        main.findViewById(R.id.play_now_rl).performClick();
        Activity play = Screens.next();
        View pannel = play.findViewById(R.id.control_pannel);
        View track = play.findViewById(R.id.slider_container);

        // Drop is started and then cancelled, so it must never appear in My models.
        record(play, "Drop");
        play.findViewById(R.id.control_action_cancel).performClick();

        // An empty name is submitted: the dialog has to stay open and show its empty-name tip.
        Dialog naming = record(play, "");
        assertTrue(naming.isShowing());
        assertEquals(View.VISIBLE, naming.findViewById(R.id.dialog_tip_empty).getVisibility());
        ((EditText) naming.findViewById(R.id.dialog_edit_text)).setText("Rise");
        naming.findViewById(R.id.dialog_btn_ok).performClick();
        assertFalse(naming.isShowing());
        // Presses at 0.8 of the track, holds for 1000 ms, releases at 0, then lets 1050 ms pass.
        // That is about 2050 ms in all, which the timer shows as 00:02.
        Pairing.touch(pannel, track, 0.8f, MotionEvent.ACTION_DOWN);
        Screens.idle(1000);
        Pairing.touch(pannel, track, 0f, MotionEvent.ACTION_UP);
        Screens.idle(1050);
        assertEquals("00:02", ((TextView) play.findViewById(R.id.control_action_time)).getText().toString());
        play.findViewById(R.id.control_action_save).performClick();
        // The play screen is closed before My models is opened from Main.
        play.finish();

        main.findViewById(R.id.my_model_rl).performClick();
        Activity models = Screens.next();
        // The recording is looked for under the second segment of My models.
        models.findViewById(R.id.segment_item2).performClick();
        Screens.idle(300);
        View rise = ModelLists.row(models, "Rise");
        assertNotNull(rise);
        assertEquals("00:02", ((TextView) rise.findViewById(R.id.model_duration)).getText().toString());
        assertNull(ModelLists.row(models, "Drop"));
    }

    /** Taps record, types the name and OK; returns the name dialog. */
    private static Dialog record(Activity play, String name) {
        play.findViewById(R.id.menu_icon1).performClick();
        // getLatestDialog returns the dialog shown most recently, which here is the naming dialog
        // opened by the record icon.
        Dialog naming = ShadowDialog.getLatestDialog();
        ((EditText) naming.findViewById(R.id.dialog_edit_text)).setText(name);
        naming.findViewById(R.id.dialog_btn_ok).performClick();
        return naming;
    }
}
