/*
 * Tests text input in one chat. An empty send only shows a toast, and text mixed with emoji from
 * the panel is edited and then sent. Lines from the partner appear in the chat. Once the partner
 * blacklists the user, a send fails, its row is marked failed and it is never delivered, even
 * after the block is lifted. The partner's received count is checked throughout and stays at two
 * after the first two sends.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.ConversationActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.support.ChatSteps;
import com.ixvenia.rejoapplication.support.Session;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.standin.ImServer;
import com.netease.nimlib.standin.StandInPeer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.start.Screens;

/** Text and emoji go to the partner and the partner's lines come in; a blacklisted send gets the local tip. */
@RunWith(RobolectricTestRunner.class)
public class ChatTextJobTest {

    @After
    public void tearDown() {
        ImServer.reset();
    }

    @Test
    public void sendsTextAndEmojiReceivesAndTipsWhenBlocked() throws Exception {
        Screens.prepare();
        String me = Session.signedIn("rejo", false).userId;
        StandInPeer partner = ChatSteps.partner();
        partner.addFriendDirectly(me);
        ChatSteps.main();
        ActivityController<ConversationActivity> opened = ChatSteps.chat(partner.account());
        ConversationActivity chat = opened.get();
        EditText input = chat.findViewById(R.id.chat_edit_text);
        View send = chat.findViewById(R.id.chat_send_btn);

        send.performClick();
        // With empty input the send only shows a toast, and the later count of two shows nothing
        // reached the partner.
        assertEquals(chat.getString(R.string.Cant_send_empty_message), ShadowToast.getTextOfLatestToast());

        // text, two emoji picked from the panel, the last one deleted again
        input.setText("hello ");
        // The cursor goes to the end so emoji are inserted after the text.
        input.setSelection(input.length());
        chat.findViewById(R.id.keyboad_emotion_btn).performClick();
        RecyclerView emotions = chat.getChatEmotionView().findViewById(R.id.recycle_view);
        Screens.idle(10);
        emotions.getChildAt(0).performClick();
        // The first two emoji cells are tapped, and each adds one emoji written as a UTF-16
        // surrogate pair.
        emotions.getChildAt(1).performClick();
        assertEquals("hello \ud83d\ude00\ud83d\ude01", input.getText().toString());
        // Delete removes the whole last emoji, both chars of its pair, leaving only the first one
        // before the send.
        chat.findViewById(R.id.emotion_del_btn).performClick();
        send.performClick();
        input.setText("second");
        send.performClick();
        Screens.idle(100);
        assertEquals(2, partner.received().size());
        assertEquals("hello \ud83d\ude00", partner.received().get(0).getContent());
        assertEquals("second", partner.received().get(1).getContent());
        // Each send empties the input box.
        assertEquals("", input.getText().toString());

        partner.sendText(me, "hi back");
        Screens.idle(100);
        assertTrue(Screens.visibleText(chat).contains("hi back"));

        // the partner blacklists this user: the send fails and a local tip says why
        partner.service(FriendService.class).addToBlackList(me);
        input.setText("are you there");
        send.performClick();
        Screens.idle(100);
        List<IMMessage> shown = ChatSteps.messages(chat);
        View row = ChatSteps.row(chat, shown.get(shown.size() - 1).getUuid());
        // The newest row shows its failed mark, and the partner's count is still two.
        assertEquals(View.VISIBLE, row.findViewById(R.id.failed_logo).getVisibility());
        assertEquals(2, partner.received().size());
        ChatSteps.close(opened);

        // unblocked again: reopening shows the tip, and the refused line is not sent again
        partner.service(FriendService.class).removeFromBlackList(me);

        // After reopening, the stored tip text and the refused line both show, and the unchanged
        // count of two shows the line was not sent again.
        opened = ChatSteps.chat(partner.account());
        Screens.idle(100);
        String text = Screens.visibleText(opened.get());
        assertTrue(text.contains(chat.getString(R.string.Send_message_failed_because_of_reject_by_friend)));
        assertTrue(text.contains("are you there"));
        assertEquals(2, partner.received().size());
    }
}
