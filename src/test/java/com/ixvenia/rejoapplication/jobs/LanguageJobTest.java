/*
 * Follows a language switch end to end. The path runs from the settings list under tab_item4 to
 * the Language screen, where taps move a single check mark. Saving with the right navigation text
 * stores zh_CN, clears the stored male/female choice and restarts at SplashActivity on a cleared
 * task. That intent is then shown as a new splash. After its wait the splash offers the layout
 * choice in Chinese, because the choice was cleared, and choosing female leads to a main screen
 * whose tabs read in Chinese.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.SplashActivity;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.Tools.LanguageHelper;
import com.ixvenia.rejoapplication.support.Session;
import com.ixvenia.rejoapplication.support.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.start.Screens;

/** The Language screen stores the choice, resets the chooser and restarts; the app's strings follow. */
@RunWith(RobolectricTestRunner.class)
public class LanguageJobTest {

    @Test
    public void switchesTheAppToChinese() throws Exception {
        Screens.prepare();
        Session.signedIn("rejo", false);
        Activity main = Screens.show(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.tab_item4).performClick();
        main.findViewById(R.id.menu_setting).performClick();
        Activity settings = Screens.next();
        RecyclerView settingRows = settings.findViewById(R.id.recycle_view);
        // Visible row text joins title and value with a newline, so the language row reads
        // Language, then the current English.
        assertTrue(Screens.visibleText(settings).contains("Language\nEnglish"));
        // Row 2 of the settings list is the language row that opens the Language screen.
        Ui.tap(Ui.row(settingRows, 2));

        Activity language = Screens.next();
        RecyclerView rows = language.findViewById(R.id.recycle_view);
        // On entry row 1 carries the check, matching the English shown in settings; row 0 is the
        // one saved as zh_CN below.
        assertEquals(View.VISIBLE, Ui.row(rows, 1).findViewById(R.id.right_icon).getVisibility());
        // Tapping rows 0, 1, 0 checks that the mark follows the last tap and that only one row is
        // marked at a time.
        Ui.tap(Ui.row(rows, 0));
        Ui.tap(Ui.row(rows, 1));
        Ui.tap(Ui.row(rows, 0));
        assertEquals(View.VISIBLE, Ui.row(rows, 0).findViewById(R.id.right_icon).getVisibility());
        assertEquals(View.INVISIBLE, Ui.row(rows, 1).findViewById(R.id.right_icon).getVisibility());
        language.findViewById(R.id.navi_right_text_item).performClick();

        assertEquals("zh_CN", LanguageHelper.getLanguageLocal(language));
        assertFalse(SettingManager.HasChooseSexy());
        Intent restart = Shadows.shadowOf(language).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // Masking keeps other flags out of the comparison while requiring both NEW_TASK and
        // CLEAR_TASK to be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

        Activity splash = Screens.show(restart);
        // 3100 ms passes the splash's 3 s wait, the same window LaunchRoutingTest pins down.
        Screens.idle(3100);
        assertEquals("女用", ((TextView) splash.findViewById(R.id.female_title)).getText().toString());
        splash.findViewById(R.id.female_btn).performClick();
        Activity chinese = Screens.next();
        chinese.findViewById(R.id.tab_item4).performClick();
        String text = Screens.visibleText(chinese);
        // The whole visible text is the failure message, so a failure shows which strings stayed
        // in the old language.
        assertTrue(text, text.contains("设置") && text.contains("首页") && text.contains("社区"));
    }
}
