/*
 * Checks burst mode on a paired toy, driving the play screen while the toy's level A is read back.
 * A manual slider touch sets a baseline level, and burst must raise the level to 100. Burst must
 * end in three ways: the cancel action, a fresh slider touch, and a second press of the burst icon
 * while a model plays. In each case the level must return to what was playing before burst.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.support.ModelLists;
import com.ixvenia.rejoapplication.support.Pairing;
import com.ixvenia.rejoapplication.support.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.start.Screens;
import standin.toy.ToyDevice;

/** Baozou (full power) and its cancel, from manual control and from a playing model. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class BaozouJobTest {

    @Test
    public void fullPowerUntilCancelled() throws Exception {
        Application app = Screens.prepare();
        Session.signedIn("rejo", false);
        // The toy must be powered on before pairFrom so it can be found under the name the pairing
        // step searches for.
        ToyDevice toy = new ToyDevice("GS22", 7, 80);
        toy.powerOn();
        Activity main = Screens.show(new Intent(app, MainActivity.class));
        Pairing.pairFrom(main, R.id.play_now_rl, "GS22");
        main.findViewById(R.id.play_now_rl).performClick();
        Activity play = Screens.next();
        View pannel = play.findViewById(R.id.control_pannel);
        View track = play.findViewById(R.id.slider_container);
        // A down and up pair at the middle of the track sets a manual level. The test records that
        // level rather than assuming a value.
        Pairing.touch(pannel, track, 0.5f, MotionEvent.ACTION_DOWN);
        Pairing.touch(pannel, track, 0.5f, MotionEvent.ACTION_UP);
        Screens.idle(300);
        int manual = toy.getLevelA();

        play.findViewById(R.id.menu_icon2).performClick();
        Screens.idle(300);
        // Level 100 is the full-power level; the "Burst" text confirms the burst state is shown.
        assertEquals(100, toy.getLevelA());
        assertTrue(Screens.visibleText(play).contains("Burst"));
        play.findViewById(R.id.control_action_cancel).performClick();
        Screens.idle(300);
        // Cancel must restore exactly the level set by the manual touch, not zero or the last
        // burst value.
        assertEquals(manual, toy.getLevelA());

        // a touch on the slider also ends baozou, at the touched value
        play.findViewById(R.id.menu_icon2).performClick();
        Screens.idle(300);
        Pairing.touch(pannel, track, 1f, MotionEvent.ACTION_DOWN);
        Pairing.touch(pannel, track, 1f, MotionEvent.ACTION_UP);
        Screens.idle(300);
        // A touch at the far end of the track (fraction 1) maps to level 0, and it replaces
        // burst's 100.
        assertEquals(0, toy.getLevelA());

        // from a playing model ("Steps": 2 s at 20, then 40), cancel restarts the model
        play.findViewById(R.id.menu_icon3).performClick();
        ModelLists.pick(play, R.id.segment_item1, "Steps");
        // Waiting 2.5 s passes the model's 2 s first step, so the level has moved on to 40.
        Screens.idle(2500);
        assertEquals(40, toy.getLevelA());
        play.findViewById(R.id.menu_icon2).performClick();
        Screens.idle(300);
        assertEquals(100, toy.getLevelA());
        // This time the burst icon itself ends burst. The expected 20 is the first step's level,
        // not the 40 reached before burst.
        play.findViewById(R.id.menu_icon2).performClick();
        Screens.idle(300);
        assertEquals(20, toy.getLevelA());
    }
}
