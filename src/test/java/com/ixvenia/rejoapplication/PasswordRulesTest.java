/*
 * Opens the login, register, new-password and change-password screens, each with the same email
 * and code id extras. It fills the other fields each one needs, then submits four passwords
 * through one Entry per screen. The 5- and 21-character passwords must each raise the
 * Wrong_password_format toast. The 6- and 20-character ones must raise no toast at all, so every
 * screen holds the same 6 to 20 limit.
 */
package com.ixvenia.rejoapplication;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.start.Screens;

/** A password is 6 to 20 characters on every screen that sets or sends one, so a password set on one screen logs in on the other. */
@RunWith(RobolectricTestRunner.class)
public class PasswordRulesTest {

    /**
     * Just outside the limit: 5 and 21 characters.
     */
    private static final String[] REFUSED = {"abc12", "abcdefghij0123456789x"};
    /**
     * Exactly at the limit: 6 and 20 characters.
     */
    private static final String[] TAKEN = {"abc123", "abcdefghij0123456789"};

    /**
     * How one screen types a password into its field and presses its submit button.
     */
    private interface Entry {
        void submit(String password);
    }

    private static void check(Activity screen, Entry entry) {
        String format = screen.getString(R.string.Wrong_password_format);
        for (String password : REFUSED) {
            // Reset before each submit so the latest toast and the toast count belong to this
            // password alone.
            ShadowToast.reset();
            entry.submit(password);
            assertEquals(password, format, ShadowToast.getTextOfLatestToast());
        }
        for (String password : TAKEN) {
            ShadowToast.reset();
            entry.submit(password);
            // Zero toasts means the password passed; any toast, even a success message, fails this
            // check.
            assertEquals(password, 0, ShadowToast.shownToastCount());
        }
    }

    private static Activity show(Class<? extends Activity> type) throws Exception {
        // The email and code id extras are given to every screen, so a screen that needs them can
        // open.
        return Screens.show(new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra("email", "rejo@mail.example").putExtra("codeId", "c1"));
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void sixToTwentyEverywhere() throws Exception {
        Activity login = show(LoginActivity.class);
        type(login, R.id.edit_text1, "rejo");
        check(login, p -> {
            type(login, R.id.edit_text2, p);
            login.findViewById(R.id.login_btn).performClick();
        });

        Activity register = show(RegisterActivity.class);
        type(register, R.id.edit_text1, "someone");
        type(register, R.id.edit_text2, "someone@mail.example");
        check(register, p -> {
            type(register, R.id.edit_text3, p);
            register.findViewById(R.id.register_btn).performClick();
        });

        Activity reset = show(NewPswActivity.class);
        check(reset, p -> {
            type(reset, R.id.edit_text, p);
            reset.findViewById(R.id.send_btn).performClick();
        });

        Activity mend = show(MendPasswordActivity.class);
        RecyclerView rows = mend.findViewById(R.id.recycle_view);
        ((EditText) rows.getChildAt(0).findViewById(R.id.edit_text)).setText("rejo123456");
        check(mend, p -> {
            ((EditText) rows.getChildAt(1).findViewById(R.id.edit_text)).setText(p);
            mend.findViewById(R.id.navi_right_text_item).performClick();
        });
    }
}
