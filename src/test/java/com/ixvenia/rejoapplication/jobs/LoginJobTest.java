/*
 * Drives LoginActivity through three rejected attempts and one accepted one. Every attempt goes
 * through tryLogin, which fills both fields, clears recorded toasts and clicks login. The
 * empty-name and short-password checks are asserted at once, while the wrong password needs a wait
 * for the backend's answer. The accepted login stores the user in user_table.db and restarts at
 * SplashActivity on a cleared task. The splash then routes to MainActivity.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.ixvenia.rejoapplication.LoginActivity;
import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.SplashActivity;
import com.ixvenia.rejoapplication.DBHelper.UserDBHelper;
import com.ixvenia.rejoapplication.DataModels.UserInfo;
import com.ixvenia.rejoapplication.Manager.AccountManager;
import com.ixvenia.rejoapplication.support.Paths;
import com.ixvenia.rejoapplication.support.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendServer;
import standin.start.Screens;

/** Log in with user name and password; empty field, bad length and wrong password give their toasts. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    /**
     * The login screen under test; it must be set before tryLogin is called.
     */
    private Activity login;

    private void tryLogin(String name, String password) {
        ((EditText) login.findViewById(R.id.edit_text1)).setText(name);
        ((EditText) login.findViewById(R.id.edit_text2)).setText(password);
        // After reset the latest toast text is null until a new toast appears, so the wait on the
        // wrong password cannot pass on an earlier toast.
        ShadowToast.reset();
        login.findViewById(R.id.login_btn).performClick();
    }

    @Test
    public void logsInAfterMistakes() throws Exception {
        Session.chose(false);
        login = Paths.login();
        assertEquals(LoginActivity.class, login.getClass());

        tryLogin("", "rejo123456");
        // An empty name must toast exactly the name field's own hint text.
        assertEquals(((EditText) login.findViewById(R.id.edit_text1)).getHint().toString(), ShadowToast.getTextOfLatestToast());
        // 12345 has five characters; the format message is asserted at once, without waiting.
        tryLogin("rejo", "12345");
        assertEquals(login.getString(R.string.Wrong_password_format), ShadowToast.getTextOfLatestToast());
        tryLogin("rejo", "wrong-password");
        assertTrue(Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        // A rejected login must leave the account logged out.
        assertFalse(AccountManager.getInstance().isUserLogin(login));

        // The assertions below expect the stored user id of rejo, so this mail-style name must
        // sign in the same user.
        tryLogin("rejo@mail.example", "rejo123456");
        // The started screen is watched on the application, not on the activity, and is peeked so
        // it stays in the queue.
        assertTrue(Screens.waitFor(() -> shadowOf(login.getApplication()).peekNextStartedActivity() != null, 10000));
        Intent restart = shadowOf(login.getApplication()).peekNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(login.isFinishing());
        UserInfo stored = new UserDBHelper(login, "user_table.db").getMyUser();
        assertEquals(BackendServer.userIdOf("rejo"), stored.userId);
        assertEquals(BackendServer.tokenOf(stored.userId), stored.token);

        // The first Screens.next() takes the splash started above; after its 3 s wait, the next
        // screen must be MainActivity.
        Screens.next();
        Screens.idle(3100);
        assertEquals(MainActivity.class, Screens.next().getClass());
    }
}
