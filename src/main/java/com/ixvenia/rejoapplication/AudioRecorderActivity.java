/*
 * Records the microphone to an AAC .m4a file and turns its loudness into a vibration intensity
 * that is plotted and sent to a connected Bluetooth device. Creating the screen checks the record
 * and storage permissions and, once all are granted, starts a repeating timer and the recorder
 * together. Each timer tick reads the recorder's peak amplitude, converts it to decibels and maps
 * that through the user's level (-5 to 5) to an intensity. The level buttons, play/pause and
 * screen teardown all share mCustomTimer and mMediaRecorder, and stopping always nulls both so a
 * later start builds fresh ones.
 */
package com.ixvenia.rejoapplication;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;

import com.blankj.utilcode.util.PermissionUtils;
import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.AudioRecorderControl;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.ModelDisplayView;
import com.ixvenia.rejoapplication.Dialog.AlertDialog;
import com.ixvenia.rejoapplication.Interfaces.MenuSelectedListener;
import com.ixvenia.rejoapplication.Manager.BluetoothControl;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.Tools.CommonUtil;
import com.ixvenia.rejoapplication.Tools.CustomTimer;
import com.ixvenia.rejoapplication.Tools.MainHandler;
import com.ixvenia.rejoapplication.Tools.PermissionRecord;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Receives the recorder control's button clicks through MenuSelectedListener and routes them in
 * menuClickAtIndex.
 */
public class AudioRecorderActivity extends RejoBaseActivity implements MenuSelectedListener {
    private ModelDisplayView modelDisplayView;
    private AudioRecorderControl recorderControl;
    private CustomTimer mCustomTimer;
    private boolean isMaleDevice;
    /**
     * User sensitivity step, clamped to -5..5 by menuClickAtIndex; it scales intensity by 1 +
     * level * 0.1, so 0.5 to 1.5.
     */
    private int currentLevel = 0;
    private float currentIntensity = 0.0f;
    private MediaRecorder mMediaRecorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_recorder);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // Halts whatever music or model playback was running before the microphone takes over.
        stopMusicAndModel();
        initViews();
        // Must run after initViews, because a granted result calls startTimer, which touches
        // recorderControl and modelDisplayView.
        checkPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A timer exists only while recording is active (stopTimer nulls it), so returning to a
        // paused screen does not restart anything.
        if (mCustomTimer != null){
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // reStartTimer checks for null again because the user may pause during the
                    // one-second delay.
                    reStartTimer();
                }
            },1000);
        }
    }

    @Override
    protected void setAndroidNativeLightStatusBar(boolean dark) {
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    private void initViews() {
        isMaleDevice = SettingManager.IsMaleDevice();
        CustomNavigationBar navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setHiddenBarLine(true);
        navigationBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleLight);

        final AudioRecorderActivity weakSelf = this;
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View sender) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View sender) {

            }
        };
        modelDisplayView = findViewById(R.id.display_view);
        recorderControl = findViewById(R.id.recorder_control);
        recorderControl.menuSelectedListener = this;
        // On a male device the layout shows the extra girl image and a different background.
        if (isMaleDevice) {
            View mainView = findViewById(R.id.main_view);
            ImageView imageView = findViewById(R.id.girl);
            imageView.setVisibility(View.VISIBLE);
            mainView.setBackground(getDrawable(R.drawable.navi_bk));
        }
    }

    private void updateUI(boolean isPlaying) {
        recorderControl.updatePlaying(isPlaying);
        // The level is redrawn on every play or pause so the control shows currentLevel in its new
        // state.
        udpateLevel();
    }

    private void reStartTimer() {
        // Reuses the existing timer and hands it to BluetoothControl again; the recorder itself is
        // not restarted here.
        if (mCustomTimer == null) return;
        mCustomTimer.startTimer(true);
        BluetoothControl.getInstance().setControlTimer(mCustomTimer);
    }

    private void startTimer() {
        if (mCustomTimer == null) {
            // Built only once per session, so pressing play twice reuses the same timer instead of
            // stacking a second one.
            mCustomTimer = new CustomTimer(100, true);
            mCustomTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    // stopTimer nulls the field, so a tick that comes from a timer that has
                    // already been dropped fails this identity check and is ignored.
                    if (mCustomTimer == timer) {
                        timeReach();
                    }
                }
            };
        }
        mCustomTimer.startTimer(true);
        BluetoothControl.getInstance().setControlTimer(mCustomTimer);
        startRecord();
        updateUI(true);
    }

    private void timeReach() {
        //音频文件保存为m4a将振幅*0.1的结果来计算分贝
        if (mMediaRecorder != null) {
            // getMaxAmplitude gives the peak since the last call. For example, a peak of 10000
            // becomes vol 1000, which is 20 * log10(1000) = 60 dB.
            int vol = (int) (mMediaRecorder.getMaxAmplitude() * 0.1);
            // A silent tick gives vol 0, and log10(0) is negative infinity, which falls into the
            // db < 50 branch and yields 0.
            double db = 20 * Math.log10(vol);
            ALog.d("db", db + "");
            // Continuing the example, 60 dB at level 0 gives (60 - 50) / 30 ≈ 0.33.
            float intensity = intentsityByDB(db);
            modelDisplayView.addValue(intensity);
            sendCommandWithIntensity(intensity);
        }
    }

    private void sendCommandWithIntensity(float intensity) {
        // Intensity still reaches the chart while no device is connected; only the Bluetooth send
        // is skipped.
        if (BluetoothControl.getInstance().isDeviceConnected()) {
            BluetoothControl.getInstance().sendIntensity(intensity);
        }
    }

    //取值为50-80dB
    private float intentsityByDB(double db) {
        // Anything quieter than 50 dB is treated as silence.
        if (db < 50) {
            return 0;
        }
        // Above 80 dB the result is a flat 1 whatever the level, while inside the range the level
        // multiplier can push it up to 1.5.
        if (db > 80) {
            return 1;
        }
        // At 65 dB the base is 0.5, so level -5 gives 0.25, level 0 gives 0.5 and level 5 gives
        // 0.75.
        return Math.min(1.0f, (float) ((db - 50) / 30)) * (float) (currentLevel * 0.1 + 0 + 1);
    }

    private void stopTimer() {
        if (mCustomTimer != null) {
            mCustomTimer.stopTimer();
            mCustomTimer = null;
        }
        // The recorder is stopped after the timer so that no tick samples a recorder that is being
        // released.
        stopRecord();
        updateUI(false);
    }

    public void startRecord() {
        // A recorder that failed to start was released and nulled by stopRecord, so this creates a
        // new one.
        if (mMediaRecorder == null)
            mMediaRecorder = new MediaRecorder();
        try {
            String filePath = audioPath();

            // MediaRecorder requires this order: source, then format, then encoder and file, then
            // prepare and start. Otherwise it throws IllegalStateException.
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);//音频输入源
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);//设置输出格式
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);//设置音频录制的编码格式
            mMediaRecorder.setOutputFile(filePath);
            mMediaRecorder.prepare();

            mMediaRecorder.start();
        } catch (IllegalStateException e) {
            ALog.d("startRecord err 1",e.getMessage());
            stopRecord();
        } catch (IOException e) {
            ALog.d("startRecord err 2",e.getMessage());
            stopRecord();
        }
    }

    public void stopRecord() {
        if (mMediaRecorder == null) return;

        try {
            // stop() throws a RuntimeException when no valid audio was captured, for example right
            // after start. The catch then resets before releasing so the recorder is still freed.
            mMediaRecorder.stop();
            mMediaRecorder.release();
            mMediaRecorder = null;
        } catch (RuntimeException e) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    private String audioPath() {
        // The name has one-second resolution, so two recordings started within the same second get
        // the same path.
        String audioName = DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)) + ".m4a";
        String path = "data/data/" + getPackageName() + "/audio/";
        File p = new File(path);
        if (!p.exists()) {
            // mkdir creates only the last folder and its result is not checked; if it fails,
            // prepare's IOException is caught in startRecord.
            p.mkdir();
        }
        return path + audioName;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown mirrors stopTimer without the UI update and also tells a connected device to
        // stop vibrating.
        if (mCustomTimer != null){
            mCustomTimer.stopTimer();
            mCustomTimer = null;
        }
        stopRecord();
        if (BluetoothControl.getInstance().isDeviceConnected()) {
            BluetoothControl.getInstance().sendStop();
        }
    }

    @Override
    public void menuClickAtIndex(int value) {
        if (value == R.id.play_btn_ll) { //开始
            startTimer();
        } else if (value == R.id.pause_btn_ll) { //停止
            // Pausing releases the recorder and also sends the device a stop, so vibration does
            // not continue at the last intensity.
            stopTimer();
            stopVibrate();
        } else if (value == R.id.level_sub_ll) { //减等级
            currentLevel -= 1;
            // Clamped after the step so repeated taps stay at -5; the +1 branch likewise stops at
            // 5.
            currentLevel = Math.max(currentLevel, -5);
            udpateLevel();
        } else if (value == R.id.level_add_ll) { //增等级
            currentLevel += 1;
            currentLevel = Math.min(currentLevel, 5);
            udpateLevel();
        } else if (value == R.id.shake_btn) { //shake模式
            // The timer keeps running here; only the device is told to stop.
            startActivity(new Intent(this, ShakeActivity.class));
            stopVibrate();
        } else if (value == R.id.guide_btn) { //使用指南
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("webUrl", "https://mp.weixin.qq.com/s/IaIl6UzPyPnp4oLOS9KsHg");
            startActivity(intent);
        }
    }

    private void stopVibrate() {
        if (BluetoothControl.getInstance().isDeviceConnected()) {
            // -1 is set only while a device is connected, together with the stop command.
            currentIntensity = -1f;
            BluetoothControl.getInstance().sendStop();
        }
    }

    private void udpateLevel() {
        recorderControl.updateLevel(currentLevel);
    }

    private void checkPermissions() {
        // With all three permissions already granted, recording starts immediately.
        if (hasAllPermission()){
            checkFinished(true);
        }else{
            // A denial recorded earlier means the system prompt is skipped; a dialog explains
            // instead, and cancel opens the app's settings page.
            if (PermissionRecord.isContainAllPermissions(this, Manifest.permission.RECORD_AUDIO)) {
                AlertDialog dialog = new AlertDialog(this);
                dialog.show();
                dialog.setMessage(getString(R.string.Audio_group_permission));
                dialog.listener = new AlertDialog.AlertDialogListener() {
                    @Override
                    public void cancelBtnClicked() {
                        checkFinished(false);
                        CommonUtil.toSelfSetting(AudioRecorderActivity.this);
                    }

                    @Override
                    public void confirmBtnClicked() {
                        // checkFinished(false) does nothing, so both dialog buttons leave the
                        // screen idle.
                        checkFinished(false);
                    }
                };
            } else {
                final Context context = this;
                PermissionUtils.permission("MICROPHONE", "STORAGE").
                        callback(new PermissionUtils.FullCallback() {
                            @Override
                            public void onGranted(List<String> permissionsGranted) {
                                // Recording starts only when the granted list holds exactly three
                                // entries.
                                if (permissionsGranted.size() == 3) {
                                    checkFinished(true);
                                }
                            }

                            @Override
                            public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                                // Stores the denial so the next visit takes the dialog path above
                                // instead of asking again.
                                PermissionRecord.add(context,Manifest.permission.RECORD_AUDIO);
                                checkFinished(false);
                            }
                        }).request();
            }
        }
    }

    /**
     * Checks the same three permissions the flow needs: microphone, write storage and read
     * storage.
     */
    private boolean hasAllPermission(){
        if (!PermissionUtils.isGranted(Manifest.permission.RECORD_AUDIO)){
            return false;
        }
        if (!PermissionUtils.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            return false;
        }
        if (!PermissionUtils.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE)){
            return false;
        }
        return true;
    }

    private void checkFinished(boolean isAllow) {
        // Only a positive result acts; false leaves the screen idle until the user presses play.
        if (isAllow) {
            startTimer();
        }
    }
}
