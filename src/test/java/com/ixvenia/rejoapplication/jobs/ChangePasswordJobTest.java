/*
 * Checks Settings → change password. The save helper fills the old and new password fields and
 * presses save. It waits for a toast only when the request reaches the server, because local
 * checks toast at once. Four attempts cover an empty old password, a badly formatted new one, a
 * wrong old password and a correct change. The login screen must then reject the old password and
 * accept the new one.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.LoginActivity;
import com.ixvenia.rejoapplication.MendPasswordActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.SplashActivity;
import com.ixvenia.rejoapplication.support.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.start.Screens;

/** Settings → change password: old/new checks, the server's answer; the new password logs in. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordJobTest {

    /**
     * The server flag chooses between the two cases: without it, the toast must already be there
     * when performClick returns.
     */
    private static void save(Activity mend, String oldPassword, String newPassword, boolean server) {
        // Row 0 of the form holds the old password field and row 1 the new one.
        RecyclerView list = mend.findViewById(R.id.recycle_view);
        ((EditText) list.getChildAt(0).findViewById(R.id.edit_text)).setText(oldPassword);
        ((EditText) list.getChildAt(1).findViewById(R.id.edit_text)).setText(newPassword);
        // Clearing the toast record first makes shownToastCount count only this attempt's answer.
        ShadowToast.reset();
        mend.findViewById(R.id.navi_right_text_item).performClick();
        if (server) {
            Screens.waitFor(() -> ShadowToast.shownToastCount() > 0, 10000);
        }
    }

    @Test
    public void newPasswordLogsIn() throws Exception {
        Activity settings = Paths.settings("rejo", false);
        Paths.tapRow(settings, 0);
        Activity mend = Screens.next();
        assertEquals(MendPasswordActivity.class, mend.getClass());

        // An empty old password is refused before any request, with the localized prompt.
        save(mend, "", "better-pass", false);
        assertEquals(mend.getString(R.string.Please_input_old_password), ShadowToast.getTextOfLatestToast());
        // A correct old password with a new one the format check refuses also stays local.
        save(mend, "rejo123456", "short", false);
        assertEquals(mend.getString(R.string.Wrong_password_format), ShadowToast.getTextOfLatestToast());
        save(mend, "not-my-password", "better-pass", true);
        // This text comes from the server's answer, not a string resource, so it is compared
        // literally.
        assertEquals("The old password is wrong", ShadowToast.getTextOfLatestToast());
        save(mend, "rejo123456", "better-pass", true);
        assertEquals(mend.getString(R.string.Mend_password_done), ShadowToast.getTextOfLatestToast());
        // About 2 s after the success toast, the form finishes by itself.
        Screens.idle(2100);
        assertTrue(mend.isFinishing());

        Activity login = Screens.show(new Intent(settings, LoginActivity.class));
        ((EditText) login.findViewById(R.id.edit_text1)).setText("rejo");
        ((EditText) login.findViewById(R.id.edit_text2)).setText("rejo123456");
        ShadowToast.reset();
        // The old password must fail now: a toast appears and the login screen stays open.
        login.findViewById(R.id.login_btn).performClick();
        assertTrue(Screens.waitFor(() -> ShadowToast.shownToastCount() > 0, 10000));
        assertFalse(login.isFinishing());
        ((EditText) login.findViewById(R.id.edit_text2)).setText("better-pass");
        login.findViewById(R.id.login_btn).performClick();
        // The new password succeeds: the login screen finishes and starts SplashActivity next.
        assertTrue(Screens.waitFor(() -> login.isFinishing(), 10000));
        assertEquals(SplashActivity.class.getName(),
                shadowOf(login.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
