/*
 * Checks where the splash screen routes once its 3 s wait ends, for stored states built up one
 * after another. With nothing stored it goes to TermWebViewActivity, with the logged-in flag alone
 * to LoginActivity, and with a signed-in session to MainActivity. With the male/female choice
 * cleared it stays open and shows its choice buttons. Each state adds to the one before, so the
 * order of the steps matters. A last launch checks that leaving the splash early cancels the
 * pending route.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import com.ixvenia.rejoapplication.LoginActivity;
import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.TermWebViewActivity;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.support.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import standin.start.Screens;

/** The launcher routes after 3 s by what the phone has stored. */
@RunWith(RobolectricTestRunner.class)
public class LaunchRoutingTest {

    /**
     * After 2900 ms nothing may have started; 200 ms more crosses 3 s. The route must therefore
     * fire between 2.9 and 3.1 s, and the returned intent is taken off the queue.
     */
    private Intent routeAfterLaunch() throws Exception {
        Activity splash = Screens.launch();
        Screens.idle(2900);
        assertNull(Shadows.shadowOf(splash).peekNextStartedActivity());
        Screens.idle(200);
        return Shadows.shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void routesByStoredState() throws Exception {
        Screens.prepare();
        Intent first = routeAfterLaunch();
        assertEquals(TermWebViewActivity.class.getName(), first.getComponent().getClassName());

        SettingManager.getInstance().setHasUserLogined(true);
        assertEquals(LoginActivity.class.getName(), routeAfterLaunch().getComponent().getClassName());

        Session.signedIn("rejo", false);
        assertEquals(MainActivity.class.getName(), routeAfterLaunch().getComponent().getClassName());

        // Writes the key straight into the app's preferences file, so only the choice is undone
        // while the session stays signed in.
        getPrefs().edit().putBoolean("hasChooseSexy", false).commit();
        Activity splash = Screens.launch();
        Screens.idle(3100);
        assertNull(Shadows.shadowOf(splash).getNextStartedActivity());
        assertNotNull(splash.findViewById(R.id.female_btn));

        // the user leaves the splash before its 3 s are up: nothing opens after
        getPrefs().edit().putBoolean("hasChooseSexy", true).commit();
        splash = Screens.launch();
        Screens.idle(1000);
        // Back is pressed at 1 s; 2.1 s more brings the total past the 3 s mark where the route
        // would otherwise fire.
        splash.onBackPressed();
        Screens.idle(2100);
        assertNull(Shadows.shadowOf(splash).getNextStartedActivity());
    }

    private android.content.SharedPreferences getPrefs() {
        // Mode 0 is Context.MODE_PRIVATE; the file name must match the one the app uses for
        // hasChooseSexy.
        return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("sexy-config", 0);
    }
}
