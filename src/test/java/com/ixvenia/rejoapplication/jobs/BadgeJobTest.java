/*
 * Checks the unread and friend-request badge counts end to end. After sign-in and launch, two
 * peers on ImServer leave two texts and one friend request. The test then reads badge numbers out
 * of view trees with badges (which walks them through collect), after using find to reach the chat
 * and contact lists inside the view pager by class. The counts are checked again after the chat is
 * read and the request is agreed. tearDown resets ImServer so the next test starts from a reset
 * server.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.ConversationActivity;
import com.ixvenia.rejoapplication.NewFriendActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.CustomViews.ListView.ContactListView;
import com.ixvenia.rejoapplication.CustomViews.ListView.SectionListView;
import com.ixvenia.rejoapplication.support.Finger;
import com.ixvenia.rejoapplication.support.Session;
import com.netease.nimlib.standin.ImServer;
import com.netease.nimlib.standin.StandInPeer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import q.rorbin.badgeview.QBadgeView;
import standin.backend.BackendServer;
import standin.start.Screens;

/**
 * Unread messages and friend requests are counted for the contacts tab. The tab (and so its
 * tab-bar badge) is hidden by IsGALAKUApp(); its item is tapped in code to bring up the tab, whose
 * segment badges (chats, contacts) and row badges show the counts; reading the chat and agreeing to
 * the request count them down.
 */
@RunWith(RobolectricTestRunner.class)
public class BadgeJobTest {

    /**
     * Runs after every test, even a failing one, so the peers and friendships made here do not
     * reach other test classes in the process.
     */
    @After
    public void tearDown() {
        ImServer.reset();
    }

    @Test
    public void unreadAndRequestsCounted() throws Exception {
        Screens.prepare();
        // The signed-in user's id is the address the peers send to and befriend below.
        String me = Session.signedIn("rejo", false).userId;
        // Carol is registered before launch; partner is only looked up by name, not registered by
        // this test.
        String carolId = BackendServer.registerUser("carol", "carol@mail.example", "carol123");
        Screens.launch();
        // Idling 3.1 s lets the launch screen move on, so the next started screen is the main one.
        Screens.idle(3100);
        Activity main = Screens.next();
        String partnerId = BackendServer.userIdOf("partner");
        StandInPeer partner = new StandInPeer(partnerId, BackendServer.tokenOf(partnerId), "Partner");
        StandInPeer carol = new StandInPeer(carolId, BackendServer.tokenOf(carolId), "Carol");
        Screens.idle(500);
        // Three items are now pending: two texts from partner and Carol's request. The expected
        // counts below follow from these: chats 2, contacts 1.
        partner.addFriendDirectly(me);
        partner.sendText(me, "one");
        partner.sendText(me, "two");
        carol.requestFriend(me, "hi, I am Carol");
        Screens.idle(500);
        // An empty list means no visible badge with a non-zero number exists anywhere under the
        // tab bar.
        assertEquals(List.of(), badges(main.findViewById(R.id.tab_bar)));

        // performClick calls the listener even when the item is not visible, which is how the
        // hidden tab is reached.
        main.findViewById(R.id.tab_item2).performClick();
        Screens.idle(500);
        View segments = main.findViewById(R.id.segment_bar);
        // find returns null when no such list is in the pager, so a layout change shows up here as
        // a NullPointerException.
        RecyclerView chats = find(main.findViewById(R.id.viewPager), SectionListView.class).findViewById(R.id.recycle_view);
        RecyclerView contacts = find(main.findViewById(R.id.viewPager), ContactListView.class).findViewById(R.id.recycle_view);
        // The order follows the view tree: the chats segment holds 2 (two unread texts) and the
        // contacts segment holds 1 (one request).
        assertEquals(List.of(2, 1), badges(segments));
        assertEquals(List.of(2), badges(chats));
        // Only the first contact row is read, and it carries the single pending request.
        assertEquals(List.of(1), badges(contacts.getChildAt(0)));

        Finger.tap(chats.getChildAt(0));
        Activity chat = Screens.next();
        assertTrue(chat instanceof ConversationActivity);
        assertTrue(Screens.visibleText(chat).contains("one\n"));
        chat.findViewById(R.id.navi_left_item).performClick();
        Screens.closeFinished();
        // Opening the chat cleared its two unread texts, so one new text makes the chats count 1
        // while the request still counts 1.
        partner.sendText(me, "three");
        Screens.idle(500);
        assertEquals(List.of(1, 1), badges(segments));

        Finger.tap(contacts.getChildAt(0));
        Activity newFriends = Screens.next();
        assertTrue(newFriends instanceof NewFriendActivity);
        RecyclerView requests = newFriends.findViewById(R.id.recycle_view);
        requests.getChildAt(0).findViewById(R.id.btn_agree).performClick();
        Screens.idle(500);
        // After agreeing, the contacts segment badge is dropped (zero or hidden), leaving only the
        // chats badge of 1.
        assertEquals(List.of(1), badges(segments));
        assertEquals(List.of(), badges(contacts.getChildAt(0)));
    }

    /** The numbers of the badges showing in the view, in view order. */
    private static List<Integer> badges(View view) {
        // Collects depth-first, parents before children. For example, a segment bar whose chats
        // badge shows 2 and whose contacts badge shows 0 yields [2].
        List<Integer> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<Integer> out) {
        // Both INVISIBLE and GONE views end the walk, so badges inside a hidden parent are not
        // counted either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Badges showing 0 are skipped, so a cleared badge and a missing badge look the same to
        // the assertions.
        if (view instanceof QBadgeView && ((QBadgeView) view).getBadgeNumber() != 0) {
            out.add(((QBadgeView) view).getBadgeNumber());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Returns the first match in depth-first pre-order, and the view itself if it already matches.
     * It returns null when nothing in the tree matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
