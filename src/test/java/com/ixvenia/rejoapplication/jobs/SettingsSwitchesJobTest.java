/*
 * Toggles the two Settings switches and checks both their stored state and their effect.
 * Keep-screen-on must set FLAG_KEEP_SCREEN_ON on Settings and on a screen opened after it. Turning
 * speech recognition off must stop SpeechRecognizeManager from passing recognised text to the
 * listener installed here. A new Settings screen must show the stored states, and switching both
 * back must clear the flag and let the fixed word reach heard.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.AboutActivity;
import com.ixvenia.rejoapplication.DataModels.SpeechItem;
import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Speech.SpeechRecognizeListener;
import com.ixvenia.rejoapplication.Speech.SpeechRecognizeManager;
import com.ixvenia.rejoapplication.support.Session;
import com.ixvenia.rejoapplication.support.Ui;
import com.unisound.client.SpeechUnderstander;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.start.Screens;

/** The keep-screen-on and speech-recognition switches of Settings are stored and applied. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSwitchesJobTest {

    /**
     * Collects each string the speech listener reports. It must stay empty while recognition is
     * switched off.
     */
    private final List<String> heard = new ArrayList<>();

    @Test
    public void switchesAreStoredAndApplied() throws Exception {
        Screens.prepare();
        Session.signedIn("rejo", true);
        Activity main = Screens.show(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.tab_item4).performClick();
        main.findViewById(R.id.menu_setting).performClick();
        Activity settings = Screens.next();
        RecyclerView rows = settings.findViewById(R.id.recycle_view);
        // Row 1 holds the keep-screen switch and row 2 the speech switch. They start off and on
        // respectively.
        Switch keepOn = Ui.row(rows, 1).findViewById(R.id.switch_on_off);
        Switch speech = Ui.row(rows, 2).findViewById(R.id.switch_on_off);
        assertFalse(keepOn.isChecked());
        assertTrue(speech.isChecked());

        keepOn.performClick();
        speech.performClick();

        assertTrue(keepsScreenOn(settings));
        Ui.tap(Ui.row(rows, 5));
        Activity about = Screens.next();
        assertEquals(AboutActivity.class, about.getClass());
        // The About screen opened afterwards also keeps the screen on, so the setting applies
        // beyond the screen where it was changed.
        assertTrue(keepsScreenOn(about));

        // Every recognition now yields this fixed word, so whether it reaches heard shows only
        // whether recognition ran.
        SpeechUnderstander.setTextSource(() -> "暂停");
        // Replaces the manager's listener so reported strings land in heard. Of its methods, only
        // didRecognizeResultString records anything.
        SpeechRecognizeManager.getInstance().listener = new SpeechRecognizeListener() {
            @Override
            public void updateVolumn(int i) {
            }

            @Override
            public void didRecognizeSpeechItem(SpeechItem speechItem) {
            }

            @Override
            public void didRecognizeResultString(String word) {
                heard.add(word);
            }
        };
        SpeechRecognizeManager.getInstance().startSpeech();
        Screens.idle(1000);
        // With speech switched off, a start followed by a 1000 ms wait leaves heard empty.
        assertTrue(heard.isEmpty());

        // A new Settings instance reads the stored states back.
        Activity again = Screens.show(new Intent(settings, settings.getClass()));
        RecyclerView rowsAgain = again.findViewById(R.id.recycle_view);
        Switch keepOnAgain = Ui.row(rowsAgain, 1).findViewById(R.id.switch_on_off);
        Switch speechAgain = Ui.row(rowsAgain, 2).findViewById(R.id.switch_on_off);
        assertTrue(keepOnAgain.isChecked());
        assertFalse(speechAgain.isChecked());

        keepOnAgain.performClick();
        speechAgain.performClick();
        assertFalse(keepsScreenOn(again));
        SpeechRecognizeManager.getInstance().startSpeech();
        // With speech back on, the word has to arrive within 3 s.
        assertTrue(Screens.waitFor(() -> heard.contains("暂停"), 3000));
    }

    private static boolean keepsScreenOn(Activity activity) {
        // Tests the keep-screen-on bit in the window's layout flags.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
