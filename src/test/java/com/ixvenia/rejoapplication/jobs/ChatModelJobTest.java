/*
 * Sends a model from My models to the partner. The partner must get a custom message whose JSON
 * names the picked model and whose uploadURL serves the same bytes as the local model file. Then a
 * model sent by the partner is downloaded to the app's file path for its fileName. A tap plays it
 * and changes its duration label, and save adds it to the model table by modelId. The pick is made
 * in MyModelsActivity, started from the chat menu, and handed back with ChatSteps.answer. The
 * download is awaited by polling for the file.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.ConversationActivity;
import com.ixvenia.rejoapplication.MyModelsActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.DBHelper.ModelDBHelper;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.NimRejo.Custom.CustomAttachment;
import com.ixvenia.rejoapplication.Tools.FileUtil;
import com.ixvenia.rejoapplication.Tools.ModelPlayer;
import com.ixvenia.rejoapplication.Tools.SystemModelsHelper;
import com.ixvenia.rejoapplication.support.ChatSteps;
import com.ixvenia.rejoapplication.support.Session;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.standin.ImServer;
import com.netease.nimlib.standin.StandInPeer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import standin.start.Screens;

/** One of My models goes to the partner; the partner's model downloads, plays and is saved. */
@RunWith(RobolectricTestRunner.class)
public class ChatModelJobTest {

    @After
    public void tearDown() {
        ImServer.reset();
    }

    @Test
    public void sendsMyModelAndPlaysAndSavesReceivedOne() throws Exception {
        Context app = Screens.prepare();
        String me = Session.signedIn("rejo", false).userId;
        StandInPeer partner = ChatSteps.partner();
        partner.addFriendDirectly(me);
        ChatSteps.main();
        ConversationActivity chat = ChatSteps.chat(partner.account()).get();

        // My models opens for picking; the second classic model is picked
        chat.findViewById(R.id.keyboad_add_btn).performClick();
        // chat_menu2 starts MyModelsActivity for picking, and ChatSteps.next returns its
        // controller.
        chat.findViewById(R.id.chat_menu2).performClick();
        ActivityController<MyModelsActivity> picker = ChatSteps.next();
        Screens.idle(10);
        // ChatSteps.shownPage gives the page the view pager is currently showing, and that page's
        // list holds the classic models.
        RecyclerView classics = ChatSteps.shownPage(picker.get().findViewById(R.id.viewPager)).findViewById(R.id.recycle_view);
        // The second row's name is read before the click so it can be compared with what the
        // partner receives.
        String pickedName = ((TextView) classics.getChildAt(1).findViewById(R.id.model_name)).getText().toString();
        classics.getChildAt(1).performClick();
        ChatSteps.answer(chat, picker);
        Screens.idle(100);

        assertEquals(1, partner.received().size());
        IMMessage sent = partner.received().get(0);
        assertEquals(MsgTypeEnum.custom, sent.getMsgType());
        CustomAttachment model = (CustomAttachment) sent.getAttachment();
        assertEquals(0, model.attachType);
        ModelInfo info = new ModelInfo(model.content);
        assertEquals(pickedName, info.name);
        try (InputStream in = new URL(model.uploadURL).openStream()) {
            // The served bytes must equal the local file that FileUtil.getFilePath finds for the
            // model's fileName.
            assertArrayEquals(Files.readAllBytes(new File(FileUtil.getFilePath(app, info.fileName)).toPath()), in.readAllBytes());
        }

        // the partner's own model: it downloads, a tap plays it, save keeps it in My models
        File waves = File.createTempFile("waves", ".db");
        // The partner's model is a copy of the bundled raw resource system_model_2, put in a temp
        // file.
        try (InputStream in = app.getResources().openRawResource(R.raw.system_model_2)) {
            Files.copy(in, waves.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ModelInfo theirs = new ModelInfo();
        theirs.name = "Waves";
        // fileName decides where the download lands, because FileUtil.getFilePath(app, fileName)
        // is the path polled below.
        theirs.fileName = "partner_waves.db";
        theirs.duration = 12;
        // modelId links this message to the ModelPlayer check and to the saved-table check.
        theirs.modelId = "partner-waves";
        theirs.createdTime = System.currentTimeMillis();
        CustomAttachment attachment = new CustomAttachment();
        attachment.content = theirs.toJsonString();
        attachment.setPath(waves.getAbsolutePath());
        attachment.filePath = waves.getAbsolutePath();
        partner.sendCustom(me, "model", attachment);
        File downloaded = new File(FileUtil.getFilePath(app, theirs.fileName));
        // Polls for up to 5000 ms. The result is asserted, so a download that never lands fails
        // here.
        assertTrue(Screens.waitFor(downloaded::exists, 5000));
        assertArrayEquals(Files.readAllBytes(waves.toPath()), Files.readAllBytes(downloaded.toPath()));

        List<IMMessage> shown = ChatSteps.messages(chat);
        // The partner's model is the newest message, so its bubble is the last one shown.
        View bubble = ChatSteps.bubble(chat, shown.get(shown.size() - 1).getUuid());
        assertTrue(Screens.visibleText(chat).contains("Waves"));
        TextView left = bubble.findViewById(R.id.duration);
        // The duration text is kept from before play so a change can be seen afterwards.
        String before = left.getText().toString();
        bubble.performClick();
        assertTrue(ModelPlayer.getInstance().isPlayingForModelId("partner-waves"));
        // After 2100 ms of playback, the label must differ from its starting value.
        Screens.idle(2100);
        assertNotEquals(before, left.getText().toString());

        TextView save = bubble.findViewById(R.id.save_btn);
        save.performClick();
        assertEquals(chat.getString(R.string.Has_save), save.getText().toString());
        // Saving also puts the model, by modelId, into the table named by
        // SystemModelsHelper.getModelTable_Name.
        assertTrue(new ModelDBHelper(app, SystemModelsHelper.getModelTable_Name()).isContainModel("partner-waves"));
    }
}
