/*
 * Records 6 s, pauses, then records 5 s into a new file and checks that AudioPickerActivity
 * refuses to return until that second recording alone reaches 10 s. Once it does return, the test
 * checks that the reported recordTime is between 10 and 11 s and that the length matches the size
 * of the returned file.
 */
package com.ixvenia.rejoapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.media.Microphone;
import standin.start.Screens;

/** The 10 s minimum counts the recording that is handed back, not earlier ones. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Microphone.ShadowMicrophoneRecorder.class)
public class AudioPickerActivityTest {

    @Test
    public void tenSecondsOfTheReturnedRecording() throws Exception {
        Activity picker = Screens.show(new Intent(Screens.prepare(), AudioPickerActivity.class));
        Microphone.hear(8000);
        Screens.idle(6000);
        picker.findViewById(R.id.pause_btn_ll).performClick();
        Screens.idle(1000);
        // a second recording, a new file: 5 s of it are not enough
        picker.findViewById(R.id.play_btn_ll).performClick();
        Screens.idle(5000);
        // After 5 s of the second recording the minimum is not met. If the first 6 s counted, 11 s
        // would already pass here and the picker would finish.
        picker.findViewById(R.id.navi_right_text_item).performClick();
        assertFalse(picker.isFinishing());
        assertEquals(picker.getString(R.string.At_least_10s), ShadowToast.getTextOfLatestToast());
        // Another 5.5 s makes 5 + 5.5 = 10.5 s of the returned recording, which falls inside the
        // [10, 11) range asserted below.
        Screens.idle(5500);
        picker.findViewById(R.id.navi_right_text_item).performClick();
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        // A missing extra reads as 0, which fails the range check below rather than passing
        // silently.
        float seconds = result.getFloatExtra("recordTime", 0);
        // For 10.5 s the file should hold 44 + 10.5 × 16000 = 168044 bytes. The size check allows
        // 0.2 s of slack, about 3200 bytes.
        assertTrue(seconds >= 10 && seconds < 11);
        // the file holds what the seconds say (8 kHz, 16 bit)
        assertEquals(seconds, (new File(result.getStringExtra("path")).length() - 44) / 16000f, 0.2f);
    }
}
