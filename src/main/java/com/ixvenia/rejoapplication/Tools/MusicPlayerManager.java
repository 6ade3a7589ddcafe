/*
 * Plays songs from songList through one reused MediaPlayer and turns audio loudness into intensity
 * commands for a connected Bluetooth device. playSong prepares the player asynchronously. Once
 * prepared, it starts playback and a 100 ms CustomTimer. Each tick reports progress to
 * managerListener and reads peak and RMS from a Visualizer bound to the player's audio session.
 * When a song completes, musicLoop chooses repeat, next or random, and each choice goes back
 * through playSong. The shared instance owns the player, visualizer and timer until
 * releaseUnderDestroy frees them.
 */
package com.ixvenia.rejoapplication.Tools;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.widget.Toast;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.DataModels.Song;
import com.ixvenia.rejoapplication.Interfaces.AudioManagerListener;
import com.ixvenia.rejoapplication.Manager.BluetoothControl;
import com.ixvenia.rejoapplication.Manager.RejoAudioManager;

import java.io.IOException;
import java.util.List;

public class MusicPlayerManager implements AudioManagerListener {

    /**
     * Reused on every tick to receive the visualizer's peak and RMS readings.
     */
    Visualizer.MeasurementPeakRms measurement =  new Visualizer.MeasurementPeakRms();

    private volatile static MusicPlayerManager singleton = null;

    public static MusicPlayerManager getInstance() {
        if (singleton == null) {
            synchronized (MusicPlayerManager.class) {
                if (singleton == null) {
                    singleton = new MusicPlayerManager();
                }
            }
        }

        return singleton;
    }

    public List<Song> songList;
    public RejoEnum.MusicLoop musicLoop;

    private Song mCurrentSong;
    private MediaPlayer mediaPlayer;
    private Visualizer visualizer;
    private CustomTimer mCustomTimer;

    private Context mContext;

    private float intensity;

    public MusicPlayerManager() {
        super();
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Falls back to ContextVal's context when setContext was never called. The player is stopped
     * and reset before each new data source so it can be reused across songs; any setup failure is
     * shown as a long Toast instead of being thrown.
     */
    public void playSong(Song song) throws IOException {
        Context context = mContext;
        if (context == null) {
            context = ContextVal.getContext();
            mContext = context;
        }
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
            }
            mediaPlayer.stop();
            mediaPlayer.reset();
            Uri uri =Uri.parse(song.path);
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.prepareAsync();
            final MusicPlayerManager weakSelf = this;
            // Playback and the intensity timer start only after asynchronous preparation finishes.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                    weakSelf.startTimer();
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    int current = mp.getCurrentPosition();
                    int duration = mp.getDuration();

                    String str1 = "" + current;
                    ALog.d("position_current", str1);

                    String str2 = "" + duration;
                    ALog.d("position_duration", str2);
                    playFinished();
                }
            });
            // bind visualizer
            this.setupVisualizer();
            mCurrentSong = song;

            // Registers as the focus listener and requests audio focus for each new song.
            RejoAudioManager.getInstance().audioManagerListener = this;
            RejoAudioManager.getInstance().requestAudioFocus();

        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void playFinished() {
        // MusicLoopDan replays the same song, MusicLoopShun moves to the next one in list order
        // and MusicLoopRandom picks one at random; any other value, including null, stops after
        // the song.
        if (musicLoop == RejoEnum.MusicLoop.MusicLoopDan) {
            this.didSelectedWithSong(mCurrentSong);
        } else if (musicLoop == RejoEnum.MusicLoop.MusicLoopShun) {
            this.playNext();
        } else if (musicLoop == RejoEnum.MusicLoop.MusicLoopRandom) {
            this.playRandom();
        }
    }

    /**
     * Frees the timer, player and visualizer and clears the current song, so a later playSong
     * builds a new player and a new visualizer.
     */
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
        mCurrentSong = null;
        // stop the connected device
        if (BluetoothControl.getInstance().isDeviceConnected()) {
            BluetoothControl.getInstance().sendStop();
        }
    }

    public void releaseAndStop() {
        this.releaseUnderDestroy();
        // Also tells the listener to show the paused state.
        if (managerListener != null) {
            managerListener.updatePlayPauseButton(false);
        }
    }

    private void setupVisualizer() {
        // Built once and kept; creation errors are swallowed and leave visualizer null, and
        // timeReach then skips intensity output.
        if (visualizer == null) {
            try {
                int sessionId = mediaPlayer.getAudioSessionId();
                visualizer = new Visualizer(sessionId);
                visualizer.setMeasurementMode(Visualizer.MEASUREMENT_MODE_PEAK_RMS);
                visualizer.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED);
                visualizer.setEnabled(true);

            } catch (Exception e) {
            }
        }
    }

    /**
     * The timer is created once and reused; pause only stops it, so play can restart the same
     * object.
     */
    private void startTimer() {
        if (mCustomTimer == null) {
            mCustomTimer = new CustomTimer(100, true);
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
    }

    private void stopTimer() {
        if (mCustomTimer != null) {
            mCustomTimer.stopTimer();
        }
    }

    private void timeReach() {
        int currentPosition = mediaPlayer.getCurrentPosition();
        int duration = mediaPlayer.getDuration();
        // Progress is reported only once the duration is known and positive.
        if (duration > 0) {
            if (managerListener != null) {
                managerListener.updatePlayProgress(duration, currentPosition);
            }
        }

        // the visualizer may be missing if its creation failed
        if (visualizer != null && visualizer.getMeasurementPeakRms(measurement) == Visualizer.SUCCESS) {
            // mRms is in millibels, so multiplying by 0.01 gives decibels (-2400 becomes -24)
            // before VolumnComputer maps the value to an intensity.
            int vel = (int)(measurement.mRms * 0.01);

            float intensity = VolumnComputer.getIntensityByRMS(vel);

            ALog.d("music", "peak:" + vel);
            ALog.d("music", "intensity:" + intensity);

            this.sendCommandWithIntensity(intensity);
        }
    }

    /**
     * A paused or stopped player forces the intensity to 0, and negative values are raised to 0.
     */
    private void sendCommandWithIntensity(float intensity) {
        float sendIntensity = intensity;
        if (mediaPlayer != null) {
            if (!mediaPlayer.isPlaying()) {
                sendIntensity = 0;
            }
        }
        sendIntensity = Math.max(0, sendIntensity);
        if (BluetoothControl.getInstance().isPumpDevice()) {
            // The pump branch scales the intensity argument to 0..100 and turns the pump on only
            // above 0.3: 0.45 sends on 1 with 45, and 0.2 sends on 0 with 20.
            int intensityInt = (int) (100 * intensity);
            intensityInt = Math.max(0, intensityInt);
            intensityInt = Math.min(100, intensityInt);

            int on = 0;

            if (intensity > 0.3) {
                on = 1;
            }

            BluetoothControl.getInstance().sendPumpAndIntenstiy(on, intensityInt);
        } else {
            // Non-pump devices receive the zeroed and clamped value, and only while connected.
            if (BluetoothControl.getInstance().isDeviceConnected()) {
                BluetoothControl.getInstance().sendIntensity(sendIntensity);
            }
        }
    }

    /**
     * Matches by id and returns the first matching position, or -1 when the song is null or not in
     * songList.
     */
    private int getCurrentSongIndex(Song song) {
        if (song == null) {
            return -1;
        }
        int index = -1;
        List<Song> list = songList;
        int cnt = list.size();
        for (int i = 0; i < cnt; i++) {
            Song s = list.get(i);
            if (song.id == s.id) {
                index = i;
                break;
            }
        }
        return index;
    }

    public void playNext() {
        int currentSongIndex = this.getCurrentSongIndex(mCurrentSong);
        // Wraps from the last song to the first, and a song that is not found gives -1 + 1 = 0,
        // which is also the first song. With five songs, index 4 goes to 0 and index 2 goes to 3.
        if (currentSongIndex == (songList.size() - 1)) {
            mCurrentSong = songList.get(0);
            this.didSelectedWithSong(mCurrentSong);
        } else {
            currentSongIndex = currentSongIndex + 1;
            mCurrentSong = songList.get(currentSongIndex);
            this.didSelectedWithSong(mCurrentSong);
        }
    }

    public void playRandom() {
        int index = CommonUtil.getRandomNumber(0, songList.size() - 1);
        mCurrentSong = songList.get(index);
        this.didSelectedWithSong(mCurrentSong);
    }

    /**
     * Notifies the listener of the new song only when playSong returns without throwing; errors
     * are ignored here.
     */
    private void didSelectedWithSong(Song song) {
        try {
            this.playSong(song);
            if (managerListener != null) {
                managerListener.updateCurrentSong(song);
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    public void seekTo(int msec) {
        mediaPlayer.seekTo(msec);
    }

    public boolean getIsPlaying() {
        boolean isPlaying = false;
        if (mediaPlayer != null) {
            isPlaying = mediaPlayer.isPlaying();
        }
        return isPlaying;
    }

    /**
     * Stops the tick timer and sends 0 so the device does not hold the last level while paused.
     */
    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            this.stopTimer();
            this.sendCommandWithIntensity(0);
        }
    }

    /**
     * Resumes the prepared player and timer and asks for audio focus again.
     */
    public void play() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
            this.startTimer();

            RejoAudioManager.getInstance().audioManagerListener = this;
            RejoAudioManager.getInstance().requestAudioFocus();
        }
    }

    public Song getCurrentPlayingSong() {
        return mCurrentSong;
    }

    /**
     * Returns 0 when no player exists, for example after releaseUnderDestroy.
     */
    public int getCurrentPosition() {
        int currentPosition = 0;
        if (mediaPlayer != null) {
            currentPosition = mediaPlayer.getCurrentPosition();
        }
        return currentPosition;
    }

    public int getDuration() {
        int duration = 0;
        if (mediaPlayer != null) {
            duration = mediaPlayer.getDuration();
        }
        return duration;
    }

    public MusicPlayerManagerListener managerListener;

    public interface MusicPlayerManagerListener {
        void updatePlayProgress(int duration, int currentPosition);

        void updatePlayPauseButton(boolean isPlay);

        void updateCurrentSong(Song song);
    }

    @Override
    public void audioFocusChange(int focusChange) {
    }
}
