/*
 * Keeps one looping MediaPlayer for a model's background music, shared through getInstance.
 * setContext must be called before playWithResId can play anything; each new play first stops and
 * releases the previous player. isPaused records only pauses made by pause, so resume restarts
 * nothing else.
 */
package com.ixvenia.rejoapplication.Tools;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays one raw sound in a loop behind a model (the model's background music).
 */
public class MusicBackgroundPlayer {

    private static MusicBackgroundPlayer instance;

    private Context mContext;
    private MediaPlayer mediaPlayer;
    private boolean isPaused = false;

    private MusicBackgroundPlayer() {
    }

    public static synchronized MusicBackgroundPlayer getInstance() {
        if (instance == null) {
            instance = new MusicBackgroundPlayer();
        }
        return instance;
    }

    public void setContext(Context context) {
        // Only the application context is kept, so the singleton holds no Activity.
        this.mContext = context.getApplicationContext();
    }

    /**
     * Stops what is playing and loops the raw resource rawId. 0 (no such sound) only stops.
     */
    public void playWithResId(int rawId) {
        stop();
        // stop has already run, so an id of 0 or a missing context still ends the old sound.
        if (rawId == 0 || mContext == null) {
            return;
        }
        try {
            mediaPlayer = MediaPlayer.create(mContext, rawId);
        } catch (Exception e) {
            e.printStackTrace();
            mediaPlayer = null;
        }
        // MediaPlayer.create returns null when the resource can't be prepared; then nothing plays.
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.setLooping(true);
        mediaPlayer.start();
    }

    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            isPaused = true;
        }
    }

    public void resume() {
        // isPaused gates resume, so a stopped or never-started player is not restarted.
        if (mediaPlayer != null && isPaused) {
            mediaPlayer.start();
            isPaused = false;
        }
    }

    public void stop() {
        isPaused = false;
        if (mediaPlayer != null) {
            try {
                // stop can throw IllegalStateException when the player is in a state that can't
                // stop; release still runs after it.
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
