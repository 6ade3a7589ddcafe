/*
 * Checks the two buttons of the terms page by calling the JavaScript bridge named Android that
 * TermWebViewActivity registers on its WebView. After launch and 3.1 s of idling, the terms screen
 * must be shown with the agreement URL loaded. Accepting finishes the screen and opens Login. A
 * fresh copy of the screen, refused, finishes, kills the process and starts nothing.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;
import android.webkit.WebView;

import com.ixvenia.rejoapplication.LoginActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.TermWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import standin.start.Screens;

/** The terms page's Android.okButtonClick opens Login, refuseButtonClick exits the app. */
@RunWith(RobolectricTestRunner.class)
public class TermsPageJobTest {

    /** What the page's script does: calls the bridge the app handed its WebView, on the script thread. */
    private static void pageCalls(Activity terms, String method) throws Exception {
        WebView webView = terms.findViewById(R.id.webview);
        // The bridge's type is not known here, so the method is looked up by name with one String
        // parameter and called through reflection with an empty argument.
        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        // A WebView calls JavaScript interfaces on a thread of its own, not the main thread, so
        // the call runs on a new thread. join waits for it to end before the 100 ms idle and the
        // caller's assertions.
        Thread script = new Thread(() -> {
            try {
                bridge.getClass().getMethod(method, String.class).invoke(bridge, "");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        script.start();
        script.join();
        Screens.idle(100);
    }

    @Test
    public void acceptOpensLoginRefuseExits() throws Exception {
        Screens.prepare();
        Screens.launch();
        Screens.idle(3100);
        Activity terms = Screens.next();
        assertEquals(TermWebViewActivity.class, terms.getClass());
        assertEquals("https://app-host.example/rejo-api/common/agreement/index.html",
                shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());
        assertTrue(Screens.visibleText(terms).contains(terms.getString(R.string.Terms_of_user_about)));

        pageCalls(terms, "okButtonClick");
        assertTrue(terms.isFinishing());
        assertEquals(LoginActivity.class, Screens.next().getClass());

        // The refused case copies the intent of the first terms screen, so the second screen gets
        // the same input.
        Intent again = new Intent(terms.getIntent());
        Activity refused = Screens.show(again);
        pageCalls(refused, "refuseButtonClick");
        assertTrue(refused.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // No activity may start after a refusal; the exit shows only as the killed process.
        assertFalse(shadowOf(refused.getApplication()).getNextStartedActivity() != null);
    }
}
