/*
 * Checks voice control on SpeechActivity: recognised text taken from a queue drives the paired
 * toy, and a word added in SpeechWordEditActivity works once the speech screen resumes. The test
 * installs the queue as the recognizer's text source, pairs a toy from the recorder tile and opens
 * the screen. For each word it waits up to 5 s for the toy's A level to change. The speech screen
 * is paused and stopped while the edit screen is open and restarted afterwards, as when one
 * activity covers another; tagWords reads the edit screen's words in order.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.SpeechActivity;
import com.ixvenia.rejoapplication.SpeechWordEditActivity;
import com.ixvenia.rejoapplication.Tools.ModelPlayer;
import com.ixvenia.rejoapplication.support.Pairing;
import com.ixvenia.rejoapplication.support.Session;
import com.unisound.client.SpeechUnderstander;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import standin.start.Screens;
import standin.toy.ToyDevice;

/** Voice commands in SpeechActivity (male recorder tile) reach the toy; a new command word is added. */
@RunWith(RobolectricTestRunner.class)
public class SpeechJobTest {

    @Test
    public void spokenWordsDriveToy() throws Exception {
        Screens.prepare();
        // poll returns null when nothing is queued; the concurrent queue lets whichever thread
        // polls the source take the words added here.
        Queue<String> spoken = new ConcurrentLinkedQueue<>();
        SpeechUnderstander.setTextSource(spoken::poll);
        Session.signedIn("rejo", true);
        Activity main = DeviceSteps.home();
        ToyDevice toy = Pairing.pairNew(main, R.id.recorder_rl, "GS22", 4);
        main.findViewById(R.id.recorder_rl).performClick();
        ActivityController<Activity> screen = DeviceSteps.nextControlled();
        Activity speech = screen.get();
        assertTrue(speech instanceof SpeechActivity);
        RecyclerView groups = speech.findViewById(R.id.recycle_view);
        // Four command groups are listed; the add button used later is on row 0, the first group.
        assertEquals(4, groups.getAdapter().getItemCount());

        spoken.add("开始");
        // The level is awaited rather than asserted at once because it is set some time after the
        // word is queued; the log label then shows the recognised word.
        assertTrue(Screens.waitFor(() -> toy.getLevelA() == 100, 5000));
        assertEquals("开始", ((TextView) speech.findViewById(R.id.log_tv)).getText().toString());
        spoken.add("停止");
        assertTrue(Screens.waitFor(() -> toy.getLevelA() == 0, 5000));
        // a model's name plays that model
        spoken.add("Pulse");
        // A model name starts that model, so only a nonzero level is required, and ModelPlayer
        // must report Pulse as its model.
        assertTrue(Screens.waitFor(() -> toy.getLevelA() > 0, 5000));
        assertEquals("Pulse", ModelPlayer.getInstance().getModelInfo().name);
        spoken.add("暂停");
        assertTrue(Screens.waitFor(() -> toy.getLevelA() == 0, 5000));

        // a new start word for the first group
        DeviceSteps.row(groups, 0).findViewById(R.id.add_btn).performClick();
        // The speech screen is paused and stopped before the edit screen is read, as it would be
        // when covered.
        screen.pause().stop();
        ActivityController<Activity> editing = DeviceSteps.nextControlled();
        Activity edit = editing.get();
        assertTrue(edit instanceof SpeechWordEditActivity);
        edit.findViewById(R.id.ok_btn).performClick();
        // OK with an empty field only shows the Add_speech_word toast and adds nothing.
        assertEquals(edit.getString(R.string.Add_speech_word), ShadowToast.getTextOfLatestToast());
        for (String word : new String[]{"冲", "走"}) {
            ((EditText) edit.findViewById(R.id.edit_text)).setText(word);
            edit.findViewById(R.id.ok_btn).performClick();
        }
        // a tap on a tag removes a word the user added; the app's own words stay
        FrameLayout tags = edit.findViewById(R.id.tag_container);
        // Child 6, the last child, is expected to be the word added last, and a tap removes it;
        // child 0 is one of the app's words, so a tap leaves it. The result holds the app's two
        // words and the remaining added word.
        tags.getChildAt(6).performClick();
        tags.getChildAt(0).performClick();
        assertEquals("开始 启动 冲", tagWords(tags));
        DeviceSteps.leave(editing);
        // Restarting and resuming the speech screen after the edit screen closes must let the new
        // word drive the toy to 100.
        screen.restart().start().resume();
        Screens.idle(200);

        spoken.add("冲");
        assertTrue(Screens.waitFor(() -> toy.getLevelA() == 100, 5000));
    }

    /**
     * Joins the text of the TextView children with single spaces; other child views are skipped,
     * so the string holds only the words.
     */
    private static String tagWords(FrameLayout tags) {
        StringBuilder words = new StringBuilder();
        for (int i = 0; i < tags.getChildCount(); i++) {
            if (tags.getChildAt(i) instanceof TextView) {
                words.append(words.length() > 0 ? " " : "").append(((TextView) tags.getChildAt(i)).getText());
            }
        }
        return words.toString();
    }
}
