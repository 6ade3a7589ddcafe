package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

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

    private static final String CHECKOUT = "https://video.example/api/common/paypal/index.html?videoId=3";

    @Test
    public void checkoutReportsPaymentAndCloses() throws Exception {
        Screens.prepare();
        Session.signedIn("rejo", true);
        Activity main = Screens.show(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.web_btn).performClick();
        Activity portal = Screens.next();
        assertEquals(VideoWebActivity.class, portal.getClass());
        ShadowWebView portalPage = Shadows.shadowOf((WebView) portal.findViewById(R.id.webview));
        ((WebJavascriptInterface) portalPage.getJavascriptInterface("Android")).paypalEvent(CHECKOUT);
        Screens.idle(100);

        Activity pay = Screens.next();
        assertEquals(PayActivity.class, pay.getClass());
        assertTrue(Screens.visibleText(pay).startsWith("PayPal"));
        ShadowWebView payPage = Shadows.shadowOf((WebView) pay.findViewById(R.id.webview));
        assertEquals(CHECKOUT, payPage.getLastLoadedUrl());
        WebPayJavascriptInterface android = (WebPayJavascriptInterface) payPage.getJavascriptInterface("Android");

        android.payOK("");
        Screens.idle(100);
        assertEquals("payOK('')", portalPage.getLastEvaluatedJavascript());
        assertFalse(pay.isFinishing());

        android.payPalFinished("");
        Screens.idle(100);
        assertTrue(pay.isFinishing());
    }
}
