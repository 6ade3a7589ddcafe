/*
 * Plays a stored model as a timed sequence of intensity values and forwards each value to a
 * listener and a connected Bluetooth device. startPlayModelInfo loads every sample from the
 * model's .db file. A repeating CustomTimer then calls timeReach once per interval; timeReach
 * advances the index, reports intensity and elapsed time, and calls playEnd after the last sample.
 * pause, play and stop drive the same timer, and the shared instance keeps the model, index and
 * last sent intensity between calls.
 */
package com.ixvenia.rejoapplication.Tools;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvenia.rejoapplication.DBHelper.ModelDataHelper;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.Manager.BluetoothControl;

import java.util.List;

public class ModelPlayer {

    private volatile static ModelPlayer singleton = null;

    public static ModelPlayer getInstance() {
        if (singleton == null) {
            synchronized (ModelPlayer.class) {
                if (singleton == null) {
                    singleton = new ModelPlayer();
                }
            }
        }

        return singleton;
    }

    public interface OnModelPlayerListener {
        void updateIntensity(float intensity);
        void updateTime(long timeUsed);
        void didPlayEnded(ModelInfo modelInfo);
        void onTimeReach();
    }

    private ModelInfo modelInfo;
    public OnModelPlayerListener modelPlayerListener;

    LocalBroadcastManager localBroadcastManager;

    private CustomTimer mCustomTimer;

    /**
     * Index of the next sample, which is also the count of samples already played; timeReach turns
     * it into elapsed time.
     */
    int currentArrayIndex = 0;
    /**
     * Last intensity sent to the device; sendCommandWithIntensity skips a repeat of this value,
     * and stop resets it to 0.
     */
    float currentIntensity = 0;
    int pumpTotalTime = 0;
    int totalIndex = 0;
    int timeUsed = 0;

    int count = 0;
    boolean isEnd = false;
    Context mContext;
    List<String> intensities;

    int mTimeInterval = 100;

    private boolean isPump;

    public ModelPlayer() {
        super();
    }

    public void startPlayModelInfo(Context context, final ModelInfo modelInfo) {
        mContext = context;
        this.modelInfo = modelInfo;
        this.praparePlay();
    }

    /**
     * Appends ".db" when the name lacks it, so "wave" and "wave.db" open the same file, then
     * resets the counters and the 100 ms interval before starting the timer; isPump keeps its
     * current value.
     */
    private void praparePlay() {
        String fileName = modelInfo.fileName;
        if (!fileName.endsWith(".db")) {
            fileName = fileName + ".db";
        }

        ModelDataHelper modelDataHelper = new ModelDataHelper(mContext, fileName);
        intensities = modelDataHelper.getIntensitiesFromIndex(0, Integer.MAX_VALUE);
        pumpTotalTime = 0;
        currentArrayIndex = 0;
        totalIndex = intensities.size();
        timeUsed = 0;
        count = 0;
        isEnd = false;
        mTimeInterval = 100;
        setupTimer();
    }

    /**
     * stopTimer clears mCustomTimer, so every call builds a new timer with the current
     * mTimeInterval; the identity check in the callback drops ticks from any timer that has since
     * been replaced.
     */
    private void setupTimer() {
        this.stopTimer();
        if (mCustomTimer == null) {
            mCustomTimer = new CustomTimer(mTimeInterval, true);
            mCustomTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer customTimer) {
                    if (mCustomTimer == customTimer) {
                        timeReach();
                    }
                }
            };
        }
        mCustomTimer.startTimer(true);
        BluetoothControl.getInstance().setControlTimer(mCustomTimer);
    }

    private void timeReach() {
        if (isPump){
            if (modelPlayerListener != null) {
                modelPlayerListener.onTimeReach();
            }
        } else {
            // These locals shadow the fields: the local isEnd only decides whether this tick is
            // reported, while playEnd sets the field that play() checks later.
            float currentIntensity = 0;
            boolean isEnd = false;
            if (currentArrayIndex < intensities.size()) {
                currentIntensity = Float.parseFloat(intensities.get(currentArrayIndex ));
                currentArrayIndex++;
            } else {
                isEnd = true;
                this.playEnd();
            }
            if (!isEnd) {
                this.updateIntensity(currentIntensity);
                // Counts each played sample as 100 ms and truncates to whole seconds: 25 samples
                // give 2500 * 0.001 = 2.5, which is stored as 2.
                timeUsed = (int) (((currentArrayIndex * 100) * 0.001));
                this.updateTime();
            }
        }
    }

    private void sendCommandWithIntensity(float newIntensity) {
        if (BluetoothControl.getInstance().isDeviceConnected()) {
            // Only a changed value is sent, so a run of equal samples produces a single command.
            if (newIntensity != this.currentIntensity) {
                if (BluetoothControl.getInstance().isPumpDevice()) {
                    float curIntesity = this.currentIntensity;
                    float differ = newIntensity - curIntesity;
                    int on = 0;
                    // For pump devices, on is 1 when the new value rises above the last one and 0
                    // when it falls: 0.4 then 0.6 sends on 1 with 60, and 0.6 then 0.2 sends on 0
                    // with 20.
                    if (differ > 0) {
                        on = 1;
                    } else if (differ == 0) {
                        if (newIntensity > 0) {
                            on = 1;
                        }
                    }
                    this.currentIntensity = newIntensity;

                    this.sendCommandWithIntensity(on, newIntensity);
                } else {
                    this.currentIntensity = newIntensity;
                    BluetoothControl.getInstance().sendIntensity(newIntensity);
                }
            }
        }
    }

    private void sendCommandWithIntensity(int on, float newIntensity) {
        if (BluetoothControl.getInstance().isDeviceConnected()) {
            // Scales 0..1 to a percentage and clamps it, so 1.3 becomes 100 and a negative value
            // becomes 0.
            int intensityInt = (int) (newIntensity * 100);
            intensityInt = Math.max(0, intensityInt);
            intensityInt = Math.min(100, intensityInt);
            BluetoothControl.getInstance().sendPumpAndIntenstiy(on, intensityInt);
        }
    }

    private void stopTimer() {
        if (mCustomTimer != null) {
            mCustomTimer.stopTimer();
            mCustomTimer = null;
        }
    }

    /**
     * False whenever no timer exists, which is the case after stop and after the last sample.
     */
    public boolean isPlaying() {
        boolean isPlaying = false;
        if (mCustomTimer != null) {
            isPlaying = mCustomTimer.isScheduling;
        }
        return isPlaying;
    }

    public boolean isPlayingForModelId(String modelId) {
        if (modelInfo == null) {
            return false;
        }
        // An alarm plays a model without a modelId, which matches no id.
        if (this.isPlaying() && modelInfo.modelId != null && modelInfo.modelId.equals(modelId)) {
            return true;
        }
        return false;
    }

    /**
     * Keeps the timer object and the sample index, so play resumes from the same position.
     */
    public void pause() {
        if (mCustomTimer != null) {
            mCustomTimer.stopTimer();
        }
    }

    public void play() {
        // After the last sample, the samples are reloaded and playback restarts from index 0.
        if (isEnd) {
            this.praparePlay();
        }
        if (mCustomTimer == null) {
            this.setupTimer();
        } else {
            mCustomTimer.startTimer(true);
        }
    }

    /**
     * The timer and counters are always reset; only when a model and context are set does it
     * broadcast kModelStopPlayNotification with the modelId, clear the model and send a stop to a
     * connected device.
     */
    public void stop() {
        if (mCustomTimer != null) {
            this.stopTimer();
        }
        count = 0;
        currentIntensity = 0;
        if (modelInfo != null && mContext != null) {
            if (localBroadcastManager == null) {
                localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
            }
            Intent intent = new Intent("kModelStopPlayNotification");
            intent.putExtra("modelId", modelInfo.modelId);
            localBroadcastManager.sendBroadcast(intent);
            if (modelInfo != null) {
                modelInfo = null;
            }
            if (BluetoothControl.getInstance().isDeviceConnected()) {
                // stop the connected device
                BluetoothControl.getInstance().sendStop();
            }
        }
    }

    private void updateIntensity(float intensity) {
        if (modelPlayerListener != null) {
            modelPlayerListener.updateIntensity(intensity);
        }
        this.sendCommandWithIntensity(intensity);
    }

    private void playEnd() {
        isEnd = true;
        if (mCustomTimer != null) {
            mCustomTimer.stopTimer();
            mCustomTimer = null;
        }
        if (modelPlayerListener != null) {
            modelPlayerListener.didPlayEnded(modelInfo);
        }
    }

    private void updateTime() {
        if (modelPlayerListener != null) {
            modelPlayerListener.updateTime(timeUsed);
        }
    }

    public ModelInfo getModelInfo() {
        return modelInfo;
    }

    /**
     * Switches ticks to every 20 ms in pump mode. A running player is rebuilt at once; otherwise
     * the interval waits for the next setupTimer, although praparePlay sets it back to 100.
     */
    public void setupPumpTimer() {
        mTimeInterval = 20;
        isPump = true;
        if (isPlaying()) {
            setupTimer();
        }
    }
}
