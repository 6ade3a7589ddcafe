/*
 * Records a new pump pattern from the play screen of a paired toy and checks what ends up in the
 * local databases. The play screen starts CreateWaveActivity for a result. Robolectric does not
 * launch that screen, so the test builds it from the captured intent, fills it in, and hands its
 * result back to the play screen by hand. After that, a slider drag records intensities, and the
 * saved model and its points are read back through ModelDBHelper and ModelDataHelper. photo writes
 * the PNG that stands for the gallery pick.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.CreateWaveActivity;
import com.ixvenia.rejoapplication.DBHelper.ModelDBHelper;
import com.ixvenia.rejoapplication.DBHelper.ModelDataHelper;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.RejoEnum.ModelSourceType;
import com.ixvenia.rejoapplication.support.Pairing;
import com.ixvenia.rejoapplication.support.Session;
import com.ixvenia.rejoapplication.support.Ui;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import standin.start.Screens;
import standin.toy.ToyDevice;

/** Create a pump pattern: name it, pick music and an image (CreateWaveActivity), record, save. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class CreatePumpPatternJobTest {

    @Test
    public void pickedMusicAndImageAndRecordedPointsMakeANewModel() throws Exception {
        // With the choreographer paused, frames and animations advance only as Pairing.pass moves
        // the clock, at one frame per 16 ms.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Application app = Screens.prepare();
        Session.signedIn("rejo", true);
        // The toy is powered on before Main is shown, so pairing from the control tile can find
        // "GS22".
        new ToyDevice("GS22", 7, 80).powerOn();
        Activity main = Screens.show(new Intent(app, MainActivity.class));
        Pairing.pairFrom(main, R.id.control_rl, "GS22");
        main.findViewById(R.id.control_rl).performClick();
        Activity play = Screens.next();
        Pairing.pass(100);

        play.findViewById(R.id.menu_btn1).performClick();
        Dialog naming = ShadowDialog.getLatestDialog();
        ((EditText) naming.findViewById(R.id.dialog_edit_text)).setText("Tide");
        naming.findViewById(R.id.dialog_btn_ok).performClick();
        // The naming dialog's OK starts CreateWaveActivity for a result. The same intent is needed
        // at receiveResult to hand the answer back.
        Intent createIntent = shadowOf(play).getNextStartedActivityForResult().intent;
        Activity create = Robolectric.buildActivity(CreateWaveActivity.class, createIntent).setup().get();
        Pairing.pass(300);
        RecyclerView songs = create.findViewById(R.id.recycle_view);
        // The song list's first row is "Tone A". The test then taps the row at child index 1, and
        // that choice is saved as musicIndex 2.
        assertEquals("Tone A", ((TextView) songs.getChildAt(0).findViewById(R.id.music_name)).getText().toString());
        Ui.tap(songs.getChildAt(1));
        Pairing.pass(100);
        assertEquals(View.VISIBLE, songs.getChildAt(1).findViewById(R.id.check_icon).getVisibility());

        // OK before an image is chosen only asks for one
        create.findViewById(R.id.navi_right_item).performClick();
        assertEquals("Please choose an image", ShadowToast.getTextOfLatestToast());
        // The picker library's static listener is called directly with one LocalMedia, as if the
        // user had chosen the photo file in the gallery.
        create.findViewById(R.id.image_btn).performClick();
        create.findViewById(R.id.picker_btn).performClick();
        LocalMedia picked = new LocalMedia();
        picked.setRealPath(photo(app));
        PictureSelectionConfig.listener.onResult(Collections.singletonList(picked));
        Pairing.pass(300);
        create.findViewById(R.id.navi_right_item).performClick();
        // Passes CreateWaveActivity's result code and intent back to the play screen, as the
        // system would when the screen finishes.
        shadowOf(play).receiveResult(createIntent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());

        View slider = play.findViewById(R.id.circle_control_view);
        View track = play.findViewById(R.id.slider_container);
        // The finger goes down at position 0f on the track, stays for 1000 ms, and lifts at 1f.
        // Another 1000 ms then passes before saving.
        Pairing.touch(slider, track, 0f, MotionEvent.ACTION_DOWN);
        Pairing.pass(1000);
        Pairing.touch(slider, track, 1f, MotionEvent.ACTION_UP);
        Pairing.pass(1000);
        play.findViewById(R.id.save_recording_btn).performClick();
        assertTrue(play.isFinishing());

        // Exactly one model of the Created type must exist in "model_table.db" after the save.
        List<ModelInfo> created = new ModelDBHelper(app, "model_table.db").searchItemsByType(ModelSourceType.ModelSourceTypeCreated);
        assertEquals(1, created.size());
        ModelInfo tide = created.get(0);
        assertEquals("Tide", tide.name);
        assertEquals(2, tide.musicIndex);
        // The thumbnail file must be non-empty, which shows the picked image was written out.
        assertTrue(new File(tide.localThumbPath).length() > 0);
        List<String> points = new ModelDataHelper(app, tide.fileName).getAllIntensities();
        // The delta argument allows 19 to 21 recorded points. The third point must be exactly 1
        // and the next-to-last exactly 0.
        assertEquals(20, points.size(), 1);
        assertEquals(1f, Float.parseFloat(points.get(2)), 0f);
        assertEquals(0f, Float.parseFloat(points.get(points.size() - 2)), 0f);
    }

    /** A picture in the phone's gallery. */
    private static String photo(Application app) throws Exception {
        // Builds a 60 by 40 bitmap filled with one colour and writes it as PNG into the app's
        // files directory. The absolute path it returns becomes the LocalMedia's real path.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        File file = new File(app.getFilesDir(), "beach.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }
}
