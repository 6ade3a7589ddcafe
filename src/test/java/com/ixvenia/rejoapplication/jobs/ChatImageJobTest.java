/*
 * Drives one conversation under Robolectric. The signed-in user picks two generated files as
 * gallery images, and the partner must receive them as two image messages whose uploaded bytes
 * match those files. Then a picture sent by the partner opens in a dialog, and a tap on it closes
 * the dialog. The gallery activity is only checked to have started; the pick itself is delivered
 * by calling the result listener held in PictureSelectionConfig, so the chat's menu clicks must
 * come first. The helpers build the test files, read an image message's upload back and find the
 * viewer's first ImageView.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.ixvenia.rejoapplication.ConversationActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.DataModels.NimImageInfo;
import com.ixvenia.rejoapplication.support.ChatSteps;
import com.ixvenia.rejoapplication.support.Session;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.standin.ImServer;
import com.netease.nimlib.standin.StandInPeer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.start.Screens;

/**
 * Images picked in the gallery go to the partner; a received image opens full screen.
 * The gallery screen is the served PictureSelector's own; the test picks as its confirm does, through
 * the result listener the app handed it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatImageJobTest {

    @After
    public void tearDown() {
        // JUnit runs this after every test, even a failing one, so ImServer state left by this
        // test is cleared before the next.
        ImServer.reset();
    }

    @Test
    public void sendsPickedImagesAndViewsReceivedOne() throws Exception {
        Screens.prepare();
        String me = Session.signedIn("rejo", false).userId;
        StandInPeer partner = ChatSteps.partner();
        partner.addFriendDirectly(me);
        ChatSteps.main();
        // ChatSteps.chat returns an ActivityController, and get() gives the ConversationActivity
        // opened on the partner's account.
        ConversationActivity chat = ChatSteps.chat(partner.account()).get();

        chat.findViewById(R.id.keyboad_add_btn).performClick();
        // The add button shows the extra menu, and chat_menu1 starts the picker, which Robolectric
        // records as the next started activity.
        chat.findViewById(R.id.chat_menu1).performClick();
        Intent gallery = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Only the package prefix is checked, so any activity class of the picture library passes.
        assertTrue(gallery.getComponent().getClassName().startsWith("com.luck.picture.lib."));

        // Different seeds give different contents, so each download can be matched to its own
        // file.
        File first = picture("beach.jpg", 1);
        File second = picture("cat.png", 2);
        List<LocalMedia> picked = new ArrayList<>();
        for (File file : new File[]{first, second}) {
            LocalMedia media = new LocalMedia();
            media.setRealPath(file.getAbsolutePath());
            picked.add(media);
        }
        // The picker's confirm would call this static listener; it holds whatever the chat set
        // when it launched the picker.
        PictureSelectionConfig.listener.onResult(picked);
        Screens.idle(400);
        assertEquals(2, partner.received().size());
        assertEquals(MsgTypeEnum.image, partner.received().get(0).getMsgType());
        // Order is kept: the first received message must carry the first picked file's bytes, and
        // the second message the second file's.
        assertArrayEquals(Files.readAllBytes(first.toPath()), download(partner.received().get(0)));
        assertArrayEquals(Files.readAllBytes(second.toPath()), download(partner.received().get(1)));

        // the partner's picture: a tap opens it full screen, a tap there closes it
        partner.sendImage(me, picture("sunset.jpg", 3));
        Screens.idle(100);
        List<IMMessage> shown = ChatSteps.messages(chat);
        // Two sent images plus the partner's one make three messages, so index 2 is the received
        // picture.
        assertEquals(3, shown.size());
        View bubble = ChatSteps.bubble(chat, shown.get(2).getUuid());
        bubble.performClick();
        // getLatestDialog returns the most recently created dialog, which here is the full-screen
        // viewer opened by the tap.
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        Screens.idle(100);
        // After the viewer has had time to lay out, its first ImageView is tapped, and that tap
        // must dismiss the dialog.
        View page = firstImage(viewer.getWindow().getDecorView());
        page.performClick();
        assertFalse(viewer.isShowing());
    }

    /**
     * Writes a 64-byte file with this name into the app cache dir, replacing any earlier file of
     * the same name. Byte i is seed*31+i cut to a byte: seed 1 gives 31 to 94, and seed 3 runs 93
     * to 156, where the tail wraps negative (156 becomes -100).
     */
    private static File picture(String name, int seed) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        byte[] bytes = new byte[64];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (seed * 31 + i);
        }
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static byte[] download(IMMessage message) throws Exception {
        // Parses the attachment's JSON into NimImageInfo to get the image URL, then reads the
        // whole stream; try-with-resources closes it even when the read fails.
        String url = new NimImageInfo(message.getAttachment().toJson(false)).getImageUrl();
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Depth-first search in child order. It returns the view itself if that view is an ImageView,
     * otherwise the first match in its subtree, or null when there is none.
     */
    private static View firstImage(View view) {
        if (view instanceof android.widget.ImageView) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = firstImage(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
