/*
 * Keeps a single MediaPlayer for chat voice messages in a process-wide singleton, where
 * mediaPlayer and playingAudioId are the shared state saying what is playing. startPlayAudio stops
 * the previous message first, chooses a local file or the url, and prepares asynchronously. The
 * listeners act only while their player is still the current one, so callbacks from a replaced or
 * released player are ignored. stop clears the state before releasing, and announces a stop only
 * when a message was actually set as playing.
 */
package com.ixvenia.rejoapplication.Tools;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvenia.rejoapplication.DataModels.NimAudioInfo;

import java.io.File;

/**
 * Plays one chat voice message at a time. Each start and stop is told to the chat cells with the
 * local broadcast kPlayAudioEventNotification: "audioId" (String) and "eventType" (int, 1 started,
 * 0 stopped).
 */
public class AudioPlayer {

    private static final String kPlayAudioEventNotification = "kPlayAudioEventNotification";
    private static final int kEventStop = 0;
    private static final int kEventStart = 1;

    /**
     * Created lazily under the class lock.
     */
    private static AudioPlayer instance;

    /**
     * The application context from the last startPlayAudio, so broadcasts still go out after the
     * calling screen is gone; while it is null, sendEvent sends nothing.
     */
    private Context mContext;
    private MediaPlayer mediaPlayer;
    private String playingAudioId;

    private AudioPlayer() {
    }

    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    // true from startPlayAudio until the message ends, fails or is stopped
    public boolean isPlaying() {
        return playingAudioId != null;
    }

    public boolean isPlayingForAudioId(String audioId) {
        // A null audioId is never playing, because playingAudioId is checked before equals.
        return playingAudioId != null && playingAudioId.equals(audioId);
    }

    /**
     * Stops any message that is playing and plays this one: the downloaded file when it is there,
     * otherwise its url.
     */
    public void startPlayAudio(Context context, NimAudioInfo audioInfo) {
        stop();
        // stop has already run, so even a call with no usable audio ends the current message.
        if (audioInfo == null || audioInfo.audioId == null) {
            return;
        }
        // Set before sendEvent is first called here, which needs it.
        mContext = context.getApplicationContext();
        String source = getSource(audioInfo);
        if (source == null) {
            return;
        }
        final String audioId = audioInfo.audioId;
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        // State and the start event come before preparation, so a cell shows playing while the
        // file or url loads; any failure later sends the matching stop.
        playingAudioId = audioId;
        sendEvent(audioId, kEventStart);
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            player.setDataSource(source);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // After a newer startPlayAudio or a stop, mediaPlayer no longer points at this
                    // player, so a late prepare does not start it.
                    if (mp == mediaPlayer) {
                        mp.start();
                    }
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mp == mediaPlayer) {
                        stop();
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (mp == mediaPlayer) {
                        stop();
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            stop();
        }
    }

    public void stop() {
        // The fields are copied and cleared first, so isPlaying and the guarded callbacks see the
        // stopped state at once and a repeated stop does nothing more.
        MediaPlayer player = mediaPlayer;
        String audioId = playingAudioId;
        mediaPlayer = null;
        playingAudioId = null;
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                // not prepared yet
            }
            player.release();
        }
        if (audioId != null) {
            sendEvent(audioId, kEventStop);
        }
    }

    private String getSource(NimAudioInfo audioInfo) {
        // The local file is used only when a file name is set and the file exists; otherwise the
        // url, which may be null, and then startPlayAudio returns with no start event.
        if (audioInfo.fileName != null) {
            String path = audioInfo.getPath();
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return audioInfo.url;
    }

    private void sendEvent(String audioId, int eventType) {
        if (mContext == null) {
            return;
        }
        Intent intent = new Intent(kPlayAudioEventNotification);
        intent.putExtra("audioId", audioId);
        intent.putExtra("eventType", eventType);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
