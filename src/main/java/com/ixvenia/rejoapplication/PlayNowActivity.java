/*
 * Drives a connected Bluetooth device's intensity from a repeating timer with a count interval of
 * 100, in one of four modes held in menuIndex. On each tick, timeReach picks an intensity: the
 * slider value, a fixed 1 in Baozou mode, or the next stored point of the current model while
 * playing. It draws that value on the display view, adds it to the recording in Recording mode,
 * and sends it through BluetoothControl when it changes. Control-panel callbacks switch modes,
 * start and save recordings through a name dialog and a database file per recording, and step
 * through the shared ModelConfig list using the loop mode stored in shared preferences. The timer
 * starts in onCreate, restarts a second after each resume unless the user paused it, and is
 * stopped on destroy along with a stop command.
 */
package com.ixvenia.rejoapplication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.BatteryView;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.ControlPannel;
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
import com.ixvenia.rejoapplication.Tools.RejoEnum.MenuIndex;
import com.ixvenia.rejoapplication.Tools.RejoEnum.ModelSourceType;
import com.ixvenia.rejoapplication.Tools.RejoEnum.PlayLoopMode;
import com.ixvenia.rejoapplication.Tools.SystemModelsHelper;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class PlayNowActivity extends RejoBaseActivity implements ProgressChangedListener, MenuSelectedListener, TextOutputListener, OnBTBatteryListener {
    private ModelDisplayView modelDisplayView;
    private ControlPannel controlPannel;
    private CustomTimer mCustomTimer;
    /**
     * Set in onPause to true when a timer exists but is not scheduling, which happens after the
     * pause button. onResume reads it to decide whether to restart the timer.
     */
    private boolean isTimerPausedOnLeave;
    /**
     * Seconds recorded so far. Each tick adds 0.1, so 25 ticks give about 2.5, and the panel shows
     * 2.
     */
    private float recordTime = 0;
    /**
     * Last slider value. It is the intensity sent in None and Recording modes, and playAtIndex
     * resets it to 0.
     */
    private float mProgress = 0;
    /**
     * Last intensity sent to the device. stopVibrate sets it to -1 so that the next tick's value
     * always differs and is sent again.
     */
    private float currentIntensity = 0;
    private MenuIndex menuIndex = MenuIndex.MenuIndex_None;

    // record
    private ModelDataHelper modelDataHelper;
    private String recordFileName;
    private String recordModelName;

    // play
    private int playIndex; // 正在播放第几个
    private List<ModelInfo> playList;
    private int playPointIndex; //正在播放第几个点
    private List<String> playPoints; // 正在播放的点

    private BatteryView batteryView;
    /**
     * True when Baozou was entered from Playing. Leaving Baozou then returns to Playing and
     * restarts the current model instead of dropping to None.
     */
    private boolean isBaozouFromModel = false;
    private boolean isMaleDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_now);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // Runs the inherited stop before the views and timer exist. The timer starts right after,
        // so ticks begin at once, in None mode unless auto-play is requested.
        stopMusicAndModel();
        initViews();
        setupTimer();

        // Extras from the launching screen. With isAutoPlay true, playback starts at
        // autoPlayIndex, which defaults to 0, in the shared ModelConfig list.
        boolean isPlay = getIntent().getBooleanExtra("isAutoPlay", false);
        if (isPlay ) {
            int autoPlayIndex = getIntent().getIntExtra("autoPlayIndex", 0);
            autoPlayAtIndex(autoPlayIndex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mCustomTimer != null && !isTimerPausedOnLeave) {
            // onCreate has already made the timer, so this runs on every resume, including the
            // first. The timer restarts a second later unless the pause button had stopped it
            // when the screen was left, or the screen has been closed since.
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
        // isScheduling is false only after stopTimer. A screen left while paused therefore stays
        // paused when it comes back.
        isTimerPausedOnLeave = mCustomTimer != null && !mCustomTimer.isScheduling;
    }

    @Override
    protected void setAndroidNativeLightStatusBar(boolean dark) {
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    private void initViews() {
        isMaleDevice = SettingManager.IsMaleDevice();
        // navi bar
        CustomNavigationBar navi_bar = (CustomNavigationBar) findViewById(R.id.navi_bar);
        navi_bar.setHiddenBarLine(true);
        navi_bar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleLight);
        final PlayNowActivity weakSelf = this;
        navi_bar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View view) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View view) {

            }
        };

        // display
        modelDisplayView = (ModelDisplayView)findViewById(R.id.display_view);
        this.controlPannel = (ControlPannel)findViewById(R.id.control_pannel);
        // This activity receives both slider changes, through updateProgress, and button taps,
        // through menuClickAtIndex, from the control panel.
        this.controlPannel.progressChangedListener = this;
        this.controlPannel.menuSelectedListener = this;
        this.controlPannel.setProgress(mProgress);

        // controls
        batteryView = (BatteryView)findViewById(R.id.battery_view);
        // Registers for battery updates, which arrive in updateBattery.
        BluetoothControl.getInstance().addBatteryListener(this);

        // The male-device setting only changes looks: it shows the girl image and swaps the main
        // background.
        if (isMaleDevice) {
            View maleView = findViewById(R.id.main_view);
            ImageView iconView = (ImageView)findViewById(R.id.girl);
            iconView.setVisibility(View.VISIBLE);
            Drawable backgroundDrawable = this.getDrawable(R.drawable.navi_bk);
            maleView.setBackground(backgroundDrawable);
        }
    }

    private void setupTimer() {
        int countIntval = 100;
        // The timer is created once and reused. Later calls only restart it, so the callback guard
        // compares it with this one instance.
        if (mCustomTimer == null) {
            mCustomTimer = new CustomTimer(countIntval, true);
            mCustomTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    if (mCustomTimer == timer) {
                        timeReach();
                    }
                }
            };
        }
        mCustomTimer.startTimer(true);
        // Hands each started timer to BluetoothControl after startTimer.
        BluetoothControl.getInstance().setControlTimer(mCustomTimer);
    }

    private float getCurrentIntensity() {
        // Playing mode never reaches this method, because timeReach reads model points instead.
        // Any mode other than None, Recording or Baozou yields 0.
        if (menuIndex == MenuIndex.MenuIndex_None || menuIndex == MenuIndex.MenuIndex_Recording) {
            return mProgress;
        } else if (menuIndex == MenuIndex.MenuIndex_Baozou) {
            return 1;
        }
        return 0;
    }

    @Override
    public void updateProgress(float progress) {
        mProgress = progress;
        // Moving the slider leaves Baozou mode so that the new slider value takes effect on the
        // next tick. It also restarts a stopped timer.
        if (menuIndex == MenuIndex.MenuIndex_Baozou) {
            menuIndex = MenuIndex.MenuIndex_None;
            controlPannel.setMenuIndex(menuIndex);
        }
        if (!mCustomTimer.isScheduling) {
            setupTimer();
        }
    }


    private void timeReach() {
        ALog.d("playnow timer", "going");
        float intensity = 0;
        if (menuIndex == MenuIndex.MenuIndex_Playing) {
            // Points are stored as strings and parsed one per tick. When the cursor passes the
            // end, this tick sends 0 and playModelFinished loads the next model.
            if (playPointIndex < playPoints.size()) {
                intensity = Float.parseFloat(playPoints.get(playPointIndex));
                ++playPointIndex;
            } else {
                playModelFinished();
            }
        } else {
            intensity = getCurrentIntensity();
        }

        modelDisplayView.addValue(intensity);
        // Only the recording mode appends values, and only once didOutputText has created the
        // helper.
        if (menuIndex == MenuIndex.MenuIndex_Recording && modelDataHelper != null) {
            modelDataHelper.addIntensity(intensity);
        }

        // Repeated values are skipped to avoid resending them, but 0 is sent on every tick. While
        // idle at zero, the device keeps getting zero.
        if (currentIntensity != intensity || intensity == 0) {
            currentIntensity = intensity;

            // send command
            sendCommandWithIntensity(intensity);
        }

        if (menuIndex == MenuIndex.MenuIndex_Recording) {
            // Every tick counts as 0.1 seconds. The integer cast truncates, so 12.7 shows as 12.
            recordTime += 0.1;
            int recordSecond = (int)recordTime;
            controlPannel.updateRecordTime(recordSecond);
        }
    }

    private void sendCommandWithIntensity(float intensity) {
        if (BluetoothControl.getInstance().isDeviceConnected()) {
            BluetoothControl.getInstance().sendIntensity(intensity);
        }
    }

    private void stopVibrate() {
        if (BluetoothControl.getInstance().isDeviceConnected()) {
            // Any real intensity then differs from the stored value, so the next tick resends it
            // after the stop.
            currentIntensity = -1;
            BluetoothControl.getInstance().sendStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops ticking before the final stop command, so no later tick sends an intensity after
        // it.
        if (mCustomTimer != null) {
            mCustomTimer.stopTimer();
        }
        if (BluetoothControl.getInstance().isDeviceConnected()) {
            BluetoothControl.getInstance().sendStop();
        }
    }

    /**
     * Request code, 100, for picking a model. onActivityResult matches it.
     */
    private int NotificationId_menuClickAtIndex = 100;
    @Override
    public void menuClickAtIndex(int index) {
        if (index == R.id.menu_icon1) {
            // record
            NameInputDialog nameInputDialog = new NameInputDialog();
            nameInputDialog.showDialog(this);
            // Recording does not start here. It starts when the dialog returns a name through
            // didOutputText.
            nameInputDialog.textOutputListener = this;

        } else if (index == R.id.menu_icon2) {
            // Toggles Baozou. From Playing it remembers the origin, and the timer is restarted
            // because it may have been paused.
            if (menuIndex == MenuIndex.MenuIndex_Playing) {
                isBaozouFromModel = true;
                menuIndex = MenuIndex.MenuIndex_Baozou;
                controlPannel.setMenuIndex(menuIndex);
                setupTimer();
            } else if (menuIndex == MenuIndex.MenuIndex_Baozou) {
                if (isBaozouFromModel) {
                    isBaozouFromModel = false;
                    menuIndex = MenuIndex.MenuIndex_Playing;
                    controlPannel.setMenuIndex(menuIndex);
                    // Returning from Baozou restarts the current model from its first point, not
                    // from where it was left. The timer keeps running from the earlier setupTimer.
                    playAtIndex(playIndex);
                } else {
                    menuIndex = MenuIndex.MenuIndex_None;
                    controlPannel.setMenuIndex(menuIndex);
                    setupTimer();
                }
            } else {
                isBaozouFromModel = false;
                menuIndex = MenuIndex.MenuIndex_Baozou;
                controlPannel.setMenuIndex(menuIndex);
                setupTimer();
            }

        } else if (index == R.id.menu_icon3) {
            // my models
            ModelConfig.getInstance().isPickingModels = true;

            Intent intent1 = new Intent(this, MyModelsActivity.class);
            startActivityForResult(intent1, NotificationId_menuClickAtIndex);

        } else if (index == R.id.menu_icon4) {
            // 单曲循环 顺序播放 随机播放
            changeLoopMode();

        } else if (index == R.id.control_action_cancel) {
            // Cancel mirrors the Baozou toggle but does not restart the timer. From Recording it
            // returns to None without calling save, so the recorded data is not stored.
            if (menuIndex == MenuIndex.MenuIndex_Baozou) {
                if (isBaozouFromModel) {
                    isBaozouFromModel = false;
                    menuIndex = MenuIndex.MenuIndex_Playing;
                    controlPannel.setMenuIndex(menuIndex);
                    playAtIndex(playIndex);
                } else {
                    menuIndex = MenuIndex.MenuIndex_None;
                    controlPannel.setMenuIndex(menuIndex);
                }
            } else {
                menuIndex = MenuIndex.MenuIndex_None;
                controlPannel.setMenuIndex(menuIndex);
            }

        } else if (index == R.id.control_action_save) {
            // Leaving Recording before saving stops timeReach from adding intensities while the
            // helper is being saved.
            menuIndex = MenuIndex.MenuIndex_None;
            saveModel();
            controlPannel.setMenuIndex(menuIndex);
        } else if (index == R.id.play_btn) {
            //play
            if (menuIndex == MenuIndex.MenuIndex_Playing) {
                // Play and pause act only while playing. Pause stops the timer, so no ticks or
                // points advance, and it sends a device stop.
                setupTimer();
                controlPannel.updateIsPlaying(true);
            }
        } else if (index == R.id.pause_btn) {
            //pause
            if (menuIndex == MenuIndex.MenuIndex_Playing) {
                mCustomTimer.stopTimer();
                stopVibrate();
                controlPannel.updateIsPlaying(false);
            }
        } else if (index == R.id.play_next_btn) {
            //play next
            playNext();
        } else if (index == R.id.play_pre_btn) {
            //play pre
            playPre();
        } else if (index == R.id.shake_btn) {
            //摇一摇
            Intent intent = new Intent(this, ShakeActivity.class);
            this.startActivity(intent);
            // Stops the device while the other screen takes over. The timer keeps running here
            // until onPause records its state.
            stopVibrate();
        } else if (index == R.id.guide_btn) {
            //说明指引
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("webUrl", "https://mp.weixin.qq.com/s/IaIl6UzPyPnp4oLOS9KsHg");
            this.startActivity(intent);
        } else if (index == R.id.remote_btn) {
            //遥控器
            shareControl();
        }
    }

    @Override
    public void didOutputText(String name) {
        recordTime = 0;
        // Each recording gets its own database file with a random UUID name plus ".db". saveModel
        // later strips the extension to get the model id.
        recordFileName = UUID.randomUUID().toString() + ".db";
        recordModelName = name;
        modelDataHelper = new ModelDataHelper(PlayNowActivity.this, recordFileName);
        menuIndex = MenuIndex.MenuIndex_Recording;
        controlPannel.setMenuIndex(menuIndex);
    }

    private void saveModel() {
        if (modelDataHelper != null) {
            modelDataHelper.save();
        }
        // The text before the last dot becomes the model id, so "abc.db" gives "abc".
        String fileName = recordFileName.substring(0, recordFileName.lastIndexOf("."));
        long timeStamp = new Date().getTime();
        // Truncated to whole seconds: 12.7 becomes a duration of 12.
        int duration = (int)(recordTime);

        ModelInfo modelInfo = new ModelInfo();
        modelInfo.name = recordModelName;
        modelInfo.modelId = fileName;
        modelInfo.fileName = recordFileName;
        modelInfo.duration = duration;
        // Saved models are marked as created, with the fixed creator name "Android" and the
        // current time in milliseconds. They are inserted into the table that SystemModelsHelper
        // names.
        modelInfo.creatorName = "Android";
        modelInfo.type = ModelSourceType.ModelSourceTypeCreated;
        modelInfo.createdTime = timeStamp;
        String tableName = SystemModelsHelper.getModelTable_Name();
        ModelDBHelper modelDBHelper = new ModelDBHelper(this, tableName);
        modelDBHelper.insert(modelInfo);
    }

    private void autoPlayAtIndex(int index) {
        // Playback always reads the shared current list in ModelConfig. Here and in
        // onActivityResult, the list must be in place before playAtIndex runs.
        playList = ModelConfig.getInstance().currentModelInfos;
        menuIndex = MenuIndex.MenuIndex_Playing;
        controlPannel.setMenuIndex(menuIndex);
        playAtIndex(index);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (NotificationId_menuClickAtIndex == requestCode && resultCode == Activity.RESULT_OK) {
            // 选者文件播放
            playList = ModelConfig.getInstance().currentModelInfos;
            // The picked position comes back in the "index" extra, which defaults to 0.
            int selectIndex = data.getIntExtra("index", 0);
            menuIndex = MenuIndex.MenuIndex_Playing;
            controlPannel.setMenuIndex(menuIndex);
            playAtIndex(selectIndex);
        }
    }

    private List<String> getPointsByModel(ModelInfo model) {
        ModelDataHelper modelDataHelper = new ModelDataHelper(this, model.fileName);
        // Reads every stored point of the model's file, from index 0 up to Integer.MAX_VALUE.
        List<String> list = modelDataHelper.getIntensitiesFromIndex(0, Integer.MAX_VALUE);
        return list;
    }

    private void playAtIndex(int index) {
        ModelInfo modelInfo = playList.get(index);
        playIndex = index;
        // The cursor is reset so that timeReach starts the new model at its first point. The
        // slider is also zeroed for the panel and for mProgress.
        playPointIndex = 0;
        playPoints = getPointsByModel(modelInfo);
        controlPannel.setModelName(modelInfo.name);
        controlPannel.setProgress(0);
        mProgress = 0;
    }

    private void playModelFinished() {
        SharedPreferences sharedPreferences = this.getSharedPreferences("system", Context.MODE_PRIVATE);
        // The loop mode lives in the "system" preferences under "loopMode", with a default of 0.
        // If it matches none of the three codes, nothing is loaded, and each later tick lands here
        // again and sends 0.
        int loopMode = sharedPreferences.getInt("loopMode", 0);
        if (loopMode == PlayLoopMode.PlayLoopModeSingle.getCode()) {
            playAtIndex(playIndex);
        } else if (loopMode == PlayLoopMode.PlayLoopModeShunxu.getCode()) {
            // Sequential mode wraps around: with 3 models, finishing index 2 moves to 3, which
            // resets to 0.
            playIndex++;
            if (playIndex < playList.size()) {
                playAtIndex(playIndex);
            } else {
                playIndex = 0;
                playAtIndex(playIndex);
            }
        } else if (loopMode == PlayLoopMode.PlayLoopModeSuiji.getCode()) {
            // Random mode replays a single-item list directly. Otherwise it takes CommonUtil's
            // number between 0 and size - 1, which may equal the current index.
            if (playList.size() == 1) {
                playAtIndex(playIndex);
            } else {
                int randomIndex = CommonUtil.getRandomNumber(0, playList.size() - 1);
                playIndex = randomIndex;
                playAtIndex(playIndex);
            }
        }

    }

    private void changeLoopMode() {
        SharedPreferences sharedPreferences = this.getSharedPreferences("system", Context.MODE_PRIVATE);
        int loopMode = sharedPreferences.getInt("loopMode", 0);
        // Cycles Single, then Shunxu, then Suiji, then back to Single. An unrecognized value is
        // written back unchanged. commit saves it synchronously before the panel button is
        // updated.
        if (loopMode == PlayLoopMode.PlayLoopModeSingle.getCode()) {
            loopMode = PlayLoopMode.PlayLoopModeShunxu.getCode();
        } else if (loopMode == PlayLoopMode.PlayLoopModeShunxu.getCode()) {
            loopMode = PlayLoopMode.PlayLoopModeSuiji.getCode();
        } else if (loopMode == PlayLoopMode.PlayLoopModeSuiji.getCode()) {
            loopMode = PlayLoopMode.PlayLoopModeSingle.getCode();
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("loopMode", loopMode);
        editor.commit();
        controlPannel.updatePlayLoopModeButton(loopMode);
    }

    private void playPre() {
        if (menuIndex != MenuIndex.MenuIndex_Playing) {
            return;
        }
        // Wraps to the last model: from index 0 in a list of 4, it goes to 3.
        int preIndex = playIndex - 1;
        if (preIndex < 0) {
            preIndex = playList.size() - 1;
        }
        playAtIndex(preIndex);
    }

    private void playNext() {
        if (menuIndex != MenuIndex.MenuIndex_Playing) {
            return;
        }
        int nextIndex = playIndex + 1;
        // Wraps to the first model: from index 3 in a list of 4, it goes to 0. Both directions act
        // only while playing.
        if (nextIndex >= playList.size()) {
            nextIndex = 0;
        }
        playAtIndex(nextIndex);
    }

    @Override
    public void updateBattery(int battery) {
        // Battery updates arrive here through the listener registered in initViews and are passed
        // to the battery view.
        batteryView.updateBatteryWhite(battery);
    }

    private void shareControl() {
        // Sends a "kShareNotification" local broadcast and closes this screen, which triggers
        // onDestroy and its stop command.
        Intent shareIntent = new Intent("kShareNotification");
        LocalBroadcastManager.getInstance(this).sendBroadcast(shareIntent);
        finish();
    }

}
