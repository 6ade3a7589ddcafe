/*
 * Checks that one guide URL opens in a WebViewActivity from three entry points of a single running
 * MainActivity: the Home guide entry, the helper item under tab_item4, and the guide button of
 * PlayNowActivity after a toy is paired. The first opening is checked in depth: its title text,
 * the progress bar driven by the WebViewClient's start and finish callbacks, one reload from the
 * right navigation item, and finishing from the left one. The helper assertGuideStarted reads the
 * next screen, so each entry click has to come just before it.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.PlayNowActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.WebViewActivity;
import com.ixvenia.rejoapplication.support.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.start.Screens;

/** The guide page opens from Home, Me and the play screen, loads, reloads and closes. */
@RunWith(RobolectricTestRunner.class)
public class GuidePagesJobTest {

    /**
     * Each entry point is compared with the WebView's last loaded URL, so the address the app
     * loads must match this string exactly.
     */
    private static final String GUIDE = "https://mp.weixin.qq.com/s/IaIl6UzPyPnp4oLOS9KsHg";

    @Test
    public void guideFromHomeMeAndPlayScreen() throws Exception {
        Application app = Screens.prepare();
        Session.signedIn("rejo", false);
        Activity main = Screens.show(new Intent(app, MainActivity.class));

        main.findViewById(R.id.guide_rl).performClick();
        Activity guide = Screens.next();
        assertTrue(guide instanceof WebViewActivity);
        WebView web = guide.findViewById(R.id.webview);
        assertEquals(GUIDE, shadowOf(web).getLastLoadedUrl());
        assertTrue(Screens.visibleText(guide).contains(app.getString(R.string.user_guide)));
        // loading shows the bar; loaded, it goes
        shadowOf(web).getWebViewClient().onPageStarted(web, GUIDE, null);
        assertEquals(View.VISIBLE, guide.findViewById(R.id.progressbar).getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, GUIDE);
        assertEquals(View.GONE, guide.findViewById(R.id.progressbar).getVisibility());
        // refresh reloads, back closes
        guide.findViewById(R.id.navi_right_item).performClick();
        // Counts reload calls on this WebView, so 1 means the refresh item triggered exactly one
        // reload on top of the initial load.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        guide.findViewById(R.id.navi_left_item).performClick();
        assertTrue(guide.isFinishing());

        // main is still the live Home screen after the guide finished, so the next entries are
        // clicked on it directly.
        main.findViewById(R.id.tab_item4).performClick();
        main.findViewById(R.id.menu_helper).performClick();
        assertGuideStarted(app);

        main.findViewById(R.id.tab_item1).performClick();
        main.findViewById(R.id.quit_connect).performClick();
        // The toy is paired before play_now_rl is clicked, because the next assertion expects that
        // click to open PlayNowActivity.
        CommunitySteps.pairToy("GS22", 7);
        main.findViewById(R.id.play_now_rl).performClick();
        Activity playNow = Screens.next();
        assertTrue(playNow instanceof PlayNowActivity);
        playNow.findViewById(R.id.guide_btn).performClick();
        assertGuideStarted(app);
    }

    /**
     * The screen's string form is the failure message, so a failure shows which screen opened
     * instead of the guide.
     */
    private static void assertGuideStarted(Application app) throws Exception {
        Activity guide = Screens.next();
        assertTrue(String.valueOf(guide), guide instanceof WebViewActivity);
        assertEquals(GUIDE, shadowOf((WebView) guide.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
