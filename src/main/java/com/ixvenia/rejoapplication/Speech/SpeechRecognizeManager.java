package com.ixvenia.rejoapplication.Speech;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvenia.rejoapplication.DBHelper.ModelDBHelper;
import com.ixvenia.rejoapplication.DataModels.SpeechItem;
import com.ixvenia.rejoapplication.DataModels.SpeechSettingGroup;
import com.ixvenia.rejoapplication.Enums.RecognizeType;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.Tools.ContextVal;
import com.ixvenia.rejoapplication.Tools.MainHandler;
import com.ixvenia.rejoapplication.Tools.SystemModelsHelper;
import com.netease.yunxin.kit.alog.ALog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Voice control over SpeechManager. Recognized text is matched, by pinyin, against the words of
 * the speech groups, and the matching SpeechItem goes to listener.
 *
 * The groups come from assets/speech_groups.json. A group whose "itemType" is the model type has
 * no fixed words: its words are the model names of the current model table. Edited groups are
 * saved in the prefs "speech" and replace the bundled words.
 */
public class SpeechRecognizeManager implements SpeechManagerListner {

    private static final String TAG = "speech";
    private static final String kGroupsFile = "assets/speech_groups.json";
    private static final String kPrefsName = "speech";
    private static final String kGroupKeyPrefix = "speech_group_";

    private static volatile SpeechRecognizeManager singleton;

    public SpeechRecognizeListener listener;

    private SpeechManager speechManager;
    private List<SpeechSettingGroup> groups;
    private List<Integer> modelGroupIds = new ArrayList<>();
    // 本次识别会话中已处理到的位置(拼音文本), 同一命令只触发一次
    private int lastMatchEnd = 0;

    public static SpeechRecognizeManager getInstance() {
        if (singleton == null) {
            synchronized (SpeechRecognizeManager.class) {
                if (singleton == null) {
                    singleton = new SpeechRecognizeManager();
                }
            }
        }
        return singleton;
    }

    private SpeechRecognizeManager() {
    }

    /**
     * Does nothing while speech recognition is switched off in the settings. A running session is
     * kept.
     */
    public void startSpeech() {
        if (!SettingManager.getInstance().getSpeechRecognizeOpen()) {
            return;
        }
        getSpeechSettingGroups();
        if (speechManager == null) {
            speechManager = new SpeechManager();
            speechManager.managerListner = this;
            lastMatchEnd = 0;
        }
        speechManager.start_speech();
    }

    /**
     * Stops recognition and frees the microphone. Safe when nothing runs.
     */
    public void endSpeech() {
        if (speechManager != null) {
            speechManager.managerListner = null;
            speechManager.stopRecord();
            speechManager = null;
        }
        lastMatchEnd = 0;
    }

    public List<SpeechSettingGroup> getSpeechSettingGroups() {
        if (groups == null) {
            groups = loadGroups();
        }
        return groups;
    }

    /**
     * Reloads every group, e.g. after a device connects, since the model table depends on it.
     */
    public void resetGroupItems() {
        groups = loadGroups();
    }

    /**
     * Rebuilds the groups whose words are of this type. Only model words have a source: the names
     * in the current model table.
     */
    public void updateGroupItems(int type) {
        if (groups == null || type != RecognizeType.RecognizeTypeModel.getCode()) {
            return;
        }
        for (SpeechSettingGroup group : groups) {
            if (modelGroupIds.contains(group.id)) {
                group.items = getModelItems();
            }
        }
    }

    /**
     * Saves the group's words and puts the group in place of the loaded one with the same id.
     */
    public void saveSpeechSettingGroup(SpeechSettingGroup group) {
        if (group == null) {
            return;
        }
        String itemsJson = group.getItemsJsonString();
        if (itemsJson != null) {
            SharedPreferences sp = ContextVal.getAppContext().getSharedPreferences(kPrefsName, Context.MODE_PRIVATE);
            sp.edit().putString(kGroupKeyPrefix + group.id, itemsJson).commit();
        }
        if (groups != null) {
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).id == group.id) {
                    groups.set(i, group);
                    break;
                }
            }
        }
    }

    private List<SpeechSettingGroup> loadGroups() {
        Context context = ContextVal.getAppContext();
        List<SpeechSettingGroup> list = new ArrayList<>();
        modelGroupIds.clear();
        String json = readGroupsFile(context);
        if (json == null) {
            return list;
        }
        SharedPreferences sp = context.getSharedPreferences(kPrefsName, Context.MODE_PRIVATE);
        int modelType = RecognizeType.RecognizeTypeModel.getCode();
        try {
            JSONArray array = new JSONObject(json).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                SpeechSettingGroup group = new SpeechSettingGroup(context, obj);
                if (obj.optInt("itemType", -1) == modelType) {
                    modelGroupIds.add(group.id);
                    group.items = getModelItems();
                } else {
                    String saved = sp.getString(kGroupKeyPrefix + group.id, null);
                    if (saved != null) {
                        group.items = parseSavedItems(saved);
                    }
                }
                if (group.items == null) {
                    group.items = new ArrayList<>();
                }
                list.add(group);
            }
        } catch (Exception e) {
            ALog.e(TAG, "loadGroups", e);
        }
        return list;
    }

    private String readGroupsFile(Context context) {
        try {
            InputStream is = context.getClassLoader().getResourceAsStream(kGroupsFile);
            if (is == null) {
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            return sb.toString();
        } catch (Exception e) {
            ALog.e(TAG, "readGroupsFile", e);
            return null;
        }
    }

    // 读取 SpeechSettingGroup.getItemsJsonString 保存的单词
    private List<SpeechItem> parseSavedItems(String json) {
        try {
            JSONArray array = new JSONArray(json);
            List<SpeechItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                SpeechItem item = new SpeechItem();
                item.isOfficial = obj.optBoolean("isOfficial", false);
                item.word = obj.getString("word");
                item.type = obj.getInt("type");
                items.add(item);
            }
            return items;
        } catch (Exception e) {
            return null;
        }
    }

    private List<SpeechItem> getModelItems() {
        List<SpeechItem> items = new ArrayList<>();
        ModelDBHelper modelDBHelper = new ModelDBHelper(ContextVal.getAppContext(), SystemModelsHelper.getModelTable_Name());
        List<String> names = modelDBHelper.searchAllItems();
        for (String name : names) {
            if (name == null || name.isEmpty()) {
                continue;
            }
            SpeechItem item = new SpeechItem();
            item.word = name;
            item.isOfficial = true;
            item.type = RecognizeType.RecognizeTypeModel.getCode();
            items.add(item);
        }
        return items;
    }

    /**
     * The word heard last in the text (the longest one when two end at the same place), if it ends
     * after the command already handled in this session; otherwise null.
     */
    private SpeechItem matchSpeechItem(String text) {
        SpeechItem textItem = new SpeechItem();
        textItem.word = text;
        String textPinyin = " " + textItem.getWordPinyin() + " ";

        SpeechItem found = null;
        int foundEnd = -1;
        int foundLength = 0;
        for (SpeechSettingGroup group : getSpeechSettingGroups()) {
            if (group.items == null) {
                continue;
            }
            for (SpeechItem item : group.items) {
                String wordPinyin = item.getWordPinyin().trim();
                if (wordPinyin.isEmpty()) {
                    continue;
                }
                int index = textPinyin.lastIndexOf(" " + wordPinyin + " ");
                if (index < 0) {
                    continue;
                }
                int end = index + 1 + wordPinyin.length();
                if (end > foundEnd || (end == foundEnd && wordPinyin.length() > foundLength)) {
                    found = item;
                    foundEnd = end;
                    foundLength = wordPinyin.length();
                }
            }
        }
        if (found == null || foundEnd <= lastMatchEnd) {
            return null;
        }
        lastMatchEnd = foundEnd;
        return found;
    }

    // SpeechManagerListner
    @Override
    public void didRecognizeWord(String word) {
        if (listener != null) {
            listener.didRecognizeResultString(word);
        }
        SpeechItem item = matchSpeechItem(word);
        if (item != null && listener != null) {
            listener.didRecognizeSpeechItem(item);
        }
    }

    /**
     * A session ended: listen again while recognition is still wanted.
     */
    @Override
    public void didEndRecognizeWord(String word) {
        lastMatchEnd = 0;
        final SpeechManager manager = speechManager;
        if (manager == null) {
            return;
        }
        // SpeechManager goes back to idle only after this callback returns.
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (manager == speechManager && SettingManager.getInstance().getSpeechRecognizeOpen()) {
                    manager.start_speech();
                }
            }
        });
    }

    @Override
    public void didRecognizeResultString(String word) {
        if (listener != null) {
            listener.didRecognizeResultString(word);
        }
    }

    @Override
    public void updateVolumn(int vol) {
        if (listener != null) {
            listener.updateVolumn(vol);
        }
    }
}
