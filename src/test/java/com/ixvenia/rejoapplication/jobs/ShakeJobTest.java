/*
 * Checks that accelerometer readings sent while ShakeActivity is open set the paired toy's A
 * level, and that leaving the screen stops it. The test registers a shadow accelerometer with the
 * shadow SensorManager, signs in, pairs a toy from the shake tile and opens the screen. It then
 * feeds readings through move and reads the toy's level after each one. It ends on the sound
 * screen, checking that its shake button starts ShakeActivity.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.ShakeActivity;
import com.ixvenia.rejoapplication.support.Pairing;
import com.ixvenia.rejoapplication.support.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import standin.start.Screens;
import standin.toy.ToyDevice;

/** Shaking the phone in ShakeActivity (from Home and the sound screen) drives the toy. */
@RunWith(RobolectricTestRunner.class)
public class ShakeJobTest {

    /**
     * Readings are given in multiples of standard gravity, so a phone lying flat reads (0, 0, G).
     */
    private static final float G = SensorManager.GRAVITY_EARTH;

    @Test
    public void shakingDrivesToy() throws Exception {
        Screens.prepare();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager phone = shadowOf(sensors);
        // The accelerometer is added before the tile is tapped, so it is already present when
        // ShakeActivity starts.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        phone.addSensor(accelerometer);
        Session.signedIn("rejo", false);
        Activity main = DeviceSteps.home();
        ToyDevice toy = Pairing.pairNew(main, R.id.shake_rl, "GS22", 3);
        main.findViewById(R.id.shake_rl).performClick();
        ActivityController<Activity> screen = DeviceSteps.nextControlled();
        Activity shake = screen.get();
        assertTrue(shake instanceof ShakeActivity);

        // lying still: gravity only
        move(phone, accelerometer, 0, 0, G);
        assertEquals(0, toy.getLevelA());
        // a shake pulling half a g beyond gravity, then a hard one
        move(phone, accelerometer, 0, 0.9f * G, 1.2f * G);
        assertEquals(50, toy.getLevelA());
        assertEquals("50%", ((TextView) shake.findViewById(R.id.intensity_tv)).getText().toString());
        // (2G, 2G, G) has magnitude √9·G = 3G, two g over gravity; the expected level here is 100.
        move(phone, accelerometer, 2 * G, 2 * G, G);
        assertEquals(100, toy.getLevelA());

        // leaving the screen stops the toy, and shaking no longer reaches it
        DeviceSteps.leave(screen);
        assertEquals(0, toy.getLevelA());
        // The same hard reading after leaving must keep the level at 0, so the screen no longer
        // drives the toy.
        move(phone, accelerometer, 2 * G, 2 * G, G);
        assertEquals(0, toy.getLevelA());

        // the sound screen's shake button hands over to the shake screen
        main.findViewById(R.id.recorder_rl).performClick();
        Activity recorder = Screens.next();
        recorder.findViewById(R.id.shake_btn).performClick();
        // Only the start request is checked through peekStarted; the shake screen is not opened a
        // second time.
        assertEquals(ShakeActivity.class.getName(), DeviceSteps.peekStarted().getComponent().getClassName());
    }

    /**
     * Delivers one reading, stamped with the current time, to every listener registered on the
     * shadow manager, then idles 50 ms before the caller asserts.
     */
    private static void move(ShadowSensorManager phone, Sensor accelerometer, float x, float y, float z) {
        phone.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{x, y, z}).setTimestamp(System.nanoTime()).build());
        Screens.idle(50);
    }
}
