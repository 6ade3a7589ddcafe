/*
 * Plays an audio file and, while it plays, polls position and loudness on a repeating CustomTimer,
 * reporting elapsed seconds to the listener and turning the measured level into an intensity for a
 * connected Bluetooth device. playWithFilePath prepares the player asynchronously, starts the
 * timer once it is prepared and attaches a peak/RMS visualizer to the player's audio session.
 * releaseUnderDestroy, also reached through stop, tears down the timer, player and visualizer and
 * sends stop to the device; a later play creates fresh ones.
 */
package com.ixvenia.rejoapplication.Tools;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.util.Log;

import com.ixvenia.rejoapplication.Manager.BluetoothControl;

import java.io.IOException;

public class SoundPlayer {
    private MediaPlayer mediaPlayer;
    private Visualizer visualizer;
    Visualizer.MeasurementPeakRms measurement = new Visualizer.MeasurementPeakRms();
    public SoundPlayer.SoundPlayerListener listener;
    private CustomTimer mCustomTimer;

    public void playWithFilePath(String filePath) throws IOException {

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        // Stopping and resetting first lets one player be reused for a new file, since
        // setDataSource is accepted only in the idle state that reset returns to.
        mediaPlayer.stop();
        mediaPlayer.reset();
        mediaPlayer.setDataSource(filePath);
        mediaPlayer.prepareAsync();
        final SoundPlayer weakSelf = this;
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                weakSelf.startTimer();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (weakSelf.listener != null) {
                    weakSelf.listener.playFinished();
                }
            }
        });
        setupVisualizer();
        updateUI();
    }


    public void stop() {
        releaseUnderDestroy();
    }


    private void startTimer() {
        if (mCustomTimer == null) {
            mCustomTimer = new CustomTimer(100, true);
            mCustomTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    // After releaseUnderDestroy nulls mCustomTimer, a late callback from the old
                    // timer no longer matches and is ignored.
                    if (mCustomTimer == timer) {
                        timeReach();
                    }
                }
            };
        }
        mCustomTimer.startTimer(true);
    }

    private void stopTimer() {
        if (mCustomTimer != null) {
            mCustomTimer.stopTimer();
        }
    }

    private void updateUI() {

    }

    private void timeReach() {
        int position = mediaPlayer.getCurrentPosition();
        // Position is reported only once a duration is known; e.g. 2500 ms times 0.001 gives 2
        // seconds after the int cast.
        if (mediaPlayer.getDuration() > 0) {
            if (this.listener != null) {
                this.listener.updatePlayTime((int) (position * 0.001));
            }

        }
        // the visualizer stays null when it could not be created
        if (visualizer == null) {
            return;
        }
        int corrected = visualizer.getMeasurementPeakRms(measurement);
        if (corrected == android.media.audiofx.Visualizer.SUCCESS) {
            // Visualizer RMS is in millibels, so scaling by 0.01 gives decibels, e.g. -2500
            // becomes -25 before VolumnComputer maps it to an intensity.
            int peak = (int) (measurement.mRms * 0.01);
            Log.d("peak", "" + peak);
            sendCommandWithIntensity(VolumnComputer.getIntensityByRMS(peak));
        }
    }

    public void releaseUnderDestroy() {
        if (mCustomTimer != null) {
            mCustomTimer.stopTimer();
            mCustomTimer = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (visualizer != null) {
            visualizer.setEnabled(false);
            visualizer.release();
            visualizer = null;
        }
        // The stop command goes out only while a device is connected, the same check
        // sendCommandWithIntensity makes.
        if (BluetoothControl.getInstance().isDeviceConnected()) {
            BluetoothControl.getInstance().sendStop();
        }
    }

    private void setupVisualizer() {
        // The visualizer is built only when none exists, on the current player's audio session,
        // and a creation failure is swallowed so playback goes on without level readings.
        if (visualizer == null) {
            try {
                int audioSessionid = mediaPlayer.getAudioSessionId();
                visualizer = new Visualizer(audioSessionid);
                visualizer.setMeasurementMode(Visualizer.MEASUREMENT_MODE_PEAK_RMS);
                visualizer.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED);
                visualizer.setEnabled(true);
            } catch (Exception e) {

            }
        }
    }

    private void sendCommandWithIntensity(float I) {
        if (BluetoothControl.getInstance().isDeviceConnected()) {
            BluetoothControl.getInstance().sendIntensity(I);
        }
    }

    public interface SoundPlayerListener {
        void updatePlayTime(int currentSeconds);

        void playFinished();
    }
}
