package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.ConversationActivity;
import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.NimRejo.CustomNotification.RejoCustomOperationType;
import com.ixvenia.rejoapplication.NimRejo.CustomNotification.RejoCustomSystemType;
import com.ixvenia.rejoapplication.support.ChatSteps;
import com.ixvenia.rejoapplication.support.Session;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.standin.ImServer;
import com.netease.nimlib.standin.StandInPeer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import standin.start.Screens;

/** Chat opens from the contacts tab's recents and contacts and from a control request; history pulls older pages. */
@RunWith(RobolectricTestRunner.class)
public class ChatOpenJobTest {

    @After
    public void tearDown() {
        ImServer.reset();
    }

    @Test
    public void opensChatWithHistoryAndPullsOlder() throws Exception {
        Screens.prepare();
        String me = Session.signedIn("rejo", false).userId;
        StandInPeer partner = ChatSteps.partner();
        partner.addFriendDirectly(me);
        for (int i = 1; i <= 13; i++) {
            partner.sendText(me, "line " + i);
        }
        Screens.idle(10);
        MainActivity main = ChatSteps.main();
        // tab_item2 brings up the pager that holds both the recent chats and the contacts lists.
        main.findViewById(R.id.tab_item2).performClick();
        Screens.idle(100);

        // recent chats: the partner's row with the last line opens the chat, the last 11 lines shown
        ViewGroup pager = main.findViewById(R.id.viewPager);
        // Page 0 of that pager is recent chats; its first row is the partner's, showing the last
        // line.
        RecyclerView recents = pager.getChildAt(0).findViewById(R.id.recycle_view);
        assertTrue(Screens.visibleText(main).contains("line 13"));
        ChatSteps.tap(recents.getChildAt(0));
        ActivityController<ConversationActivity> opened = ChatSteps.next();
        ConversationActivity chat = opened.get();
        assertTrue(Screens.visibleText(chat).contains("partner"));
        // Once the chat is open, the unread total across all sessions must be zero.
        assertEquals(0, NIMClient.getService(MsgService.class).getTotalUnreadCount());
        List<String> shown = ChatSteps.texts(chat);
        assertEquals(11, shown.size());
        assertEquals("line 3", shown.get(0));
        assertEquals("line 13", shown.get(10));

        // pulled down at the top: the two older lines come in above
        chat.getRecyclerView().scrollToPosition(0);
        Screens.idle(10);
        // ChatSteps.pull triggers the refresh on swipeRefrensh while the list sits at its first
        // row.
        ChatSteps.pull(chat.findViewById(R.id.swipeRefrensh));
        shown = ChatSteps.texts(chat);
        // The 11 shown lines plus the 2 older ones make 13, with the oldest at index 0.
        assertEquals(13, shown.size());
        assertEquals("line 1", shown.get(0));
        ChatSteps.close(opened);

        // contacts: the friend's row opens the same chat
        main.findViewById(R.id.contact).performClick();
        Screens.idle(100);
        // Page 1 holds the contacts, and the partner is taken as its last visible row.
        RecyclerView contacts = pager.getChildAt(1).findViewById(R.id.recycle_view);
        ChatSteps.tap(contacts.getChildAt(contacts.getChildCount() - 1));
        opened = ChatSteps.next();
        // The sessionId extra identifies the chat and must be the partner's account.
        assertEquals(partner.account(), opened.get().getIntent().getStringExtra("sessionId"));
        // no control running: the system back key closes the chat
        opened.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        opened.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(opened.get().isFinishing());
        ChatSteps.close(opened);

        // a control request: accepting it opens the requester's chat
        partner.sendControl(me, RejoCustomSystemType.CustomSystemTypeControl.getValue(),
                RejoCustomOperationType.CustomOperationTypeReqeust.getValue(), false);
        Screens.idle(10);
        // Screens.next gives the activity started for the request, whose text must include the
        // partner's name.
        Activity dialog = Screens.next();
        assertTrue(Screens.visibleText(dialog).contains("partner"));
        dialog.findViewById(R.id.btn_confirm).performClick();
        Screens.idle(300);
        opened = ChatSteps.next();
        assertEquals(partner.account(), opened.get().getIntent().getStringExtra("sessionId"));
        // A chat opened through the request shows the same first page of 11 lines.
        assertEquals(11, ChatSteps.texts(opened.get()).size());
    }
}
