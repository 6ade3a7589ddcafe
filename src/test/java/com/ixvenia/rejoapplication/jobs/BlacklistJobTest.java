/*
 * Checks the blacklist screen reached through the Me tab and Settings. Two users are blocked
 * through FriendService, then the screen's rows are flattened to text by listed and collect and
 * compared as one string. Removing the first entry must drop its row and section header and
 * unblock the user. A message from that user must then be delivered with success status. tearDown
 * resets ImServer between tests.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.BlacklistActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.SettingActivity;
import com.ixvenia.rejoapplication.support.Finger;
import com.ixvenia.rejoapplication.support.Session;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.standin.ImServer;
import com.netease.nimlib.standin.StandInPeer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.BackendServer;
import standin.start.Screens;

/**
 * The blacklist screen from Me → Settings → Blacklist lists the blocked users grouped by
 * the pinyin of their names; removing one lets their messages through again.
 */
@RunWith(RobolectricTestRunner.class)
public class BlacklistJobTest {

    @After
    public void tearDown() {
        ImServer.reset();
    }

    @Test
    public void listAndRemove() throws Exception {
        Screens.prepare();
        String me = Session.signedIn("rejo", false).userId;
        String zhang = BackendServer.registerUser("张三", "zhang@mail.example", "zhang123");
        Activity main = Screens.launch();
        Screens.idle(3100);
        // launch() returns the first screen; after the 3.1 s idle, the main screen is the next
        // started one and replaces it.
        main = Screens.next();
        String partnerId = BackendServer.userIdOf("partner");
        StandInPeer partner = new StandInPeer(partnerId, BackendServer.tokenOf(partnerId), "Partner");
        Screens.idle(500);
        // blocked earlier on this phone
        FriendService friends = NIMClient.getService(FriendService.class);
        // Blocking goes through the IM service directly, so the screen must read the list back
        // from that service.
        friends.addToBlackList(zhang);
        friends.addToBlackList(partnerId);
        Screens.idle(300);

        main.findViewById(R.id.tab_item4).performClick();
        main.findViewById(R.id.menu_setting).performClick();
        Activity settings = Screens.next();
        assertTrue(settings instanceof SettingActivity);
        RecyclerView rows = settings.findViewById(R.id.recycle_view);
        // Adapter position 3 of the settings list is the blacklist entry.
        // findViewHolderForAdapterPosition returns null if that row has not been laid out.
        Finger.tap(rows.findViewHolderForAdapterPosition(3).itemView);
        Activity blacklist = Screens.next();
        assertTrue(blacklist instanceof BlacklistActivity);
        Screens.idle(300);
        // Headers are the uppercased pinyin of each name, so 张三 sorts under ZHANG after P. Each
        // user row adds its name and its Remove button text.
        assertEquals("P\nPartner\nRemove\nZHANG\n张三\nRemove", listed(blacklist));

        RecyclerView list = blacklist.findViewById(R.id.recycle_view);
        // Position 0 is the P header, so position 1 is Partner's row.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cancel_blacklist).performClick();
        Screens.idle(300);
        // With Partner gone, the P header is no longer listed either; only the ZHANG section
        // remains.
        assertEquals("ZHANG\n张三\nRemove", listed(blacklist));
        assertFalse(friends.isInBlackList(partnerId));
        IMMessage hello = partner.sendText(me, "hello again");
        Screens.idle(300);
        // Success status shows the message was no longer held back by the blacklist.
        assertEquals(MsgStatusEnum.success, hello.getStatus());
    }

    /** The texts the list shows, row by row. */
    private static String listed(Activity screen) {
        StringBuilder out = new StringBuilder();
        collect(screen.findViewById(R.id.recycle_view), out);
        // trim drops the newline collect appends after the last text, so expected strings have no
        // trailing separator.
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews, so their labels (such as Remove) are collected too. Empty texts
        // add nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
