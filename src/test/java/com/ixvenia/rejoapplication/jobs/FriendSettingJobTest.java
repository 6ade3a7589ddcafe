/*
 * Exercises the friend settings screen opened from a chat. A peer signed in with the partner's
 * account becomes a friend directly and sends "hello", so the chat has a last message. Each switch
 * tap is checked against the switch's shown state and then against FriendService or the "setting"
 * preferences. Clearing history is cancelled once and confirmed once. Blacklisting then closes the
 * chat, and the partner's next message fails. cell maps the four setting rows to adapter
 * positions, and closesChat hands the settings result back to the chat.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.ConversationActivity;
import com.ixvenia.rejoapplication.FriendSettingActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.support.Session;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.standin.ImServer;
import com.netease.nimlib.standin.StandInPeer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.backend.BackendServer;
import standin.start.Screens;

/**
 * Friend settings from the chat's settings button: do not disturb on and off, pin on top
 * and unpin, clear the history (cancelled first; confirmed, the chat closes), then blacklist the
 * partner (the chat closes, the partner's messages are refused).
 */
@RunWith(RobolectricTestRunner.class)
public class FriendSettingJobTest {

    /**
     * Set at the start of the test and read by openChat, which builds its intent from app and
     * partnerId.
     */
    private Application app;
    private String partnerId;

    @After
    public void tearDown() {
        // ImServer's state is static, so it is reset after every test.
        ImServer.reset();
    }

    @Test
    public void muteTopClearBlacklist() throws Exception {
        app = Screens.prepare();
        String me = Session.signedIn("rejo", false).userId;
        Screens.launch();
        Screens.idle(3100);
        // Takes the screen started after launch without using it, so that later Screens.next calls
        // reach the chat's screens.
        Screens.next();
        partnerId = BackendServer.userIdOf("partner");
        StandInPeer partner = new StandInPeer(partnerId, BackendServer.tokenOf(partnerId), "Partner");
        Screens.idle(300);
        // The direct friend add and the "hello" give the chat a friend and a last message to check
        // against.
        partner.addFriendDirectly(me);
        partner.sendText(me, "hello");
        Screens.idle(500);
        FriendService friends = NIMClient.getService(FriendService.class);

        ConversationActivity chat = openChat();
        Activity settings = openSettings(chat);
        // Row 1 is do not disturb: switching it on turns message notification off for the partner,
        // and switching it off turns it back on.
        tap(settings, 1, true);
        assertFalse(friends.isNeedMessageNotify(partnerId));
        tap(settings, 1, false);
        assertTrue(friends.isNeedMessageNotify(partnerId));
        tap(settings, 2, true);
        // Pinning stores the partner's id under "top_account". Unpinning stores an empty string
        // rather than removing the key, which is why the check expects "" and not the null
        // default.
        assertEquals(partnerId, app.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("top_account", null));
        tap(settings, 2, false);
        assertEquals("", app.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("top_account", null));

        // Row 3 is clear history. Cancelling the confirmation must leave "hello" as the last
        // message.
        cell(settings, 3).performClick();
        Screens.idle(300);
        Screens.next().findViewById(R.id.btn_cancel).performClick();
        Screens.idle(300);
        assertEquals("hello", NIMClient.getService(MsgService.class).queryLastMessage(partnerId, SessionTypeEnum.P2P).getContent());
        cell(settings, 3).performClick();
        Screens.idle(300);
        Activity confirm = Screens.next();
        assertEquals("Clear the chat history with this friend?", Screens.visibleText(confirm).split("\n")[0]);
        confirm.findViewById(R.id.btn_confirm).performClick();
        Screens.idle(300);
        assertNull(NIMClient.getService(MsgService.class).queryLastMessage(partnerId, SessionTypeEnum.P2P));
        // After the history is cleared, 2100 ms passes before the settings screen is expected to
        // be finishing.
        Screens.idle(2100);
        assertTrue(closesChat(settings, chat));

        chat = openChat();
        settings = openSettings(chat);
        // Row 0 is blacklist. Switching it on puts the partner on the blacklist and closes the
        // chat.
        tap(settings, 0, true);
        assertTrue(friends.isInBlackList(partnerId));
        assertTrue(closesChat(settings, chat));
        IMMessage refused = partner.sendText(me, "still there?");
        Screens.idle(300);
        // Once the partner is blacklisted, their message ends with the fail status.
        assertEquals(MsgStatusEnum.fail, refused.getStatus());
    }

    /** The chat as a row of the (hidden) contacts tab opens it. */
    private ConversationActivity openChat() throws Exception {
        // Opens the chat straight from an intent whose "sessionId" extra is the partner's id.
        return (ConversationActivity) Screens.show(new Intent(app, ConversationActivity.class).putExtra("sessionId", partnerId));
    }

    private Activity openSettings(Activity chat) throws Exception {
        // The chat's right navigation item opens the friend settings screen.
        chat.findViewById(R.id.navi_right_item).performClick();
        Activity settings = Screens.next();
        assertTrue(settings instanceof FriendSettingActivity);
        return settings;
    }

    /** The list's row at this adapter position (the groups' empty headers count). */
    private static android.view.View cell(Activity settings, int row) {
        RecyclerView list = settings.findViewById(R.id.recycle_view);
        // Setting rows 0 to 3 map to adapter positions 1, 3, 4 and 6, skipping the group headers
        // at 0, 2 and 5. A row outside 0 to 3 throws, and so does a position the list has not laid
        // out, because its holder is then null.
        int[] positions = {1, 3, 4, 6};
        return list.findViewHolderForAdapterPosition(positions[row]).itemView;
    }

    /** A finger tap on the row's switch; it then shows the stored state. */
    private static void tap(Activity settings, int row, boolean shownAfter) {
        Switch toggle = cell(settings, row).findViewById(R.id.switch_id);
        // The pressed state is set around the click the way a finger touch would set it.
        toggle.setPressed(true);
        toggle.performClick();
        toggle.setPressed(false);
        Screens.idle(300);
        // The row is looked up again after the 300 ms, so the check reads the switch the list
        // shows at that point rather than the one that was tapped.
        assertEquals(shownAfter, ((Switch) cell(settings, row).findViewById(R.id.switch_id)).isChecked());
    }

    /** The settings screen finished with RESULT_OK; handed back to the chat, it closes too. */
    private static boolean closesChat(Activity settings, Activity chat) {
        ShadowActivity shadow = shadowOf(settings);
        assertTrue(settings.isFinishing());
        // Hands the settings result to the chat through the settings intent. Screens.closeFinished
        // then runs before the chat's finishing state is reported.
        shadowOf(chat).receiveResult(settings.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        Screens.closeFinished();
        return chat.isFinishing();
    }
}
