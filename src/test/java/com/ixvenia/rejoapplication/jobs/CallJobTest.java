package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.ixvenia.rejoapplication.ConversationActivity;
import com.ixvenia.rejoapplication.NERTCAudioCallActivity;
import com.ixvenia.rejoapplication.NERTCVideoCallActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.RejoApplication;
import com.ixvenia.rejoapplication.NimRejo.CustomNotification.RejoCustomOperationType;
import com.ixvenia.rejoapplication.NimRejo.CustomNotification.RejoCustomSystemType;
import com.ixvenia.rejoapplication.support.Session;
import com.netease.nimlib.sdk.avsignalling.constant.ChannelType;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.standin.ImServer;
import com.netease.nimlib.standin.StandInPeer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

import standin.backend.BackendServer;
import standin.start.Screens;

/**
 * Calls with a partner. An audio call from the partner is rejected; a video call is
 * answered, switched to audio, the user takes control of the partner's toy during it, then hangs
 * up. From the chat the user places a video call the partner answers and ends, an audio call the
 * user cancels and one nobody answers (time-out); the chat then shows their call records.
 */
@RunWith(RobolectricTestRunner.class)
public class CallJobTest {

    private String me;
    private StandInPeer partner;

    @After
    public void tearDown() {
        ImServer.reset();
    }

    @Test
    public void incomingAndOutgoingCalls() throws Exception {
        Application app = Screens.prepare();
        me = Session.signedIn("rejo", false).userId;
        // what the privacy consent set up in this process
        ((RejoApplication) app).setupCallkit();
        // the phone's ringtone plays for a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Screens.launch();
        Screens.idle(3100);
        Screens.next();
        String partnerId = BackendServer.userIdOf("partner");
        partner = new StandInPeer(partnerId, BackendServer.tokenOf(partnerId), "Partner");
        Screens.idle(500);

        partner.placeCall(me, ChannelType.AUDIO);
        Activity call = ringing(NERTCAudioCallActivity.class);
        call.findViewById(R.id.reject_button).performClick();
        closed(call);
        assertTrue(partner.callEvents().contains("onRejectByUserId:" + me));

        partner.placeCall(me, ChannelType.VIDEO);
        call = ringing(NERTCVideoCallActivity.class);
        call.findViewById(R.id.accept_button).performClick();
        Screens.idle(1500);
        assertTrue(partner.callEvents().contains("onUserEnter:" + me));
        assertEquals(View.VISIBLE, call.findViewById(R.id.main_view).getVisibility());
        call.findViewById(R.id.switch_audio_btn).performClick();
        Screens.idle(500);
        assertEquals(RejoCustomSystemType.CustomSystemTypeSwitchVoice.getValue(), lastType());
        assertEquals(View.GONE, call.findViewById(R.id.local_video_view).getVisibility());
        assertTrue(partner.callEvents().contains("onCameraAvailable:" + me + ":false"));

        call.findViewById(R.id.apply_control_btn).performClick();
        Screens.idle(300);
        Screens.next();
        assertEquals(RejoCustomSystemType.CustomSystemTypeNetCall.getValue(), lastType());
        partner.sendControl(me, RejoCustomSystemType.CustomSystemTypeNetCall.getValue(),
                RejoCustomOperationType.CustomOperationTypeAccept.getValue(), true);
        Screens.idle(500);
        assertEquals(View.VISIBLE, call.findViewById(R.id.netcall_control_pannel).getVisibility());
        call.findViewById(R.id.menu_icon2).performClick();
        Screens.idle(1000);
        assertEquals(1.0, new JSONObject(last().getContent()).getDouble("RejoCustomCommandValue"), 0);
        Screens.idle(2000);
        call.findViewById(R.id.hand_out_btn).performClick();
        closed(call);
        assertTrue(partner.callEvents().contains("onCallEnd:" + me));

        ConversationActivity chat = (ConversationActivity) Screens.show(
                new Intent(app, ConversationActivity.class).putExtra("sessionId", partnerId));
        chat.findViewById(R.id.chat_menu4).performClick();
        call = ringing(NERTCVideoCallActivity.class);
        partner.acceptCall();
        Screens.idle(2000);
        assertEquals(View.VISIBLE, call.findViewById(R.id.main_view).getVisibility());
        partner.hangup();
        Screens.idle(100);
        assertTrue(Screens.visibleText(call).contains("Your friend hung up"));
        closed(call);

        chat.findViewById(R.id.chat_menu5).performClick();
        call = ringing(NERTCAudioCallActivity.class);
        call.findViewById(R.id.cancel_button).performClick();
        closed(call);
        chat.findViewById(R.id.chat_menu5).performClick();
        call = ringing(NERTCAudioCallActivity.class);
        Screens.idle(30000);
        closed(call);
        assertEquals(2, partner.callEvents().stream().filter(("onCancelByUserId:" + me)::equals).count());

        // the newest rows: the answered video call (2 s), the cancelled and the unanswered audio call
        String shown = Screens.visibleText(chat);
        assertTrue(shown, shown.matches("(?s).*Call duration 00:02\n.*Call duration 00:00\n.*Call duration 00:00\n[^:]*"));
    }

    /** The call screen the app brought up, slid in and ringing with the partner's name. */
    private Activity ringing(Class<?> screen) throws Exception {
        Screens.idle(300);
        Activity call = Screens.next();
        Screens.idle(1000);
        assertEquals(screen, call.getClass());
        assertTrue(Screens.visibleText(call).contains("Partner"));
        return call;
    }

    /** The screen has closed within 3 s (and is destroyed soon after, as on a phone). */
    private void closed(Activity call) {
        for (int i = 0; i < 30; i++) {
            Screens.idle(100);
            Screens.closeFinished();
        }
        assertTrue(call.isDestroyed());
    }

    private CustomNotification last() {
        List<CustomNotification> got = partner.notifications();
        return got.get(got.size() - 1);
    }

    private int lastType() throws Exception {
        return new JSONObject(last().getContent()).getInt("RejoCustomType");
    }
}
