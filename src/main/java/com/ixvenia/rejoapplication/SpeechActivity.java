/*
 * Shows the recognizer's command word groups and, while the screen is in front, turns each
 * recognized item into a command for the connected device or the model player. onResume refreshes
 * the model word group, the list and the model table, registers this screen as the manager's
 * listener and starts listening; onPause ends listening and stops playback and the device, so
 * recognition runs only while the screen is visible. Recognized items arrive in
 * didRecognizeSpeechItem, which dispatches on the item type. The model, next and previous commands
 * share playingIndex, so stepping continues from the last model played.
 */
package com.ixvenia.rejoapplication;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.Adapters.SpeechAdapter;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.DBHelper.ModelDBHelper;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.DataModels.SpeechItem;
import com.ixvenia.rejoapplication.DataModels.SpeechSettingGroup;
import com.ixvenia.rejoapplication.Enums.RecognizeType;
import com.ixvenia.rejoapplication.Interfaces.CellSelectedListener;
import com.ixvenia.rejoapplication.Manager.BluetoothControl;
import com.ixvenia.rejoapplication.Speech.SpeechRecognizeListener;
import com.ixvenia.rejoapplication.Speech.SpeechRecognizeManager;
import com.ixvenia.rejoapplication.Tools.ModelPlayer;
import com.ixvenia.rejoapplication.Tools.SystemModelsHelper;

import java.util.List;

/**
 * Voice control, from the male recorder tile. Lists the command word groups (a row opens
 * SpeechWordEditActivity) and listens: the start and stop words turn the toy on and off, a model's
 * name plays that model, and next/previous step through the models, as on the pump screens.
 */
public class SpeechActivity extends RejoBaseActivity implements CellSelectedListener, SpeechRecognizeListener {

    /**
     * Filled in onResume from the manager's groups, so a row position is also an index into
     * getSpeechSettingGroups() when a row is tapped.
     */
    private SpeechAdapter adapter;
    private TextView logTV;
    /**
     * Null until the first onResume; the order of this list is the order next and previous step
     * through.
     */
    private List<ModelInfo> models;
    /**
     * -1 means nothing played yet, so a "next" command first plays index 0.
     */
    private int playingIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speech);
        setAndroidNativeLightStatusBar(true);
        getWindow().setStatusBarColor(Color.WHITE);

        CustomNavigationBar navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setTitle(getString(R.string.speech_recognition));
        SpeechActivity weakSelf = this;
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View sender) {
                weakSelf.finish();
            }

            // The right button has no action on this screen.
            @Override
            public void rightButtonClick(View sender) {

            }
        };
        logTV = findViewById(R.id.log_tv);
        RecyclerView recyclerView = findViewById(R.id.recycle_view);
        adapter = new SpeechAdapter(this);
        adapter.setCellSelectedListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SpeechRecognizeManager manager = SpeechRecognizeManager.getInstance();
        // The model-type group is refreshed before the groups are read, so the list and the
        // recognizer work from the current model items.
        manager.updateGroupItems(RecognizeType.RecognizeTypeModel.getCode());
        adapter.updateList(manager.getSpeechSettingGroups());
        // Read again on every resume, so models added or removed on other screens are matched;
        // playingIndex may then point at a different model, and playAtIndex wraps it into range.
        models = new ModelDBHelper(this, SystemModelsHelper.getModelTable_Name()).getAllItems();
        // The listener is set before listening starts, so the first result already reaches this
        // screen.
        manager.listener = this;
        manager.startSpeech();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Listening ends first, so no late result can start playback after the player and device
        // are stopped below.
        SpeechRecognizeManager.getInstance().endSpeech();
        ModelPlayer.getInstance().stop();
        // The stop command is sent only while a device is connected.
        if (BluetoothControl.getInstance().isDeviceConnected()) {
            BluetoothControl.getInstance().sendStop();
        }
    }

    @Override
    public void didSelectedAtIndex(int position) {
        SpeechSettingGroup group = SpeechRecognizeManager.getInstance().getSpeechSettingGroups().get(position);
        Intent intent = new Intent(this, SpeechWordEditActivity.class);
        // The group itself travels in the Intent, so the edit screen gets the group tapped, not a
        // position.
        intent.putExtra("speech_group", group);
        startActivity(intent);
    }

    @Override
    public void updateVolumn(int i) {

    }

    @Override
    public void didRecognizeResultString(String word) {
        // The raw text is shown whether or not it matched a command.
        logTV.setText(word);
    }

    @Override
    public void didRecognizeSpeechItem(SpeechItem item) {
        // A null item means the text matched no command, so nothing changes.
        if (item == null) {
            return;
        }
        if (item.type == RecognizeType.RecognizeTypeOn.getCode()) {
            // Any running model is stopped first, so its steps do not override the on command;
            // pump devices and other devices take different commands.
            ModelPlayer.getInstance().stop();
            if (BluetoothControl.getInstance().isPumpDevice()) {
                BluetoothControl.getInstance().sendPumpAndIntenstiy(0, 100);
            } else {
                BluetoothControl.getInstance().sendIntensity(1);
            }
        } else if (item.type == RecognizeType.RecognizeTypeOff.getCode()) {
            ModelPlayer.getInstance().stop();
            BluetoothControl.getInstance().sendStop();
        } else if (item.type == RecognizeType.RecognizeTypeModel.getCode()) {
            // The first model whose name equals the word exactly is played; with no match nothing
            // plays and playingIndex stays as it was.
            for (int i = 0; i < models.size(); i++) {
                if (models.get(i).name.equals(item.word)) {
                    playAtIndex(i);
                    break;
                }
            }
        } else if (item.type == RecognizeType.RecognizeTypeNext.getCode()) {
            playAtIndex(playingIndex + 1);
        } else if (item.type == RecognizeType.RecognizeTypePre.getCode()) {
            playAtIndex(playingIndex - 1);
        }
    }

    private void playAtIndex(int index) {
        if (models == null || models.isEmpty()) {
            return;
        }
        // Adding the size keeps the result non-negative for an index down to -size. With 4 models:
        // index 4 gives (4+4)%4 = 0, and index -1 gives (-1+4)%4 = 3, so next and previous wrap
        // around the list.
        playingIndex = (index + models.size()) % models.size();
        ModelPlayer.getInstance().startPlayModelInfo(this, models.get(playingIndex));
    }
}
