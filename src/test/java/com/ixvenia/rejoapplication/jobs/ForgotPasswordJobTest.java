/*
 * Runs password recovery from the login screen through three screens, each driven by the send
 * helper. The email screen refuses a malformed address locally and an unknown one via the server,
 * and moves on for a registered address. The code screen refuses a code that differs from the one
 * BackendServer last issued, and the new-password screen refuses a short password. After
 * "Setting_ok", all three screens finish and login stays. Logging in with the new password then
 * starts SplashActivity.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvenia.rejoapplication.AuthEmailCodeActivity;
import com.ixvenia.rejoapplication.NewPswActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.SplashActivity;
import com.ixvenia.rejoapplication.support.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendServer;
import standin.start.Screens;

/** Forgot password: email, mailed code, new password; the new password logs in. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordJobTest {

    /** Types text into the screen's field and taps its send button; waits for an answer when one is due. */
    private static void send(Activity screen, String text, boolean server) {
        ((EditText) screen.findViewById(R.id.edit_text)).setText(text);
        // Clearing the toasts first means any toast counted afterwards comes from this tap.
        ShadowToast.reset();
        screen.findViewById(R.id.send_btn).performClick();
        if (server) {
            // The server answers either with a toast or by starting the next screen, so the wait
            // ends on whichever comes first, or after 10 s. The callers then assert the outcome.
            Screens.waitFor(() -> ShadowToast.shownToastCount() > 0
                    || shadowOf(screen.getApplication()).peekNextStartedActivity() != null, 10000);
        }
    }

    @Test
    public void newPasswordLogsIn() throws Exception {
        Activity login = Paths.login();
        login.findViewById(R.id.forget_psw_btn).performClick();
        Activity forget = Screens.next();

        // A string without "@" is refused before any request is made, so there is no wait.
        send(forget, "rejo-mail.example", false);
        assertEquals(forget.getString(R.string.Email_format_error), ShadowToast.getTextOfLatestToast());
        send(forget, "nobody@mail.example", true);
        assertEquals("This email is not registered", ShadowToast.getTextOfLatestToast());
        send(forget, "rejo@mail.example", true);
        Activity auth = Screens.next();
        assertEquals(AuthEmailCodeActivity.class, auth.getClass());
        assertTrue(((TextView) auth.findViewById(R.id.forget_prompt)).getText().toString().contains("rejo@mail.example"));

        String code = BackendServer.lastCode("rejo@mail.example");
        // Picks a code that is sure to be wrong: "111111" if the real code is "000000", otherwise
        // "000000".
        send(auth, code.equals("000000") ? "111111" : "000000", true);
        assertEquals("Wrong or expired code", ShadowToast.getTextOfLatestToast());
        send(auth, code, true);
        Activity newPsw = Screens.next();
        assertEquals(NewPswActivity.class, newPsw.getClass());

        send(newPsw, "abc12", false);
        assertEquals(newPsw.getString(R.string.Wrong_password_format), ShadowToast.getTextOfLatestToast());
        send(newPsw, "fresh-pass-1", true);
        assertEquals(newPsw.getString(R.string.Setting_ok), ShadowToast.getTextOfLatestToast());
        // The screens close after a delay that follows the success toast, and 2200 ms of app time
        // covers it.
        Screens.idle(2200);
        assertTrue(forget.isFinishing() && auth.isFinishing() && newPsw.isFinishing());
        assertFalse(login.isFinishing());

        ((EditText) login.findViewById(R.id.edit_text1)).setText("rejo");
        ((EditText) login.findViewById(R.id.edit_text2)).setText("fresh-pass-1");
        login.findViewById(R.id.login_btn).performClick();
        // A successful login starts SplashActivity, checked first by peeking at the next started
        // activity and then by taking it.
        assertTrue(Screens.waitFor(() -> shadowOf(login.getApplication()).peekNextStartedActivity() != null, 10000));
        assertEquals(SplashActivity.class.getName(),
                shadowOf(login.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
