/*
 * Checks the two footer buttons of Settings, using a chat partner that has sent two messages.
 * Clearing records needs confirmation and then sets the unread count to zero. Signing out restarts
 * at Splash with a cleared task, removes the stored user and stops further messages from arriving.
 * footer drives each button through its confirm dialog, and unread uses the message service's
 * total unread count as the measure of received messages.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ixvenia.rejoapplication.LoginActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.SplashActivity;
import com.ixvenia.rejoapplication.DBHelper.UserDBHelper;
import com.ixvenia.rejoapplication.Dialog.RejoDialogActivity;
import com.ixvenia.rejoapplication.Manager.AccountManager;
import com.ixvenia.rejoapplication.support.Paths;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.standin.StandInPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendServer;
import standin.start.Screens;

/** The Settings footer: clear chat records, and sign out (NIM logout, stored user removed, Splash → Login). */
@RunWith(RobolectricTestRunner.class)
public class SignOutJobTest {

    /** Taps a footer button, then the given button of the confirm dialog it opens. */
    private static void footer(Activity settings, int buttonId, int dialogButtonId) throws Exception {
        Paths.tapRow(settings, 6);
        settings.findViewById(buttonId).performClick();
        // The button must open a RejoDialogActivity; after the dialog button is tapped, 300 ms of
        // idling passes before the caller asserts.
        Activity dialog = Screens.next();
        assertEquals(RejoDialogActivity.class, dialog.getClass());
        dialog.findViewById(dialogButtonId).performClick();
        Screens.idle(300);
    }

    private static int unread() {
        return NIMClient.getService(MsgService.class).getTotalUnreadCount();
    }

    @Test
    public void clearRecordsThenSignOut() throws Exception {
        Activity settings = Paths.settings("rejo", false);
        String me = BackendServer.userIdOf("rejo");
        StandInPeer partner = new StandInPeer("partner-im", "partner-token", "Partner");
        Screens.idle(100);
        partner.sendText(me, "hello");
        partner.sendText(me, "are you there?");
        Screens.idle(100);
        // Both messages must arrive before any button is pressed, so later counts show only the
        // buttons' effect.
        assertEquals(2, unread());

        footer(settings, R.id.clearup_btn, R.id.btn_cancel);
        // Cancel leaves both messages unread; only confirm clears them and shows the
        // Record_has_crearup toast.
        assertEquals(2, unread());
        footer(settings, R.id.clearup_btn, R.id.btn_confirm);
        assertEquals(0, unread());
        assertEquals(settings.getString(R.string.Record_has_crearup), ShadowToast.getTextOfLatestToast());

        footer(settings, R.id.sign_out_btn, R.id.btn_confirm);
        // The restart is read from the application's shadow. It must carry
        // FLAG_ACTIVITY_CLEAR_TASK so that Splash replaces the existing screens.
        Intent restart = shadowOf(settings.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(AccountManager.getInstance().isUserLogin(settings));
        assertNull(new UserDBHelper(settings, "user_table.db").getMyUser());
        // logged out of NIM: the partner's message no longer reaches this phone
        partner.sendText(me, "bye");
        Screens.idle(100);
        assertEquals(0, unread());

        Screens.show(restart);
        // 3100 ms lets Splash move on; with no user signed in it must open Login.
        Screens.idle(3100);
        assertEquals(LoginActivity.class, Screens.next().getClass());
    }
}
