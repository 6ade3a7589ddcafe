/*
 * Opens Settings through Paths.settings and checks that each list row starts the expected
 * activity. It then stores the male choice and opens a new Settings screen, whose rows from row 2
 * on lead one position further down. opened() taps a row and takes the next started activity from
 * the application shadow, returning null when nothing started, so each call sees only what its own
 * tap started.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.AboutActivity;
import com.ixvenia.rejoapplication.BlacklistActivity;
import com.ixvenia.rejoapplication.LanguageActivity;
import com.ixvenia.rejoapplication.MendPasswordActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.SettingActivity;
import com.ixvenia.rejoapplication.Dialog.RejoDialogActivity;
import com.ixvenia.rejoapplication.support.Session;
import com.ixvenia.rejoapplication.support.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.start.Screens;

/** Settings from Me: the rows and footer of the female and male setting lists lead where they say. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenJobTest {

    private static String opened(Activity settings, int row) {
        Paths.tapRow(settings, row);
        Intent next = shadowOf(settings.getApplication()).getNextStartedActivity();
        // null means the tap started no activity, as for the switch rows.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void rowsLeadWhereTheySay() throws Exception {
        Activity settings = Paths.settings("rejo", false);
        assertEquals(SettingActivity.class, settings.getClass());
        String text = Screens.visibleText(settings);
        // The six row titles expected on the first screen of the list.
        for (int id : new int[]{R.string.Mend_password, R.string.Keep_screen_light, R.string.Language, R.string.Blacklist,
                R.string.About, R.string.Log_out}) {
            assertTrue(text.contains(settings.getString(id)));
        }
        assertEquals(MendPasswordActivity.class.getName(), opened(settings, 0));
        // Row 1, the keep-screen row, opens nothing.
        assertNull(opened(settings, 1));
        assertEquals(LanguageActivity.class.getName(), opened(settings, 2));
        assertEquals(BlacklistActivity.class.getName(), opened(settings, 3));
        assertEquals(AboutActivity.class.getName(), opened(settings, 4));
        // Log out opens a RejoDialogActivity for confirmation.
        assertEquals(RejoDialogActivity.class.getName(), opened(settings, 5));
        ((RecyclerView) settings.findViewById(R.id.recycle_view)).scrollToPosition(6);
        Screens.idle(50);
        text = Screens.visibleText(settings);
        assertTrue(text.contains(settings.getString(R.string.Clear_chat_record)) && text.contains(settings.getString(R.string.Sign_out)));

        // Switches to the male choice before a new Settings screen is opened.
        Session.chose(true);
        Activity male = Screens.show(new Intent(settings, SettingActivity.class));
        Screens.idle(100);
        assertTrue(Screens.visibleText(male).contains(male.getString(R.string.speech_recognition)));
        assertEquals(MendPasswordActivity.class.getName(), opened(male, 0));
        // The male list has the speech-recognition switch at row 2, which opens nothing. Each
        // later destination sits one row further down than in the first list.
        assertNull(opened(male, 2));
        assertEquals(LanguageActivity.class.getName(), opened(male, 3));
        assertEquals(BlacklistActivity.class.getName(), opened(male, 4));
        assertEquals(AboutActivity.class.getName(), opened(male, 5));
    }
}
