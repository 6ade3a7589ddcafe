/*
 * Drives the login screen's privacy dialog through one Robolectric test that reopens the dialog
 * for each case. The test starts the app for a logged-in user, runs 3100 ms of scheduled work and
 * takes the next started screen as the login activity. After that, openLogin relaunches
 * LoginActivity for each later case, using the login field as the intent's context, so it must run
 * only after that field is set. consentStored reads the agreement flag from the app's preferences
 * file, and each step checks it to tell whether consent was saved.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.ixvenia.rejoapplication.LoginActivity;
import com.ixvenia.rejoapplication.NERTCAudioCallActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.WebViewActivity;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.avsignalling.constant.ChannelType;
import com.netease.nimlib.standin.StandInPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import standin.backend.BackendServer;
import standin.start.Screens;

/** Login's privacy dialog: the two links open their pages, agree stores the flag and sets up calls, cancel exits. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyDialogJobTest {

    /**
     * The current login screen, replaced on each reopen so that consentStored and the application
     * shadow read from the screen now showing.
     */
    private Activity login;

    /**
     * A fresh launch must show the dialog while the flag is unset; the assertTrue fails the test
     * if no dialog appears.
     */
    private Dialog openLogin() throws Exception {
        login = Screens.show(new Intent(login, LoginActivity.class));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private boolean consentStored() {
        // A missing key reads as false, so this reports no consent both before any agreement and
        // after the preferences are cleared.
        return login.getSharedPreferences("preference", Context.MODE_PRIVATE).getBoolean("has-show-privacy", false);
    }

    @Test
    public void linksAgreeAndCancel() throws Exception {
        Screens.prepare();
        SettingManager.getInstance().setHasUserLogined(true);
        Screens.launch();
        // Lets 3100 ms of scheduled work run, so the next started activity exists before it is
        // taken.
        Screens.idle(3100);
        login = Screens.next();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        TextView text = dialog.findViewById(R.id.dialo_content);
        // The dialog body must carry exactly two clickable spans; the test expects index 0 to open
        // the agreement page and index 1 to open the privacy page.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(text);
        Intent page = shadowOf(login.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://app.example/rejo-api/common/agreement2/index.html", page.getStringExtra("webUrl"));
        // Following a link dismisses the dialog without storing consent, which is why each later
        // case reopens the login screen.
        assertFalse(dialog.isShowing());
        assertFalse(consentStored());

        dialog = openLogin();
        text = dialog.findViewById(R.id.dialo_content);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[1].onClick(text);
        page = shadowOf(login.getApplication()).getNextStartedActivity();
        assertEquals("https://app.example/rejo-api/common/privacy/index.html", page.getStringExtra("webUrl"));
        // The privacy link also passes the page title from string resources, not only the address.
        assertEquals(login.getString(R.string.Privacy_Policy_about), page.getStringExtra("title"));

        dialog = openLogin();
        dialog.findViewById(R.id.btn_agreed).performClick();
        assertFalse(dialog.isShowing());
        // Agree is the only button here that stores the flag; links and cancel leave it false.
        assertTrue(consentStored());
        // the call kit is set up: a friend's call to this account opens the call screen
        String me = BackendServer.userIdOf("rejo");
        // The account must be logged in to the IM service before the peer's call can reach it.
        NIMClient.getService(AuthService.class).login(new LoginInfo(me, BackendServer.tokenOf(me)));
        Screens.idle(100);
        StandInPeer peer = new StandInPeer("caller", "caller-token", "Caller");
        Screens.idle(100);
        peer.placeCall(me, ChannelType.AUDIO);
        Screens.idle(100);
        assertEquals(NERTCAudioCallActivity.class.getName(),
                shadowOf(login.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // Clearing the preferences removes the stored consent, so the relaunched login shows the
        // dialog again for the cancel case.
        login.getSharedPreferences("preference", Context.MODE_PRIVATE).edit().clear().commit();
        dialog = openLogin();
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertTrue(login.isFinishing());
        // Cancel both finishes the activity and kills the app's own process, as recorded by
        // ShadowProcess.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
