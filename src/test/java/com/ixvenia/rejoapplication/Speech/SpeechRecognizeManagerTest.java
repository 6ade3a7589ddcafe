/*
 * Works on the shared SpeechRecognizeManager instance. The first test stores a created model named
 * Alpha and shows that group 4 lists it only after an update for RecognizeTypeModel. It also shows
 * that a word added to group 1 and saved survives resetGroupItems, while group 2 is unchanged. The
 * second test records each recognized item's type while feeding the growing text of one session.
 * Each command must act once per session, the last command in an update must win, and after
 * didEndRecognizeWord a command may act again.
 */
package com.ixvenia.rejoapplication.Speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixvenia.rejoapplication.DataModels.SpeechItem;
import com.ixvenia.rejoapplication.DataModels.SpeechSettingGroup;
import com.ixvenia.rejoapplication.Enums.RecognizeType;
import com.ixvenia.rejoapplication.Tools.RejoEnum.ModelSourceType;
import com.ixvenia.rejoapplication.Tools.SystemModelsHelper;
import com.ixvenia.rejoapplication.support.ModelLists;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** SpeechRecognizeManager: the word groups (model names, saved words) and which heard word acts. */
@RunWith(RobolectricTestRunner.class)
public class SpeechRecognizeManagerTest {

    @Test
    public void modelWordsFollowTheModelTableAndSavedWordsOutliveAReload() {
        Application app = RuntimeEnvironment.getApplication();
        SpeechRecognizeManager manager = SpeechRecognizeManager.getInstance();
        // The manager is shared across tests, so its groups are reset first.
        manager.resetGroupItems();
        ModelLists.store(app, SystemModelsHelper.getModelTable_Name(), "Alpha", ModelSourceType.ModelSourceTypeCreated, 1000, 0.5f);
        manager.updateGroupItems(RecognizeType.RecognizeTypeOn.getCode());
        // An update for another type leaves the model group without the new model.
        assertFalse(words(manager, 4).contains("Alpha"));
        manager.updateGroupItems(RecognizeType.RecognizeTypeModel.getCode());
        assertTrue(words(manager, 4).contains("Alpha"));

        SpeechSettingGroup start = group(manager, 1);
        SpeechItem word = new SpeechItem();
        word.word = "冲";
        word.type = RecognizeType.RecognizeTypeOn.getCode();
        start.items.add(word);
        // Saving stores the group, so the reset below reloads it with the added word at the end.
        manager.saveSpeechSettingGroup(start);
        manager.resetGroupItems();
        assertEquals("[开始, 启动, 冲]", words(manager, 1).toString());
        assertEquals("[停止, 暂停]", words(manager, 2).toString());
    }

    @Test
    public void eachCommandOfASessionActsOnceAndTheLastHeardWins() {
        SpeechRecognizeManager manager = SpeechRecognizeManager.getInstance();
        manager.resetGroupItems();
        List<Integer> acted = new ArrayList<>();
        // Only didRecognizeSpeechItem records anything; the volume and text callbacks do nothing.
        manager.listener = new SpeechRecognizeListener() {
            @Override
            public void updateVolumn(int volume) {
            }

            @Override
            public void didRecognizeSpeechItem(SpeechItem item) {
                acted.add(item.type);
            }

            @Override
            public void didRecognizeResultString(String text) {
            }
        };
        // a session's text grows as it is heard
        manager.didRecognizeWord("开始");
        // Trace: the first "开始" acts (0); the same text again adds nothing; the grown text ends in
        // "停止", which acts (1); the end call closes the session, so the next "开始" acts again (0).
        manager.didRecognizeWord("开始");
        manager.didRecognizeWord("开始下一个停止");
        manager.didEndRecognizeWord("");
        manager.didRecognizeWord("开始");
        assertEquals("[0, 1, 0]", acted.toString());
        // Cleared so the shared manager does not call this listener in a later test.
        manager.listener = null;
    }

    private static SpeechSettingGroup group(SpeechRecognizeManager manager, int id) {
        for (SpeechSettingGroup group : manager.getSpeechSettingGroups()) {
            if (group.id == id) {
                return group;
            }
        }
        // A missing group id fails the test outright instead of returning null.
        throw new AssertionError("no speech group " + id);
    }

    private static List<String> words(SpeechRecognizeManager manager, int id) {
        List<String> words = new ArrayList<>();
        for (SpeechItem item : group(manager, id).items) {
            words.add(item.word);
        }
        return words;
    }
}
