/*
 * Tests the long-press menu on chat bubbles in one run. Copy puts a received text on the
 * clipboard. Delete removes the user's own line on this side only. Revoke removes a line on both
 * sides. Forward sends a received text and a received model message to a second friend chosen in a
 * picker. Messages are seeded before the chat opens, so the shown order is the partner's text, the
 * model, "my line", then "oops", and later indices and counts depend on that order. The chat is
 * closed and reopened between steps to check that deletes and revokes last. texts maps a message
 * list to its contents.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.ConversationActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.NimRejo.Custom.CustomAttachment;
import com.ixvenia.rejoapplication.support.ChatSteps;
import com.ixvenia.rejoapplication.support.Session;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.standin.ImServer;
import com.netease.nimlib.standin.StandInPeer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.start.Screens;

/** A long press on a message copies, deletes, forwards to another friend or revokes it. */
@RunWith(RobolectricTestRunner.class)
public class ChatLongPressJobTest {

    @After
    public void tearDown() {
        // Clears ImServer after each test, pass or fail.
        ImServer.reset();
    }

    @Test
    public void copiesDeletesForwardsAndRevokes() throws Exception {
        Context app = Screens.prepare();
        String me = Session.signedIn("rejo", false).userId;
        StandInPeer partner = ChatSteps.partner();
        // A second friend with its own account, token and display name; the forward picker later
        // finds this friend by display name.
        StandInPeer carol = new StandInPeer("30001", "carol-token", "Carol");
        Screens.idle(10);
        partner.addFriendDirectly(me);
        carol.addFriendDirectly(me);
        ChatSteps.main();
        partner.sendText(me, "hello there");
        File tune = File.createTempFile("tune", ".db");
        Files.write(tune.toPath(), new byte[]{7, 7, 7});
        CustomAttachment model = new CustomAttachment();
        // The model's JSON content; its name field is what the forward step reads back through
        // ModelInfo.
        model.content = "{\"name\":\"Waves\",\"fileName\":\"waves.db\",\"duration\":5,\"modelId\":\"w1\",\"createdTime\":1}";
        // The attachment points at the three-byte temp file, both through setPath and through
        // filePath.
        model.setPath(tune.getAbsolutePath());
        model.filePath = tune.getAbsolutePath();
        partner.sendCustom(me, "model", model);
        Screens.idle(10);
        // the partner's file stays on the partner's phone
        tune.delete();
        ActivityController<ConversationActivity> opened = ChatSteps.chat(partner.account());
        ConversationActivity chat = opened.get();
        EditText input = chat.findViewById(R.id.chat_edit_text);
        // Both lines are sent by this user after the two received messages, which gives the
        // four-row order used below.
        for (String line : new String[]{"my line", "oops"}) {
            input.setText(line);
            chat.findViewById(R.id.chat_send_btn).performClick();
        }
        Screens.idle(100);
        List<IMMessage> shown = ChatSteps.messages(chat);
        IMMessage hello = shown.get(0);
        IMMessage waves = shown.get(1);
        IMMessage mine = shown.get(2);
        IMMessage oops = shown.get(3);

        ChatSteps.choose(ChatSteps.bubble(chat, hello.getUuid()), R.id.chat_cell_copy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip's first item must be exactly the received text, and a toast confirms the copy.
        assertEquals("hello there", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.Content_copied), ShadowToast.getTextOfLatestToast());

        // delete, a message with a later one below it: gone here only, the rows below move up
        ChatSteps.choose(ChatSteps.bubble(chat, mine.getUuid()), R.id.chat_cell_delete);
        Screens.idle(100);
        // Four rows minus the deleted one leaves three.
        assertEquals(3, ChatSteps.messages(chat).size());
        assertFalse(ChatSteps.texts(chat).contains("my line"));
        // The partner's history still holds the line, which shows the delete is local.
        assertTrue(texts(partner.history(me)).contains("my line"));

        // revoke: gone on both sides
        ChatSteps.choose(ChatSteps.bubble(chat, oops.getUuid()), R.id.chat_cell_revoke);
        Screens.idle(100);
        assertEquals(app.getString(R.string.Revoke_done), ShadowToast.getTextOfLatestToast());
        // The partner gets exactly one revoke, and it is for the "oops" line.
        assertEquals(1, partner.revoked().size());
        assertEquals("oops", partner.revoked().get(0).getContent());
        assertFalse(ChatSteps.texts(chat).contains("oops"));
        assertFalse(texts(partner.history(me)).contains("oops"));
        // Three rows minus the revoked one leaves two: the partner's text and the model.
        assertEquals(2, ChatSteps.messages(chat).size());
        ChatSteps.close(opened);
        opened = ChatSteps.chat(partner.account());
        chat = opened.get();
        // After a reopen there are still two rows, so the delete and the revoke outlast the
        // activity.
        assertEquals(2, ChatSteps.messages(chat).size());

        // forward the partner's line to Carol, picked among the friends
        ChatSteps.choose(ChatSteps.bubble(chat, hello.getUuid()), R.id.chat_cell_transfer);
        // ChatSteps.next gives the activity started by the forward action, which is the friend
        // picker.
        ActivityController<Activity> picker = ChatSteps.next();
        RecyclerView friends = picker.get().findViewById(R.id.recycle_view);
        Screens.idle(10);
        // The target is picked by its display name, not by its row position.
        ChatSteps.tap(ChatSteps.withText(friends, "Carol"));
        // The picker's result goes back to the chat through ChatSteps.answer before the forward is
        // checked.
        ChatSteps.answer(chat, picker);
        Screens.idle(100);
        assertEquals(1, carol.received().size());
        assertEquals("hello there", carol.received().get(0).getContent());
        // The forwarded copy comes from this user's account, not from the original sender.
        assertEquals(me, carol.received().get(0).getFromAccount());
        assertEquals(app.getString(R.string.Foward_message_success), ShadowToast.getTextOfLatestToast());
        // the open chat keeps its newest message
        ChatSteps.close(opened);
        opened = ChatSteps.chat(partner.account());
        chat = opened.get();
        assertEquals(2, ChatSteps.messages(chat).size());
        // The count stays at two and the last row is still the model, so the forwarded copy does
        // not appear in this conversation.
        assertEquals(waves.getUuid(), ChatSteps.messages(chat).get(1).getUuid());

        // the partner's model forwarded too: Carol gets it with the address to load its file from
        ChatSteps.choose(ChatSteps.bubble(chat, waves.getUuid()), R.id.chat_cell_transfer);
        picker = ChatSteps.next();
        Screens.idle(10);
        ChatSteps.tap(ChatSteps.withText(picker.get().findViewById(R.id.recycle_view), "Carol"));
        ChatSteps.answer(chat, picker);
        Screens.idle(100);
        assertEquals(2, carol.received().size());
        // Index 1 is the second delivery to the second friend; its JSON content is read back
        // through ModelInfo.
        CustomAttachment forwarded = (CustomAttachment) carol.received().get(1).getAttachment();
        assertEquals("Waves", new ModelInfo(forwarded.content).name);
        // The forward reuses the original message's uploadURL. That URL must be set, because the
        // local file was deleted before the chat opened.
        assertEquals(((CustomAttachment) waves.getAttachment()).uploadURL, forwarded.uploadURL);
        assertTrue(forwarded.uploadURL != null);
    }

    /**
     * Collects getContent of each message in order; an empty input list gives an empty result.
     */
    private static List<String> texts(List<IMMessage> messages) {
        List<String> out = new java.util.ArrayList<>();
        for (IMMessage message : messages) {
            out.add(message.getContent());
        }
        return out;
    }
}
