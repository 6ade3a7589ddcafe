/*
 * Cancels the "partner" account through settings row 6. Cancelling the confirmation keeps both the
 * server account and the session. Confirming removes the account on the server, restarts the app
 * at SplashActivity and signs it out. The helper taps the row, checks the dialog's question and
 * presses the given button. The "rejo" account is checked at the end to show that only the
 * signed-in user was removed.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.SplashActivity;
import com.ixvenia.rejoapplication.Manager.AccountManager;
import com.ixvenia.rejoapplication.support.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.BackendServer;
import standin.start.Screens;

/** The Log_out settings row cancels the account: confirm, the server removes it, then signed out. */
@RunWith(RobolectricTestRunner.class)
public class AccountCancellationJobTest {

    private static void confirmVanish(Activity settings, int row, int dialogButtonId) throws Exception {
        Paths.tapRow(settings, row);
        Activity dialog = Screens.next();
        assertTrue(Screens.visibleText(dialog).contains(settings.getString(R.string.Are_you_sure_you_want_to_vanish_account)));
        dialog.findViewById(dialogButtonId).performClick();
        // The 300 ms idle lets the button's click handling finish before the caller asserts.
        Screens.idle(300);
    }

    @Test
    public void serverRemovesAccountThenSignedOut() throws Exception {
        Activity settings = Paths.settings("partner", true);
        confirmVanish(settings, 6, R.id.btn_cancel);
        assertNotNull(BackendServer.userIdOf("partner"));
        assertTrue(AccountManager.getInstance().isUserLogin(settings));

        confirmVanish(settings, 6, R.id.btn_confirm);
        // The removal finishes asynchronously, so the test waits up to 10 s for the restart
        // intent; peek leaves that intent queued for the get below.
        assertTrue(Screens.waitFor(() -> shadowOf(settings.getApplication()).peekNextStartedActivity() != null, 10000));
        assertNull(BackendServer.userIdOf("partner"));
        Intent restart = shadowOf(settings.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertFalse(AccountManager.getInstance().isUserLogin(settings));
        // Another user's account must still exist after the removal.
        assertNotNull(BackendServer.userIdOf("rejo"));
    }
}
