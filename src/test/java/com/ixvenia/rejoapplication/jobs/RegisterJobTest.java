/*
 * Walks from the login screen to registration and back. A malformed email is rejected on the spot.
 * A taken user name is rejected by BackendServer without creating the account. A valid submission
 * creates the account, and logging in with the same name and password then starts SplashActivity
 * and stores the new user id. The submit helper fills the three fields and clears earlier toasts
 * before it clicks, so each check reads only the toast from that click.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.RegisterActivity;
import com.ixvenia.rejoapplication.SplashActivity;
import com.ixvenia.rejoapplication.Manager.AccountManager;
import com.ixvenia.rejoapplication.support.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendServer;
import standin.start.Screens;

/** Login's register button creates an account on the server; the new account logs in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobTest {

    private static void fill(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void submit(Activity register, String name, String email, String password) {
        fill(register, R.id.edit_text1, name);
        fill(register, R.id.edit_text2, email);
        fill(register, R.id.edit_text3, password);
        // Resetting the toasts makes shownToastCount start at zero for this submission, so the
        // waits below end on this submission's own response.
        ShadowToast.reset();
        register.findViewById(R.id.register_btn).performClick();
    }

    @Test
    public void registeredAccountLogsIn() throws Exception {
        Activity login = Paths.login();
        login.findViewById(R.id.register_btn).performClick();
        Activity register = Screens.next();
        assertEquals(RegisterActivity.class, register.getClass());

        submit(register, "newbie", "newbie-mail.example", "secret123");
        // The format error is checked at once, with no wait, so it must be shown during the click
        // itself.
        assertEquals(register.getString(R.string.Email_format_error), ShadowToast.getTextOfLatestToast());
        submit(register, "rejo", "newbie@mail.example", "secret123");
        assertTrue(Screens.waitFor(() -> ShadowToast.shownToastCount() > 0, 10000));
        assertEquals("This user name is already taken", ShadowToast.getTextOfLatestToast());
        // The rejected registration must leave no account behind for the new email.
        assertNull(BackendServer.userIdOf("newbie@mail.example"));

        submit(register, "newbie", "newbie@mail.example", "secret123");
        assertTrue(Screens.waitFor(() -> ShadowToast.shownToastCount() > 0, 10000));
        assertEquals(register.getString(R.string.Register_success), ShadowToast.getTextOfLatestToast());
        // The name and the email resolve to the same user id, so both were stored on one account.
        assertEquals(BackendServer.userIdOf("newbie"), BackendServer.userIdOf("newbie@mail.example"));
        // Waits 2100 ms, after which the register screen must be finishing.
        Screens.idle(2100);
        assertTrue(register.isFinishing());

        fill(login, R.id.edit_text1, "newbie");
        fill(login, R.id.edit_text2, "secret123");
        login.findViewById(R.id.login_btn).performClick();
        // Login answers asynchronously, so this waits up to 10 s for an activity start to be
        // recorded.
        assertTrue(Screens.waitFor(() -> shadowOf(login.getApplication()).peekNextStartedActivity() != null, 10000));
        assertEquals(SplashActivity.class.getName(),
                shadowOf(login.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The account held by AccountManager must be the newly registered one.
        assertEquals(BackendServer.userIdOf("newbie"), AccountManager.getInstance().getUserInfo(login).userId);
    }
}
