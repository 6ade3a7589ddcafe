/*
 * Launches the app signed in and has two peers, partner and the newly registered carol, add the
 * user as a friend. Message notify is then turned off for partner. Two texts from partner must
 * leave the badge of the first segment_bar item at 0, while one text from carol must raise it to
 * 1. chatsBadge reads that badge by searching the first segment's view tree, and the @After hook
 * resets ImServer.
 */
package com.ixvenia.rejoapplication;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.ixvenia.rejoapplication.support.Session;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.standin.ImServer;
import com.netease.nimlib.standin.StandInPeer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import q.rorbin.badgeview.QBadgeView;
import standin.backend.BackendServer;
import standin.start.Screens;

/** Messages from a friend set to "do not disturb" are not counted in the chats badge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityBadgeTest {

    @After
    public void tearDown() {
        ImServer.reset();
    }

    @Test
    public void mutedFriendNotCounted() throws Exception {
        Screens.prepare();
        String me = Session.signedIn("rejo", false).userId;
        String carolId = BackendServer.registerUser("carol", "carol@mail.example", "carol123");
        Screens.launch();
        Screens.idle(3100);
        // The screen that starts after the launch is the one used below for the tab tap and the
        // badge lookups.
        Activity main = Screens.next();
        String partnerId = BackendServer.userIdOf("partner");
        StandInPeer partner = new StandInPeer(partnerId, BackendServer.tokenOf(partnerId), "Partner");
        StandInPeer carol = new StandInPeer(carolId, BackendServer.tokenOf(carolId), "Carol");
        Screens.idle(300);
        partner.addFriendDirectly(me);
        carol.addFriendDirectly(me);
        // This is the user's own setting on partner. It is made before any message, so both of
        // partner's texts arrive already muted.
        NIMClient.getService(FriendService.class).setMessageNotify(partnerId, false);
        // the contacts tab is hidden (IsGALAKUApp); its item is tapped in code
        main.findViewById(R.id.tab_item2).performClick();
        Screens.idle(300);

        partner.sendText(me, "one");
        partner.sendText(me, "two");
        Screens.idle(300);
        // A badge that is absent and a badge that is hidden both read as 0 here.
        assertEquals(0, chatsBadge(main));
        carol.sendText(me, "hello");
        Screens.idle(300);
        assertEquals(1, chatsBadge(main));
    }

    private static int chatsBadge(Activity main) {
        ViewGroup segments = main.findViewById(R.id.segment_bar);
        QBadgeView badge = find(segments.getChildAt(0));
        // Returns 0 when no QBadgeView exists under the first segment or when it is not visible;
        // otherwise returns its number.
        return badge == null || badge.getVisibility() != View.VISIBLE ? 0 : badge.getBadgeNumber();
    }

    /**
     * Searches depth first and returns the first QBadgeView met in child order, or null when the
     * tree holds none.
     */
    private static QBadgeView find(View view) {
        if (view instanceof QBadgeView) {
            return (QBadgeView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                QBadgeView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
