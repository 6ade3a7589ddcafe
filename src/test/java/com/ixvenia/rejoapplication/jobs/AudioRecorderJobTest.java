/*
 * Pairs a toy for the recorder screen and checks that channel A follows the room's loudness,
 * scaled by the level buttons. The readings are 33 at the starting level, 40 at level 7, 16 at
 * level 0, 0 for a quiet room, and 0 after pause.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.ixvenia.rejoapplication.AudioRecorderActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.support.Pairing;
import com.ixvenia.rejoapplication.support.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.media.Microphone;
import standin.start.Screens;
import standin.toy.ToyDevice;

/** The room's loudness at the microphone drives the toy, scaled by the level buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Microphone.ShadowMicrophoneRecorder.class)
public class AudioRecorderJobTest {

    @Test
    public void loudnessDrivesToy() throws Exception {
        Screens.prepare();
        Session.signedIn("rejo", false);
        Activity main = DeviceSteps.home();
        ToyDevice toy = Pairing.pairNew(main, R.id.recorder_rl, "GS22", 5);
        main.findViewById(R.id.recorder_rl).performClick();
        Activity screen = Screens.next();
        assertTrue(screen instanceof AudioRecorderActivity);

        // 60 dB in the room is a third of the 50..80 dB range
        Microphone.hear(10000);
        Screens.idle(300);
        assertEquals(33, toy.getLevelA());

        // Two presses from the starting level reach level 7, as the label confirms.
        screen.findViewById(R.id.level_add_ll).performClick();
        screen.findViewById(R.id.level_add_ll).performClick();
        Screens.idle(300);
        assertEquals("Current level: 7", ((TextView) screen.findViewById(R.id.current_level)).getText().toString());
        assertEquals(40, toy.getLevelA());

        // down past the lowest level: it stays at 0 (half strength)
        for (int i = 0; i < 8; i++) {
            screen.findViewById(R.id.level_sub_ll).performClick();
        }
        Screens.idle(300);
        assertEquals("Current level: 0", ((TextView) screen.findViewById(R.id.current_level)).getText().toString());
        // At level 0 the 33 is halved to 16, the fraction dropped.
        assertEquals(16, toy.getLevelA());

        // a quiet room (40 dB) is below the range
        Microphone.hear(1000);
        Screens.idle(300);
        assertEquals(0, toy.getLevelA());

        // 32767 is the largest 16-bit amplitude; heard at level 0, it drives channel A to 33.
        Microphone.hear(32767);
        Screens.idle(300);
        assertEquals(33, toy.getLevelA());
        screen.findViewById(R.id.pause_btn_ll).performClick();
        Screens.idle(300);
        // Pause drops channel A to 0, though the room is still loud.
        assertEquals(0, toy.getLevelA());
    }
}
