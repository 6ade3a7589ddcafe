/*
 * Records microphone audio to a timestamped .m4a file and shows a live intensity trace while
 * recording. Opening the screen or pressing play runs a permission chain, first for audio and then
 * for storage, and only when both are granted starts a repeating CustomTimer together with the
 * MediaRecorder. Each tick reads the recorder's peak amplitude and converts it to decibels. It
 * maps that to an intensity scaled by the user's level and adds 0.1 to recordTime. Pause stops
 * both. OK requires at least 10 of those seconds, then returns "path" and "recordTime" with
 * RESULT_OK, which AddTimingActivity turns into a sound alarm.
 */
package com.ixvenia.rejoapplication;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.AudioPickerControl;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.ModelDisplayView;
import com.ixvenia.rejoapplication.Interfaces.MenuSelectedListener;
import com.ixvenia.rejoapplication.Tools.CustomTimer;
import com.ixvenia.rejoapplication.Tools.FileUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

public class AudioPickerActivity extends RejoBaseActivity implements MenuSelectedListener {

    private AudioPickerControl audioPickerControl;
    private ModelDisplayView modelDisplayView;
    private MediaRecorder mMediaRecorder;
    private CustomTimer mCustomTimer;
    final int kRecorder_Request_code = 200;
    /**
     * Request codes matched in onRequestPermissionsResult to decide which step of the permission
     * chain comes next.
     */
    final int kPermission_Audio = 201;
    final int kPermission_SDCard = 202;
    private String filePath;
    /**
     * User gain step, kept within -5..5 by menuClickAtIndex, used by intentsityByDB to scale
     * intensity by 1 + 0.1 per step.
     */
    private int currentLevel = 0;
    /**
     * Elapsed recording seconds for the current file, advanced 0.1 per timer tick and reset in
     * startRecord.
     */
    private float recordTime = 0;

    /**
     * Request code AddTimingActivity uses to launch this screen and recognise its result.
     */
    static final int kAudio_Picker_Result_Code = 400;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_picker);

        initViews();
        checkPermission();
    }

    @Override
    protected void setAndroidNativeLightStatusBar(boolean dark) {
        // Ignores the dark argument and always draws the layout under a transparent status bar.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    private void initViews() {
        CustomNavigationBar naviBar = findViewById(R.id.navi_bar);
        naviBar.setHiddenBarLine(true);
        naviBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleLight);
        naviBar.setRightItemText(this.getResources().getText(R.string.ok).toString());
        naviBar.setmRightTextColor(getResources().getColor(R.color.white));

        AudioPickerActivity weakSelf = this;
        CustomNavigationBar.CustomNavigationBarListener listener = new CustomNavigationBar.CustomNavigationBarListener() {
            public void leftButtonClick(View v) {
                weakSelf.finish();
            }

            public void rightButtonClick(View v) {
                weakSelf.okButtonClick();
            }
        };
        naviBar.mListener = listener;

        modelDisplayView = findViewById(R.id.display_view);
        audioPickerControl = findViewById(R.id.recorder_control);
        audioPickerControl.menuSelectedListener = this;
    }

    private void updateUI(boolean isRecording) {
        this.audioPickerControl.updatePlaying(isRecording);
    }

    /**
     * Recording never starts until RECORD_AUDIO and then storage are both granted. Granting audio
     * continues to checkPermission2 from onRequestPermissionsResult, and a denial stops the chain
     * without feedback.
     */
    private void checkPermission() {
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            checkPermission2();
        } else {
            String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO};
            ActivityCompat.requestPermissions(this, permissions, kPermission_Audio);
        }
    }

    private void checkPermission2() {
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            this.startTimer();
        } else {
            // Only grantResults[0], the read permission, is checked in onRequestPermissionsResult,
            // so the write permission's answer does not block recording.
            String[] sdPermission = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, sdPermission, kPermission_SDCard);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == kPermission_Audio) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                checkPermission2();
        }

        if (requestCode == kPermission_SDCard) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                this.startTimer();
        }
    }

    private void startTimer() {
        if (mCustomTimer == null) {
            // The timer is created once and reused across play presses until stopTimer clears it.
            // The callback compares timer identity so ticks from a replaced timer are ignored.
            mCustomTimer = new CustomTimer(100, true);
            mCustomTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                public void timerCallback(CustomTimer timer) {
                    if (mCustomTimer == timer) {
                        AudioPickerActivity.this.timeReach();
                    }
                }
            };
        }
        mCustomTimer.startTimer(true);

        this.startRecord();
        this.updateUI(true);
    }

    private void timeReach() {
        if (mMediaRecorder != null) {
            double maxAmplitude = mMediaRecorder.getMaxAmplitude();
            // getMaxAmplitude returns the peak since the previous call. For example, 1000 gives 20
            // × 3 = 60 dB, and 0 gives log10(0) = negative infinity, which intentsityByDB maps to
            // 0.
            double db = 20 * Math.log10(maxAmplitude);
            ALog.d("db", "" + db);

            float value = intentsityByDB(db);
            modelDisplayView.addValue(value);
        }
        
        this.updateTime();
    }

    private void updateTime() {
        recordTime = (float)(recordTime + 0.1);

        int time = (int)recordTime;
        this.audioPickerControl.updateRecordTime(time);
    }

    /**
     * Maps dB linearly from 50..80 onto 0..1 and then applies the level. For example, 65 dB at
     * level 2 gives (15/30) × 1.2 = 0.6. Values outside the range return 0 or 1 without level
     * scaling.
     */
    private float intentsityByDB(double db) {
        double f = 0, low = 50, high = 80;
        if (db < low) {
            return 0;
        }
        else if (db > high) {
            return 1;
        }
        else {
            f = (db - low) / (high - low);
            float min = Math.min(1, (float)f);

            // the level scales the intensity around 1.0
            double s = 0 + currentLevel * 0.1;
            s = s + 1;
            return min * (float)s;
        }

    }

    /**
     * Clearing mCustomTimer makes the next startTimer build a fresh timer.
     */
    private void stopTimer() {
        if (mCustomTimer != null) {
            mCustomTimer.stopTimer();
            mCustomTimer = null;
        }
        this.stopRecord();
        this.updateUI(false);
    }

    public void startRecord() {
        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
        }

        // MediaRecorder requires this configuration order: source, format, encoder, output file,
        // prepare, start. Either exception releases the recorder through stopRecord, so the next
        // start builds a new one.
        try {
            // each start records a new file, timed from zero
            this.recordTime = 0;
            this.filePath = this.audioPath();
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setOutputFile(filePath);

            mMediaRecorder.prepare();
            mMediaRecorder.start(); // 开始录音
        } catch (IllegalStateException e) {
            ALog.d("startRecord err 1", e.getMessage());
            this.stopRecord();
        } catch (IOException e) {
            ALog.d("startRecord err 2", e.getMessage());
            this.stopRecord();
        }
    }

    public void stopRecord() {
        if (mMediaRecorder == null) {
            return;
        }
        try {
            // stop throws a RuntimeException when nothing usable was recorded; the catch still
            // resets and releases, so mMediaRecorder always ends up null.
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
        // Names the file by the current time to the second, for example yyyyMMdd_HHmmss.m4a; two
        // recordings started within the same second get the same path.
        Calendar mCalendar = Calendar.getInstance(Locale.CHINA);
        String time = DateFormat.format("yyyyMMdd_HHmmss", mCalendar).toString();
        String fileName = time + ".m4a";

        String sdPath = FileUtil.getFilePath(this, fileName);
        return sdPath;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the timer and recorder only when a timer is active, so closing the screen
        // mid-recording releases the microphone.
        if (mCustomTimer != null) {
            this.stopTimer();
        }
    }

    @Override
    public void menuClickAtIndex(int index) {
        // The index passed in is the clicked view's id. Play goes back through the permission
        // check, which starts a new file and resets recordTime.
        if (index == R.id.play_btn_ll) {
            this.checkPermission();
        }
        else if (index == R.id.pause_btn_ll) {
            this.stopTimer();
        }
        else if (index == R.id.level_sub_ll) {
            currentLevel --;
            currentLevel = Math.max(currentLevel, -5);
        }
        else if (index == R.id.level_add_ll) {
            currentLevel ++;
            currentLevel = Math.min(currentLevel, 5);
        }
    }

    private void okButtonClick() {
        // Only the current file's length counts, since each play resets recordTime; a shorter
        // recording shows a toast and keeps recording.
        if (recordTime < 10) {
            Toast.makeText(this, R.string.At_least_10s, Toast.LENGTH_LONG).show();
            return;
        }

        this.stopTimer();

        // Reuses the launching intent as the result, carrying the float "recordTime" and the file
        // "path" that AddTimingActivity reads.
        Intent intent = this.getIntent();
        intent.putExtra("recordTime", recordTime);
        intent.putExtra("path", this.filePath);
        this.setResult(Activity.RESULT_OK, intent);
        this.finish();
    }
}
