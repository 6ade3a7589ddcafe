/*
 * Exercises the control screen for a paired toy: dragging the circular slider, toggling the second
 * menu button, and playing a stored model, while reading the levels the ToyDevice receives.
 * Choreographer frames are paused with a 16 ms delay and Pairing.pass advances time, so each
 * assertion sees a fixed amount of simulated time. The Speaker shadow of Visualizer lets loudness
 * read the output peak while the model's music plays. The last step expects picking a model on the
 * first segment to throw, then walks the cause chain to the pump command call.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.audiofx.Visualizer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.PumpPlaynowActivity2;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.RejoEnum.ModelSourceType;
import com.ixvenia.rejoapplication.support.ModelLists;
import com.ixvenia.rejoapplication.support.Pairing;
import com.ixvenia.rejoapplication.support.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import standin.media.Speaker;
import standin.start.Screens;
import standin.toy.ToyDevice;

/**
 * The male control screen of a non-pump toy (PumpPlaynowActivity2): slider, baozou, model
 * playback with its background music. A classic model also asks the device for its built-in program (pump command 11), which
 * goes to BleControl and stops at its hidden UUIDs; so does every pump toy's screen
 * (PumpPlaynowActivity sends pump frames).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp", shadows = Speaker.ShadowSpeakerVisualizer.class)
public class PumpControlJobTest {

    /**
     * The peak, in mB, that loudness must exceed for the model's music to count as playing.
     */
    private static final int SILENCE = -9600;

    @Test
    public void sliderBaozouAndModelsDriveTheToy() throws Exception {
        // With the choreographer paused and a fixed frame delay, animations do not run on their
        // own; time moves only when the test advances it.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Application app = Screens.prepare();
        Speaker.install();
        Session.signedIn("rejo", true);
        // Ten values of 0.3 followed by ten of 0.7, which the toy receives as levels 30 and then
        // 70 in the model checks below.
        ModelLists.store(app, "model_table.db", "Alpha", ModelSourceType.ModelSourceTypeCreated, 1000,
                0.3f, 0.3f, 0.3f, 0.3f, 0.3f, 0.3f, 0.3f, 0.3f, 0.3f, 0.3f, 0.7f, 0.7f, 0.7f, 0.7f, 0.7f, 0.7f, 0.7f, 0.7f, 0.7f, 0.7f);
        ToyDevice toy = new ToyDevice("GS22", 7, 80);
        toy.powerOn();
        Activity main = Screens.show(new Intent(app, MainActivity.class));
        Pairing.pairFrom(main, R.id.control_rl, "GS22");
        main.findViewById(R.id.control_rl).performClick();
        Activity play = Screens.next();
        assertEquals(PumpPlaynowActivity2.class, play.getClass());
        Pairing.pass(100);
        View slider = play.findViewById(R.id.circle_control_view);
        View track = play.findViewById(R.id.slider_container);

        // Touch fraction 0 on the track gives level 100; 0.5 gives about 50, and the check allows
        // 5 either way.
        Pairing.touch(slider, track, 0f, MotionEvent.ACTION_DOWN);
        Pairing.pass(300);
        assertEquals(100, toy.getLevelA());
        Pairing.touch(slider, track, 0.5f, MotionEvent.ACTION_UP);
        Pairing.pass(300);
        assertEquals(50, toy.getLevelA(), 5);
        // Saved so the second baozou tap can be checked to restore the slider's level rather than
        // some fixed value.
        int manual = toy.getLevelA();

        // The first tap drives the toy at 100, and the second tap returns it to the manual level.
        play.findViewById(R.id.menu_btn2).performClick();
        Pairing.pass(300);
        assertEquals(100, toy.getLevelA());
        play.findViewById(R.id.menu_btn2).performClick();
        Pairing.pass(300);
        assertEquals(manual, toy.getLevelA());

        play.findViewById(R.id.menu_btn3).performClick();
        ModelLists.pick(play, R.id.segment_item2, "Alpha");
        // After 500 ms Alpha is in its 0.3 half (level 30); one more second puts it in the 0.7
        // half (level 70).
        Pairing.pass(500);
        assertEquals(30, toy.getLevelA());
        assertTrue(loudness() > SILENCE); // the model's background music (sound1)
        Pairing.pass(1000);
        assertEquals(70, toy.getLevelA());
        assertTrue(((TextView) play.findViewById(R.id.navi_title)).getText().toString().endsWith("Alpha"));
        // Pausing the model drops the toy to 0.
        play.findViewById(R.id.pause_btn).performClick();
        Pairing.pass(300);
        assertEquals(0, toy.getLevelA());

        play.findViewById(R.id.menu_btn3).performClick();
        // The failure arrives wrapped, so any Throwable is caught and then unwrapped.
        Throwable stop = assertThrows(Throwable.class, () -> ModelLists.pick(play, R.id.segment_item1, "Pulse"));
        // Follows causes until it reaches an ExceptionInInitializerError, or stops at the last
        // cause if none is found.
        while (!(stop instanceof ExceptionInInitializerError) && stop.getCause() != null) {
            stop = stop.getCause();
        }
        // The initializer failed with an IllegalArgumentException, and that error's stack passes
        // through sendPumpCmd, the pump command path named in the class comment.
        assertTrue(stop.getCause() instanceof IllegalArgumentException);
        assertTrue(java.util.Arrays.stream(stop.getStackTrace()).anyMatch(e -> e.getMethodName().equals("sendPumpCmd")));
    }

    /** The peak (mB) of what the phone's output plays now. */
    private static int loudness() {
        // In the Visualizer API, session 0 is the global output mix. The object is released after
        // one read, so each call takes a fresh measurement.
        Visualizer output = new Visualizer(0);
        output.setMeasurementMode(Visualizer.MEASUREMENT_MODE_PEAK_RMS);
        output.setEnabled(true);
        Visualizer.MeasurementPeakRms measurement = new Visualizer.MeasurementPeakRms();
        output.getMeasurementPeakRms(measurement);
        output.release();
        return measurement.mPeak;
    }
}
