/*
 * Records voice by holding the voice button with synthetic touch events. A 500 ms hold is refused
 * with a too-short notice that then goes away, while a 2000 ms hold sends one audio message with a
 * duration of 2000. A received 3000 ms audio then plays on tap through AudioPlayer, and its wave
 * image animates while it plays. A second cell rebound to the same message ends on the same last
 * wave frame as the playing row. ShadowMediaPlayer is told that every source lasts 3000 ms, so
 * playback ends at a known time.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvenia.rejoapplication.ConversationActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.CustomViews.ChatCells.ChatVoiceCell;
import com.ixvenia.rejoapplication.DataModels.NimAudioInfo;
import com.ixvenia.rejoapplication.Tools.AudioPlayer;
import com.ixvenia.rejoapplication.support.ChatSteps;
import com.ixvenia.rejoapplication.support.Session;
import com.ixvenia.rejoapplication.support.Ui;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.standin.ImServer;
import com.netease.nimlib.standin.StandInPeer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.start.Screens;

/** A held voice button records and sends (too short is refused); a received voice message plays. */
@RunWith(RobolectricTestRunner.class)
public class ChatVoiceJobTest {

    @After
    public void tearDown() {
        ImServer.reset();
    }

    @Test
    public void recordsSendsAndPlaysVoice() throws Exception {
        Screens.prepare();
        String me = Session.signedIn("rejo", false).userId;
        StandInPeer partner = ChatSteps.partner();
        partner.addFriendDirectly(me);
        ChatSteps.main();
        ConversationActivity chat = ChatSteps.chat(partner.account()).get();
        // The voice button switches the input area to the hold-to-talk container checked just
        // below.
        chat.findViewById(R.id.keyboad_voice_btn).performClick();
        View hold = chat.findViewById(R.id.chat_voice_btn);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.voice_input_container).getVisibility());

        // held for half a second: too short, nothing goes out
        press(hold, 500);
        assertTrue(Screens.visibleText(chat).contains(chat.getString(R.string.Voice_too_short)));
        Screens.idle(1600);
        // The too-short notice is the latest dialog, and it is no longer showing after 1600 ms.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        press(hold, 2000);
        Screens.idle(100);
        assertEquals(1, partner.received().size());
        IMMessage voice = partner.received().get(0);
        assertEquals(MsgTypeEnum.audio, voice.getMsgType());
        // The duration comes from the touch timing, since the up event is stamped 2000 ms after
        // the down event.
        assertEquals(2000, new NimAudioInfo(voice.getAttachment().toJson(false)).duration);

        // the partner's 3 s voice message: a tap plays it, the wave animates until it ends
        File clip = File.createTempFile("voice", ".m4a");
        // The clip holds only a few fixed bytes; playback length comes from the media info
        // provider set next, not from the file.
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '});
        // Every data source gets a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        partner.sendAudio(me, clip, 3000);
        Screens.idle(100);
        List<IMMessage> shown = ChatSteps.messages(chat);
        IMMessage received = shown.get(shown.size() - 1);
        View row = ChatSteps.row(chat, received.getUuid());
        // The received message's length appears in the chat as 3''.
        assertTrue(Screens.visibleText(chat).contains("3''"));
        row.findViewById(R.id.msg_container).performClick();
        assertTrue(AudioPlayer.getInstance().isPlayingForAudioId(received.getUuid()));
        // a cell that showed the silent message, rebound to the playing one, stops with it too
        ChatVoiceCell rebound = Ui.find((ViewGroup) ChatSteps.row(chat, shown.get(shown.size() - 2).getUuid()), ChatVoiceCell.class);
        rebound.updateMessage(received);
        Screens.idle(600);
        // At 600 ms into playback, the playing row's wave shows receiver_voice1.
        assertEquals(R.mipmap.receiver_voice1, frame(row));
        Screens.idle(3000);
        assertFalse(AudioPlayer.getInstance().isPlaying());
        // After 3000 ms more, past the clip's length, playback has stopped and both cells rest on
        // receiver_voice3.
        assertEquals(R.mipmap.receiver_voice3, frame(row));
        assertEquals(R.mipmap.receiver_voice3, frame(rebound));
        Screens.idle(500);
        // The rebound cell is still on that frame 500 ms later, so its animation did not restart.
        assertEquals(R.mipmap.receiver_voice3, frame(rebound));
    }

    /**
     * getCreatedFromResId on the drawable's shadow reports which resource the current wave image
     * was loaded from.
     */
    private static int frame(View row) {
        ImageView wave = row.findViewById(R.id.voice_animated_iv);
        return shadowOf(wave.getDrawable()).getCreatedFromResId();
    }

    /**
     * Sends a down event at now, idles for millis, then sends an up event stamped now+millis. Both
     * events share the same downTime and the point (10,10), so the view sees a single press of
     * exactly that length.
     */
    private static void press(View button, long millis) {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Screens.idle(millis);
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + millis, MotionEvent.ACTION_UP, 10, 10, 0));
    }
}
