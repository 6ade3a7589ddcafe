/*
 * Starts from a cleared sexy-config preference file, so the splash screen shows the male/female
 * chooser. It picks male and checks the stored flags and that Main opens. Pressing Main's back
 * button finishes Main and shows a newly laid-out chooser on the splash screen. Picking female
 * there overwrites isMaleDevice and starts Main again.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.support.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.start.Screens;

/** The male/female chooser stores the choice and opens Main; Home's back button brings it back. */
@RunWith(RobolectricTestRunner.class)
public class SexChooserJobTest {

    @Test
    public void choiceIsStoredAndHomeBackReturnsToChooser() throws Exception {
        Screens.prepare();
        Session.signedIn("rejo", false);
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the file removes any earlier choice before the app launches.
        app.getSharedPreferences("sexy-config", Context.MODE_PRIVATE).edit().clear().commit();

        Activity splash = Screens.launch();
        // Waits 3100 ms before looking for the chooser buttons.
        Screens.idle(3100);
        View chooser = splash.findViewById(R.id.male_btn);
        assertNotNull(chooser);
        // with no language chosen in the app the titles are the Chinese ones
        String titles = Screens.visibleText(splash);
        // If either title is missing, the whole visible text becomes the failure message.
        assertTrue(titles, titles.contains("男用") && titles.contains("女用"));
        chooser.performClick();

        SharedPreferences stored = app.getSharedPreferences("sexy-config", Context.MODE_PRIVATE);
        // Both flags are written to the preferences, and SettingManager reports the male choice
        // straight away.
        assertTrue(stored.getBoolean("hasChooseSexy", false));
        assertTrue(stored.getBoolean("isMaleDevice", false));
        assertTrue(SettingManager.IsMaleDevice());
        Activity main = Screens.next();
        assertEquals(MainActivity.class, main.getClass());
        Screens.idle(500);

        main.findViewById(R.id.back_btn).performClick();
        Screens.idle(100);
        assertTrue(main.isFinishing());
        // the splash screen still behind Main shows the chooser again, freshly laid out
        assertNotSame(chooser, splash.findViewById(R.id.male_btn));
        splash.findViewById(R.id.female_btn).performClick();
        // The female pick writes false. Reading with a default of true means a missing key would
        // also fail here.
        assertFalse(stored.getBoolean("isMaleDevice", true));
        // The new start of Main is read from the application shadow rather than from an activity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
