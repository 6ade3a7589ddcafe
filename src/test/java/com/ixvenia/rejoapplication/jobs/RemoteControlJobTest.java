/*
 * Plays one long remote-control session between the signed-in user and a partner whose side is
 * driven and observed by StandInPeer over ImServer. Each exchange is checked on both sides. On the
 * app side the checks go through the dialog activities answered by answer() and the chat's control
 * panel. On the partner side they go through partnerGot(), which decodes only the custom
 * notifications received since its previous call. The field seen carries that position from call
 * to call, so calls that drop their result are there only to skip earlier traffic. ImServer is
 * reset after the test so that no session state carries over.
 */
package com.ixvenia.rejoapplication.jobs;

import static com.ixvenia.rejoapplication.NimRejo.CustomNotification.RejoCustomOperationType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ixvenia.rejoapplication.ConversationActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.NimRejo.CustomNotification.RejoCustomOperationType;
import com.ixvenia.rejoapplication.NimRejo.CustomNotification.RejoCustomSystemType;
import com.ixvenia.rejoapplication.support.ModelLists;
import com.ixvenia.rejoapplication.support.Session;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.standin.ImServer;
import com.netease.nimlib.standin.StandInPeer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.backend.BackendServer;
import standin.start.Screens;

/**
 * Remote control with a partner. The partner (with a toy) asks; the user refuses, then
 * accepts and drives the partner's toy from the chat's control panel (Baozou, the slider; asking
 * again meanwhile is refused), and ends; the user asks from the chat and cancels; asks again and the
 * partner refuses; asks once more, the partner accepts and later ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlJobTest {

    /**
     * Custom-type codes for control messages (request, accept, end and so on) and for command
     * messages that carry a drive value. They are compared with RejoCustomType in each
     * notification's JSON.
     */
    private static final int CONTROL = RejoCustomSystemType.CustomSystemTypeControl.getValue();
    private static final int COMMAND = RejoCustomSystemType.CustomSystemTypeCommand.getValue();

    /**
     * Created once the app is running, from the partner's user id and token looked up in
     * BackendServer.
     */
    private StandInPeer partner;
    /**
     * Number of partner notifications already decoded. partnerGot() starts reading after it and
     * then moves it to the end.
     */
    private int seen;

    @After
    public void tearDown() {
        ImServer.reset();
    }

    @Test
    public void askAnswerDriveEnd() throws Exception {
        Screens.prepare();
        String me = Session.signedIn("rejo", false).userId;
        Screens.launch();
        Screens.idle(3100);
        Screens.next();
        String partnerId = BackendServer.userIdOf("partner");
        partner = new StandInPeer(partnerId, BackendServer.tokenOf(partnerId), "Partner");
        Screens.idle(500);

        // The partner sends a control request with the device flag true, and the app answers it
        // with a dialog.
        partner.sendControl(me, CONTROL, CustomOperationTypeReqeust.getValue(), true);
        answer(false, "Partner asks to control your device. Accept?");
        // Refusing sends a single Reject, with no device flag.
        assertEquals(List.of(op(CustomOperationTypeReject)), partnerGot());

        partner.sendControl(me, CONTROL, CustomOperationTypeReqeust.getValue(), true);
        answer(true, "Partner asks to control your device. Accept?");
        // Accepting sends Accept with the device flag false, which the expected string shows as
        // op(...) followed by ",false".
        assertEquals(List.of(op(CustomOperationTypeAccept) + ",false"), partnerGot());
        ConversationActivity chat = (ConversationActivity) Screens.next();
        View pannel = chat.findViewById(R.id.chat_control_pannel);
        assertEquals(View.VISIBLE, pannel.getVisibility());

        // The second menu icon drives at full level: within one second the partner has received
        // the value 1.0.
        chat.findViewById(R.id.menu_icon2).performClick();
        Screens.idle(1000);
        assertTrue(partnerGot().contains("1.0"));
        chat.findViewById(R.id.control_action_cancel).performClick();
        View slider = chat.findViewById(R.id.slider_container);
        // Touch point at the middle of the slider container, taken from its left and top plus half
        // its size. A press and release there is received as 0.5.
        float x = slider.getLeft() + slider.getWidth() / 2f;
        float y = slider.getTop() + slider.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        pannel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        pannel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        Screens.idle(1000);
        assertTrue(partnerGot().contains("0.5"));
        // a model paused, picked again: it plays to the partner; paused and cancelled, the slider drives again
        chat.findViewById(R.id.menu_icon1).performClick();
        ModelLists.pick(chat, R.id.segment_item1, "Pulse");
        chat.findViewById(R.id.pause_btn).performClick();
        chat.findViewById(R.id.menu_icon1).performClick();
        ModelLists.pick(chat, R.id.segment_item1, "Pulse");
        // Throws away what the partner received while the model was paused and picked again, so
        // the next check sees only what plays during the 1500 ms wait.
        partnerGot();
        Screens.idle(1500);
        assertTrue(partnerGot().contains("1.0"));
        chat.findViewById(R.id.pause_btn).performClick();
        chat.findViewById(R.id.control_action_cancel).performClick();
        pannel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        pannel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        Screens.idle(1000);
        assertTrue(partnerGot().contains("0.5"));
        // Asking for control while a session is running is refused with a toast.
        chat.findViewById(R.id.chat_menu3).performClick();
        assertEquals("Remote control is in progress", ShadowToast.getTextOfLatestToast());

        // Ending from the third menu icon asks for confirmation. Confirming sends End and hides
        // the panel.
        chat.findViewById(R.id.menu_icon3).performClick();
        answer(true, "Remote control is in progress. End it?");
        assertEquals(List.of(op(CustomOperationTypeEnd)), partnerGot());
        assertEquals(View.INVISIBLE, pannel.getVisibility());

        chat.findViewById(R.id.chat_menu3).performClick();
        answer(true, "Waiting for Partner to answer your control request…");
        // Confirming the waiting dialog withdraws the request, so the partner sees Request with
        // device false and then Cancel.
        assertEquals(List.of(op(CustomOperationTypeReqeust) + ",false", op(CustomOperationTypeCancel)), partnerGot());

        chat.findViewById(R.id.chat_menu3).performClick();
        Screens.idle(300);
        Activity waiting = Screens.next();
        // This time the waiting screen stays open until the partner's Reject closes it and leaves
        // a tip in the chat history.
        partner.sendControl(me, CONTROL, CustomOperationTypeReject.getValue(), true);
        Screens.idle(300);
        assertTrue(waiting.isFinishing());
        assertEquals("Partner declined your control request", lastTip(partnerId));

        chat.findViewById(R.id.chat_menu3).performClick();
        Screens.idle(300);
        waiting = Screens.next();
        // Drops the new Request, so the check after Accept sees only the drive value.
        partnerGot();
        partner.sendControl(me, CONTROL, CustomOperationTypeAccept.getValue(), true);
        Screens.idle(1000);
        assertTrue(waiting.isFinishing());
        assertEquals(View.VISIBLE, pannel.getVisibility());
        // the slider still shows 0.5: that is what the partner's toy gets
        assertTrue(partnerGot().contains("0.5"));
        // An End sent by the partner hides the panel and leaves its own tip.
        partner.sendControl(me, CONTROL, CustomOperationTypeEnd.getValue(), true);
        Screens.idle(500);
        assertEquals(View.INVISIBLE, pannel.getVisibility());
        assertEquals("Partner ended the remote control", lastTip(partnerId));
    }

    private static String lastTip(String partnerId) {
        // Reads the content of the newest P2P message with the partner, which is where the tips
        // checked above are found.
        return NIMClient.getService(MsgService.class).queryLastMessage(partnerId, SessionTypeEnum.P2P).getContent();
    }

    /** The dialog the app brings up, its text checked, answered with its confirm or cancel button. */
    private void answer(boolean confirm, String text) throws Exception {
        // Waits 300 ms for the dialog activity, then checks that its visible text starts with
        // text, using the whole text as the failure message. After the click it waits 500 ms for
        // the answer to go out.
        Screens.idle(300);
        Activity dialog = Screens.next();
        assertTrue(Screens.visibleText(dialog), Screens.visibleText(dialog).startsWith(text));
        dialog.findViewById(confirm ? R.id.btn_confirm : R.id.btn_cancel).performClick();
        Screens.idle(500);
    }

    private static String op(RejoCustomOperationType type) {
        // Builds the "type:operation" string that partnerGot() produces for control messages
        // without a device flag.
        return CONTROL + ":" + type.getValue();
    }

    /** What reached the partner since the last look: "type:operation[,device]" or a command's value. */
    private List<String> partnerGot() throws Exception {
        List<String> got = new ArrayList<>();
        List<CustomNotification> all = partner.notifications();
        // Decodes only the notifications from index seen onward, one string each.
        for (CustomNotification n : all.subList(seen, all.size())) {
            JSONObject json = new JSONObject(n.getContent());
            // A command becomes the string form of its double value, for example "0.5" or "1.0",
            // which is what the contains checks look for.
            if (json.getInt("RejoCustomType") == COMMAND) {
                got.add(String.valueOf(json.getDouble("RejoCustomCommandValue")));
            } else {
                // Any other message becomes "type:operation", with ",true" or ",false" appended
                // only when the RejoCustomDevice key is present.
                got.add(json.getInt("RejoCustomType") + ":" + json.getInt("RejoCustomOperation")
                        + (json.has("RejoCustomDevice") ? "," + json.getBoolean("RejoCustomDevice") : ""));
            }
        }
        // Moving seen to the end makes the next call return only newer notifications. An empty
        // list means nothing new arrived.
        seen = all.size();
        return got;
    }
}
