/*
 * Reaches the About screen from MainActivity through the fourth tab, the settings menu and
 * settings row 4, then checks that it shows "v 1.0.77". Rows 2 and 3 open web pages whose titles
 * and loaded URLs are checked. Row 4 sends a market VIEW intent for the app's package, and a
 * second tap on it starts nothing. The loaded helper reads the last URL that a page's WebView was
 * asked to load.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.support.Session;
import com.ixvenia.rejoapplication.support.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.start.Screens;

/** About shows the version, opens the privacy and terms pages and checks for an update. */
@RunWith(RobolectricTestRunner.class)
public class AboutJobTest {

    @Test
    public void showsVersionPagesAndUpdateCheck() throws Exception {
        Screens.prepare();
        Session.signedIn("rejo", false);
        Activity main = Screens.show(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.tab_item4).performClick();
        main.findViewById(R.id.menu_setting).performClick();
        Activity settings = Screens.next();
        Ui.tap(Ui.row(settings.findViewById(R.id.recycle_view), 4));

        Activity about = Screens.next();
        String text = Screens.visibleText(about);
        // The screen text is passed as the failure message, so a mismatch shows what the screen
        // actually held.
        assertTrue(text, text.contains("v 1.0.77\n"));
        RecyclerView rows = about.findViewById(R.id.recycle_view);

        Ui.tap(Ui.row(rows, 2));
        Activity privacy = Screens.next();
        assertTrue(Screens.visibleText(privacy).startsWith("Privacy Policy"));
        assertEquals("https://app-service.example/rejo-api/common/privacy/index.html", loaded(privacy));

        Ui.tap(Ui.row(rows, 3));
        Activity terms = Screens.next();
        assertTrue(Screens.visibleText(terms).startsWith(about.getString(R.string.Terms_of_user_about)));
        assertEquals("https://app-service.example/rejo-api/common/agreement2/index.html", loaded(terms));

        Ui.tap(Ui.row(rows, 4));
        // The update check leaves the app, so the started intent is read from About's shadow, not
        // from a new screen.
        Intent store = Shadows.shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.ixvenia.rejoapplication", store.getDataString());
        Ui.tap(Ui.row(rows, 4));
        // The second tap on the update row starts no further activity.
        assertNull(Shadows.shadowOf(about).getNextStartedActivity());
    }

    /**
     * Reads the URL from the shadow WebView, because under Robolectric nothing is actually
     * fetched.
     */
    private static String loaded(Activity page) {
        return Shadows.shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
    }
}
