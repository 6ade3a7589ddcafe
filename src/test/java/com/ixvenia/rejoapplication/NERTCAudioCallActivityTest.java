/*
 * Drives the app from sign-in to the chat while the partner holds remote control, then has Carol
 * call the partner so the partner is already in a call. Tapping the chat's call entry must first
 * send the partner a notification with the End operation code and hide the control panel. Only
 * then may NERTCAudioCallActivity open, show a busy message and finish by itself. The idle steps
 * give the main looper time between actions, and each Screens.next() takes the screen the app
 * moved to.
 */
package com.ixvenia.rejoapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;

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

import java.util.List;

import standin.backend.BackendServer;
import standin.start.Screens;

/**
 * A call placed from the chat during remote control ends the control first; a callee busy in
 * another call is reported and the call screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class NERTCAudioCallActivityTest {

    @After
    public void tearDown() {
        // ImServer is reset after each test so peers, calls and notifications from one test do not
        // leak into the next.
        ImServer.reset();
    }

    @Test
    public void callDuringControlToBusyPartner() throws Exception {
        Application app = Screens.prepare();
        // This user id is where the partner sends its control request.
        String me = Session.signedIn("rejo", false).userId;
        ((RejoApplication) app).setupCallkit();
        String carolId = BackendServer.registerUser("carol", "carol@mail.example", "carol123");
        Screens.launch();
        Screens.idle(3100);
        Screens.next();
        String partnerId = BackendServer.userIdOf("partner");
        // Each peer signs in with its own backend token, so partner and Carol act as separate
        // clients.
        StandInPeer partner = new StandInPeer(partnerId, BackendServer.tokenOf(partnerId), "Partner");
        StandInPeer carol = new StandInPeer(carolId, BackendServer.tokenOf(carolId), "Carol");
        Screens.idle(500);
        partner.sendControl(me, RejoCustomSystemType.CustomSystemTypeControl.getValue(),
                RejoCustomOperationType.CustomOperationTypeReqeust.getValue(), true);
        Screens.idle(300);
        // The partner's control request brings up a confirm screen; confirming it grants control
        // and leads to the chat.
        Screens.next().findViewById(R.id.btn_confirm).performClick();
        Screens.idle(500);
        Activity chat = Screens.next();
        // Carol calls first and the partner accepts, so the partner is busy when this user calls.
        carol.placeCall(partnerId, ChannelType.AUDIO);
        Screens.idle(300);
        partner.acceptCall();
        Screens.idle(300);

        // chat_menu5 is the entry that opens the call screen.
        chat.findViewById(R.id.chat_menu5).performClick();
        Screens.idle(300);
        List<CustomNotification> got = partner.notifications();
        // Only the newest notification counts: it must carry the End code, so control ends before
        // the call starts.
        JSONObject last = new JSONObject(got.get(got.size() - 1).getContent());
        assertEquals(RejoCustomOperationType.CustomOperationTypeEnd.getValue(), last.getInt("RejoCustomOperation"));
        assertTrue(chat.findViewById(R.id.chat_control_pannel).getVisibility() != View.VISIBLE);
        Activity call = Screens.next();
        assertTrue(call instanceof NERTCAudioCallActivity);
        Screens.idle(1000);
        // The visible text is also the failure message, so a failed check shows what the screen
        // said.
        assertTrue(Screens.visibleText(call), Screens.visibleText(call).contains("busy"));
        Screens.idle(2500);
        // After a further 2500 ms the busy call screen must be finishing without any tap.
        assertTrue(call.isFinishing());
    }
}
