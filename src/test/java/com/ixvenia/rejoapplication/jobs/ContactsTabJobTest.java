package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.AddFriendActivity;
import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.NewFriendActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.RequestFriendActivity;
import com.ixvenia.rejoapplication.CustomViews.ListView.ContactListView;
import com.ixvenia.rejoapplication.CustomViews.ListView.SectionListView;
import com.ixvenia.rejoapplication.Fragments.RemoteFragment;
import com.ixvenia.rejoapplication.NimRejo.Event.OnlineStateCode;
import com.ixvenia.rejoapplication.NimRejo.Event.OnlineStateEventConfig;
import com.ixvenia.rejoapplication.support.Finger;
import com.ixvenia.rejoapplication.support.Session;
import com.ixvenia.rejoapplication.support.Ui;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.event.EventSubscribeService;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.msg.model.SystemMessage;
import com.netease.nimlib.standin.ImServer;
import com.netease.nimlib.standin.StandInPeer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.backend.BackendServer;
import standin.start.Screens;

/**
 * The contacts tab (RemoteFragment), hidden by IsGALAKUApp(), created directly in Main as
 * its tab would: recent chats of friends (the pinned one first, previews by type, online states),
 * contacts grouped by pinyin, add a friend (search, request), new friends (agree).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabJobTest {

    @After
    public void tearDown() {
        ImServer.reset();
    }

    @Test
    public void contactsTabParts() throws Exception {
        Context app = Screens.prepare();
        String me = Session.signedIn("rejo", false).userId;
        StandInPeer partner = peer("partner", "Partner");
        // registerUser's result goes to peer, which takes an all-digit string as a user id and any
        // other string as a name to look up.
        StandInPeer zhang = peer(BackendServer.registerUser("张三", "zhang@mail.example", "zhang123"), "张三");
        StandInPeer dave = peer(BackendServer.registerUser("dave", "dave@mail.example", "dave1234"), "dave");
        StandInPeer carol = peer(BackendServer.registerUser("carol", "carol@mail.example", "carol123"), "carol");
        Screens.idle(100);
        partner.addFriendDirectly(me);
        zhang.addFriendDirectly(me);
        // pinned earlier in the friend settings
        app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("top_account", zhang.account()).commit();
        Screens.launch();
        // 3.1 s of idle comes before Screens.next, which must then return Main or the cast throws
        // ClassCastException.
        Screens.idle(3100);
        MainActivity main = (MainActivity) Screens.next();
        Screens.idle(500);
        // Only the partner publishes an online state, so only its row should get the online icon.
        partner.service(EventSubscribeService.class).publishEvent(
                OnlineStateEventConfig.buildOnlineStateEvent(1, OnlineStateCode.Online.getValue(), true, false, 604800));
        partner.sendText(me, "hello");
        File picture = File.createTempFile("picture", ".jpg");
        Files.write(picture.toPath(), new byte[] {1, 2, 3});
        zhang.sendImage(me, picture);
        // dave is not yet a friend, and his chat must not be listed.
        dave.sendText(me, "a stranger writes");
        Screens.idle(500);

        RemoteFragment tab = showRemoteTab(main);
        RecyclerView chats = find(tab.getView(), SectionListView.class).findViewById(R.id.recycle_view);
        RecyclerView contacts = find(tab.getView(), ContactListView.class).findViewById(R.id.recycle_view);
        // Two chats, zhang's and partner's; dave's message adds no row.
        assertEquals(2, chats.getAdapter().getItemCount());
        // An image message previews as "[Image]".
        assertEquals("张三|[Image]", rowText(chats.getChildAt(0), R.id.user_name, R.id.msg_content));
        assertEquals("Partner|hello", rowText(chats.getChildAt(1), R.id.user_name, R.id.msg_content));
        // The icon is compared by the resource it was created from: zhang published no state and
        // shows offline.
        assertEquals(R.mipmap.offline, icon(chats.getChildAt(0)));
        assertEquals(R.mipmap.friend_on_line, icon(chats.getChildAt(1)));
        // Section letters come before their names, and "张三" falls under Z.
        assertEquals("New friends|P|Partner|Z|张三", texts(contacts));

        tab.getView().findViewById(R.id.navi_right_item).performClick();
        Activity search = Screens.next();
        assertTrue(search instanceof AddFriendActivity);
        search.findViewById(R.id.navi_right_item).performClick();
        // Searching with the field empty only shows this toast.
        assertEquals("Please enter the friend's user name or email", ShadowToast.getTextOfLatestToast());
        ((EditText) search.findViewById(R.id.edit_text)).setText("dave");
        search.findViewById(R.id.navi_right_item).performClick();
        RecyclerView found = search.findViewById(R.id.recycle_view);
        // Waits up to 10 s for the backend search to return exactly one row, dave's.
        assertTrue(Screens.waitFor(() -> found.getChildCount() == 1
                && "dave".equals(((TextView) found.getChildAt(0).findViewById(R.id.user_name)).getText().toString()), 10000));
        found.getChildAt(0).performClick();
        Activity request = Screens.next();
        assertTrue(request instanceof RequestFriendActivity);
        request.findViewById(R.id.navi_right_item).performClick();
        Screens.idle(300);
        List<SystemMessage> toDave = dave.systemMessages();
        // The request's text is read from the last system message dave received.
        assertEquals("I am rejo and would like to add you as a friend", toDave.get(toDave.size() - 1).getContent());
        // Sending the request finishes both the request screen and the search screen.
        assertTrue(search.isFinishing() && request.isFinishing());
        dave.answerFriendRequest(me, true);

        carol.requestFriend(me, "hi, I am carol");
        Screens.idle(500);
        // Row 0 of the contacts list is the New friends entry.
        Finger.tap(contacts.getChildAt(0));
        Activity newFriends = Screens.next();
        assertTrue(newFriends instanceof NewFriendActivity);
        RecyclerView requests = newFriends.findViewById(R.id.recycle_view);
        // carol's row shows her name and the message she sent with the request.
        assertEquals("carol|hi, I am carol", rowText(requests.getChildAt(0), R.id.user_name, R.id.user_msg));
        requests.getChildAt(0).findViewById(R.id.btn_agree).performClick();
        Screens.idle(500);
        // the rows on screen: the two new friends joined the groups
        assertTrue(texts(contacts), texts(contacts).startsWith("New friends|C|carol|D|dave|P|Partner|Z"));
    }

    @Test
    public void deleteTakesTheLongPressedChatAfterTheListResorts() throws Exception {
        Screens.prepare();
        String me = Session.signedIn("rejo", false).userId;
        StandInPeer partner = peer("partner", "Partner");
        StandInPeer erin = peer(BackendServer.registerUser("erin", "erin@mail.example", "erin1234"), "erin");
        Screens.idle(100);
        partner.addFriendDirectly(me);
        erin.addFriendDirectly(me);
        erin.sendText(me, "from erin");
        partner.sendText(me, "from partner");
        Screens.launch();
        Screens.idle(3100);
        MainActivity main = (MainActivity) Screens.next();
        Screens.idle(500);
        RemoteFragment tab = showRemoteTab(main);
        RecyclerView chats = find(tab.getView(), SectionListView.class).findViewById(R.id.recycle_view);
        // partner wrote last, so its chat is on top before the long press.
        assertEquals("Partner|from partner", rowText(chats.getChildAt(0), R.id.user_name, R.id.msg_content));

        // the partner's chat long-pressed; erin writes while the menu is open and moves to the top
        chats.getChildAt(0).performLongClick();
        // erin's new message arrives while the long-press menu is open.
        erin.sendText(me, "erin again");
        Screens.idle(500);
        // The list has resorted: row 0 is now erin, not the partner who was pressed.
        assertEquals("erin|erin again", rowText(chats.getChildAt(0), R.id.user_name, R.id.msg_content));
        Ui.popupItem("Delete");
        Screens.idle(100);
        // the other chat stays on screen
        assertEquals(1, chats.getAdapter().getItemCount());
        // Asks the IM service for recent contacts, and the callback collects their ids.
        List<String> left = new ArrayList<>();
        NIMClient.getService(MsgService.class).queryRecentContacts(MsgTypeEnum.tip).setCallback(
                new RequestCallbackWrapper<List<RecentContact>>() {
                    @Override
                    public void onResult(int code, List<RecentContact> recents, Throwable e) {
                        for (RecentContact recent : recents) {
                            left.add(recent.getContactId());
                        }
                    }
                });
        // A short idle lets the callback run before the ids are checked.
        Screens.idle(10);
        // Only erin's chat is left, so Delete removed the partner's chat, the one that was
        // long-pressed.
        assertEquals(Collections.singletonList(erin.account()), left);
    }

    /** Main's contacts tab, shown in its second container as the tab bar would. */
    private static RemoteFragment showRemoteTab(MainActivity main) {
        RemoteFragment tab = new RemoteFragment();
        // commitNow attaches the fragment at once, so its view exists when the caller reads it.
        main.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container2, tab, "remote_fragment_tag").commitNow();
        // Hiding container 1 and showing container 2 stands in for tapping the tab.
        main.findViewById(R.id.fragment_container1).setVisibility(View.GONE);
        main.findViewById(R.id.fragment_container2).setVisibility(View.VISIBLE);
        Screens.idle(500);
        return tab;
    }

    private static StandInPeer peer(String nameOrId, String name) {
        // An all-digit string is taken as a user id; anything else, such as "partner", is looked
        // up by name.
        String id = nameOrId.matches("\\d+") ? nameOrId : BackendServer.userIdOf(nameOrId);
        return new StandInPeer(id, BackendServer.tokenOf(id), name);
    }

    /**
     * Joins the texts of the given views with "|"; for example, user_name and msg_content give
     * "Partner|hello".
     */
    private static String rowText(View row, int... ids) {
        StringBuilder out = new StringBuilder();
        for (int id : ids) {
            // The separator is added only before the second and later texts.
            out.append(out.length() > 0 ? "|" : "").append(((TextView) row.findViewById(id)).getText());
        }
        return out.toString();
    }

    private static int icon(View row) {
        // The shadow reports which resource the state icon was made from, for comparison with
        // R.mipmap ids.
        return shadowOf(((ImageView) row.findViewById(R.id.state_logo)).getDrawable()).getCreatedFromResId();
    }

    /** The list's texts in row order. */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        // substring(1) drops the leading "|"; if no text was found, out is empty and this throws
        // StringIndexOutOfBoundsException.
        return out.substring(1);
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not visible is skipped with its whole subtree, so hidden headers or rows
        // add nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so no "||" appears.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('|').append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Depth-first search that returns the first view of the type, the root included, or null when
     * none matches.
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
