/*
 * Walks the model list screen for a paired toy through one long scenario: voice commands, row
 * preview, renaming with an empty-name check, sharing, deleting while a model plays, creating a
 * new model, and finally previewing on a pump toy. Three created models are stored first. The
 * speech recognizer takes its text from the heard queue, so each string added is recognized as
 * speech. Toy levels are read either by polling with Screens.waitFor or from the frame log through
 * Pairing.levelsSince after a fixed pass of time. The After hook clears the text source so later
 * tests hear no leftover words.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.ixvenia.rejoapplication.CreateWaveActivity;
import com.ixvenia.rejoapplication.DBHelper.ModelDBHelper;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.PumpPlaynowActivity2;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.RejoEnum.ModelSourceType;
import com.ixvenia.rejoapplication.support.ModelLists;
import com.ixvenia.rejoapplication.support.Pairing;
import com.ixvenia.rejoapplication.support.Session;
import com.unisound.client.SpeechUnderstander;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import standin.start.Screens;
import standin.toy.ToyDevice;

/** The male model list (MyPumbModelsActivity): pages, voice commands, rename, share, delete, create, preview. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class PumpModelsJobTest {

    @After
    public void noMoreWords() {
        SpeechUnderstander.setTextSource(null);
    }

    @Test
    public void listTakesVoiceRenameShareDeleteCreateAndPreview() throws Exception {
        // the pump list's bars animate without end
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Application app = Screens.prepare();
        Session.signedIn("rejo", true);
        ModelLists.store(app, "model_table.db", "Alpha", ModelSourceType.ModelSourceTypeCreated, 1000, 0.3f, 0.6f);
        // Beta is stored after Alpha, and the Created page lists newest first, so Beta comes first
        // and Alpha sits at index 1.
        ModelLists.store(app, "model_table.db", "Beta", ModelSourceType.ModelSourceTypeCreated, 2000, 0.5f, 0.5f);
        float[] wave = new float[28]; // more values than a row has bars
        Arrays.fill(wave, 0.3f);
        // The first two values differ from the rest, so the frame log shows where playback starts
        // and where it wraps.
        wave[0] = 0.1f;
        wave[1] = 0.6f;
        ModelLists.store(app, "model_table.db", "Wave", ModelSourceType.ModelSourceTypeCreated, 500, wave);
        ConcurrentLinkedQueue<String> heard = new ConcurrentLinkedQueue<>();
        // The recognizer polls this queue; poll returns null when it is empty, so nothing is heard
        // until the test adds a phrase.
        SpeechUnderstander.setTextSource(heard::poll);
        ToyDevice toy = new ToyDevice("GS22", 7, 80);
        toy.powerOn();
        ToyDevice pump = new ToyDevice("AS90", 5, 70);
        pump.powerOn();
        Activity main = Screens.show(new Intent(app, MainActivity.class));
        Pairing.pairFrom(main, R.id.my_model_rl, "GS22");
        main.findViewById(R.id.my_model_rl).performClick();
        Activity models = Screens.next();
        Pairing.pass(100);
        // Pulse is not stored by this test, yet it is listed on the first page; the Created page
        // shows only the stored models.
        assertNotNull(ModelLists.row(models, "Pulse"));

        heard.add("开始");
        // Voice results arrive asynchronously, hence polling for up to 5000 ms instead of a fixed
        // pass.
        assertTrue(Screens.waitFor(() -> toy.getLevelA() == 100, 5000));
        heard.add("停止");
        assertTrue(Screens.waitFor(() -> toy.getLevelA() == 0, 5000));
        // a row's play button previews the model on the toy, a second tap stops it
        ModelLists.row(models, "Pulse").findViewById(R.id.play_btn).performClick();
        assertTrue(Screens.waitFor(() -> toy.getLevelA() == 100, 5000));
        ModelLists.row(models, "Pulse").findViewById(R.id.play_btn).performClick();
        assertTrue(Screens.waitFor(() -> toy.getLevelA() == 0, 5000));
        // Saying a model's name opens the play screen, with that model's position on the Created
        // page as autoPlayIndex.
        heard.add("Alpha");
        // Peeked first so the wait does not consume the intent that the next line reads.
        assertTrue(Screens.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(PumpPlaynowActivity2.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("autoPlayIndex", -1)); // Created page, newest first: Beta, Alpha

        // Switches to the Created page, which lists Alpha, Beta and Wave.
        models.findViewById(R.id.segment_item2).performClick();
        Screens.idle(300);
        // a model longer than the row's strip goes to the toy value after value (10, 60, 30), and
        // after its last value it starts again (60)
        int heardBefore = toy.getFrames().size();
        ModelLists.row(models, "Wave").findViewById(R.id.play_btn).performClick();
        Pairing.pass(7500);
        assertEquals(Arrays.asList(10, 60, 30, 60), Pairing.levelsSince(toy, heardBefore));
        // The second tap stops the preview before the rename begins.
        ModelLists.row(models, "Wave").findViewById(R.id.play_btn).performClick();
        ModelLists.row(models, "Beta").findViewById(R.id.edit_btn).performClick();
        Dialog naming = ShadowDialog.getLatestDialog();
        EditText name = naming.findViewById(R.id.dialog_edit_text);
        assertEquals("Beta", name.getText().toString());
        // An empty name keeps the dialog open and shows the empty tip instead of renaming.
        name.setText("");
        naming.findViewById(R.id.dialog_btn_ok).performClick();
        assertEquals(View.VISIBLE, naming.findViewById(R.id.dialog_tip_empty).getVisibility());
        name.setText("Gamma");
        naming.findViewById(R.id.dialog_btn_ok).performClick();
        Screens.idle(300);
        assertNotNull(ModelLists.row(models, "Gamma"));
        ModelLists.row(models, "Gamma").findViewById(R.id.share_btn).performClick();
        // Sharing reports success through a toast, so the test waits up to 10000 ms for that exact
        // text.
        assertTrue(Screens.waitFor(() -> app.getString(R.string.Share_success).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(ModelLists.isShared("Gamma", app));
        // deleting a row above the playing model (Gamma, Alpha, Wave): the toy keeps following it
        ModelLists.row(models, "Wave").findViewById(R.id.play_btn).performClick();
        Pairing.pass(100);
        ModelLists.row(models, "Alpha").findViewById(R.id.delete_btn).performClick();
        Screens.idle(300);
        heardBefore = toy.getFrames().size();
        Pairing.pass(7500);
        // No 10 appears here: the preview goes on through the delete instead of restarting from
        // the first value.
        assertEquals(Arrays.asList(60, 30, 60), Pairing.levelsSince(toy, heardBefore));
        ModelLists.row(models, "Wave").findViewById(R.id.play_btn).performClick();
        // The database itself must show the rename and the delete, leaving Gamma before Wave.
        List<ModelInfo> created = new ModelDBHelper(app, "model_table.db").searchItemsByType(ModelSourceType.ModelSourceTypeCreated);
        assertEquals(2, created.size());
        assertEquals("Gamma", created.get(0).name);
        assertEquals("Wave", created.get(1).name);

        // The right nav item asks for a name and then opens the wave creator for a result, passing
        // that name.
        models.findViewById(R.id.navi_right_item).performClick();
        naming = ShadowDialog.getLatestDialog();
        ((EditText) naming.findViewById(R.id.dialog_edit_text)).setText("Tide");
        naming.findViewById(R.id.dialog_btn_ok).performClick();
        Intent create = shadowOf(models).getNextStartedActivityForResult().intent;
        assertEquals(CreateWaveActivity.class.getName(), create.getComponent().getClassName());
        assertEquals("Tide", create.getStringExtra("model_name"));
        // Finishing the list returns to main, so the second toy can be paired there.
        models.finish();

        // a pump toy's list previews a model on the toy
        Pairing.pairFrom(main, R.id.reconnect_btn, "AS90");
        main.findViewById(R.id.my_model_rl).performClick();
        Activity pumpModels = Screens.next();
        Pairing.pass(100);
        ModelLists.row(pumpModels, "Pulse").findViewById(R.id.play_btn).performClick();
        Pairing.pass(4000);
        assertEquals(90, pump.getLevelA());
        // After 4000 ms of Pulse, the pump reports level 90 in levels mode.
        assertEquals(ToyDevice.MODE_LEVELS, pump.getMode());
    }
}
