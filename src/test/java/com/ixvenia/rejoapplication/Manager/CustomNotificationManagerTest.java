/*
 * Checks where the control panel appears when the user accepts partner's control request. With
 * carol's chat open, accepting must open a new chat whose sessionId is partner's, with the panel
 * visible. Meanwhile carol gets no notification and her chat shows no panel. After partner ends
 * control, a second accept made while partner's chat is open must start no screen and show the
 * panel in that chat. accept sends the request, taps confirm and returns whatever screen starts
 * next.
 */
package com.ixvenia.rejoapplication.Manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.ixvenia.rejoapplication.ConversationActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.NimRejo.CustomNotification.RejoCustomOperationType;
import com.ixvenia.rejoapplication.NimRejo.CustomNotification.RejoCustomSystemType;
import com.ixvenia.rejoapplication.support.Session;
import com.netease.nimlib.standin.ImServer;
import com.netease.nimlib.standin.StandInPeer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.BackendServer;
import standin.start.Screens;

/** Where an accepted control request shows its panel: only in the requester's chat. */
@RunWith(RobolectricTestRunner.class)
public class CustomNotificationManagerTest {

    private static final int CONTROL = RejoCustomSystemType.CustomSystemTypeControl.getValue();

    @After
    public void tearDown() {
        ImServer.reset();
    }

    @Test
    public void acceptedRequestShowsPanelOnlyInRequestersChat() throws Exception {
        Application app = Screens.prepare();
        String me = Session.signedIn("rejo", false).userId;
        String carolId = BackendServer.registerUser("carol", "carol@mail.example", "carol123");
        Screens.launch();
        Screens.idle(3100);
        // Takes the screen started by the launch, so the Screens.next calls in accept see only
        // screens opened by the control request.
        Screens.next();
        String partnerId = BackendServer.userIdOf("partner");
        StandInPeer partner = new StandInPeer(partnerId, BackendServer.tokenOf(partnerId), "Partner");
        StandInPeer carol = new StandInPeer(carolId, BackendServer.tokenOf(carolId), "Carol");
        Screens.idle(500);

        // accepted while chatting with someone else: the requester's chat opens with the panel
        Activity carolChat = Screens.show(new Intent(app, ConversationActivity.class).putExtra("sessionId", carolId));
        Activity partnerChat = accept(partner, me);
        assertEquals(partnerId, partnerChat.getIntent().getStringExtra("sessionId"));
        assertEquals(View.VISIBLE, partnerChat.findViewById(R.id.chat_control_pannel).getVisibility());
        // An extra second gives any notification to carol time to arrive before the empty check.
        Screens.idle(1000);
        assertTrue(carol.notifications().isEmpty());
        assertTrue(carolChat.findViewById(R.id.chat_control_pannel).getVisibility() != View.VISIBLE);

        // accepted in the requester's open chat: no second chat, the panel shows there
        partner.sendControl(me, CONTROL, RejoCustomOperationType.CustomOperationTypeEnd.getValue(), true);
        Screens.idle(500);
        // After the end notification the panel must be hidden before the second request is made.
        assertTrue(partnerChat.findViewById(R.id.chat_control_pannel).getVisibility() != View.VISIBLE);
        // Null from accept means no second chat was started.
        assertNull(accept(partner, me));
        assertEquals(View.VISIBLE, partnerChat.findViewById(R.id.chat_control_pannel).getVisibility());
    }

    /** The partner (with a toy) asks, the user accepts; the screen the app opened, if any. */
    private static Activity accept(StandInPeer partner, String me) throws Exception {
        partner.sendControl(me, CONTROL, RejoCustomOperationType.CustomOperationTypeReqeust.getValue(), true);
        Screens.idle(300);
        // The next screen is the one opened by the request, and its confirm button accepts.
        Screens.next().findViewById(R.id.btn_confirm).performClick();
        Screens.idle(500);
        return Screens.next();
    }
}
