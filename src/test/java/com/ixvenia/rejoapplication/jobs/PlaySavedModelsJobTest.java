/*
 * Pairs a toy from the main screen, opens the control screen and checks its loop-mode button and
 * model playback to the toy. The test plays the classic "Pulse" in order and watches it hand over
 * to "Steps", steps next and previous with wraparound, keeps a pause across the activity pausing
 * and resuming, repeats Steps in Single mode, and checks that Shuffle carries over to a new
 * control screen and to preferences. loopLabel() and shownModel() read the two labels the
 * assertions compare.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.support.ModelLists;
import com.ixvenia.rejoapplication.support.Pairing;
import com.ixvenia.rejoapplication.support.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.Arrays;
import java.util.HashSet;

import standin.start.Screens;
import standin.toy.ToyDevice;

/** Play saved models in the control screen, with the loop modes Single, Sequence and Random. */
@RunWith(RobolectricTestRunner.class)
public class PlaySavedModelsJobTest {

    @Test
    public void modelsPlayToTheToyInTheChosenLoopMode() throws Exception {
        Application app = Screens.prepare();
        Session.signedIn("rejo", false);
        ToyDevice toy = new ToyDevice("GS22", 7, 80);
        toy.powerOn();
        Activity main = Screens.show(new Intent(app, MainActivity.class));
        Pairing.pairFrom(main, R.id.play_now_rl, "GS22");
        main.findViewById(R.id.play_now_rl).performClick();
        Activity play = Screens.next();

        // Each tap of menu_icon4 moves one step through three modes in a cycle: Repeat one, In
        // order, Shuffle; the fourth tap leaves it on In order for the next part.
        assertEquals("Repeat one", loopLabel(play));
        play.findViewById(R.id.menu_icon4).performClick();
        assertEquals("In order", loopLabel(play));
        play.findViewById(R.id.menu_icon4).performClick();
        assertEquals("Shuffle", loopLabel(play));
        play.findViewById(R.id.menu_icon4).performClick();
        assertEquals("Repeat one", loopLabel(play));
        play.findViewById(R.id.menu_icon4).performClick();

        // Sequence: "Pulse" (10 s of 100 and 20), then the next classic model "Steps"
        play.findViewById(R.id.menu_icon3).performClick();
        // Picks Pulse from the first segment of the picker opened by menu_icon3.
        ModelLists.pick(play, R.id.segment_item1, "Pulse");
        int from = toy.getFrames().size();
        Screens.idle(1500);
        // In the first 1.5 s the toy gets only levels 100 and 20; comparing sets ignores order and
        // repeats.
        assertEquals(new HashSet<>(Arrays.asList(100, 20)), new HashSet<>(Pairing.levelsSince(toy, from)));
        assertEquals("Pulse", shownModel(play));
        // Another 9 s takes the total past Pulse's 10 s, so in-order mode has moved on to Steps,
        // which holds level 20.
        Screens.idle(9000);
        assertEquals("Steps", shownModel(play));
        assertEquals(20, toy.getLevelA());

        // Steps is the last classic model: next wraps to the first, previous goes back
        play.findViewById(R.id.play_next_btn).performClick();
        // Next from the last classic model wraps to the first, Wave.
        assertEquals("Wave", shownModel(play));
        play.findViewById(R.id.play_pre_btn).performClick();
        assertEquals("Steps", shownModel(play));

        play.findViewById(R.id.pause_btn).performClick();
        Screens.idle(500);
        assertEquals(0, toy.getLevelA());
        // left paused and come back to: it stays paused
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(play);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(play);
        Screens.idle(1500);
        assertEquals(0, toy.getLevelA());
        play.findViewById(R.id.play_btn).performClick();
        Screens.idle(500);
        assertEquals(20, toy.getLevelA());

        // Single: Steps plays again after its end
        play.findViewById(R.id.menu_icon4).performClick();
        // Two taps from In order: Shuffle, then Repeat one.
        play.findViewById(R.id.menu_icon4).performClick();
        assertEquals("Repeat one", loopLabel(play));
        // 10 s runs past the end of Steps; in Repeat one it is still Steps and the toy is at 20
        // again.
        Screens.idle(10000);
        assertEquals("Steps", shownModel(play));
        assertEquals(20, toy.getLevelA());

        // Random, kept for the next control screen
        play.findViewById(R.id.menu_icon4).performClick();
        // Repeat one, then In order, then Shuffle, left set when the screen closes.
        play.findViewById(R.id.menu_icon4).performClick();
        play.finish();
        main.findViewById(R.id.play_now_rl).performClick();
        Activity again = Screens.next();
        assertEquals("Shuffle", loopLabel(again));
        // Shuffle is stored as 2 under loopMode in the "system" preferences, and the new control
        // screen reads it back as its label.
        assertEquals(2, app.getSharedPreferences("system", Context.MODE_PRIVATE).getInt("loopMode", -1));
    }

    private static String loopLabel(Activity play) {
        return ((TextView) play.findViewById(R.id.menu_title4)).getText().toString();
    }

    private static String shownModel(Activity play) {
        // control_action_time holds the current model's name, which the assertions compare with
        // "Pulse", "Steps" and "Wave".
        return ((TextView) play.findViewById(R.id.control_action_time)).getText().toString();
    }
}
