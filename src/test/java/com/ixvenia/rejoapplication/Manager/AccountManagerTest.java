/*
 * Stores a user through AccountManager and checks that the user counts as logged in and that
 * userId u1 is saved in user_table.db. It then signs out and expects the user to count as logged
 * out, the stored user to read as null, and nimLogined in the nim preferences to be false.
 */
package com.ixvenia.rejoapplication.Manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixvenia.rejoapplication.DBHelper.UserDBHelper;
import com.ixvenia.rejoapplication.DataModels.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

    @Test
    public void signOutForgetsTheStoredUser() {
        Context context = RuntimeEnvironment.getApplication();
        UserInfo user = new UserInfo();
        user.userId = "u1";
        user.token = "t1";
        AccountManager.getInstance().setUser(context, user);
        assertTrue(AccountManager.getInstance().isUserLogin(context));
        // Reads through a new UserDBHelper, so the check sees what was written to the database
        // rather than what the manager holds.
        assertEquals("u1", new UserDBHelper(context, "user_table.db").getMyUser().userId);

        AccountManager.getInstance().signOut(context);

        assertFalse(AccountManager.getInstance().isUserLogin(context));
        assertNull(new UserDBHelper(context, "user_table.db").getMyUser());
        // The default is true, so this passes only when signOut actually wrote false; a missing
        // key would fail the test.
        assertFalse(context.getSharedPreferences("nim", Context.MODE_PRIVATE).getBoolean("nimLogined", true));
    }
}
