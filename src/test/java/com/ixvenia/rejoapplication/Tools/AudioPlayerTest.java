/*
 * Makes every media source last 2000 ms and records each play-event broadcast as
 * audioId:eventType. Two voice messages then play back to back on the shared AudioPlayer. Starting
 * b must stop a, so only b plays, and after 2100 ms b has ended by itself. A message with no URL
 * does not play and sends no event, so the list holds a start and a stop for a, then for b.
 */
package com.ixvenia.rejoapplication.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvenia.rejoapplication.DataModels.NimAudioInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.start.Screens;

/** Voice messages play one at a time, and the chat cells hear every start and stop. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    @Test
    public void secondMessageStopsFirstAndEndsByItself() {
        Context app = RuntimeEnvironment.getApplication();
        // Every source reports a 2000 ms length, so playback ends inside the 2100 ms idle below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<String> events = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 marks a broadcast that has no eventType.
                events.add(intent.getStringExtra("audioId") + ":" + intent.getIntExtra("eventType", -1));
            }
        }, new IntentFilter("kPlayAudioEventNotification"));
        AudioPlayer player = AudioPlayer.getInstance();

        player.startPlayAudio(app, voice("a", "http://files.example/nos/a.aac"));
        player.startPlayAudio(app, voice("b", "http://files.example/nos/b.aac"));
        assertTrue(player.isPlayingForAudioId("b"));
        assertFalse(player.isPlayingForAudioId("a"));
        // 2100 ms passes b's 2000 ms length, so b must have ended on its own.
        Screens.idle(2100);
        assertFalse(player.isPlaying());

        // With a null URL nothing plays and no event is broadcast, which the final list checks.
        player.startPlayAudio(app, voice("c", null));
        assertFalse(player.isPlaying());
        assertEquals(Arrays.asList("a:1", "a:0", "b:1", "b:0"), events);
    }

    private static NimAudioInfo voice(String id, String url) {
        NimAudioInfo info = new NimAudioInfo();
        info.audioId = id;
        info.url = url;
        return info;
    }
}
