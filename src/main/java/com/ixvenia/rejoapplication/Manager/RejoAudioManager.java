/*
 * Keeps a process-wide audio helper holding a context and a listener for audio-focus changes.
 * initAudioFocusChangeListener builds the focus callback only when RECORD_AUDIO is granted and the
 * API level is above ECLAIR_MR1. abandonAudioFocus hands that stored callback to the system
 * AudioManager under the same two checks, and it reads mContext, so setContext must come first.
 */
package com.ixvenia.rejoapplication.Manager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.blankj.utilcode.util.PermissionUtils;
import com.ixvenia.rejoapplication.Interfaces.AudioManagerListener;

public class RejoAudioManager {

    private static volatile RejoAudioManager singleton;
    private Context mContext;

    public AudioManagerListener audioManagerListener;

    public static RejoAudioManager getInstance() {
        if (singleton == null)
        {
            synchronized (RejoAudioManager.class) {
                if (singleton == null) {
                    singleton = new RejoAudioManager();
                }
            }
        }
        return singleton;
    }

    public void setContext(Context context )
    {
        this.mContext = context;
    }

    /**
     * 当音频焦点发生变化
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = null;

    /**
     * Leaves mAudioFocusChangeListener null when either check fails; the callback forwards the
     * focus code unchanged and drops it while no listener is set.
     */
    private void initAudioFocusChangeListener() {
        if (!PermissionUtils.isGranted(Manifest.permission.RECORD_AUDIO)) {
            return;
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    if (audioManagerListener != null) {
                        audioManagerListener.audioFocusChange(focusChange);
                    }
                }
            };
        }
    }


    /**
     * 获取音频焦点
     */
    public void requestAudioFocus() {
    }

    public void requestLossAudioFocus() {
    }

    /**
     * 释放焦点
     */
    @SuppressLint("NewApi")
    public void abandonAudioFocus() {

        // Returns without the permission or on old API levels; otherwise passes the stored
        // callback, which is null until initAudioFocusChangeListener has built one.
        if (!PermissionUtils.isGranted(Manifest.permission.RECORD_AUDIO)) {
            return;
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
            return;
        }
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.abandonAudioFocus(mAudioFocusChangeListener);
        }
    }
}
