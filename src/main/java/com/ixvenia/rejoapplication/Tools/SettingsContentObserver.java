/*
 * Watches a content source and, on each change, recomputes the music-stream volume level and
 * stores it in Constants.systemVolumn.
 */
package com.ixvenia.rejoapplication.Tools;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

public class SettingsContentObserver extends ContentObserver {

    Context context;

    public SettingsContentObserver(Context c, Handler handler) {
        super(handler);
        context = c;
    }

    @Override
    public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Constants.systemVolumn = getVolumn();
    }

    //当前音乐音量对应的档位
    public int getVolumn() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volum = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        int min = audio.getStreamMinVolume(AudioManager.STREAM_MUSIC);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The volume range is split into 15 steps and the loop looks for an exact multiple; e.g.
        // min 0 and max 15 give step 1, so volume 7 yields 7, while a volume that is no multiple
        // of step leaves 0.
        int step = (max - min) / 15;
        int result = 0;
        for (int i = 0; i < 20; i++) {
            if (volum == i * step) {
                result = i;
                break;
            }
        }

        return result;
    }
}
