/*
 * Drives a connected device from a repeating timer. On each tick it picks one intensity value,
 * draws it on the chart, records it if needed, and sends it over Bluetooth. menuIndex decides
 * where the value comes from: the slider in normal or recording mode, a fixed 1 in the sudden
 * mode, or the next stored point of the current model during playback. Menu callbacks switch
 * between these modes. Recording writes samples through ModelDataHelper, and saveModel registers
 * them as a model. Playback takes its list from ModelConfig and moves through it by a loop mode
 * kept in shared preferences.
 */
package com.ixvenia.rejoapplication;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.BatteryView;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.ControlPannelTWO;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.ModelDisplayView;
import com.ixvenia.rejoapplication.DBHelper.ModelDBHelper;
import com.ixvenia.rejoapplication.DBHelper.ModelDataHelper;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.Dialog.NameInputDialog;
import com.ixvenia.rejoapplication.Interfaces.MenuSelectedListener;
import com.ixvenia.rejoapplication.Interfaces.OnBTBatteryListener;
import com.ixvenia.rejoapplication.Interfaces.ProgressChangedListener;
import com.ixvenia.rejoapplication.Interfaces.TextOutputListener;
import com.ixvenia.rejoapplication.Manager.BluetoothControl;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.Tools.CommonUtil;
import com.ixvenia.rejoapplication.Tools.CustomTimer;
import com.ixvenia.rejoapplication.Tools.MainHandler;
import com.ixvenia.rejoapplication.Tools.ModelConfig;
import com.ixvenia.rejoapplication.Tools.MusicBackgroundPlayer;
import com.ixvenia.rejoapplication.Tools.RejoEnum;
import com.ixvenia.rejoapplication.Tools.SystemModelsHelper;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class PlayNowTwoActivity extends RejoBaseActivity implements ProgressChangedListener, MenuSelectedListener, TextOutputListener, OnBTBatteryListener {
    private CustomTimer mCustomTimer;
    /**
     * Set in onPause to true when a timer exists but is not scheduling, meaning the pause button
     * stopped it; onResume then skips the delayed restart.
     */
    private boolean isTimerPausedOnLeave;

    /**
     * playList holds the models being played and playPoints the intensity strings of the current
     * one. playIndex selects the model and playPointIndex the next point to send; playAtIndex
     * resets both.
     */
    private List<ModelInfo> playList;
    private List<String> playPoints;
    private int playIndex;
    private int playPointIndex;


    private ModelDataHelper modelDataHelper;

    /**
     * Recording state set by didOutputText: the generated data file name, the name the user typed,
     * and the elapsed recording time, which saveModel stores truncated to an int.
     */
    private String recordFileName;
    private String recordModelName;
    private float recordTime =0;

    private ModelDisplayView modelDisplayView;
    private ControlPannelTWO controlPannel;

    private boolean isMaleDevice;
    private BatteryView batteryView;

    /**
     * mProgress is the slider value used as intensity outside playback. menuIndex is the mode
     * followed by timeReach, the menu handlers and the control panel.
     */
    private float mProgress = 0;
    private float currentIntensity = 0;
    private RejoEnum.MenuIndex menuIndex = RejoEnum.MenuIndex.MenuIndex_None;
    /**
     * True when the sudden mode was entered from playback, so cancelling it returns to Playing and
     * restarts that model instead of dropping to None.
     */
    private boolean isBaozouFromModel = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_now_two);

        getWindow().setStatusBarColor(Color.TRANSPARENT);
        this.stopMusicAndModel();
        // Views are built before the timer starts, since every tick writes to modelDisplayView,
        // and before auto-play, which sets the model name on the control panel.
        this.initViews();
        this.setupTimer();


        // A caller can start playback at once with isAutoPlay; autoPlayIndex is a position in
        // ModelConfig's current model list and defaults to 0.
        boolean isAutoPlay = this.getIntent().getBooleanExtra("isAutoPlay", false);

        if (isAutoPlay){
            int autoPlayIndex = this.getIntent().getIntExtra("autoPlayIndex", 0);
            this.autoPlayAtIndex(autoPlayIndex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onCreate has already built the timer, so this also runs on the first resume. The timer
        // is started again after a 1000 ms delay, unless the pause button had stopped it when the
        // screen was left, or the screen has been closed since.
        if (this.mCustomTimer!=null && !isTimerPausedOnLeave){
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        setupTimer();
                    }
                }
            }, 1000);

        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // A timer that exists but is not scheduling here was stopped by the pause button, so it
        // must stay stopped when the screen returns.
        isTimerPausedOnLeave = mCustomTimer != null && !mCustomTimer.isScheduling;
    }

    @Override
    protected void setAndroidNativeLightStatusBar(boolean dark){
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        View decor = getWindow().getDecorView();
        int ui =  View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decor.setSystemUiVisibility(ui);
    }

    private void initViews(){
        // On a male device the girl icon is shown and the main view gets the navigation
        // background.
        this.isMaleDevice = SettingManager.IsMaleDevice();
        CustomNavigationBar naviBar = findViewById(R.id.navi_bar);
        naviBar.setHiddenBarLine(true);
        naviBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleLight);
        final PlayNowTwoActivity weakSelf = this;
        naviBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View view) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View view) {

            }
        };

        modelDisplayView = findViewById(R.id.display_view);

        controlPannel = findViewById(R.id.control_pannel);
        controlPannel.progressChangedListener = this;
        controlPannel.menuSelectedListener = this;
        controlPannel.setProgress(mProgress);
        batteryView = findViewById(R.id.battery_view);
        // Registers this screen to receive battery levels through updateBattery.
        BluetoothControl.getInstance().addBatteryListener(this);

        if (this.isMaleDevice){
            View mainView = findViewById(R.id.main_view);
            ImageView girlIcon = findViewById(R.id.girl);
            girlIcon.setVisibility(View.VISIBLE);
            mainView.setBackground(getDrawable(R.drawable.navi_bk));
        }


    }

    private void setupTimer(){
        // The timer is built once and later calls restart the same instance, so onResume,
        // updateProgress and the menu handlers can all call this. The callback ignores ticks from
        // any timer other than the current one.
        if (mCustomTimer == null){
            mCustomTimer = new CustomTimer(100, true);
            mCustomTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    if (mCustomTimer == timer){
                        timeReach();
                    }
                }
            };
        }

        // startTimer runs on every call of this method, and the same timer is then handed to
        // BluetoothControl.
        mCustomTimer.startTimer(true);

        BluetoothControl.getInstance().setControlTimer(mCustomTimer);
    }

    /**
     * Gives the intensity for ticks outside playback: the slider value in None or Recording, the
     * full value 1 in the sudden mode, and 0 for any other mode.
     */
    private float getCurrentIntensity(){
        if (menuIndex == RejoEnum.MenuIndex.MenuIndex_None || menuIndex == RejoEnum.MenuIndex.MenuIndex_Recording){
            return this.mProgress;
        }else if (menuIndex == RejoEnum.MenuIndex.MenuIndex_Baozou){
            return 1;
        }

        return 0;
    }

    @Override
    public void updateProgress(float progress) {
        // Moving the slider also leaves the sudden mode and restarts a stopped timer. In Playing
        // mode the value is stored, but ticks keep reading model points.
        this.mProgress = progress;

        if (this.menuIndex == RejoEnum.MenuIndex.MenuIndex_Baozou){
            this.menuIndex = RejoEnum.MenuIndex.MenuIndex_None;
            this.controlPannel.setMenuIndex(this.menuIndex);
        }

        if (!mCustomTimer.isScheduling){
            this.setupTimer();
        }
    }

    /**
     * Runs once per tick. In Playing mode it parses the next stored point, so "0.5" becomes 0.5.
     * When the points run out, it loads a model by loop mode and sends 0 for that tick. In every
     * other mode it uses getCurrentIntensity.
     */
    private void timeReach(){
        ALog.d("playnow timer", "going");
        float currentV = 0;
        if (this.menuIndex == RejoEnum.MenuIndex.MenuIndex_Playing){
            if (playPointIndex < playPoints.size()){
                String valueStr = playPoints.get(playPointIndex);
                currentV = Float.parseFloat(valueStr);
                playPointIndex++;
            }else{
                this.playModelFinished();
            }
        }else{
            currentV = this.getCurrentIntensity();
        }

        this.modelDisplayView.addValue(currentV);

        // Only recording mode appends the value to the model file being written.
        if (this.menuIndex == RejoEnum.MenuIndex.MenuIndex_Recording){
            if (modelDataHelper != null){
                modelDataHelper.addIntensity(currentV);
            }
        }

        this.sendCommandWithIntensity(currentV);

        // Each tick adds 0.1, so ten ticks add 1.0, and the panel shows the truncated whole
        // number.
        if (this.menuIndex == RejoEnum.MenuIndex.MenuIndex_Recording){
            recordTime += 0.1;
            controlPannel.updateRecordTime((int)recordTime);
        }

    }

    /**
     * With no device connected nothing is sent, though the value is still charted and recorded.
     */
    private void sendCommandWithIntensity(float intensity){
        if (BluetoothControl.getInstance().isDeviceConnected()){
            BluetoothControl.getInstance().sendIntensity(intensity);
        }
    }

    private void stopVibrate(){
        if (BluetoothControl.getInstance().isDeviceConnected()){
            currentIntensity = -1;
            BluetoothControl.getInstance().sendStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the timer first keeps a tick from sending an intensity after the stop command.
        if (mCustomTimer != null){
            mCustomTimer.stopTimer();
        }

        if (BluetoothControl.getInstance().isDeviceConnected()){
            BluetoothControl.getInstance().sendStop();
        }
    }

    @Override
    public void menuClickAtIndex(int index) {
        // Recording starts only once the dialog returns a name through didOutputText.
        if (index == R.id.menu_icon1){//record
            NameInputDialog nameInputDialog = new NameInputDialog();
            nameInputDialog.showDialog(this);
            nameInputDialog.textOutputListener = this;
        }else if (index == R.id.menu_icon2){//sudden
            // The sudden button toggles. From Playing it remembers the playback so a second press
            // can resume it. From any other mode it starts the sudden mode fresh.
            if (this.menuIndex == RejoEnum.MenuIndex.MenuIndex_Playing){//change intensity from playing
                isBaozouFromModel = true;
                this.menuIndex = RejoEnum.MenuIndex.MenuIndex_Baozou;
                this.controlPannel.setMenuIndex(this.menuIndex);
                this.setupTimer();
            }else if (this.menuIndex == RejoEnum.MenuIndex.MenuIndex_Baozou){//change to cancel
                if (this.isBaozouFromModel){
                    this.isBaozouFromModel = false;
                    this.menuIndex = RejoEnum.MenuIndex.MenuIndex_Playing;
                    this.controlPannel.setMenuIndex(this.menuIndex);
                    // Resuming reloads the same model from its first point, not from where it
                    // stopped.
                    this.playAtIndex(playIndex);
                }else{
                    this.menuIndex = RejoEnum.MenuIndex.MenuIndex_None;
                    this.controlPannel.setMenuIndex(this.menuIndex);
                    this.setupTimer();
                }
            }else{
                isBaozouFromModel = false;
                this.menuIndex = RejoEnum.MenuIndex.MenuIndex_Baozou;
                this.controlPannel.setMenuIndex(this.menuIndex);
                this.setupTimer();
            }
        }else if (index == R.id.menu_icon3){//my models
            // Opens the model list as a picker; the chosen position comes back in
            // onActivityResult.
            ModelConfig.getInstance().isPickingModels = true;
            Intent intent = new Intent(PlayNowTwoActivity.this, MyModelsActivity.class);
            PlayNowTwoActivity.this.startActivityForResult(intent, MyModelsActivity.kMODELS_REQUEST_CODE);
        }else if (index == R.id.menu_icon4){//loop mode
            this.changeLoopMode();
        }
        else if (index == R.id.control_action_cancel){//cancel record or cancel
            // Cancel leaves the sudden mode like a second sudden press but without restarting the
            // timer. From recording it drops to None without calling save.
            if (this.menuIndex == RejoEnum.MenuIndex.MenuIndex_Baozou){
                if (isBaozouFromModel){
                    this.isBaozouFromModel = false;
                    this.menuIndex = RejoEnum.MenuIndex.MenuIndex_Playing;
                    this.controlPannel.setMenuIndex(this.menuIndex);
                    this.playAtIndex(playIndex);
                }else{
                    this.menuIndex = RejoEnum.MenuIndex.MenuIndex_None;
                    this.controlPannel.setMenuIndex(this.menuIndex);
                }
            }else{
                this.menuIndex = RejoEnum.MenuIndex.MenuIndex_None;
                this.controlPannel.setMenuIndex(this.menuIndex);
            }
        }else if (index == R.id.control_action_save){//save record
            // Mode goes to None before saving, so later ticks no longer add samples to the file.
            this.menuIndex = RejoEnum.MenuIndex.MenuIndex_None;
            this.saveModel();
            this.controlPannel.setMenuIndex(this.menuIndex);
        }else if (index == R.id.play_btn){//play
            // Play and pause work only during model playback. Pause stops both the ticks and the
            // device.
            if (this.menuIndex == RejoEnum.MenuIndex.MenuIndex_Playing){
                this.setupTimer();
                this.controlPannel.updateIsPlaying(true);
            }
        }else if (index == R.id.pause_btn){//pause
            if (this.menuIndex == RejoEnum.MenuIndex.MenuIndex_Playing){
                this.mCustomTimer.stopTimer();
                this.stopVibrate();
                this.controlPannel.updateIsPlaying(false);
            }
        }
        else if (index == R.id.play_next_btn){//play next
            this.playNext();
        }else if (index == R.id.play_pre_btn){//play pre
            this.playPre();
        }
        else if (index == R.id.shake_btn){//shake
            Intent shakeIntent = new Intent(this, ShakeActivity.class);
            startActivity(shakeIntent);
            // The device is told to stop as the shake screen opens.
            this.stopVibrate();
        }else if (index == R.id.guide_btn){//guide

        }else if (index == R.id.remote_btn){//remote control
            this.shareControl();
        }
    }

    @Override
    public void didOutputText(String text) {
        this.recordTime = 0;
        this.recordFileName = UUID.randomUUID().toString()+ ".db";
        this.recordModelName =text;
        this.modelDataHelper = new ModelDataHelper(this, this.recordFileName);
        this.menuIndex = RejoEnum.MenuIndex.MenuIndex_Recording;
        this.controlPannel.setMenuIndex(this.menuIndex);
    }

    private void saveModel(){
        if (this.modelDataHelper != null){
            this.modelDataHelper.save();
        }

        // The model id is the file name without its extension, so "<uuid>.db" gives "<uuid>".
        // Duration is recordTime truncated, so 12.9 gives 12.
        String modelId = recordFileName.substring(0, recordFileName.lastIndexOf("."));
        long createdTime = new Date().getTime();
        int duration = (int)recordTime;

        ModelInfo modelInfo = new ModelInfo();
        modelInfo.name = this.recordModelName;
        modelInfo.modelId = modelId;
        modelInfo.fileName = this.recordFileName;
        modelInfo.duration = duration;
        modelInfo.creatorName = "Android";
        modelInfo.type = RejoEnum.ModelSourceType.ModelSourceTypeCreated;
        modelInfo.createdTime = createdTime;

        String tableName = SystemModelsHelper.getModelTable_Name();
        // The new model row goes into the table named by SystemModelsHelper and points at the data
        // file through fileName.
        ModelDBHelper dbHelper = new ModelDBHelper(this, tableName);
        dbHelper.insert(modelInfo);

        MusicBackgroundPlayer.getInstance().stop();
    }

    private void autoPlayAtIndex(int index){
        this.playList = ModelConfig.getInstance().currentModelInfos;
        this.menuIndex = RejoEnum.MenuIndex.MenuIndex_Playing;
        this.controlPannel.setMenuIndex(this.menuIndex);
        this.playAtIndex(index);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful pick from MyModelsActivity starts playback, at the position returned
        // in the "index" extra.
        if (MyModelsActivity.kMODELS_REQUEST_CODE == requestCode && resultCode == RESULT_OK){
            this.playList = ModelConfig.getInstance().currentModelInfos;
            int index = data.getIntExtra("index", 0);
            this.menuIndex = RejoEnum.MenuIndex.MenuIndex_Playing;
            this.controlPannel.setMenuIndex(this.menuIndex);
            this.playAtIndex(index);
        }

    }

    private List<String> getPointsByModel(ModelInfo modelInfo){
        ModelDataHelper modelDataHelper = new ModelDataHelper(this, modelInfo.fileName);
        // Reads every stored point: the range starts at 0 and uses Integer.MAX_VALUE as its upper
        // bound.
        List<String> points = modelDataHelper.getIntensitiesFromIndex(0, Integer.MAX_VALUE);
        return points;
    }

    /**
     * Loads the model's points and resets the cursor, so the next tick sends its first point. The
     * slider and mProgress go to 0; the timer is not started here.
     */
    private void playAtIndex(int index){
        ModelInfo modelInfo = this.playList.get(index);
        playIndex = index;
        this.playPointIndex = 0;
        playPoints = this.getPointsByModel(modelInfo);
        controlPannel.setModelName(modelInfo.name);
        this.controlPannel.setProgress(0);

        mProgress = 0;
    }

    private void playModelFinished(){
        SharedPreferences sharedPreferences = getSharedPreferences("system", MODE_PRIVATE);
        // The loop mode is read again at each finish, so a change made through changeLoopMode
        // applies to the next model.
        int mode = sharedPreferences.getInt("loopMode", 0);

        // If the stored mode matches none of the three codes, nothing is loaded and the next tick
        // comes back here.
        if (mode == RejoEnum.PlayLoopMode.PlayLoopModeSingle.getCode()){
            this.playAtIndex(this.playIndex);
        }else if (mode == RejoEnum.PlayLoopMode.PlayLoopModeShunxu.getCode()){
            // Sequential mode wraps: with three models, finishing index 2 gives 3, which is out of
            // range, so playback restarts at 0.
            this.playIndex++;
            if (this.playIndex < this.playList.size()){
                this.playAtIndex(this.playIndex);
            }else{
                this.playIndex = 0;
                this.playAtIndex(this.playIndex);
            }
        }else if (mode == RejoEnum.PlayLoopMode.PlayLoopModeSuiji.getCode()){
            if (this.playList.size() == 1){
                this.playAtIndex(this.playIndex);
            }else{
                this.playIndex = CommonUtil.getRandomNumber(0, this.playList.size() - 1);
                this.playAtIndex(this.playIndex);
            }
        }
    }

    private void changeLoopMode(){
        SharedPreferences sharedPreferences = getSharedPreferences("system", MODE_PRIVATE);
        int mode = sharedPreferences.getInt("loopMode", 0);

        // Cycles single, then sequential, then random, then back to single. A value matching none
        // of them is saved unchanged.
        if (mode == RejoEnum.PlayLoopMode.PlayLoopModeSingle.getCode()){
            mode = RejoEnum.PlayLoopMode.PlayLoopModeShunxu.getCode();
        }else if (mode == RejoEnum.PlayLoopMode.PlayLoopModeShunxu.getCode()){
            mode = RejoEnum.PlayLoopMode.PlayLoopModeSuiji.getCode();
        }else if (mode == RejoEnum.PlayLoopMode.PlayLoopModeSuiji.getCode()){
            mode = RejoEnum.PlayLoopMode.PlayLoopModeSingle.getCode();
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("loopMode", mode);
        editor.commit();

        this.controlPannel.updatePlayLoopModeButton(mode);
    }

    private void playPre(){
        // Previous and next work only while playing and wrap around the list: with four models,
        // previous from 0 goes to 3 and next from 3 goes to 0.
        if (this.menuIndex != RejoEnum.MenuIndex.MenuIndex_Playing) return;

        int index = this.playIndex - 1;
        if (index < 0){
            index = this.playList.size() - 1;
        }

        this.playAtIndex(index);
    }

    private void playNext(){
        if (this.menuIndex != RejoEnum.MenuIndex.MenuIndex_Playing) return;

        int index = this.playIndex + 1;
        if (index >= this.playList.size()){
            index = 0;
        }

        this.playAtIndex(index);
    }

    @Override
    public void updateBattery(int battery) {
        // Battery levels are drawn in the white style.
        this.batteryView.updateBatteryWhite(battery);
    }

    private void shareControl(){
        // Sends a local broadcast with action "kShareNotification" and closes this screen;
        // onDestroy then stops the timer and the device.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("kShareNotification"));
        this.finish();
    }
}
