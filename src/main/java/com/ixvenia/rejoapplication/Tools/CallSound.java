/*
 * Plays the waiting sounds of a call, holding at most one MediaPlayer for the incoming ringtone
 * and one ToneGenerator for the outgoing ring-back. Each play method calls stop first, so
 * switching between them or calling one twice never leaves an older sound running. Uses the
 * application context, so an instance may outlive the screen that made it.
 */
package com.ixvenia.rejoapplication.Tools;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;

/**
 * Sounds of a call that is not answered yet: the phone's ringtone for the callee, the ring-back
 * tone for the caller. Both repeat until stop().
 */
public class CallSound {

    private final Context mContext;
    private MediaPlayer ringPlayer;
    private ToneGenerator toneGenerator;

    public CallSound(Context context) {
        this.mContext = context.getApplicationContext();
    }

    // incoming call
    public void playReceiverRing() {
        stop();
        // The ringtone the user chose, then the system default; with neither, the call stays
        // silent.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE);
        if (uri == null) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        if (uri == null) {
            return;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(mContext, uri);
            player.setLooping(true);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The player starts only if it is still the held one when preparation ends.
                    if (mp == ringPlayer) {
                        mp.start();
                    }
                }
            });
            // Held before prepareAsync, so the prepared check matches it and stop can release it
            // while it is still preparing.
            ringPlayer = player;
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // A player that failed setup is released here and not kept.
            player.release();
            ringPlayer = null;
        }
    }

    // outgoing call, waiting for the other side
    public void playSenderRing() {
        stop();
        try {
            // ToneGenerator volume runs from 0 to 100, here 80 on the voice call stream.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
            toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
        } catch (RuntimeException e) {
            e.printStackTrace();
            toneGenerator = null;
        }
    }

    public void stop() {
        if (ringPlayer != null) {
            try {
                ringPlayer.stop();
            } catch (IllegalStateException e) {
                // not prepared yet
            }
            ringPlayer.release();
            ringPlayer = null;
        }
        if (toneGenerator != null) {
            toneGenerator.stopTone();
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
