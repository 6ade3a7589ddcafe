/*
 * Checks VideoWebActivity, opened from Home's web button. After the page loads, the screen must
 * pass the signed-in user to the page through appCallJS. Its address bar must load typed
 * addresses, list the ones used, forget one on X and reload one on a tap. The test reads the
 * page's script call from the WebView shadow and checks loads through getLastLoadedUrl after each
 * action.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.VideoWebActivity;
import com.ixvenia.rejoapplication.support.Session;
import com.ixvenia.rejoapplication.support.Ui;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.start.Keyboard;
import standin.start.Screens;

/** The video portal hands the page the user as JSON; its URL bar loads typed addresses and lists them again. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class VideoPortalJobTest {

    @Test
    public void portalUserAndUrlHistory() throws Exception {
        Context app = Screens.prepare();
        Keyboard.install(1000);
        Session.signedIn("rejo", true);
        Activity main = Screens.show(new Intent(app, MainActivity.class));
        main.findViewById(R.id.web_btn).performClick();
        Activity portal = Screens.next();
        assertTrue(portal instanceof VideoWebActivity);
        WebView web = portal.findViewById(R.id.webview);
        String page = shadowOf(web).getLastLoadedUrl();
        assertEquals("https://video.example/api/common/video/index.html", page);

        // Both the page-loaded step and the shadow's load callbacks run; after them the last
        // evaluated script must be one appCallJS call with a single quoted argument.
        CommunitySteps.pageLoaded(web);
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        String call = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(call, call.startsWith("appCallJS(\"") && call.endsWith("\")"));
        // appCallJS( is 10 characters, so the substring is the quoted argument with its quotes.
        // Placing it as the value of u lets JSONObject undo the escaping, and the unescaped text
        // is parsed again as the user object; for example, appCallJS("{\"userName\":\"rejo\"}")
        // gives u = {"userName":"rejo"}.
        JSONObject user = new JSONObject(new JSONObject("{\"u\":" + call.substring(10, call.length() - 1) + "}").getString("u"));
        assertEquals("rejo", user.getString("userName"));
        assertEquals("10001", user.getString("userId"));
        assertEquals("galaku", user.getString("channel"));

        // typed addresses load (http:// added where none is given); an empty field loads nothing
        EditText field = portal.findViewById(R.id.edit_text);
        View go = portal.findViewById(R.id.search_button);
        // An empty field must leave the portal page loaded.
        field.setText("");
        go.performClick();
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        field.setText("share.example/page");
        go.performClick();
        assertEquals("http://share.example/page", shadowOf(web).getLastLoadedUrl());
        field.setText("https://video.example/two");
        go.performClick();
        assertEquals("https://video.example/two", shadowOf(web).getLastLoadedUrl());

        // a tap into the field brings the keyboard and, over the page, the addresses used so far
        Ui.tap(field);
        Screens.idle(200);
        // The history list sits inside link_table_view and shows the two loaded addresses in load
        // order; the empty entry is not listed, since removing one row leaves one.
        RecyclerView history = portal.findViewById(R.id.link_table_view).findViewById(R.id.recycle_view);
        assertEquals(View.VISIBLE, portal.findViewById(R.id.link_table_view).getVisibility());
        assertEquals("http://share.example/page", CommunitySteps.rowText(history, 0, R.id.cell_title));
        assertEquals("https://video.example/two", CommunitySteps.rowText(history, 1, R.id.cell_title));
        // X forgets one, a tap on another loads it
        CommunitySteps.row(history, 1).findViewById(R.id.close_btn).performClick();
        Screens.idle(50);
        assertEquals(1, history.getAdapter().getItemCount());
        // Tapping the remaining row must load its address, copy it into the field and hide the
        // list.
        Ui.tap(CommunitySteps.row(history, 0));
        Screens.idle(200);
        assertEquals("http://share.example/page", shadowOf(web).getLastLoadedUrl());
        assertEquals("http://share.example/page", field.getText().toString());
        assertFalse(portal.findViewById(R.id.link_table_view).getVisibility() == View.VISIBLE);
    }
}
