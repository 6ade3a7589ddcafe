/*
 * Builds a ten-message history between the signed-in user and a partner, then checks how
 * ConversationListAdapter shows it in ConversationActivity. The history alternates incoming and
 * outgoing text, audio and image messages, then an incoming model, an outgoing alarm, a call from
 * the partner that is cancelled, and a local tip. The checks cover three adapter items per
 * message, cell class and avatar side by type and direction in both looks chosen by Session.chose,
 * binding with null partner info, and which long-press menu items each message offers. ImServer is
 * reset after each test.
 */
package com.ixvenia.rejoapplication.Adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.ConversationActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.CustomViews.ChatCells.ChatAlramCell;
import com.ixvenia.rejoapplication.CustomViews.ChatCells.ChatImageCell;
import com.ixvenia.rejoapplication.CustomViews.ChatCells.ChatModelCell;
import com.ixvenia.rejoapplication.CustomViews.ChatCells.ChatNetcallCell;
import com.ixvenia.rejoapplication.CustomViews.ChatCells.ChatVoiceCell;
import com.ixvenia.rejoapplication.DataModels.AlramInfo;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.NimRejo.Custom.CustomAttachment;
import com.ixvenia.rejoapplication.support.ChatSteps;
import com.ixvenia.rejoapplication.support.Session;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.avsignalling.constant.ChannelType;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomMessageConfig;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.standin.ImServer;
import com.netease.nimlib.standin.StandInPeer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.start.Screens;

/** The chat list: one group (time, message, footer) per message, the cell and side by type and direction, the long-press menu. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListAdapterTest {

    /**
     * The chat partner; the history is sent from it and each test opens the chat by its account.
     */
    private StandInPeer partner;

    @Before
    public void history() throws Exception {
        Screens.prepare();
        String me = Session.signedIn("rejo", false).userId;
        partner = ChatSteps.partner();
        // Makes the two users friends without a request step.
        partner.addFriendDirectly(me);
        ChatSteps.main();
        // One small temp file serves as content for the audio, image and custom messages.
        File file = File.createTempFile("media", ".m4a");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        MsgService mine = NIMClient.getService(MsgService.class);
        partner.sendText(me, "hi");
        // The order of sends fixes the order shown: even indices 0, 2, 4 and 6 come from the
        // partner, the odd ones from me.
        mine.sendMessage(MessageBuilder.createTextMessage(partner.account(), SessionTypeEnum.P2P, "hello"), false);
        partner.sendAudio(me, file, 2000);
        // 3000 ms is what produces the "3''" label checked at index 3.
        mine.sendMessage(MessageBuilder.createAudioMessage(partner.account(), SessionTypeEnum.P2P, file, 3000), false);
        partner.sendImage(me, file);
        mine.sendMessage(MessageBuilder.createImageMessage(partner.account(), SessionTypeEnum.P2P, file, "a.jpg"), false);
        // custom(0, ...) builds a model attachment and custom(1, ...) an alarm attachment.
        partner.sendCustom(me, "model", custom(0, file));
        mine.sendMessage(MessageBuilder.createCustomMessage(partner.account(), SessionTypeEnum.P2P, "alarm", custom(1, file), new CustomMessageConfig()), false);
        // The call rings through 100 ms of idle time and is then cancelled, which leaves a netcall
        // message at index 8.
        partner.placeCall(me, ChannelType.AUDIO);
        Screens.idle(100);
        partner.cancelCall();
        IMMessage tip = MessageBuilder.createTipMessage(partner.account(), SessionTypeEnum.P2P);
        tip.setContent("a tip");
        // The tip is inserted only locally and becomes the tenth message, index 9.
        mine.insertLocalMessage(tip, partner.account());
        Screens.idle(100);
    }

    @After
    public void tearDown() {
        ImServer.reset();
    }

    @Test
    public void eachMessageGetsItsCellOnItsSideInBothLooks() throws Exception {
        // Runs every check once for each look chosen by Session.chose.
        for (boolean male : new boolean[]{false, true}) {
            Session.chose(male);
            ConversationActivity chat = ChatSteps.chat(partner.account()).get();
            List<IMMessage> shown = ChatSteps.messages(chat);
            assertEquals(10, shown.size());
            // 30 adapter items for 10 messages, since each message has a time item, its own item
            // and a footer.
            assertEquals(30, chat.getRecyclerView().getAdapter().getItemCount());
            // Expected cell class for each message index; the tip's slot is null because tips are
            // checked separately.
            Class<?>[] cells = {TextView.class, TextView.class, ChatVoiceCell.class, ChatVoiceCell.class, ChatImageCell.class,
                    ChatImageCell.class, ChatModelCell.class, ChatAlramCell.class, ChatNetcallCell.class, null};
            for (int i = 0; i < shown.size(); i++) {
                IMMessage message = shown.get(i);
                // i * 3 is the time item of message i; for example message 2 starts at item 6.
                View time = ChatSteps.at(chat.getRecyclerView(), i * 3);
                assertFalse(((TextView) time.findViewById(R.id.chat_time)).getText().toString().isEmpty());
                View row = ChatSteps.row(chat, message.getUuid());
                // Tips have no avatar and are checked by their text alone, so the loop skips the
                // cell and side checks for them.
                if (message.getMsgType() == MsgTypeEnum.tip) {
                    assertEquals("a tip", ((TextView) row.findViewById(R.id.chat_tip)).getText().toString());
                    assertNull(row.findViewById(R.id.user_head));
                    continue;
                }
                assertTrue(message.getMsgType() + " " + male, cells[i].isInstance(cell(row, message)));
                // The avatar is on the left when its x in the window is smaller than the bubble's;
                // that must hold exactly for incoming messages.
                boolean avatarLeft = x(row.findViewById(R.id.user_head)) < x(row.findViewById(R.id.msg_container));
                assertEquals(message.getMsgType() + " " + male, message.getDirect() == MsgDirectionEnum.In, avatarLeft);
            }
            assertEquals("hi", ((TextView) ChatSteps.row(chat, shown.get(0).getUuid()).findViewById(R.id.chat_content_text)).getText());
            assertEquals("3''", ((TextView) ChatSteps.row(chat, shown.get(3).getUuid()).findViewById(R.id.chat_content_text)).getText());
            // The outgoing alarm at index 7 keeps its avatar visible.
            assertEquals(View.VISIBLE, ChatSteps.row(chat, shown.get(7).getUuid()).findViewById(R.id.user_head).getVisibility());
        }
    }

    @Test
    public void incomingMessagesBindWithoutThePartnersInfo() throws Exception {
        // ConversationActivity hands on null when the partner's info isn't cached (its title shows Visitor)
        ConversationActivity chat = ChatSteps.chat(partner.account()).get();
        ConversationListAdapter adapter = (ConversationListAdapter) chat.getRecyclerView().getAdapter();
        // Null partner info followed by rebinding the same messages reproduces the uncached case
        // named above.
        adapter.updateUserInfo(null);
        adapter.updateMessages(adapter.getMessages());
        Screens.idle(10);
        IMMessage first = ChatSteps.messages(chat).get(0);
        assertEquals("hi", ((TextView) ChatSteps.row(chat, first.getUuid()).findViewById(R.id.chat_content_text)).getText());
    }

    @Test
    public void longPressOffersRevokeOnlyOnOwnMessagesAndNothingOnTips() throws Exception {
        ConversationActivity chat = ChatSteps.chat(partner.account()).get();
        List<IMMessage> shown = ChatSteps.messages(chat);
        List<List<Integer>> menus = new ArrayList<>();
        // Only the first nine messages are long-pressed; the tip at index 9 is checked by
        // long-clickability instead.
        for (IMMessage message : shown.subList(0, 9)) {
            menus.add(menu(ChatSteps.bubble(chat, message.getUuid())));
        }
        int copy = R.id.chat_cell_copy, delete = R.id.chat_cell_delete, forward = R.id.chat_cell_transfer, revoke = R.id.chat_cell_revoke;
        // Incoming text offers copy, delete and forward; the outgoing text at index 1 adds revoke.
        assertEquals(Arrays.asList(copy, delete, forward), menus.get(0));
        assertEquals(Arrays.asList(copy, delete, forward, revoke), menus.get(1));
        // Indices 2 to 7 are the audio, image and custom pairs: none offers copy, and only the
        // odd, outgoing one offers revoke.
        for (int i = 2; i < 8; i += 2) {
            assertEquals(Arrays.asList(delete, forward), menus.get(i));
            assertEquals(Arrays.asList(delete, forward, revoke), menus.get(i + 1));
        }
        // The call message at index 8 offers only delete.
        assertEquals(Arrays.asList(delete), menus.get(8));
        View tipRow = ChatSteps.row(chat, shown.get(9).getUuid());
        assertFalse(tipRow.isLongClickable());
    }

    private static List<Integer> menu(View bubble) {
        // The long press opens a PopupWindow; idle lets it show before it is read.
        bubble.performLongClick();
        Screens.idle(10);
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's ListView is found by searching its view tree for the class.
        ListView list = (ListView) find(popup.getContentView(), ListView.class);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a MenuItem; its id is what the assertions compare.
            ids.add(((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId());
        }
        // Dismissed so the next long press's popup becomes the latest one.
        popup.dismiss();
        return ids;
    }

    private static View cell(View row, IMMessage message) {
        // Picks the view whose class cells[] expects: text, audio and netcall messages have their
        // own cell ids, other types are checked on the bubble container.
        switch (message.getMsgType()) {
            case text:
                return row.findViewById(R.id.chat_content_text);
            case audio:
                return row.findViewById(R.id.audio_cell);
            case nrtc_netcall:
                return row.findViewById(R.id.netcall_cell);
            default:
                return row.findViewById(R.id.msg_container);
        }
    }

    /**
     * Horizontal position in the window, used only to compare two views of one row.
     */
    private static int x(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[0];
    }

    /**
     * Depth-first search that returns the first view of the given type, or null when the tree
     * holds none.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static CustomAttachment custom(int type, File file) {
        CustomAttachment attachment = new CustomAttachment();
        attachment.attachType = type;
        // Type 0 wraps a ModelInfo as JSON content, any other type an AlramInfo.
        if (type == 0) {
            ModelInfo model = new ModelInfo();
            model.name = "Waves";
            model.fileName = "waves.db";
            model.modelId = "m1";
            attachment.content = model.toJsonString();
        } else {
            AlramInfo alarm = new AlramInfo();
            alarm.alramId = "1700000000001";
            alarm.name = "Morning";
            alarm.fileName = "tune.db";
            attachment.content = alarm.toJsonString();
        }
        // Both the attachment's path and its filePath field point at the temp file.
        attachment.setPath(file.getAbsolutePath());
        attachment.filePath = file.getAbsolutePath();
        return attachment;
    }
}
