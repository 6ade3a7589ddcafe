/*
 * Runs the web-control flow end to end under Robolectric. The user signs in and pairs a toy, and a
 * peer signed in with the partner's account sends a ControlH5 request. The user accepts it, and
 * the peer's commands then set the toy's level until the user ends control from the control
 * screen. Every answer the app sends back is read from the peer's own notification list by
 * lastOperation. ImServer is reset after each test, so its sign-ins and notifications do not reach
 * the next test.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixvenia.rejoapplication.ControlH5Activity;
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
 * A control request from the shared web page (type ControlH5) is accepted and opens
 * ControlH5Activity; the page's commands drive the user's toy until the user ends the control.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlH5JobTest {

    /**
     * The system type sent with every command. Each command in the test carries only this and a
     * level.
     */
    private static final int COMMAND = RejoCustomSystemType.CustomSystemTypeCommand.getValue();

    @After
    public void tearDown() {
        // ImServer is reached through static calls, so its state outlives one test unless it is
        // reset here.
        ImServer.reset();
    }

    @Test
    public void webRequestOpensControlScreen() throws Exception {
        Screens.prepare();
        String me = Session.signedIn("rejo", false).userId;
        Screens.launch();
        Screens.idle(3100);
        // Returns the paired toy, whose level A is the value the page's commands are checked
        // against.
        ToyDevice toy = Pairing.pairNew(Screens.next(), R.id.quit_connect, "GS22", 7);
        Screens.closeFinished();
        // the web page signs in with the partner's account
        String webId = BackendServer.userIdOf("partner");
        // The name "Partner" given here is the one the request prompt quotes at the start of its
        // text.
        StandInPeer web = new StandInPeer(webId, BackendServer.tokenOf(webId), "Partner");
        Screens.idle(500);

        web.sendControl(me, RejoCustomSystemType.CustomSystemTypeControlH5.getValue(),
                RejoCustomOperationType.CustomOperationTypeReqeust.getValue(), false);
        Screens.idle(300);
        Activity ask = Screens.next();
        assertTrue(Screens.visibleText(ask).startsWith("Partner asks to control your device. Accept?"));
        ask.findViewById(R.id.btn_confirm).performClick();
        Screens.idle(500);
        // The accept tap is seen on the peer's side: its newest notification carries the Accept
        // operation.
        assertEquals(RejoCustomOperationType.CustomOperationTypeAccept.getValue(), lastOperation(web));
        Activity h5 = Screens.next();
        assertTrue(h5 instanceof ControlH5Activity);

        // The command level is scaled by 100 on the toy: 0.6 gives 60, and 0.3 gives 30.
        web.sendCommand(me, COMMAND, 0.6);
        Screens.idle(500);
        assertEquals(60, toy.getLevelA());
        web.sendCommand(me, COMMAND, 0.3);
        Screens.idle(500);
        assertEquals(30, toy.getLevelA());

        h5.findViewById(R.id.menu_icon3).performClick();
        Screens.idle(300);
        Screens.next().findViewById(R.id.btn_confirm).performClick();
        Screens.idle(500);
        // Ending control sends End to the peer, finishes the control screen and resets the toy to
        // 0. A later command of 0.8 leaves the toy at 0, so commands sent after the end are not
        // applied.
        assertEquals(RejoCustomOperationType.CustomOperationTypeEnd.getValue(), lastOperation(web));
        assertTrue(h5.isFinishing());
        assertEquals(0, toy.getLevelA());
        web.sendCommand(me, COMMAND, 0.8);
        Screens.idle(500);
        assertEquals(0, toy.getLevelA());
    }

    /**
     * Parses the content of the peer's newest notification as JSON and returns its
     * "RejoCustomOperation" int. At least one notification must have arrived, or get(size - 1)
     * throws.
     */
    private static int lastOperation(StandInPeer web) throws Exception {
        List<CustomNotification> got = web.notifications();
        return new JSONObject(got.get(got.size() - 1).getContent()).getInt("RejoCustomOperation");
    }
}
