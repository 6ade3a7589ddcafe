/*
 * Pairs GS22 from Home, opens PlayNowActivity from the intent the click started, and drives its
 * slider on a fixed 360 by 800 dp screen. Touches are placed at fractions of the track, and the
 * levels the toy received are read after each one. Fraction 0 gives 100, 0.5 gives about 50, and
 * 0.8 gives a low nonzero level, set on both channels in MODE_LEVELS. A touch that starts outside
 * the track changes nothing, and leaving the screen sends 0.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.PlayNowActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.support.Pairing;
import com.ixvenia.rejoapplication.support.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.start.Screens;
import standin.toy.ToyDevice;

/** Manual intensity on one channel (PlayNowActivity): the slider's values reach the toy. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ManualIntensityJobTest {

    @Test
    public void sliderValuesReachTheToy() throws Exception {
        Application app = Screens.prepare();
        Session.signedIn("rejo", false);
        ToyDevice toy = new ToyDevice("GS22", 7, 80);
        toy.powerOn();
        Activity main = Screens.show(new Intent(app, MainActivity.class));
        Pairing.pairFrom(main, R.id.play_now_rl, "GS22");
        main.findViewById(R.id.play_now_rl).performClick();
        // Taking the intent from the application removes it, so the activity is built from it here
        // instead of by Screens.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayNowActivity.class.getName(), opened.getComponent().getClassName());
        // Building through an ActivityController lets the end of the method drive the lifecycle
        // through pause, stop and destroy.
        ActivityController<PlayNowActivity> screen = Robolectric.buildActivity(PlayNowActivity.class, opened).setup();
        Activity play = screen.get();
        View pannel = play.findViewById(R.id.control_pannel);
        View track = play.findViewById(R.id.slider_container);

        Pairing.touch(pannel, track, 0f, MotionEvent.ACTION_DOWN);
        // Each 300 ms idle lets the command reach the toy before its levels are read.
        Screens.idle(300);
        assertEquals(100, toy.getLevelA());
        Pairing.touch(pannel, track, 0.5f, MotionEvent.ACTION_MOVE);
        Screens.idle(300);
        // A delta of 3 allows for rounding of the touch position into a level.
        assertEquals(50, toy.getLevelA(), 3);
        Pairing.touch(pannel, track, 0.8f, MotionEvent.ACTION_UP);
        Screens.idle(300);
        int low = toy.getLevelA();
        // For 0.8 only bounds are asserted; the value is kept in low for the checks that follow.
        assertTrue(low > 0 && low < 30);
        assertEquals(ToyDevice.MODE_LEVELS, toy.getMode());
        // The same level must be set on channel B as on channel A.
        assertEquals(low, toy.getLevelB());

        // a touch that starts beside the track moves nothing
        Pairing.touch(pannel, play.findViewById(R.id.menu_icon1), 0.5f, MotionEvent.ACTION_DOWN);
        Screens.idle(300);
        assertEquals(low, toy.getLevelA());

        play.findViewById(R.id.navi_left_item).performClick();
        // The level is expected to drop to 0 only after the back item and the full teardown to
        // destroy.
        screen.pause().stop().destroy();
        Screens.idle(100);
        assertEquals(0, toy.getLevelA());
    }
}
