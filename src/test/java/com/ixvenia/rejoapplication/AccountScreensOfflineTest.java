/*
 * Drives the login, register and forgotten-password screens with filled-in fields while the
 * backend can't be reached. Each submit goes through sendAndExpectTimeout, which checks that a
 * loading dialog appears, the timeout toast follows, the dialog closes, the screen stays open and
 * no other activity starts.
 */
package com.ixvenia.rejoapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.ixvenia.rejoapplication.Manager.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.start.Screens;

/** With no server to reach (backend stand-in not started), the account screens say so, close their loading dialog and store nothing. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensOfflineTest {

    private static void sendAndExpectTimeout(RejoBaseActivity screen, int buttonId) {
        // Reset so the wait below sees only the toast caused by this click.
        ShadowToast.reset();
        screen.findViewById(buttonId).performClick();
        // Checked straight after the click, before the request has had time to fail.
        assertNotNull(screen.getLoadDialog());
        // Waits up to 10000 ms for the request to fail and show its toast.
        assertTrue(Screens.waitFor(() -> ShadowToast.shownToastCount() > 0, 10000));
        assertEquals(screen.getString(R.string.Network_time_out), ShadowToast.getTextOfLatestToast());
        assertNull(screen.getLoadDialog());
        assertFalse(screen.isFinishing());
        // No next started activity means the failed request navigated nowhere.
        assertNull(org.robolectric.Shadows.shadowOf(screen.getApplication()).getNextStartedActivity());
    }

    private static RejoBaseActivity show(Class<? extends RejoBaseActivity> type) throws Exception {
        return (RejoBaseActivity) Screens.show(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    private static void type(RejoBaseActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void networkFailureIsToldAndNothingStored() throws Exception {
        RejoBaseActivity login = show(LoginActivity.class);
        type(login, R.id.edit_text1, "rejo");
        type(login, R.id.edit_text2, "rejo123456");
        sendAndExpectTimeout(login, R.id.login_btn);
        // The failed login leaves AccountManager reporting no signed-in user.
        assertFalse(AccountManager.getInstance().isUserLogin(login));

        RejoBaseActivity register = show(RegisterActivity.class);
        type(register, R.id.edit_text1, "someone");
        type(register, R.id.edit_text2, "someone@mail.example");
        type(register, R.id.edit_text3, "secret123");
        sendAndExpectTimeout(register, R.id.register_btn);

        RejoBaseActivity forget = show(ForgetPswActivity.class);
        type(forget, R.id.edit_text, "rejo@mail.example");
        sendAndExpectTimeout(forget, R.id.send_btn);
    }
}
