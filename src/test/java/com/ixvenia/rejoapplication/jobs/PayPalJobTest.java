/*
 * Opens the video portal from MainActivity and drives its JavaScript bridge directly: a
 * paypalEvent while a page of another site is loaded opens no screen, while one on the portal
 * opens PayActivity at the checkout address. PayActivity's own bridge then forwards payOK to the
 * portal page as evaluated JavaScript while staying open, and payPalFinished closes it.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.PayActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.VideoWebActivity;
import com.ixvenia.rejoapplication.Tools.WebJavascriptInterface;
import com.ixvenia.rejoapplication.Tools.WebPayJavascriptInterface;
import com.ixvenia.rejoapplication.support.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import standin.start.Screens;

/** PayPal checkout in PayActivity: the page's payOK reaches the video portal's page, payPalFinished closes. */
@RunWith(RobolectricTestRunner.class)
public class PayPalJobTest {

    /**
     * Passed to paypalEvent and compared with PayActivity's last loaded URL, so the two must match
     * exactly.
     */
    private static final String CHECKOUT = "https://video.example/api/common/paypal/index.html?videoId=3";

    @Test
    public void checkoutReportsPaymentAndCloses() throws Exception {
        Screens.prepare();
        Session.signedIn("rejo", true);
        Activity main = Screens.show(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.web_btn).performClick();
        Activity portal = Screens.next();
        assertEquals(VideoWebActivity.class, portal.getClass());
        WebView portalWeb = portal.findViewById(R.id.webview);
        ShadowWebView portalPage = Shadows.shadowOf(portalWeb);
        // The bridge registered on the portal WebView under the name "Android"; the test calls it
        // as page script would.
        WebJavascriptInterface bridge = (WebJavascriptInterface) portalPage.getJavascriptInterface("Android");
        // a page of another site, typed into the address bar, opens no checkout
        ((EditText) portal.findViewById(R.id.edit_text)).setText("https://share.example/pay");
        portal.findViewById(R.id.search_button).performClick();
        CommunitySteps.pageLoaded(portalWeb);
        // With another site's page loaded, the event must open nothing, and next() returning null
        // shows that no activity started.
        bridge.paypalEvent("https://share.example/checkout");
        Screens.idle(100);
        assertNull(Screens.next());
        ((EditText) portal.findViewById(R.id.edit_text)).setText("https://video.example/api/common/video/index.html");
        // A portal page is loaded before the real event, so the same kind of call is now accepted.
        portal.findViewById(R.id.search_button).performClick();
        CommunitySteps.pageLoaded(portalWeb);
        bridge.paypalEvent(CHECKOUT);
        Screens.idle(100);

        Activity pay = Screens.next();
        assertEquals(PayActivity.class, pay.getClass());
        // The visible text begins with "PayPal", the screen's title.
        assertTrue(Screens.visibleText(pay).startsWith("PayPal"));
        ShadowWebView payPage = Shadows.shadowOf((WebView) pay.findViewById(R.id.webview));
        assertEquals(CHECKOUT, payPage.getLastLoadedUrl());
        WebPayJavascriptInterface android = (WebPayJavascriptInterface) payPage.getJavascriptInterface("Android");

        // payOK is forwarded to the portal page: its last evaluated script is payOK('') with the
        // same argument, and PayActivity stays open.
        android.payOK("");
        Screens.idle(100);
        assertEquals("payOK('')", portalPage.getLastEvaluatedJavascript());
        assertFalse(pay.isFinishing());

        // Only payPalFinished closes the pay screen.
        android.payPalFinished("");
        Screens.idle(100);
        assertTrue(pay.isFinishing());
    }
}
