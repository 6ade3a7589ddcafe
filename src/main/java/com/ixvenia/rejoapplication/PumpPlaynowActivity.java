/*
 * Runs a live pump screen on a repeating CustomTimer built with period 20: each tick picks an
 * intensity for the current mode, draws it on the display view and sends it over Bluetooth as an
 * expand or contract command. The modes are hand-held circle, full-power burst, model playback and
 * recording. menuIndex is the shared mode state: menu clicks, circle touches, wave-panel gestures,
 * speech items and activity results change it and push it to the control panel, whose
 * menuIndexChange callback swaps the visible controls. Playback reads a model's stored intensities
 * one point per stepCount ticks and then chains to another model by the saved loop mode. Recording
 * stores one intensity per stepCount ticks in a new data file, which saveModel registers before
 * finishing. For sync models a numbered pump command is resent until the device echoes its index,
 * and ordinary intensity sends stay locked meanwhile.
 */
package com.ixvenia.rejoapplication;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.PumpCircleControl;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.PumpControlPannel2;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.PumpDisplayView;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.WaveControlPannel;
import com.ixvenia.rejoapplication.DBHelper.ModelDBHelper;
import com.ixvenia.rejoapplication.DBHelper.ModelDataHelper;
import com.ixvenia.rejoapplication.DataModels.BTDeviceInfo;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.DataModels.SpeechItem;
import com.ixvenia.rejoapplication.Dialog.NameInputDialog;
import com.ixvenia.rejoapplication.Enums.RecognizeType;
import com.ixvenia.rejoapplication.Interfaces.MenuSelectedListener;
import com.ixvenia.rejoapplication.Interfaces.OnBTBatteryListener;
import com.ixvenia.rejoapplication.Interfaces.OnBTListener;
import com.ixvenia.rejoapplication.Interfaces.ProgressChangedListener;
import com.ixvenia.rejoapplication.Interfaces.PumpControlPannelListener;
import com.ixvenia.rejoapplication.Interfaces.TextOutputListener;
import com.ixvenia.rejoapplication.Manager.BluetoothControl;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.Speech.SpeechRecognizeListener;
import com.ixvenia.rejoapplication.Speech.SpeechRecognizeManager;
import com.ixvenia.rejoapplication.Tools.CommonUtil;
import com.ixvenia.rejoapplication.Tools.Constants;
import com.ixvenia.rejoapplication.Tools.CustomTimer;
import com.ixvenia.rejoapplication.Tools.Dimen;
import com.ixvenia.rejoapplication.Tools.MainHandler;
import com.ixvenia.rejoapplication.Tools.ModelConfig;
import com.ixvenia.rejoapplication.Tools.MusicBackgroundPlayer;
import com.ixvenia.rejoapplication.Tools.RejoEnum;
import com.ixvenia.rejoapplication.Tools.SystemModelsHelper;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class PumpPlaynowActivity extends RejoBaseActivity implements ProgressChangedListener, MenuSelectedListener, TextOutputListener, OnBTBatteryListener, PumpDisplayView.PumpDisplayViewListener, PumpCircleControl.PumpCircleControlListner, PumpControlPannelListener, WaveControlPannel.WaveControlPannelLisenter, SpeechRecognizeListener, OnBTListener {
    CustomNavigationBar navigationBar;
    private PumpCircleControl circleControl;
    private PumpDisplayView displayView;
    private PumpControlPannel2 controlPannel;
    private WaveControlPannel waveControlPannel;
    private TextView logTV;
    private CustomTimer mCustomTimer;
    /**
     * Request code for CreateWaveActivity; onActivityResult matches it and starts recording with
     * the returned model info.
     */
    private final int kCreate_Wave_Code = 1011;
    /**
     * Models being played, taken from ModelConfig's shared currentModelInfos; playIndex indexes
     * into it.
     */
    private List<ModelInfo> playList;
    /**
     * Model info from the create flow; saveModel copies its music index and thumbnail into the
     * saved row.
     */
    private ModelInfo tempModelInfo;
    private String recordFileName;
    private String recordModelName;
    /**
     * Recorded length, raised by 0.02 on each recording tick and truncated to int for both the
     * on-screen time and the saved duration.
     */
    private float recordTime = 0.0f;
    /**
     * Writer for the current recording's data file; stays null until didGetCreateModelInfo runs,
     * and timeReach and saveModel check for null.
     */
    private ModelDataHelper modelDataHelper;
    /**
     * Hand-driven intensity kept in 0..1: pressing or holding the circle adds 0.2, releasing
     * subtracts 0.4.
     */
    private float mProgress = 0.0f;
    /**
     * Last intensity sent; timeReach sends only when the new value differs from it. Values outside
     * 0..1 (-1 or 2) are stored on purpose so the next tick always counts as a change and sends.
     */
    private float currentIntensity = 0.0f;
    private RejoEnum.MenuIndex menuIndex = RejoEnum.MenuIndex.MenuIndex_None;
    /**
     * True when burst was entered from playback, so leaving burst resumes the model at playIndex
     * instead of dropping to idle.
     */
    private boolean isBaozouFromModel = false;
    private int playIndex;
    private boolean isMaleDevice;
    private boolean isAutoPlay = false;
    /**
     * While hand control is on, each tick sends playingByHandProgress in place of the model's next
     * point.
     */
    private boolean isPlayingByHand = false;
    private float playingByHandProgress = 0.0f;
    /**
     * Intensities of the playing model, kept as strings and parsed per point; playPointIndex is
     * the next one to read.
     */
    private List<String> playPoints;
    private int playPointIndex;
    /**
     * Ticks since the last point was read or recorded; playback and recording share this counter.
     */
    private int updateCount = 0;
    private int oneX = Dimen.dpToPixel(1.0f);
    /**
     * Ticks per wave bar: bar width plus padding divided by the pixel size of 1 dp, with integer
     * division. For example, a sum of 30 with 1 dp equal to 3 pixels gives 10 ticks per point.
     */
    private int stepCount = (Constants.kPumpLineWidth + Constants.kPumpPaddingX) / oneX;

    private boolean lockMusicControl = false;
    /**
     * Whether setupTimer ran last, without a later stopTimer; onResume uses it to restart ticking.
     */
    private boolean isTimegoing = false;
    private ModelDBHelper modelDBHelper;
    /**
     * Position in the sync model list whose pump command is waiting for its echo; -1 when nothing
     * is pending.
     */
    private int sendPumpIndex = -1;

    /**
     * Sync models loaded once, lazily, by indexOfSyncModel; a model's position here is the index
     * sent in the pump command.
     */
    private List<ModelInfo> jindianModels;

    /**
     * When true, sendCommandWithIntensity drops every intensity command, so timer ticks cannot
     * interleave with the pump-command exchange.
     */
    private boolean lockSend;

    /**
     * Resends of the current pump command; reset in playAtIndex, and the fifth resend ends the
     * retries.
     */
    private int cmdCount;
    private CustomTimer cmdTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pump_play_now);

        stopMusicAndModel();

        initViews();
        // Ticking starts at once in every mode, so the circle control can drive the pump before
        // any menu choice.
        setupTimer();

        // 如果是自动跳转到播放页，直接播放
        isAutoPlay = getIntent().getBooleanExtra("isAutoPlay", false);
        // Auto-play opens the shared model list at the given index and listens for voice commands.
        // Otherwise speech is ended and the screen either starts recording with a model info
        // passed from the create flow or stays idle.
        if ( isAutoPlay) {
            int index = getIntent().getIntExtra("autoPlayIndex", 0);
            autoPlayAtIndex(index);
            setupSpeech();
        }
        else{
            SpeechRecognizeManager.getInstance().endSpeech();
            ALog.d("model_info", "start1");
            ModelInfo info = (ModelInfo) getIntent().getSerializableExtra("create_model_info");
            if (info != null){
                ALog.d("model_info", "start2");
                didGetCreateModelInfo(info);
                ALog.d("model_info", "start3");
            }
            else{
                controlPannel.setMenuIndex(RejoEnum.MenuIndex.MenuIndex_None);
            }
        }
        // Registers for raw Bluetooth bytes so receiveBytes can see the pump-command echo;
        // onDestroy removes the listener.
        BluetoothControl.getInstance().addBTListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the timer was last left running, re-runs setupTimer after a 1000 delay; setupTimer
        // reuses the existing instance and restarts it.
        if ( isTimegoing){
            // 重新开启发送
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setupTimer();
                }
            }, 1000);
        }
        // Re-registers this activity as the speech listener on every resume.
        SpeechRecognizeManager.getInstance().listener = this;
    }

    private void initViews(){
        isMaleDevice = SettingManager.IsMaleDevice();
        // A plain reference to this activity, used by the navigation bar listener to finish it.
        PumpPlaynowActivity weakSelf = this;

        navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setHiddenBarLine(true);
        navigationBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleLight);
        navigationBar.updateUIForTransparent();
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View v) {
                // Stops the timer, sends a stop to a connected device and stops music before
                // leaving.
                releaseRes();
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View v) {

            }
        };

        displayView = findViewById(R.id.display_view);
        // Shape 1 stays in use until playAtIndex applies a model's own shape type.
        displayView.setShapeType(1);
        displayView.listener = this;

        controlPannel = findViewById(R.id.control_pannel);
        controlPannel.listener = this;

        circleControl = findViewById(R.id.circle_control_view);
        circleControl.listner = this;

        waveControlPannel = findViewById(R.id.wave_control_pannel);
        waveControlPannel.lisenter = this;

        logTV = findViewById(R.id.log_tv);
        // Hidden, although didRecognizeResultString still writes recognized text into it.
        logTV.setVisibility(View.GONE);

        BluetoothControl.getInstance().addBatteryListener(this);
    }

    private void setupTimer(){
        // Builds the timer only once and reuses it until stopTimer drops the reference.
        if (mCustomTimer == null){
            mCustomTimer = new CustomTimer(20, true);
            mCustomTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer customTimer) {
                    // Ignores callbacks from any timer that is no longer the one held, so a
                    // stopped and released timer cannot drive timeReach.
                    if (mCustomTimer == customTimer){
                        timeReach();
                    }
                }
            };
        }
        // Starts or restarts the tick and hands the same timer to BluetoothControl.
        mCustomTimer.startTimer(true);
        BluetoothControl.getInstance().setControlTimer(mCustomTimer);

        isTimegoing = true;
    }

    private void stopTimer(){
        if (mCustomTimer != null){
            mCustomTimer.stopTimer();
            // Dropping the reference makes the next setupTimer build a fresh timer and makes stray
            // callbacks from the old one fail the identity check.
            mCustomTimer = null;
        }
        isTimegoing = false;
    }

    private float getCurrentIntensity(){
        float progress = 0;
        // Idle and recording follow the hand-driven progress. Burst forces full intensity and also
        // stores 1.0 in mProgress, so the circle starts from full after burst ends. Any other mode
        // yields 0.
        if (menuIndex == RejoEnum.MenuIndex.MenuIndex_None || menuIndex == RejoEnum.MenuIndex.MenuIndex_Recording){
            progress = mProgress;
        }
        else if (menuIndex == RejoEnum.MenuIndex.MenuIndex_Baozou){
            progress = 1.0f;
            mProgress = 1.0f;
        }
        else{
            progress = 0;
        }

        return progress;
    }

    @Override
    public void updateProgress(float progress) {
        // Any progress change from the panel cancels a burst that is not tied to a model and
        // returns to idle.
        mProgress = progress;

        if (menuIndex == RejoEnum.MenuIndex.MenuIndex_Baozou){
            menuIndex = RejoEnum.MenuIndex.MenuIndex_None;
            controlPannel.setMenuIndex(menuIndex);
        }

        // Restarts only a timer that exists but is not scheduling; after stopTimer the field is
        // null and nothing restarts here.
        if (mCustomTimer != null && !mCustomTimer.isScheduling){
            setupTimer();
        }
    }

    private void timeReach(){
        ALog.d("playnow timer", "going");
        float intensity = 0;
        if (isPlayingByHand){
            // Advances the wave panel's hand-control clock by 20 on each tick.
            waveControlPannel.updateTime(20);
        }

        // 更新绘图
        if (menuIndex == RejoEnum.MenuIndex.MenuIndex_Playing){
            if (isPlayingByHand){
                intensity = playingByHandProgress;
                displayView.addValue(intensity);
            }
            else {
                updateCount++;

                // Between points the current intensity is redrawn and the method returns early, so
                // recording and sending are skipped on these ticks. playAtIndex sets updateCount
                // to stepCount, so the first tick after a start reads the first point at once.
                if ( updateCount < stepCount){
                    // 等待一根波纹
                    displayView.addValue(currentIntensity);
                    return;
                }
                if (playPoints == null){
                    return;
                }
                updateCount = 0;

                // Each stored point is used once; after the last one the model finishes and
                // playModelFinished picks the next one, with 0 sent on this tick.
                if (playPointIndex < playPoints.size()){
                    intensity = Float.parseFloat(playPoints.get(playPointIndex));
                    playPointIndex++;
                    ALog.d("point", "intensity:"+intensity);
                    displayView.addValue(intensity);
                }
                else {
                    displayView.addValue(currentIntensity);
                    playModelFinished();
                    intensity = 0;
                }
            }
        }
        else{
            intensity = getCurrentIntensity();
            displayView.addValue(intensity);
        }

        // Recording keeps one intensity every stepCount ticks, the same pace that playback reads.
        // With stepCount 10, 100 ticks store 10 values.
        if (menuIndex == RejoEnum.MenuIndex.MenuIndex_Recording){
            updateCount++;
            if ( updateCount >= stepCount){
                ALog.d("tester", "tester1");
                updateCount = 0;
                if (modelDataHelper != null){
                    modelDataHelper.addIntensity(intensity);
                }
                ALog.d("tester", "tester2");
            }
        }

        int commandType = 1; // 0 收缩，1 扩张
        // Sends only when the intensity changed. Under hand control a positive value expands and
        // zero contracts. Otherwise the sign of the change picks the direction: 0.3 to 0.5 sends
        // type 1 at 0.5, and 0.5 to 0.2 sends type 0 at 0.2.
        if (currentIntensity != intensity){
            if (isPlayingByHand){
                if (intensity > 0){
                    commandType = 1;
                    currentIntensity = intensity;
                    sendCommandWithIntensity(commandType, intensity);
                }
                else{
                    commandType = 0;
                    currentIntensity = intensity;
                    sendCommandWithIntensity(commandType, intensity);
                }
            }
            else {
                float dis = intensity - currentIntensity;
                if (dis > 0 ||(dis == 0 && intensity > 0)){
                    commandType = 1;
                }
                else{
                    commandType  = 0;
                }
                currentIntensity = intensity;
                sendCommandWithIntensity(commandType, intensity);
            }
        }
        else{
            // With no change while the circle is held, resetting to 0 makes the next positive tick
            // count as a change and send again. With the circle released, a contract at zero goes
            // out on every tick.
            if (circleControl.getIsTouchDown()){
                currentIntensity = 0;
            }
            else {
                sendCommandWithIntensity(0, 0);
            }
        }

        // 录制时刻更新
        if (menuIndex == RejoEnum.MenuIndex.MenuIndex_Recording){
            // Fifty recording ticks add 1.0, so the displayed whole time steps up once per fifty
            // ticks.
            recordTime += 0.02;
            int t = (int) recordTime;
            controlPannel.updateRecordTime(t);
        }
        ALog.d("tester", "tester3");
    }

    // type 0 = 收， 1 = 扩
    private void sendCommandWithIntensity(int type, float intensity){
        // Dropped entirely while the pump-command exchange holds the lock.
        if (lockSend){
            return;
        }
        if (BluetoothControl.getInstance().isDeviceConnected()){
            // Scales 0..1 to a whole percent and clamps it: 0.456 becomes 45, 2 becomes 100 and -1
            // becomes 0.
            int i = (int) (intensity * 100.0f);
            i = Math.max(0, Math.min(100, i));
            BluetoothControl.getInstance().sendPumpAndIntenstiy(type, i);
        }
    }

    private void stopVibrate(){
        if (BluetoothControl.getInstance().isDeviceConnected()){
            // Only when connected; -1 makes the next tick's intensity count as a change, so
            // sending resumes after the stop.
            currentIntensity = -1;
            BluetoothControl.getInstance().sendStop();
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Stops ticking and music, stops any pump-command retries, then detaches from Bluetooth
        // bytes.
        releaseRes();
        cancelPumpCmd();

        BluetoothControl.getInstance().removeBTListener();
    }

    private void releaseRes(){
        // Unlike stopTimer, keeps the timer reference and leaves isTimegoing unchanged.
        if (mCustomTimer != null){
            mCustomTimer.stopTimer();
        }
        if (BluetoothControl.getInstance().isDeviceConnected()){
            BluetoothControl.getInstance().sendStop();
        }
        MusicBackgroundPlayer.getInstance().stop();
    }

    @Override
    public void menuClickAtIndex(int index) {
        // New model: ignored while recording; otherwise asks for a name, which arrives in
        // didOutputText.
        if (index == R.id.menu_btn1){
            // 新建
            if (menuIndex == RejoEnum.MenuIndex.MenuIndex_Recording){
                // 录制中
            }
            else{
                NameInputDialog dialog = new NameInputDialog();
                dialog.showDialog(this);
                dialog.textOutputListener = this;
            }
        }
        else if (index == R.id.menu_btn2){
            // 手动爆破
            if (menuIndex == RejoEnum.MenuIndex.MenuIndex_Playing){
                // The burst button toggles. From playback it enters burst and remembers the model.
                // From burst it resumes that model or returns to idle. From any other mode it
                // enters burst with no model to return to.
                isBaozouFromModel = true;
                menuIndex = RejoEnum.MenuIndex.MenuIndex_Baozou;
                controlPannel.setMenuIndex(menuIndex);
                setupTimer();
            }
            else {
                if ( menuIndex == RejoEnum.MenuIndex.MenuIndex_Baozou){
                    if (isBaozouFromModel){
                        isBaozouFromModel = false;
                        menuIndex = RejoEnum.MenuIndex.MenuIndex_Playing;
                        controlPannel.setMenuIndex(menuIndex);
                        playAtIndex(playIndex);
                    }
                    else {
                        menuIndex = RejoEnum.MenuIndex.MenuIndex_None;
                        controlPannel.setMenuIndex(menuIndex);
                        setupTimer();
                    }
                }
                else {
                    isBaozouFromModel = false;
                    menuIndex = RejoEnum.MenuIndex.MenuIndex_Baozou;
                    controlPannel.setMenuIndex(menuIndex);
                    setupTimer();
                }
            }
        }
        else if (index == R.id.menu_btn3){
            // 我的模型
            // 1.从模型过来的，爆破完处理, 2, 直接从爆破过来
            if ( isBaozouFromModel){
                // Ending a burst that began during playback restarts the same model; otherwise the
                // model picker opens and its choice comes back through onActivityResult.
                isBaozouFromModel = false;
                menuIndex = RejoEnum.MenuIndex.MenuIndex_Playing;
                controlPannel.setMenuIndex(menuIndex);
                playAtIndex(playIndex);
            }
            else {
                ModelConfig.getInstance().isPickingModels = true;
                startActivityForResult(new Intent(this, MyPumbModelsActivity.class), MyPumbModelsActivity.kMODELS_REQUEST_CODE);
            }
        }
        else if (index == R.id.menu_btn4){
            changeLoopMode();
        }
        else if(index == R.id.cancel_recording_btn){
            // Cancel leaves burst the same way the burst button does; in any other mode it drops
            // to idle and stops music, abandoning a recording without saving it.
            if ( menuIndex == RejoEnum.MenuIndex.MenuIndex_Baozou){
                if (isBaozouFromModel){
                    isBaozouFromModel = false;
                    menuIndex = RejoEnum.MenuIndex.MenuIndex_Playing;
                    controlPannel.setMenuIndex(menuIndex);
                    playAtIndex(playIndex);
                }
                else {
                    menuIndex = RejoEnum.MenuIndex.MenuIndex_None;
                    controlPannel.setMenuIndex(menuIndex);
                }
            }
            else{
                menuIndex = RejoEnum.MenuIndex.MenuIndex_None;
                controlPannel.setMenuIndex(menuIndex);
                MusicBackgroundPlayer.getInstance().stop();
            }
        }
        else if (index == R.id.save_recording_btn){
            // 保存
            menuIndex = RejoEnum.MenuIndex.MenuIndex_None;

            // saveModel finishes the activity, so this is the last step on this screen.
            saveModel();
            controlPannel.setMenuIndex(menuIndex);
        }
        else if (index == R.id.pause_btn){
            // Pause and resume act only during model playback; resuming restarts ticking and
            // clears hand control.
            if (controlPannel.isPlaying){
                // 播放中，，暂停
                if (menuIndex == RejoEnum.MenuIndex.MenuIndex_Playing){
                    // stop timer
                    stopTimer();
                    // stop pump
                    stopVibrate();
                    // update btn
                    controlPannel.updateIsPlaying(false);
                }
            }
            else{
                if (menuIndex == RejoEnum.MenuIndex.MenuIndex_Playing){
                    setupTimer();
                    controlPannel.updateIsPlaying(true);
                    // cancel hot point
                    cancelHotPoint();
                }
            }
        }
        else if (index == R.id.play_next_btn){
            playNext();
        }
        else if (index == R.id.play_pre_btn){
            playPre();
        }
        else if ( index == R.id.shake_btn){
            startActivity(new Intent(this, ShakeActivity.class));
            // The pump is stopped after the shake screen opens, while ticking here continues.
            stopVibrate();
        }
        else if(index == R.id.guide_btn){
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("webUrl", "https://mp.weixin.qq.com/s/IaIl6UzPyPnp4oLOS9KsHg");
            startActivity(intent);
        }
        else if (index == R.id.remote_btn){
            shareControl();
        }
    }

    @Override
    public void didOutputText(String modelName) {
        // The new model takes the music of the model now playing, or index 0 when nothing is
        // playing or playIndex is out of range.
        int musicIndex = 0;
        if ( menuIndex == RejoEnum.MenuIndex.MenuIndex_Playing){
            if (playList.size() > playIndex){
                musicIndex = playList.get(playIndex).musicIndex;
            }
        }
        Intent intent = new Intent(this, CreateWaveActivity.class);
        intent.putExtra("model_name", modelName);
        intent.putExtra("musicId", musicIndex);
        startActivityForResult(intent, kCreate_Wave_Code);
    }

    private void saveModel(){
        // Flushes the recorded intensities before the index row that points at them is written.
        if (modelDataHelper != null){
            modelDataHelper.save();
        }
        // The model id is the file name without its extension, for example "abc.db" gives "abc";
        // didGetCreateModelInfo always builds the name as a UUID plus ".db".
        String fileName = recordFileName.substring(0, recordFileName.lastIndexOf("."));
        long createTime = new Date().getTime();
        int duration = (int) recordTime;

        ModelInfo item = new ModelInfo();
        item.name = recordModelName;
        item.modelId = fileName;
        item.fileName = recordFileName;
        item.duration = duration;
        item.creatorName = "Android";
        item.musicIndex = tempModelInfo.musicIndex;
        item.localThumbPath = tempModelInfo.localThumbPath;
        item.type = RejoEnum.ModelSourceType.ModelSourceTypeCreated;
        item.createdTime = createTime;

        // Inserts the row into the table named by SystemModelsHelper, the same table
        // indexOfSyncModel searches.
        String tableName = SystemModelsHelper.getModelTable_Name();
        ModelDBHelper helper = new ModelDBHelper(this, tableName);
        helper.insert(item);

        // Notifies local listeners that a created model was saved, then stops music and closes the
        // screen.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("kCreateWaveDoneNotification"));
        MusicBackgroundPlayer.getInstance().stop();
        finish();
    }

    private void autoPlayAtIndex(int index){
        // Plays from the shared list in ModelConfig, the same list the model picker fills.
        playList = ModelConfig.getInstance().currentModelInfos;
        menuIndex = RejoEnum.MenuIndex.MenuIndex_Playing;
        controlPannel.setMenuIndex(menuIndex);
        playAtIndex(index);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (MyPumbModelsActivity.kMODELS_REQUEST_CODE == requestCode){
            //我的模型列表
            if (resultCode == RESULT_OK){
                // The picker leaves its choice in ModelConfig and returns only the index,
                // defaulting to 0.
                playList = ModelConfig.getInstance().currentModelInfos;
                int index = intent.getIntExtra("index", 0);
                menuIndex = RejoEnum.MenuIndex.MenuIndex_Playing;
                controlPannel.setMenuIndex(menuIndex);
                playAtIndex(index);
            }
        }
        else if (kCreate_Wave_Code == requestCode){
            // 保存成功
            if (resultCode == RESULT_OK){
                // The create screen returns the model info under "model_info"; recording starts
                // with it.
                ModelInfo info = (ModelInfo) intent.getSerializableExtra("model_info");
                didGetCreateModelInfo(info);
            }
        }
    }

    private void didGetCreateModelInfo(ModelInfo modelInfo){
        tempModelInfo = modelInfo;
        waveControlPannel.setModelInfo(modelInfo);

        // Resets the recorded time and the tick counter and opens a new randomly named data file,
        // so each recording gets its own file.
        recordTime = 0;
        updateCount = 0;
        recordFileName = UUID.randomUUID().toString()+".db";
        recordModelName = tempModelInfo.name;
        modelDataHelper = new ModelDataHelper(this, recordFileName);
        // From now on timeReach samples intensities into modelDataHelper.
        menuIndex = RejoEnum.MenuIndex.MenuIndex_Recording;
        controlPannel.setMenuIndex(menuIndex);

        ALog.d("model_info", "start4");

        ALog.d("model_info", "start5");
    }

    private List<String> getPointsByModel(ModelInfo info){
        // Uses a separate helper on the model's own file and reads from index 0 with
        // Integer.MAX_VALUE as the bound, taking every stored point.
        ModelDataHelper modelDataHelper = new ModelDataHelper(this, info.fileName);
        List<String> points = modelDataHelper.getIntensitiesFromIndex(0, Integer.MAX_VALUE);
        return points;
    }

    private void playAtIndex(int index){
        ALog.d("playAtIndex", "playAtIndex");
        // Returns when no list is loaded; the index itself is not range-checked.
        if (playList == null){
            return;
        }

        // Stops ticking during the pump-command setup; it restarts further down.
        stopTimer();

        ModelInfo info = playList.get(index);

        // Clears any retry state left from the previous model before a new command may be sent.
        stopCmdTimer();
        sendPumpIndex = -1;
        cmdCount = 0;
        lockSend = false;

        if ( info.type == RejoEnum.ModelSourceType.ModelSourceTypeSync){
            int idx = indexOfSyncModel(info);
            if ( idx != -1){
                // Only sync models found within the first ten rows get the pump command. Other
                // models play without it.
                if (idx < 10){
                    // 先发送一个0给设备
                    BluetoothControl.getInstance().sendPumpAndIntenstiy(0, 0);
                    // Sends a zero command now and again after 10, then command 11 with the
                    // model's position after 20, then starts the resend timer. These go straight
                    // to BluetoothControl and so bypass lockSend, which holds back the tick sends
                    // until cancelPumpCmd clears it.
                    sendPumpIndex = idx;
                    lockSend = true;
                    MainHandler.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothControl.getInstance().sendPumpAndIntenstiy(0, 0);
                        }
                    }, 10);
                    MainHandler.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothControl.getInstance().sendPumpCmd(11, idx);
                            resendPumpCmd();
                        }
                    }, 20);
                }
            }
        }

        // Restarts ticking at once; for a locked sync model the tick commands are dropped until
        // the echo or the retry limit unlocks them.
        setupTimer();

        displayView.setShapeType(info.shapeType);
        playIndex = index;
        playPointIndex = 0;
        playPoints = getPointsByModel(info);

        String str = getString(R.string.is_playing_model) + info.name;
        navigationBar.setTitle(str);

        mProgress = 0;
        // Starting the counter at stepCount makes the first tick read point zero right away.
        updateCount = this.stepCount;

        // Clears any hand control left from the previous model.
        cancelHotPoint();

        controlPannel.updateIsPlaying(true);
        waveControlPannel.setModelInfo(info);

        MusicBackgroundPlayer.getInstance().setContext(this);
        // Starts the model's own music resource along with its wave.
        MusicBackgroundPlayer.getInstance().playWithResId(info.getResMusicId());
    }

    private void playModelFinished(){
        ALog.d("playModelFinished", "playModelFinished");

        // Reads the loop mode from the "system" preferences each time, defaulting to 0.
        SharedPreferences preferences = getSharedPreferences("system", MODE_PRIVATE);
        int playLoopMode = preferences.getInt("loopMode", 0);

        // Single repeats the same index. Sequential moves on and wraps: with 4 models, index 3
        // goes back to 0. Random repeats when only one model exists and otherwise asks CommonUtil
        // for an index from 0 to size minus one. A stored value matching none of these starts no
        // new model.
        if (playLoopMode == RejoEnum.PlayLoopMode.PlayLoopModeSingle.getCode()){
            // 单曲
            playAtIndex(playIndex);
        }
        else if ( playLoopMode == RejoEnum.PlayLoopMode.PlayLoopModeShunxu.getCode()){
            // 顺序
            playIndex += 1;
            if ( playIndex < playList.size()){
                playAtIndex(playIndex);
            }
            else{
                playIndex = 0;
                playAtIndex(0);
            }
        }
        else if (playLoopMode == RejoEnum.PlayLoopMode.PlayLoopModeSuiji.getCode()){
            // 随机
            if (playList.size() == 1){
                playAtIndex(playIndex);
            }
            else{
                playIndex = CommonUtil.getRandomNumber(0, playList.size()-1);
                playAtIndex(playIndex);
            }
        }
    }

    private void changeLoopMode(){
        SharedPreferences preferences = getSharedPreferences("system", MODE_PRIVATE);
        int playLoopMode = preferences.getInt("loopMode", 0);
        // Cycles single, sequential, random and back to single; an unrecognized stored value is
        // written back unchanged.
        if ( playLoopMode == RejoEnum.PlayLoopMode.PlayLoopModeSingle.getCode()){
            playLoopMode = RejoEnum.PlayLoopMode.PlayLoopModeShunxu.getCode();
        }
        else if ( playLoopMode == RejoEnum.PlayLoopMode.PlayLoopModeShunxu.getCode()){
            playLoopMode = RejoEnum.PlayLoopMode.PlayLoopModeSuiji.getCode();
        }
        else if (playLoopMode == RejoEnum.PlayLoopMode.PlayLoopModeSuiji.getCode()){
            playLoopMode = RejoEnum.PlayLoopMode.PlayLoopModeSingle.getCode();
        }

        SharedPreferences.Editor editor = preferences.edit(); //获取编辑器
        editor.putInt("loopMode", playLoopMode);
        // commit writes synchronously, so playModelFinished sees the new mode at once.
        editor.commit();

        // update button image
        controlPannel.updatePlayLoopModeButton(playLoopMode);

    }

    private void playPre(){
        if (menuIndex != RejoEnum.MenuIndex.MenuIndex_Playing){
            return;
        }
        // Wraps from the first model to the last: with 3 models, index 0 goes to 2. Does nothing
        // outside playback.
        int index = playIndex - 1;
        if ( index < 0){
            index = playList.size()-1;
        }
        playAtIndex(index);
    }

    private void playNext(){
        if (menuIndex != RejoEnum.MenuIndex.MenuIndex_Playing){
            return;
        }
        // Wraps from the last model to the first: with 3 models, index 2 goes to 0. Does nothing
        // outside playback.
        int index = playIndex + 1;
        if ( index >= playList.size()){
            index = 0;
        }
        playAtIndex(index);
    }

    private void shareControl(){
        // Broadcasts a share request for local listeners and closes this screen.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("kShareNotification"));
        finish();
    }

    @Override
    public void onDidAddValueEvent() {
        // Runs on each value the display view adds. While the circle is held, progress climbs 0.2
        // per value and reaches 1.0 from 0 in five values. Once released it falls 0.4 per value:
        // 1.0, 0.6, 0.2, 0.
        if (circleControl.getIsTouchDown()){
            mProgress += 0.2f;
            mProgress = Math.min(1.0f, mProgress);
        }else{
            mProgress -= 0.4f;
            mProgress = Math.max(0, mProgress);
        }
    }

    @Override
    public void onCircleDownEvent() {
        // A touch restarts ticking and ends burst or playback so the circle takes over.
        setupTimer();
        cancelBtnClick();

        mProgress += 0.2f;

        mProgress = Math.min(1.0f, mProgress);

        // Sends an expand at the new progress at once instead of waiting for the next tick.
        currentIntensity = 0;
        sendCommandWithIntensity(1, mProgress);
    }

    @Override
    public void onCircleUpEvent() {
        mProgress -= 0.4f;
        mProgress = Math.max(0, mProgress);

        // 2 lies outside 0..1, so the next tick always sees a change and sends.
        currentIntensity = 2;
        sendCommandWithIntensity(0, mProgress);
    }

    private void cancelBtnClick(){
        // Leaves burst the same way the cancel button does; leaving playback drops to idle, so
        // ticks follow the circle instead of the model points.
        if (menuIndex == RejoEnum.MenuIndex.MenuIndex_Baozou){
            if (isBaozouFromModel){
                isBaozouFromModel = false;
                menuIndex = RejoEnum.MenuIndex.MenuIndex_Playing;
                controlPannel.setMenuIndex(menuIndex);
                playAtIndex(playIndex);
            }
            else {
                menuIndex = RejoEnum.MenuIndex.MenuIndex_None;
                controlPannel.setMenuIndex(menuIndex);
            }
        }
        else if (menuIndex == RejoEnum.MenuIndex.MenuIndex_Playing){
            menuIndex = RejoEnum.MenuIndex.MenuIndex_None;
            controlPannel.setMenuIndex(menuIndex);
        }
    }

    @Override
    public void menuIndexChange(RejoEnum.MenuIndex nindex) {
        ALog.d("menuIndex", "menuIndexChange");
        // Playback shows the wave panel with its slider and hides the circle. Idle shows only the
        // circle. Recording shows both without the slider. Burst only turns the slider off. Every
        // mode except playback clears hand control.
        if (nindex == RejoEnum.MenuIndex.MenuIndex_Playing){
            waveControlPannel.setVisibility(View.VISIBLE);
            waveControlPannel.setShowSlider(true);
            circleControl.setVisibility(View.INVISIBLE);
        }
        else if (nindex == RejoEnum.MenuIndex.MenuIndex_None){
            waveControlPannel.setVisibility(View.INVISIBLE);
            circleControl.setVisibility(View.VISIBLE);
            waveControlPannel.setShowSlider(false);
            cancelHotPoint();
        }
        else if (nindex == RejoEnum.MenuIndex.MenuIndex_Recording){
            waveControlPannel.setVisibility(View.VISIBLE);
            circleControl.setVisibility(View.VISIBLE);
            waveControlPannel.setShowSlider(false);
            cancelHotPoint();
        }
        else {
            String tip = getString(R.string.baozou_going);
            waveControlPannel.setShowSlider(false);
            cancelHotPoint();
        }
    }

    // SpeechRecognizeListener
    private void setupSpeech(){
        // Takes the speech listener slot and begins recognition; onResume takes the slot back on
        // every return.
        SpeechRecognizeManager.getInstance().listener = this;
        SpeechRecognizeManager.getInstance().startSpeech();
    }

    private void stopByVoice(){
        stopTimer();
        // Stops ticking. Playback mode is kept so a later "on" can resume it; any other mode drops
        // to idle.
        if (menuIndex != RejoEnum.MenuIndex.MenuIndex_Playing){
            menuIndex = RejoEnum.MenuIndex.MenuIndex_None;
            controlPannel.setMenuIndex(menuIndex);
        }
        controlPannel.updateIsPlaying(false);
    }

    @Override
    public void didRecognizeResultString(String result) {
        logTV.setText(result);
    }

    @Override
    public void didRecognizeSpeechItem(SpeechItem item) {
        if (item != null){
            ALog.d("speech", "word:"+item.word);
            // "On" restarts ticking, resumes model playback unless hand control is active, and
            // sends type 0 at intensity 1, which scales to 100. "Off" stops and sends zero. A
            // model name plays the matching entry, and next or previous step through the list.
            if (item.type == RecognizeType.RecognizeTypeOn.getCode()){
                // 开始
                setupTimer();
                if (menuIndex == RejoEnum.MenuIndex.MenuIndex_Playing && !isPlayingByHand){
                    controlPannel.updateIsPlaying(true);
                    cancelHotPoint();
                }
                sendCommandWithIntensity(0, 1);
            }
            else if (item.type == RecognizeType.RecognizeTypeOff.getCode()){
                // 停止
                stopByVoice();
                sendCommandWithIntensity(0, 0);
            }
            else if (item.type == RecognizeType.RecognizeTypeModel.getCode()){
                // 播放指定模型
                int index = indexOfModelByName(item.word);
                if (index != -1 ){
                    playAtIndex(index);
                }
            }
            else if (item.type == RecognizeType.RecognizeTypeNext.getCode()){
                // 下一首
                playNext();
            }
            else if (item.type == RecognizeType.RecognizeTypePre.getCode()){
                // 上一首
                playPre();
            }
        }
    }

    private int indexOfModelByName(String name){
        int ret = -1;
        if (playList == null){
            return ret;
        }
        for(int i = 0; i < playList.size(); i++){
            ModelInfo info = playList.get(i);
            // Returns the first entry whose name equals the spoken word exactly, case included, or
            // -1 when there is none or no list is loaded.
            if ( info.name.equals(name)){
                ret = i;
                break;
            }
        }
        return ret;
    }

    private void cancelHotPoint(){
        // Turns hand control off; timeReach goes back to model points or the hand-driven progress.
        isPlayingByHand = false;
        playingByHandProgress = 0;
        waveControlPannel.cancelHotPoint();
    }

    private void disStartByHand(){
        // Hand control sends full intensity on every tick; -1 forces the first of these ticks to
        // send.
        setupTimer();
        isPlayingByHand = true;
        playingByHandProgress = 1.0f;

        currentIntensity = -1;

        if ( menuIndex == RejoEnum.MenuIndex.MenuIndex_Playing){
            // During playback the panel shows as paused while the background music resumes.
            controlPannel.updateIsPlaying(false);
            MusicBackgroundPlayer.getInstance().resume();
        }
    }

    @Override
    public void onWaveControlHandUp(int duration, boolean clickHot) {
        // A duration of 0 or below cancels hand control. Otherwise clickHot chooses between pausing
        // and starting.
        if (duration > 0){
            if (clickHot){
                onWaveControlPause();
            }
            else {
                disStartByHand();
            }
        }
        else {
            onWaveControlCancel();
        }
    }

    @Override
    public void onWaveControlPause() {
        // Zeroes the hand intensity and halts the timer and the pump. Hand control stays on, so
        // reStartHotPoint resumes it after the 1000 delay.
        playingByHandProgress = 0;
        // 手动爆破遇到暂停时，先暂停，等待一段时间后再重新启动
        stopTimer();
        stopVibrate();
        // 延迟1秒，重启
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                reStartHotPoint();
            }
        }, 1000);
    }

    @Override
    public void onWaveControlCancel() {
        // cancel
        isPlayingByHand = false;
        playingByHandProgress = 0;
        // Returns the panel to playback and shows it as playing; the timer is not restarted here.
        controlPannel.setMenuIndex(RejoEnum.MenuIndex.MenuIndex_Playing);
        controlPannel.updateIsPlaying(true);
    }

    private void reStartHotPoint(){
        // 开始启动
        setupTimer();
        // stop
        currentIntensity = -1;
        // -1 forces the next tick to send the hand intensity.
        waveControlPannel.reStart();
    }

    private int indexOfSyncModel(ModelInfo info){
        // Loads the sync models from the shared table once and caches them; matches on modelId and
        // returns -1 when none matches.
        if ( jindianModels == null){
            jindianModels = getDbHelper().searchItemsByType(RejoEnum.ModelSourceType.ModelSourceTypeSync);
        }
        int ret = -1;
        for ( int i = 0; i < jindianModels.size(); i++){
            ModelInfo item = jindianModels.get(i);
            if (info.modelId.equals(item.modelId)){
                ret = i;
                break;
            }
        }
        return ret;
    }

    private ModelDBHelper getDbHelper(){
        // Created lazily on first use and reused afterwards.
        if ( modelDBHelper == null){
            String tableName = SystemModelsHelper.getModelTable_Name();
            modelDBHelper = new ModelDBHelper(PumpPlaynowActivity.this, tableName);
        }
        return modelDBHelper;
    }

    private void cancelPumpCmd(){
        // 取消发送
        stopCmdTimer();
        // Ends the retries at once, but the lock stays for 500 more before sending resumes; -1
        // then forces a fresh intensity send.
        sendPumpIndex = -1;

        // 延迟解锁
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                currentIntensity = -1;
                lockSend = false;
            }
        }, 500);
    }

    // 需要发送指令
    private void resendPumpCmd(){
        // Retries only while a command is pending.
        if (sendPumpIndex != -1){
            startCmdTimer();
        }
    }

    private void startCmdTimer(){
        // Stops any running instance first; the timer is created once with period 1000 and
        // restarted on every start.
        stopCmdTimer();
        if (cmdTimer == null){
            cmdTimer = new CustomTimer(1000, false);
            cmdTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer customTimer) {
                    cmdTimerReach();
                }
            };
        }
        cmdTimer.startTimer(true);
    }

    private void stopCmdTimer(){
        if (cmdTimer != null){
            cmdTimer.stopTimer();
        }
    }

    private void cmdTimerReach(){
        // Each firing resends the command, rearms the timer and counts. The fifth resend calls
        // cancelPumpCmd, so without an echo the command goes out six times in all, counting the
        // first send.
        BluetoothControl.getInstance().sendPumpCmd(11, sendPumpIndex);
        startCmdTimer();
        cmdCount++;
        if ( cmdCount >= 5){
            cancelPumpCmd();
        }
    }

    @Override
    public void receiveBytes(byte[] bytes) {
        // Frames shorter than 16 bytes are ignored. Byte 2 holds the type and byte 4 the index; an
        // echo of type 0xB carrying the pending index stops the retries.
        if (bytes.length >= 16){
            byte type = bytes[2];
            byte index = bytes[4];
            if (type == 0xB){
                ALog.d("testtt", "index:"+index+":sendPumpIndex"+sendPumpIndex);
                if (index == sendPumpIndex){
                    cancelPumpCmd();
                }
            }
        }
    }

    /**
     * The remaining Bluetooth, battery and device callbacks do nothing on this screen.
     */
    @Override
    public void writeBytes(byte[] bytes) {}

    @Override
    public void connectedDeviceWithState(boolean isConnected, int state) {}

    @Override
    public void updateBattery(int i) {}

    @Override
    public void updateGranted(boolean b) {    }

    @Override
    public void updateSearchDevices(List<BTDeviceInfo> list) {    }

    @Override
    public void updateVolumn(int i) {    }
}
