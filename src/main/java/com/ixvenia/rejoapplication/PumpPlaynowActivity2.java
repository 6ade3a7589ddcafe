/*
 * Drives a Bluetooth pump device from a screen that runs in one of four modes held in menuIndex:
 * None and Recording take intensity from the circle control, Playing replays stored intensity
 * points from a play list, and Baozou holds full intensity. A repeating CustomTimer calls
 * timeReach on each tick. Each tick picks the intensity for the current mode, plots it, appends it
 * to the recording when one is running, and sends a direction and percentage to the device when
 * the value changes or is zero. Control panel buttons, the wave control panel, speech results and
 * Bluetooth replies all move menuIndex and restart or stop that timer. Loop mode is stored under
 * "loopMode" in the "system" shared preferences.
 */
package com.ixvenia.rejoapplication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.PumpCircleControl2;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.PumpControlPannel2;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.PumpDisplayView2;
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
import com.ixvenia.rejoapplication.Tools.CustomTimer;
import com.ixvenia.rejoapplication.Tools.MainHandler;
import com.ixvenia.rejoapplication.Tools.ModelConfig;
import com.ixvenia.rejoapplication.Tools.MusicBackgroundPlayer;
import com.ixvenia.rejoapplication.Tools.RejoEnum;
import com.ixvenia.rejoapplication.Tools.SystemModelsHelper;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The activity is itself the listener for the circle control, both panels, the name dialog, the
 * speech manager and Bluetooth, so all of those callbacks act on the same mode and intensity
 * fields below.
 */
public class PumpPlaynowActivity2 extends RejoBaseActivity implements ProgressChangedListener, MenuSelectedListener, TextOutputListener, OnBTBatteryListener, PumpControlPannelListener, WaveControlPannel.WaveControlPannelLisenter, SpeechRecognizeListener, OnBTListener {
    CustomNavigationBar navigationBar;
    private PumpCircleControl2 circleControl;
    private PumpDisplayView2 displayView;
    private PumpControlPannel2 controlPannel;
    private WaveControlPannel waveControlPannel;
    private TextView logTV;
    /**
     * Request code that routes the CreateWaveActivity result in onActivityResult to
     * didGetCreateModelInfo.
     */
    private final int kCreate_Wave_Code = 1011;

    /**
     * Models to play, taken from ModelConfig's currentModelInfos. playIndex and playPointIndex
     * index into this list and into the current model's points.
     */
    private List<ModelInfo> playList;
    /**
     * Intensity samples of the model now playing, kept as strings and parsed with Float.parseFloat
     * one per tick.
     */
    private List<String> playPoints;
    private int playPointIndex;

    private int playIndex;

    /**
     * Cached models of type Jindian, loaded on first use. A model's position in this list is the
     * index sent in pump command 11.
     */
    private List<ModelInfo> jindianModels;

    private boolean isMaleDevice;
    /**
     * Seconds spent recording, grown by 0.1 each tick and truncated to whole seconds for display
     * and for the saved duration.
     */
    private float recordTime = 0;
    private float mProgress = 0;
    /**
     * Last intensity sent to the device. stopVibrate and reStartHotPoint set it to -1, which no
     * real intensity equals, so the next tick always sends a fresh command.
     */
    private float currentIntensity = 0;

    //timer
    private CustomTimer mCustomTimer;
    /**
     * Current screen mode. It decides where timeReach gets its intensity and which controls
     * menuIndexChange shows.
     */
    private RejoEnum.MenuIndex menuIndex = RejoEnum.MenuIndex.MenuIndex_None;

    //cmds
    private int sendPumpIndex = -1;
    /**
     * Number of resends of the pending pump command. cmdTimerReach gives up after 5, on top of the
     * first send in playAtIndex.
     */
    private int cmdCount;
    private CustomTimer cmdTimer;

    // 其它属性
    private String recordFileName;
    private String recordModelName;
    private ModelDataHelper modelDataHelper;
    /**
     * True when Baozou was entered while a model was playing. Leaving Baozou then restarts that
     * model instead of dropping to None.
     */
    private boolean isBaozouFromModel = false;

    private ModelDBHelper modelDBHelper;

    //autoplay
    private boolean isAutoPlay = false;

    //是否属于手动挤压
    private boolean isPlayingByHand = false;
    /**
     * Intensity used while the wave panel is pressed by hand. disStartByHand sets it to 1, which
     * is sent as 100 percent.
     */
    private float playingByHandProgress = 0;

    private boolean lockMusicControl = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pump_play_now2);

        // Views are found before the timer starts, because timeReach reads the circle control,
        // display view and panels on its first tick.
        this.stopMusicAndModel();
        this.initViews();
        this.setupTimer();

        // Three ways to open the screen. isAutoPlay starts playback at the given list index and
        // turns on speech. A create_model_info extra starts recording straight away. With neither,
        // the screen stays in None mode with speech ended.
        this.isAutoPlay = getIntent().getBooleanExtra("isAutoPlay", false);
        if (this.isAutoPlay) {
            int pindex =  getIntent().getIntExtra("autoPlayIndex", 0);
            this.autoPlayAtIndex(pindex);
            this.setupSpeech();
        } else {
            SpeechRecognizeManager.getInstance().endSpeech();
            ALog.d("model_info", "start1");
            Serializable minfo = getIntent().getSerializableExtra("create_model_info");
            if (minfo != null) {
                ALog.d("model_info", "start2");
                didGetCreateModelInfo((ModelInfo) minfo);
                ALog.d("model_info", "start3");
            } else {
                controlPannel.setMenuIndex(RejoEnum.MenuIndex.MenuIndex_None);
            }
        }
        BluetoothControl.getInstance().addBTListener(this);
    }

    private boolean isTimegoing = false;
    @Override
    protected void onResume() {
        super.onResume();

        // isTimegoing is true only while setupTimer's timer was last started and not stopped. The
        // timer is rebuilt one second after the screen returns rather than resumed.
        if (isTimegoing) {
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setupTimer();
                }
            } , 1000);
        }
        // The speech manager keeps a single listener field, so assigning it here makes this screen
        // the receiver again each time it comes to the front.
        SpeechRecognizeManager.getInstance().listener = this;
    }

    private void initViews() {
        isMaleDevice = SettingManager.IsMaleDevice();

        this.navigationBar = (CustomNavigationBar) this.findViewById(R.id.navi_bar);
        this.navigationBar.setHiddenBarLine(true);
        this.navigationBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleLight);
        this.navigationBar.updateUIForTransparent();

        // weakSelf is an ordinary final local that lets the anonymous listener reach the activity.
        // The back button stops the timer, the device and the music through releaseRes before
        // finishing.
        final PumpPlaynowActivity2 weakSelf = this;
        this.navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View v) {
                releaseRes();
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View v) {

            }
        };
        this.displayView = (PumpDisplayView2) this.findViewById(R.id.display_view);
        this.controlPannel = (PumpControlPannel2) this.findViewById(R.id.control_pannel);
        this.controlPannel.listener = this;
        this.circleControl = (PumpCircleControl2) this.findViewById(R.id.circle_control_view);
        this.circleControl.progressChangedListener = this;
        this.waveControlPannel = (WaveControlPannel) this.findViewById(R.id.wave_control_pannel);
        this.waveControlPannel.lisenter = this;
        this.logTV = (TextView) this.findViewById(R.id.log_tv);
        // The recognized-speech log view starts hidden; didRecognizeResultString only fills its
        // text.
        this.logTV.setVisibility(View.GONE);
        // Registered as battery listener, but updateBattery and updateVolumn below ignore the
        // values.
        BluetoothControl.getInstance().addBatteryListener(this);
    }

    private void setupTimer() {
        // stopTimer clears mCustomTimer, so a new CustomTimer is always built here. The callback's
        // identity check then drops any late tick from a timer that has since been replaced.
        stopTimer();

        if (this.mCustomTimer == null) {
            this.mCustomTimer = new CustomTimer(100, true);
            this.mCustomTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    if (mCustomTimer == timer) {
                        timeReach();
                    }
                }
            };
        }

        this.mCustomTimer.startTimer(true);
        // The same timer instance is handed to BluetoothControl each time a new one is built.
        BluetoothControl.getInstance().setControlTimer(mCustomTimer);
        isTimegoing = true;
    }

    private void stopTimer() {
        if (this.mCustomTimer != null) {
            this.mCustomTimer.stopTimer();
            this.mCustomTimer = null;
        }
        isTimegoing = false;
    }

    /**
     * Used for every mode except Playing. None and Recording read the circle control's progress,
     * Baozou forces 1, and any other mode yields 0. mProgress mirrors the value returned.
     */
    private float getCurrentIntensity() {
        float intensity = 0;
        if (this.menuIndex == RejoEnum.MenuIndex.MenuIndex_None ||
                this.menuIndex == RejoEnum.MenuIndex.MenuIndex_Recording) {
            intensity = this.circleControl.progress;
            this.mProgress = intensity;
        } else if (this.menuIndex == RejoEnum.MenuIndex.MenuIndex_Baozou) {
            intensity = 1;
            this.mProgress = 1;
        }

        return intensity;
    }

    @Override
    public void updateProgress(float progress) {
        mProgress = progress;

        if (this.menuIndex == RejoEnum.MenuIndex.MenuIndex_Baozou) {
            this.menuIndex = RejoEnum.MenuIndex.MenuIndex_None;
            this.controlPannel.setMenuIndex(this.menuIndex);
        }

        if (this.mCustomTimer != null && !this.mCustomTimer.isScheduling) {
            this.setupTimer();
        }
    }

    private void timeReach() {
        ALog.d("playnow timer", "going");

        // While the wave panel is held by hand, the panel's time display is advanced by 100 on
        // every tick.
        if (this.isPlayingByHand) {
            this.waveControlPannel.updateTime(100);
        }

        float intensity = 0;
        if (this.menuIndex == RejoEnum.MenuIndex.MenuIndex_Playing) {
            if (this.isPlayingByHand) {
                intensity = playingByHandProgress;
            } else {
                // No points yet for the playing model means nothing is plotted or sent on this
                // tick.
                if (this.playPoints == null) {
                    return;
                }

                if (this.playPointIndex < this.playPoints.size()) {
                    intensity = Float.parseFloat(this.playPoints.get(this.playPointIndex));
                    this.playPointIndex += 1;
                    ALog.d("point", "intensity:" + intensity);
                } else {
                    this.playModelFinished();
                }

                this.displayView.addValue(intensity);
            }
        } else {
            intensity = this.getCurrentIntensity();
            this.displayView.addValue(intensity);
        }

        // Only Recording mode stores samples, one per tick, through the ModelDataHelper created in
        // didGetCreateModelInfo.
        if (this.menuIndex == RejoEnum.MenuIndex.MenuIndex_Recording) {
            ALog.d("tester", "tester1");
            if (this.modelDataHelper != null) {
                this.modelDataHelper.addIntensity(intensity);
            }
            ALog.d("tester", "tester2");
        }

        //每次循环用于发送数据
        if (this.currentIntensity != intensity || intensity == 0) {
            if (this.isPlayingByHand) {
                if (intensity > 0) {
                    this.currentIntensity = intensity;
                    this.sendCommandWithIntensity(1, intensity);
                } else {
                    this.currentIntensity = intensity;
                    this.sendCommandWithIntensity(0, intensity);
                }
            } else {
                // Direction 1 when intensity rises. Example: from 0.4 to 0.6 the increase is 0.2,
                // so way is 1. From 0.6 to 0.3 it is -0.3, so way is 0. After a reset to -1, any
                // positive value counts as a rise.
                int way = 0;
                float increase = (intensity - this.currentIntensity);

                if (increase > 0 || increase == 0 && intensity > 0) {
                    way = 1;
                }
                this.currentIntensity = intensity;
                this.sendCommandWithIntensity(way, intensity);
            }
        }

        //更新时间
        if (this.menuIndex == RejoEnum.MenuIndex.MenuIndex_Recording) {
            // Recording time grows by a tenth of a second per tick, and the panel shows the
            // truncated whole seconds.
            this.recordTime += 0.1;
            int timeInt = (int) this.recordTime;
            this.controlPannel.updateRecordTime(timeInt);
        }

        ALog.d("tester", "tester3");
    }

    /**
     * Nothing is sent while no device is connected. Intensity is scaled to a percentage, truncated
     * and clamped to 0..100. For example, 0.456 becomes 45 and 1.2 becomes 100.
     */
    private void sendCommandWithIntensity(int direction, float intensity) {
        if (!BluetoothControl.getInstance().isDeviceConnected()) {
            return;
        }
        int t = (int) (100 * intensity);
        t = Math.max(0, Math.min(100, t));
        BluetoothControl.getInstance().sendPumpAndIntenstiy(direction, t);
    }

    private void stopVibrate() {
        if (!BluetoothControl.getInstance().isDeviceConnected()) {
            return;
        }

        // Resetting currentIntensity to -1 means the first tick after a restart sends a command
        // even if the intensity is the same as before the stop.
        this.currentIntensity = -1;
        BluetoothControl.getInstance().sendStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending pump command resends are stopped before the Bluetooth listener is removed, so no
        // retry fires after the screen is gone.
        this.cancelPumpCmd();
        BluetoothControl.getInstance().removeBTListener();
        this.releaseRes();
    }

    /**
     * Shared by the back button and onDestroy. It stops the tick timer, tells a connected device
     * to stop, and stops background music.
     */
    private void releaseRes() {
        if (this.mCustomTimer != null) {
            this.mCustomTimer.stopTimer();
        }

        if (BluetoothControl.getInstance().isDeviceConnected()) {
            BluetoothControl.getInstance().sendStop();
        }

        MusicBackgroundPlayer.getInstance().stop();
    }

    @Override
    public void menuClickAtIndex(int index) {
        // Menu button 1 asks for a name for a new recording, unless one is already in progress.
        // The typed name comes back through didOutputText.
        if (index == R.id.menu_btn1) {
            if (this.menuIndex != RejoEnum.MenuIndex.MenuIndex_Recording) {
                NameInputDialog dialog = new NameInputDialog();
                dialog.showDialog(this);
                dialog.textOutputListener = this;
            }
        } else if (index == R.id.menu_btn2) {
            //Baozou
            if (this.menuIndex == RejoEnum.MenuIndex.MenuIndex_Playing) {
                this.isBaozouFromModel = true;
                this.menuIndex = RejoEnum.MenuIndex.MenuIndex_Baozou;
                this.controlPannel.setMenuIndex(this.menuIndex);
                setupTimer();
            } else if (this.menuIndex == RejoEnum.MenuIndex.MenuIndex_Baozou) {
                if (this.isBaozouFromModel) {
                    this.isBaozouFromModel = false;
                    this.menuIndex = RejoEnum.MenuIndex.MenuIndex_Playing;
                    this.controlPannel.setMenuIndex(this.menuIndex);
                    this.playAtIndex(this.playIndex);
                } else {
                    this.menuIndex = RejoEnum.MenuIndex.MenuIndex_None;
                    this.controlPannel.setMenuIndex(this.menuIndex);
                    this.setupTimer();
                }
            } else {
                this.isBaozouFromModel = false;
                this.menuIndex = RejoEnum.MenuIndex.MenuIndex_Baozou;
                this.controlPannel.setMenuIndex(this.menuIndex);
                setupTimer();
            }
        } else if (index == R.id.menu_btn3) {
            //列表

            if (this.isBaozouFromModel) {
                this.isBaozouFromModel = false;
                this.menuIndex = RejoEnum.MenuIndex.MenuIndex_Playing;
                this.controlPannel.setMenuIndex(this.menuIndex);
                this.playAtIndex(this.playIndex);
            } else {
                ModelConfig.getInstance().isPickingModels = true;
                Intent intent = new Intent(this, MyPumbModelsActivity.class);
                this.startActivityForResult(intent, MyPumbModelsActivity.kMODELS_REQUEST_CODE);
            }
        } else if (index == R.id.menu_btn4) {
            //Loop
            this.changeLoopMode();
        } else if (index == R.id.cancel_recording_btn) {
            //Cancel Button
            if (this.menuIndex == RejoEnum.MenuIndex.MenuIndex_Baozou) {
                if (this.isBaozouFromModel) {
                    this.isBaozouFromModel = false;
                    this.menuIndex = RejoEnum.MenuIndex.MenuIndex_Playing;
                    this.controlPannel.setMenuIndex(this.menuIndex);
                    this.playAtIndex(this.playIndex);
                } else {
                    this.menuIndex = RejoEnum.MenuIndex.MenuIndex_None;
                    this.controlPannel.setMenuIndex(this.menuIndex);
                }
            } else {
                //recording be canceled
                this.menuIndex = RejoEnum.MenuIndex.MenuIndex_None;
                this.controlPannel.setMenuIndex(this.menuIndex);
                MusicBackgroundPlayer.getInstance().stop();
            }
        } else if (index == R.id.save_recording_btn) {
            //save
            this.menuIndex = RejoEnum.MenuIndex.MenuIndex_None;
            this.saveModel();
            this.controlPannel.setMenuIndex(this.menuIndex);
        } else if (index == R.id.pause_btn) {
            // Pause and resume act only in Playing mode. Pausing stops the timer and the device.
            // Resuming restarts the timer and clears any hand-press state.
            if (this.controlPannel.isPlaying) {
                //do pause
                if (this.menuIndex == RejoEnum.MenuIndex.MenuIndex_Playing) {
                    this.stopTimer();
                    this.stopVibrate();
                    this.controlPannel.updateIsPlaying(false);
                }
            } else {
                if (menuIndex == RejoEnum.MenuIndex.MenuIndex_Playing) {
                    //do start play
                    this.setupTimer();
                    this.controlPannel.updateIsPlaying(true);
                    this.cancelHotPoint();
                }
            }
        } else if (index == R.id.play_next_btn) {
            //play next
            this.playNext();
        } else if (index == R.id.play_pre_btn) {
            //play pre
            this.playPre();
        } else if (index == R.id.shake_btn) {
            Intent intent = new Intent(this, ShakeActivity.class);
            this.startActivity(intent);
            // The device is stopped when the shake screen opens.
            this.stopVibrate();
        } else if (index == R.id.guide_btn) {
            //open weburl
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("webUrl", "https://mp.weixin.qq.com/s/IaIl6UzPyPnp4oLOS9KsHg");
            this.startActivity(intent);
        } else if (index == R.id.remote_btn) {
            //share to control another device
            this.shareControl();
        }
    }

    @Override
    public void didOutputText(String changedText) {
        int musicId = 0;
        if (this.menuIndex == RejoEnum.MenuIndex.MenuIndex_Playing) {
            if (this.playList.size() > this.playIndex) {
                ModelInfo minfo = this.playList.get(this.playIndex);
                musicId = minfo.musicIndex;
            }
        }

        Intent intent = new Intent(PumpPlaynowActivity2.this, CreateWaveActivity.class);

        intent.putExtra("model_name", changedText);
        intent.putExtra("musicId", musicId);
        startActivityForResult(intent, kCreate_Wave_Code);
    }

    /**
     * Requires a recording started by didGetCreateModelInfo, which sets recordFileName and
     * tempModelInfo. The model id is the data file name without its extension, for example
     * "abc.db" gives "abc". A duration of 12.7 seconds is stored as 12.
     */
    private void saveModel() {
        if (this.modelDataHelper != null) {
            this.modelDataHelper.save();
        }

        int lastIndex = this.recordFileName.lastIndexOf(".");
        String modelId = this.recordFileName.substring(0, lastIndex);
        long createdTime = new Date().getTime();
        int duration = (int) recordTime;

        ModelInfo mInfo = new ModelInfo();
        mInfo.name = this.recordModelName;
        mInfo.modelId = modelId;
        mInfo.fileName = this.recordFileName;
        mInfo.duration = duration;
        mInfo.creatorName = "Android";
        mInfo.musicIndex = this.tempModelInfo.musicIndex;
        mInfo.localThumbPath = this.tempModelInfo.localThumbPath;
        mInfo.type = RejoEnum.ModelSourceType.ModelSourceTypeCreated;
        mInfo.createdTime = createdTime;

        String tableName = SystemModelsHelper.getModelTable_Name();
        ModelDBHelper dbHelper = new ModelDBHelper(this, tableName);
        // The row goes into the same table that getDbHelper uses. The broadcast then lets other
        // screens know a model was created before this one closes.
        dbHelper.insert(mInfo);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(new Intent("kCreateWaveDoneNotification"));

        MusicBackgroundPlayer.getInstance().stop();
        this.finish();
    }

    /**
     * Auto play uses the shared model list as the play list and starts in Playing mode at the
     * index passed in by the caller.
     */
    private void autoPlayAtIndex(int index) {
        this.playList = ModelConfig.getInstance().currentModelInfos;
        this.menuIndex = RejoEnum.MenuIndex.MenuIndex_Playing;
        this.controlPannel.setMenuIndex(this.menuIndex);
        this.playAtIndex(index);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A model picked in the list screen becomes the play list entry to start. Its "index"
        // extra defaults to 0 when missing.
        if (MyPumbModelsActivity.kMODELS_REQUEST_CODE == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                this.playList = ModelConfig.getInstance().currentModelInfos;
                int index = data.getIntExtra("index", 0);
                this.menuIndex = RejoEnum.MenuIndex.MenuIndex_Playing;
                this.controlPannel.setMenuIndex(this.menuIndex);
                this.playAtIndex(index);
            }
        } else if (kCreate_Wave_Code == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // A model returned from the wave creation screen starts a new recording.
                Serializable minfo = data.getSerializableExtra("model_info");
                this.didGetCreateModelInfo((ModelInfo) minfo);
            }
        }
    }

    private ModelInfo tempModelInfo;

    /**
     * Each recording writes to its own new random file name with a ".db" extension, and starts
     * from zero seconds. Samples are captured only on timer ticks while menuIndex stays Recording.
     */
    private void didGetCreateModelInfo(ModelInfo modelInfo) {
        this.tempModelInfo = modelInfo;
        this.waveControlPannel.setModelInfo(modelInfo);
        this.recordTime = 0;
        this.recordFileName = UUID.randomUUID().toString() + ".db";
        this.recordModelName = this.tempModelInfo.name;
        this.modelDataHelper = new ModelDataHelper(this, this.recordFileName);
        // start unlimit time recording;
        this.menuIndex = RejoEnum.MenuIndex.MenuIndex_Recording;
        this.controlPannel.setMenuIndex(this.menuIndex);

        ALog.d("model_info", "start4");
        ALog.d("model_info", "start5");
    }

    private List<String> getPointsByModel(ModelInfo modelInfo) {
        String fileName = modelInfo.fileName;
        ModelDataHelper dataHelper = new ModelDataHelper(this, fileName);
        // Integer.MAX_VALUE as the end index reads every stored intensity from the start of the
        // model's data file.
        int endIndex = Integer.MAX_VALUE;
        List<String> points = dataHelper.getIntensitiesFromIndex(0, endIndex);
        return points;
    }

    /**
     * play at index
     */
    private void playAtIndex(int index) {
        // A null play list makes this a no-op. Otherwise index must lie inside the list, because
        // get is called without a bounds check.
        if (this.playList == null) {
            return;
        }

        stopTimer();

        ModelInfo modelInfo = this.playList.get(index);
        // Any retry loop for an earlier model's pump command is cleared before a new one may
        // start.
        this.stopCmdTimer();
        this.sendPumpIndex = -1;
        this.cmdCount = 0;

        if (modelInfo.type == RejoEnum.ModelSourceType.ModelSourceTypeJindian) {
            int pIndex = this.indexOfJindianModel(modelInfo);
            // Only Jindian models among the first 10 in the catalog get command 11 with their
            // catalog position. It is then resent up to 5 more times until the device echoes it in
            // receiveBytes.
            if (pIndex != -1 && pIndex < 10) {
                this.sendPumpIndex = pIndex;
                BluetoothControl.getInstance().sendPumpCmd(11, this.sendPumpIndex);
                this.resendPumpCmd();
            }
        }

        this.setupTimer();
        this.playIndex = index;
        // Playback restarts from the first point, with hand-press state cleared and the panel
        // marked as playing.
        this.playPointIndex = 0;

        this.playPoints = this.getPointsByModel(modelInfo);

        String title = this.getString(R.string.is_playing_model) + modelInfo.name ;
        this.navigationBar.setTitle(title );
        this.mProgress = 0;
        this.cancelHotPoint();

        this.controlPannel.updateIsPlaying(true);
        this.waveControlPannel.setModelInfo(modelInfo);
        //background music
        MusicBackgroundPlayer.getInstance().setContext(this);
        MusicBackgroundPlayer.getInstance().playWithResId(modelInfo.getResMusicId());
    }

    private void playModelFinished() {
        SharedPreferences preferences = this.getSharedPreferences("system", Context.MODE_PRIVATE); //实例化SharedPreferences对象

        // A missing loopMode key reads as 0. A stored value that matches none of the three modes
        // leaves playback at its end, so every later tick comes back here and sends 0.
        int loopMode = preferences.getInt("loopMode", 0);

        if (loopMode == RejoEnum.PlayLoopMode.PlayLoopModeSingle.getCode()) {
            this.playAtIndex(this.playIndex);
        } else if (loopMode == RejoEnum.PlayLoopMode.PlayLoopModeShunxu.getCode()) {
            // Sequential mode wraps to the first model. For example, with 3 models, finishing
            // index 2 plays index 0.
            this.playIndex += 1;
            if (this.playIndex < this.playList.size()) {
                this.playAtIndex(this.playIndex);
            } else {
                this.playIndex = 0;
                this.playAtIndex(this.playIndex);
            }
        } else if (loopMode == RejoEnum.PlayLoopMode.PlayLoopModeSuiji.getCode()) {
            if (this.playList.size() == 1) {
                this.playAtIndex(this.playIndex);
            } else {
                // Random mode asks CommonUtil for an index between 0 and size - 1. A one-model
                // list just replays that model.
                int tempIndex = CommonUtil.getRandomNumber(0, this.playList.size() - 1);
                this.playIndex = tempIndex;
                this.playAtIndex(tempIndex);
            }
        }
    }

    private void changeLoopMode() {
        SharedPreferences preferences = this.getSharedPreferences("system", Context.MODE_PRIVATE); //实例化SharedPreferences对象
        int loopMode = preferences.getInt("loopMode", 0);

        // Cycles Single to Shunxu to Suiji and back to Single. A stored value that matches none of
        // them is written back unchanged.
        int togoIndex = loopMode;
        if (loopMode == RejoEnum.PlayLoopMode.PlayLoopModeSingle.getCode()) {
            togoIndex = RejoEnum.PlayLoopMode.PlayLoopModeShunxu.getCode();
        } else if (loopMode == RejoEnum.PlayLoopMode.PlayLoopModeShunxu.getCode()) {
            togoIndex = RejoEnum.PlayLoopMode.PlayLoopModeSuiji.getCode();
        } else if (loopMode == RejoEnum.PlayLoopMode.PlayLoopModeSuiji.getCode()) {
            togoIndex = RejoEnum.PlayLoopMode.PlayLoopModeSingle.getCode();
        }

        SharedPreferences.Editor editor = preferences.edit();//获取编辑器
        editor.putInt("loopMode", togoIndex);
        editor.commit();//提交修改

        this.controlPannel.updatePlayLoopModeButton(togoIndex);
    }

    /**
     * Previous and next work only in Playing mode and wrap around. For example, from index 0 of 3
     * models, previous goes to 2, and next from 2 goes to 0.
     */
    private void playPre() {
        if (this.menuIndex != RejoEnum.MenuIndex.MenuIndex_Playing) {
            return;
        }

        int targetIndex = this.playIndex - 1;
        if (targetIndex < 0) {
            targetIndex = this.playList.size() - 1;
        }
        this.playAtIndex(targetIndex);
    }

    private void playNext() {
        if (this.menuIndex != RejoEnum.MenuIndex.MenuIndex_Playing) {
            return;
        }

        int targetIndex = this.playIndex + 1;
        if (targetIndex >= this.playList.size()) {
            targetIndex = 0;
        }
        this.playAtIndex(targetIndex);
    }

    /**
     * Broadcasts the share request and closes the screen so that a listener elsewhere can take
     * over.
     */
    private void shareControl() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("kShareNotification"));
        this.finish();
    }

    /**
     * Follows the cancel button's Baozou rules, and also turns Playing into None without stopping
     * the timer.
     */
    private void cancelBtnClick() {
        if (this.menuIndex == RejoEnum.MenuIndex.MenuIndex_Baozou) {
            if (isBaozouFromModel) {
                this.isBaozouFromModel = false;
                this.menuIndex = RejoEnum.MenuIndex.MenuIndex_Playing;
                this.controlPannel.setMenuIndex(this.menuIndex);
                this.playAtIndex(this.playIndex);
            } else {
                this.menuIndex = RejoEnum.MenuIndex.MenuIndex_None;
                this.controlPannel.setMenuIndex(this.menuIndex);
            }
        } else if (this.menuIndex == RejoEnum.MenuIndex.MenuIndex_Playing) {
            this.menuIndex = RejoEnum.MenuIndex.MenuIndex_None;
            this.controlPannel.setMenuIndex(this.menuIndex);
        }
    }

    @Override
    public void menuIndexChange(RejoEnum.MenuIndex index) {
        ALog.d("menuIndex", "menuIndexChange");

        if (index == RejoEnum.MenuIndex.MenuIndex_Playing) {
            this.waveControlPannel.setVisibility(View.VISIBLE);
            this.waveControlPannel.setShowSlider(true);
            this.circleControl.setVisibility(View.INVISIBLE);
        } else if (index == RejoEnum.MenuIndex.MenuIndex_None) {
            this.waveControlPannel.setVisibility(View.INVISIBLE);
            this.circleControl.setVisibility(View.VISIBLE);
            this.waveControlPannel.setShowSlider(false);
            this.cancelHotPoint();
        } else if (index == RejoEnum.MenuIndex.MenuIndex_Recording) {
            this.waveControlPannel.setVisibility(View.VISIBLE);
            this.circleControl.setVisibility(View.VISIBLE);
            this.waveControlPannel.setShowSlider(false);
            this.cancelHotPoint();
        } else {
            String text = this.getString(R.string.baozou_going);
            this.waveControlPannel.setShowSlider(false);
            this.cancelHotPoint();
        }
    }

    private void setupSpeech() {
        SpeechRecognizeManager.getInstance().listener = this;
        SpeechRecognizeManager.getInstance().startSpeech();
    }

    /**
     * The timer always stops. Playing mode is kept so the pause button can resume it, while any
     * other mode drops to None.
     */
    private void stopByVoice() {
        this.stopTimer();
        if (this.menuIndex != RejoEnum.MenuIndex.MenuIndex_Playing) {
            this.menuIndex = RejoEnum.MenuIndex.MenuIndex_None;
            this.controlPannel.setMenuIndex(this.menuIndex);
        }
        this.controlPannel.updateIsPlaying(false);
    }

    @Override
    public void didRecognizeResultString(String resultString) {
        this.logTV.setText(resultString);
    }

    @Override
    public void didRecognizeSpeechItem(SpeechItem speechItem) {
        if ( speechItem == null) {
            return;
        }
        ALog.d("speech", "word:" + speechItem.word);

        // Voice "on" restarts the timer and sends full intensity (1, 100) directly, skipping the
        // connection check in sendCommandWithIntensity. Voice "off" stops the timer and sends (0,
        // 0).
        if (speechItem.type == RecognizeType.RecognizeTypeOn.getCode()) {
            this.setupTimer();
            if (this.menuIndex == RejoEnum.MenuIndex.MenuIndex_Playing && !this.isPlayingByHand) {
                this.controlPannel.updateIsPlaying(true);
                this.cancelHotPoint();
            }
            BluetoothControl.getInstance().sendPumpAndIntenstiy(1, 100);
        } else if (speechItem.type == RecognizeType.RecognizeTypeOff.getCode()) {
            this.stopByVoice();
            BluetoothControl.getInstance().sendPumpAndIntenstiy(0, 0);
        } else if (speechItem.type == RecognizeType.RecognizeTypeModel.getCode()) {
            // A model is picked by its exact name in the current play list, and unknown names are
            // ignored.
            int index = this.indexOfModelByName(speechItem.word);
            if (index != -1) {
                this.playAtIndex(index);
            }
        } else if (speechItem.type == RecognizeType.RecognizeTypeNext.getCode()) {
            this.playNext();
        } else if (speechItem.type == RecognizeType.RecognizeTypePre.getCode()) {
            this.playPre();
        }
    }

    /**
     * Returns the first entry whose name equals the given one, with case counted. It returns -1
     * when the list is null or no entry matches.
     */
    private int indexOfModelByName(String name) {
        if (this.playList == null) {
            return -1;
        }

        int retIndex = -1;
        for (int i = 0; i < this.playList.size(); i++) {
            ModelInfo info = this.playList.get(i);
            if (info.name.equals(name)) {
                retIndex = i;
                break;
            }
        }

        return retIndex;
    }

    /**
     * Leaves hand-press mode and clears the wave panel's hot point, so the next tick goes back to
     * stored points or the circle control.
     */
    private void cancelHotPoint() {
        this.isPlayingByHand = false;
        this.playingByHandProgress = 0;
        this.waveControlPannel.cancelHotPoint();
    }
    //开始手动加压
    private void disStartByHand() {
        // The timer restarts and hand mode is set at full intensity, so the next Playing tick
        // sends direction 1 at 100 percent. The panel shows as not playing while music resumes.
        setupTimer();
        isPlayingByHand = true;
        playingByHandProgress = 1;
        if (menuIndex == RejoEnum.MenuIndex.MenuIndex_Playing) {
            controlPannel.updateIsPlaying(false);
            MusicBackgroundPlayer.getInstance().resume();
        }
    }
    //松手
    @Override
    public void onWaveControlHandUp(int pressSecond, boolean isHot) {
        // A press longer than zero seconds on a hot point pauses for one second. A press elsewhere
        // drives the pump by hand. A zero-length press cancels hand mode.
        if (pressSecond > 0) {
            if (isHot) {
                onWaveControlPause();
            } else {
                disStartByHand();
            }
        } else {
            onWaveControlCancel();
        }
    }
    //挤压热点
    @Override
    public void onWaveControlPause() {
        // The timer and device stop at once, and reStartHotPoint brings them back one second
        // later.
        stopTimer();
        stopVibrate();

        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Not after the screen was left within that second.
                if (!isFinishing()) {
                    reStartHotPoint();
                }
            }
        }, 1000);
    }

    @Override
    public void onWaveControlCancel() {
        // Ends hand mode and puts the panel back in Playing with playback shown as running. The
        // tick timer is left as it is.
        this.isPlayingByHand = false;
        this.playingByHandProgress = 0;
        this.controlPannel.setMenuIndex(RejoEnum.MenuIndex.MenuIndex_Playing);
        this.controlPannel.updateIsPlaying(true);
    }

    private void reStartHotPoint() {
        this.setupTimer();
        // Forces the next tick to resend, even when its intensity equals the one sent before the
        // pause.
        this.currentIntensity = -1;
        this.waveControlPannel.reStart();
    }

    /**
     * Returns the position of the model with the same modelId in the cached Jindian list, or -1.
     * The list is read from the database once and kept for the life of the screen.
     */
    private int indexOfJindianModel(ModelInfo info) {
        if (this.jindianModels == null) {
            this.jindianModels = this.getDbHelper().searchItemsByType(RejoEnum.ModelSourceType.ModelSourceTypeJindian);
        }

        int retIndex = -1;
        for (int i = 0; i < this.jindianModels.size(); i++) {
            ModelInfo minfo = this.jindianModels.get(i);
            if (info.modelId.equals(minfo.modelId)) {
                retIndex = i;
                break;
            }
        }

        return retIndex;
    }

    private ModelDBHelper getDbHelper() {
        if (this.modelDBHelper == null) {
            String tableName = SystemModelsHelper.getModelTable_Name();
            this.modelDBHelper = new ModelDBHelper(this, tableName);
        }
        return this.modelDBHelper;
    }


    /**
     * Clearing sendPumpIndex to -1 makes resendPumpCmd do nothing and stops replies from matching
     * in receiveBytes.
     */
    private void cancelPumpCmd() {
        this.stopCmdTimer();
        this.sendPumpIndex = -1;
    }

    private void resendPumpCmd() {
        if (this.sendPumpIndex != -1) {
            this.startCmdTimer();
        }
    }

    /**
     * One cmdTimer is reused. It is created on first use and only stopped, never cleared, between
     * retries.
     */
    private void startCmdTimer() {
        this.stopCmdTimer();

        if (this.cmdTimer == null) {
            this.cmdTimer = new CustomTimer(100, false);
            this.cmdTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    cmdTimerReach();
                }
            };
        }

        this.cmdTimer.startTimer(true);
    }

    private void stopCmdTimer() {
        if (this.cmdTimer != null) {
            this.cmdTimer.stopTimer();
        }
    }

    /**
     * Each tick resends command 11 and re-arms the timer. After the fifth resend the retry loop
     * ends, whether or not the device replied.
     */
    private void cmdTimerReach() {
        BluetoothControl.getInstance().sendPumpCmd(11, this.sendPumpIndex);
        this.startCmdTimer();

        this.cmdCount++;
        if (this.cmdCount >= 5) {
            this.cancelPumpCmd();
        }
    }


    @Override
    public void receiveBytes(byte[] bytes) {
        // Replies shorter than 16 bytes are ignored. Byte 2 holds the command code and byte 4 the
        // pump index. An echo of code 11 with the pending index ends the retries.
        if (bytes.length >= 16) {
            Byte code = bytes[2];
            Byte pumpIndex = bytes[4];
            if (code == 11) {
                ALog.d("testtt", "index:" + pumpIndex + ":sendPumpIndex" + this.sendPumpIndex);

                if (pumpIndex == this.sendPumpIndex) {
                    this.cancelPumpCmd();
                }
            }
        }
    }

    /**
     * The remaining Bluetooth and battery callbacks stay empty. This screen reacts to none of
     * written bytes, connection changes, battery, volume, device search or permission results.
     */
    @Override
    public void writeBytes(byte[] bytes) {

    }

    @Override
    public void connectedDeviceWithState(boolean isConnected, int state) {

    }

    @Override
    public void updateBattery(int power) {

    }

    @Override
    public void updateVolumn(int vol) {

    }

    @Override
    public void updateSearchDevices(List<BTDeviceInfo> deviceInfos) {

    }

    @Override
    public void updateGranted(boolean granted) {

    }
}
