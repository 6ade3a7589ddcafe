/*
 * Checks what every screen shares. A stored language overrides the phone's locale, both on screens
 * and in the app context. The keep-screen-on setting is applied when a screen resumes. A
 * device-disconnected broadcast raises a dialog only on a screen that is still alive.
 * ContextVal.getContext follows the resumed screen and falls back to the application.
 */
package com.ixvenia.rejoapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvenia.rejoapplication.Tools.ContextVal;
import com.ixvenia.rejoapplication.Tools.LanguageHelper;
import com.ixvenia.rejoapplication.support.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.start.Screens;

@RunWith(RobolectricTestRunner.class)
public class RejoBaseActivityTest {

    /**
     * Settings and broadcasts go through the same application the screens run in.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    @Config(qualifiers = "zh-rCN")
    public void storedLanguageWinsOverThePhonesAndNoneFollowsIt() {
        // Under zh-rCN with no stored language, the screen follows the phone and shows the Chinese
        // title.
        Activity first = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("关于", first.getString(R.string.About));

        // Storing "en" must switch new screens and the app context to English while the phone
        // stays Chinese.
        LanguageHelper.setLanguageLocal(app, "en");
        Activity second = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("About", second.getString(R.string.About));
        assertEquals("About", ContextVal.getAppContext().getString(R.string.About));
    }

    @Test
    public void keepScreenOnFollowsTheStoredSettingOnEveryScreen() {
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        assertFalse(keepsScreenOn(about.get()));

        // The setting is picked up on resume, so the running screen is paused and resumed after
        // each change.
        setting(true);
        about.pause().resume();
        assertTrue(keepsScreenOn(about.get()));
        // A newly created screen of another type reads the same setting.
        assertTrue(keepsScreenOn(Robolectric.buildActivity(LanguageActivity.class).setup().get()));

        setting(false);
        about.pause().resume();
        assertFalse(keepsScreenOn(about.get()));
    }

    @Test
    public void disconnectBroadcastReachesTheLiveScreenOnly() {
        Screens.prepare();
        Session.signedIn("rejo", false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Cleared so only a dialog raised by the broadcast is seen.
        ShadowDialog.reset();

        disconnect();
        Screens.idle(200);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(Screens.visibleText(main.get()).contains(app.getString(R.string.device_has_disconnected)));

        ShadowDialog.getLatestDialog().dismiss();
        ShadowDialog.reset();
        // Once the screen is destroyed it must not react, so the second broadcast must raise no
        // dialog.
        main.pause().stop().destroy();
        disconnect();
        Screens.idle(200);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void currentActivityIsTheOneInFront() {
        ActivityController<LanguageActivity> below = Robolectric.buildActivity(LanguageActivity.class).setup();
        assertSame(below.get(), ContextVal.getContext());

        ActivityController<AboutActivity> top = Robolectric.buildActivity(AboutActivity.class).setup();
        // Pausing the lower screen leaves the top one as the current context.
        below.pause();
        assertSame(top.get(), ContextVal.getContext());

        top.pause().stop().destroy();
        // With the top screen destroyed and the lower one paused, the context falls back to the
        // application.
        assertSame(app, ContextVal.getContext());
        below.resume();
        assertSame(below.get(), ContextVal.getContext());
    }

    private void setting(boolean keepOn) {
        // commit() writes at once, so the next resume already reads the new value.
        app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putBoolean("screen_keep_on", keepOn).commit();
    }

    private void disconnect() {
        // Sent as an app-local broadcast through LocalBroadcastManager, not a system broadcast.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("kBleDisconnectedNotification"));
    }

    private static boolean keepsScreenOn(Activity activity) {
        // Reads the flag straight off the window instead of the stored setting.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
