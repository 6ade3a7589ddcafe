/*
 * Checks channel choice on PlayNowTwoActivity with a two-channel toy: a touch on the slider sets
 * the level of whichever motors are selected, and the A and B menu icons switch motors. The toy is
 * powered on before pairing from the play-now tile. Each touch is a down and an up event at a
 * fraction along the slider track, followed by a 500 ms idle before the toy's levels are read.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.PlayNowTwoActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.support.Pairing;
import com.ixvenia.rejoapplication.support.Session;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.start.Screens;
import standin.toy.ToyDevice;

/** Two channels with A, B and AB (PlayNowTwoActivity) on a two-channel toy. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class TwoChannelJobTest {

    @Test
    public void channelChoiceDecidesWhichMotorsRun() throws Exception {
        Application app = Screens.prepare();
        Session.signedIn("rejo", false);
        ToyDevice toy = new ToyDevice("GS08", 12, 60);
        toy.powerOn();
        Activity main = Screens.show(new Intent(app, MainActivity.class));
        Pairing.pairFrom(main, R.id.play_now_rl, "GS08");
        main.findViewById(R.id.play_now_rl).performClick();
        Activity play = Screens.next();
        assertEquals(PlayNowTwoActivity.class, play.getClass());
        View pannel = play.findViewById(R.id.control_pannel);
        View track = play.findViewById(R.id.slider_container);

        // A touch at 0 sets A to 100 while B stays at 0, so only A is selected at the start.
        Pairing.touch(pannel, track, 0f, MotionEvent.ACTION_DOWN);
        Pairing.touch(pannel, track, 0f, MotionEvent.ACTION_UP);
        Screens.idle(500);
        assertLevels(toy, 100, 0);

        // Selecting B as well runs both motors at the level already set.
        play.findViewById(R.id.menu_icon_b).performClick();
        Screens.idle(500);
        assertLevels(toy, 100, 100);
        // this older two-channel toy takes AB as alternating A and B frames
        int last = toy.getFrames().size() - 1;
        assertEquals(new HashSet<>(Arrays.asList(ToyDevice.MODE_LEVEL_A, ToyDevice.MODE_LEVEL_B)),
                new HashSet<>(Arrays.asList(toy.getFrames().get(last - 1).mode, toy.getFrames().get(last).mode)));

        // Tapping A drops it, so the touch halfway along now sets only B, to about 50; the
        // tolerance of 3 allows for rounding of the touch position.
        play.findViewById(R.id.menu_icon_a).performClick();
        Pairing.touch(pannel, track, 0.5f, MotionEvent.ACTION_DOWN);
        Pairing.touch(pannel, track, 0.5f, MotionEvent.ACTION_UP);
        Screens.idle(500);
        assertEquals(0, toy.getLevelA());
        assertEquals(50, toy.getLevelB(), 3);

        // B is the only motor left: tapping it keeps it on
        play.findViewById(R.id.menu_icon_b).performClick();
        Screens.idle(500);
        assertEquals(0, toy.getLevelA());
        assertEquals(50, toy.getLevelB(), 3);
        assertEquals(R.mipmap.engine_a_normal, iconOf(play.findViewById(R.id.menu_icon_a)));
        assertEquals(R.mipmap.engine_b_h, iconOf(play.findViewById(R.id.menu_icon_b)));
    }

    private static void assertLevels(ToyDevice toy, int a, int b) {
        assertEquals(a, toy.getLevelA());
        assertEquals(b, toy.getLevelB());
    }

    /**
     * Returns the resource id the ImageView's drawable was created from, so icon state is compared
     * by resource rather than by pixels.
     */
    private static int iconOf(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }
}
