/*
 * Checks Home's device status in both layouts. In the layout with play_now_rl and no control_rl,
 * it starts as not connected with the battery hidden. After pairing GS22 it shows connected and a
 * battery icon taken from that toy's level. Two toys are powered on, so the battery must come from
 * the paired one. After the stored choice switches to male, a fresh MainActivity shows the other
 * layout with the same connection.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.support.Pairing;
import com.ixvenia.rejoapplication.support.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.start.Screens;
import standin.toy.ToyDevice;

/** Home shows the connection state and the paired toy's battery, in the layout of the male/female choice. */
@RunWith(RobolectricTestRunner.class)
public class HomeDeviceStatusJobTest {

    @Test
    public void showsConnectionAndBatteryInTheChosenLayout() throws Exception {
        Application app = Screens.prepare();
        Session.signedIn("rejo", false);
        new ToyDevice("GS22", 7, 85).powerOn();
        // A second toy with a very different third value, so reading the battery of the wrong toy
        // fails the icon check.
        new ToyDevice("GS21", 8, 10).powerOn();

        Activity main = Screens.show(new Intent(app, MainActivity.class));
        assertNotNull(main.findViewById(R.id.play_now_rl));
        assertNull(main.findViewById(R.id.control_rl));
        assertEquals("No device connected", ((TextView) main.findViewById(R.id.connect_btn)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.battery_view).getVisibility());

        Pairing.pairFrom(main, R.id.play_now_rl, "GS22");
        // Lets the connection work run for 1000 ms before the labels are read.
        Screens.idle(1000);
        assertEquals("Device connected", ((TextView) main.findViewById(R.id.connect_btn)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.battery_view).getVisibility());
        // 85 % from the paired toy's advertisement; the other toy's 10 % is not its battery
        assertEquals(R.mipmap.battery4, iconOf(main.findViewById(R.id.battery_logo)));

        // Pairing is not repeated for the new MainActivity, so the connected label below relies on
        // the connection made above.
        Session.chose(true);
        Activity male = Screens.show(new Intent(app, MainActivity.class));
        assertNull(male.findViewById(R.id.play_now_rl));
        assertNotNull(male.findViewById(R.id.control_rl));
        assertEquals("Device connected", ((TextView) male.findViewById(R.id.status_label)).getText().toString());
        // In the male layout brightness_btn stays invisible even while connected.
        assertEquals(View.INVISIBLE, male.findViewById(R.id.brightness_btn).getVisibility());
    }

    /**
     * Returns the resource id the ImageView's drawable was built from, so icons compare as
     * R.mipmap ids rather than as bitmaps.
     */
    private static int iconOf(View logo) {
        return shadowOf(((ImageView) logo).getDrawable()).getCreatedFromResId();
    }
}
