/*
 * Checks the Home menu's share item. Signed in, it closes the menu and, after a delay, starts a
 * chooser whose send intent carries an app link with the account id and a fresh 32-hex-digit
 * nonce. Signed out, it starts Login. sharedLink unwraps and checks the chooser, and
 * openMenuAndShare repeats the tap sequence with enough idle time for the delayed start.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.ixvenia.rejoapplication.LoginActivity;
import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Manager.AccountManager;
import com.ixvenia.rejoapplication.support.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.start.Screens;

/** The share item of Home's menu offers the app link in a share chooser; logged out it opens Login. */
@RunWith(RobolectricTestRunner.class)
public class ShareLinkJobTest {

    @Test
    public void sharesTheLinkOrAsksToLogIn() throws Exception {
        Screens.prepare();
        Session.signedIn("rejo", false);
        Activity main = Screens.show(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));

        main.findViewById(R.id.group_menu).performClick();
        Activity menu = Screens.next();
        menu.findViewById(R.id.dialog_menu_icon2).performClick();
        assertTrue(menu.isFinishing());
        // Nothing is started 400 ms after the tap, but the chooser is there after another 200 ms,
        // so the share starts after the menu has gone rather than at the tap.
        Screens.idle(400);
        assertNull(Shadows.shadowOf(main).peekNextStartedActivity());
        Screens.idle(200);
        String first = sharedLink(Shadows.shadowOf(main).getNextStartedActivity(), main);
        // The link must hold account 10001 and a nonce of exactly 32 hex digits; on failure the
        // message shows the actual text.
        assertTrue(first, first.matches("https://app\\.example/api/common/index\\.html\\?account=10001&nonceStr=[0-9a-fA-F]{32}"));

        openMenuAndShare(main);
        // A second share must give a different link, so a new nonce is made for each share.
        assertNotEquals(first, sharedLink(Shadows.shadowOf(main).getNextStartedActivity(), main));

        AccountManager.getInstance().signOut(main);
        openMenuAndShare(main);
        // After signOut the same tap sequence must start Login instead of a chooser.
        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static void openMenuAndShare(Activity main) throws Exception {
        main.findViewById(R.id.group_menu).performClick();
        Screens.next().findViewById(R.id.dialog_menu_icon2).performClick();
        // 600 ms covers the delay seen in the test method, so the started chooser is in place when
        // the caller reads it.
        Screens.idle(600);
    }

    /**
     * Checks the chooser's action and Send_share_url title, then returns the text of the
     * ACTION_SEND intent wrapped in EXTRA_INTENT.
     */
    private static String sharedLink(Intent chooser, Activity main) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(main.getString(R.string.Send_share_url), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
