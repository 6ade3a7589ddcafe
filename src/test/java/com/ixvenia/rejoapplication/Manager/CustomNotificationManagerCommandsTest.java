/*
 * Launches the app signed in, pairs a GS22 toy and accepts a control request from partner, which
 * shows the chat's control panel. Partner's 0.5 command must set level A to 50. Carol's command
 * and her control request must both be dropped: she gets a reject, and no screen opens. After
 * partner ends control, a later 0.7 command must leave level A at 0. lastOperation reads the
 * operation code of the newest notification a peer received, and ImServer is reset after the test.
 */
package com.ixvenia.rejoapplication.Manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;

import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.NimRejo.CustomNotification.RejoCustomOperationType;
import com.ixvenia.rejoapplication.NimRejo.CustomNotification.RejoCustomSystemType;
import com.ixvenia.rejoapplication.support.Pairing;
import com.ixvenia.rejoapplication.support.Session;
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
import standin.toy.ToyDevice;

/**
 * Commands reach the toy only from the account in control: another user's commands are ignored and
 * their request is turned down as busy; once the control ended, a late command does not drive it.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomNotificationManagerCommandsTest {

    /**
     * These values come from the app's own enum, so the peers' notifications use the same codes
     * the app checks.
     */
    private static final int CONTROL = RejoCustomSystemType.CustomSystemTypeControl.getValue();
    private static final int COMMAND = RejoCustomSystemType.CustomSystemTypeCommand.getValue();

    @After
    public void tearDown() {
        ImServer.reset();
    }

    @Test
    public void onlyTheControllerDrivesTheToy() throws Exception {
        Screens.prepare();
        String me = Session.signedIn("rejo", false).userId;
        String carolId = BackendServer.registerUser("carol", "carol@mail.example", "carol123");
        Screens.launch();
        Screens.idle(3100);
        ToyDevice toy = Pairing.pairNew(Screens.next(), R.id.quit_connect, "GS22", 7);
        Screens.closeFinished();
        String partnerId = BackendServer.userIdOf("partner");
        StandInPeer partner = new StandInPeer(partnerId, BackendServer.tokenOf(partnerId), "Partner");
        StandInPeer carol = new StandInPeer(carolId, BackendServer.tokenOf(carolId), "Carol");
        Screens.idle(500);
        partner.sendControl(me, CONTROL, RejoCustomOperationType.CustomOperationTypeReqeust.getValue(), false);
        Screens.idle(300);
        // The confirm button belongs to the screen opened by partner's request; tapping it accepts
        // control.
        Screens.next().findViewById(R.id.btn_confirm).performClick();
        Screens.idle(500);
        Activity chat = Screens.next();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_control_pannel).getVisibility());

        partner.sendCommand(me, COMMAND, 0.5);
        Screens.idle(300);
        // 0.5 is scaled to 50 on level A.
        assertEquals(50, toy.getLevelA());
        carol.sendCommand(me, COMMAND, 0.9);
        Screens.idle(300);
        // Carol's 0.9 would have given 90; the unchanged 50 shows her command was ignored.
        assertEquals(50, toy.getLevelA());
        carol.sendControl(me, CONTROL, RejoCustomOperationType.CustomOperationTypeReqeust.getValue(), true);
        Screens.idle(300);
        // Null means carol's request opened no screen for the user to answer.
        assertNull(Screens.next());
        assertEquals(RejoCustomOperationType.CustomOperationTypeReject.getValue(), lastOperation(carol));

        partner.sendControl(me, CONTROL, RejoCustomOperationType.CustomOperationTypeEnd.getValue(), false);
        Screens.idle(300);
        partner.sendCommand(me, COMMAND, 0.7);
        Screens.idle(300);
        // Expects 0, rather than 70 or the earlier 50, once partner has ended control.
        assertEquals(0, toy.getLevelA());
    }

    private static int lastOperation(StandInPeer peer) throws Exception {
        List<CustomNotification> got = peer.notifications();
        // Takes the last notification the peer received; an empty list fails with an index error.
        // The operation code is read from its JSON content.
        return new JSONObject(got.get(got.size() - 1).getContent()).getInt("RejoCustomOperation");
    }
}
