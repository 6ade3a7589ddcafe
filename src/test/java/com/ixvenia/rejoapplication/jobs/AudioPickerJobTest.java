/*
 * Opens the alarm sound recorder from the type row of AddTimingActivity and checks that a
 * recording must last at least 10 s. Saving after 5 s shows the At_least_10s toast. After 11 s,
 * saving returns the file path and a recordTime of at least 11, and the type row reads "Sound
 * 00:11".
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.AddTimingActivity;
import com.ixvenia.rejoapplication.AudioPickerActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.support.Session;

import com.ixvenia.rejoapplication.support.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.media.Microphone;
import standin.start.Screens;

/** An alarm sound is recorded in AudioPickerActivity (from the alarm's type row); at least 10 s. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Microphone.ShadowMicrophoneRecorder.class)
public class AudioPickerJobTest {

    @Test
    public void recordsAtLeastTenSeconds() throws Exception {
        Application app = Screens.prepare();
        Session.signedIn("rejo", false);
        Activity add = Screens.show(new Intent(app, AddTimingActivity.class));
        RecyclerView rows = add.findViewById(R.id.recycle_view);
        // Row 1 is the alarm type row, whose popup offers Alram_sound.
        Ui.tap(DeviceSteps.row(rows, 1));
        Ui.popupItem(app.getString(R.string.Alram_sound));
        Activity picker = DeviceSteps.openedFor(add);
        assertTrue(picker instanceof AudioPickerActivity);

        Microphone.hear(20000);
        // Five seconds is under the 10 s minimum, so the first save below is refused.
        Screens.idle(5000);
        picker.findViewById(R.id.navi_right_text_item).performClick();
        assertEquals(app.getString(R.string.At_least_10s), ShadowToast.getTextOfLatestToast());
        Microphone.hear(3000);
        // Six more seconds bring the recording to 11 s, which the duration label shows as 00:11.
        Screens.idle(6000);
        assertEquals("00:11", ((TextView) picker.findViewById(R.id.duration_tv)).getText().toString());
        picker.findViewById(R.id.navi_right_text_item).performClick();
        Intent result = DeviceSteps.resultOf(picker);
        assertTrue(result.getFloatExtra("recordTime", 0) >= 11);
        File recording = new File(result.getStringExtra("path"));
        // 11 s of 8 kHz 16-bit sound, as the microphone heard it
        assertTrue(recording.length() > 44 + 2 * 8000 * 10);
        DeviceSteps.handBack(picker);
        assertEquals("Sound 00:11", ((TextView) DeviceSteps.row(rows, 1).findViewById(R.id.cell_content)).getText().toString());
    }
}
