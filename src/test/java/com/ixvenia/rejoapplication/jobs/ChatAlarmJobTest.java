/*
 * Checks alarms exchanged in a chat with a befriended partner. The user fills SendAlramActivity
 * step by step: each sub-screen opened from a row is confirmed with navRight and its result passed
 * back with ChatSteps.answer. The alarm the partner receives is then decoded and checked. The
 * partner then sends two alarms of its own, built by alarm with a copied raw sound file. Accepting
 * one must store and schedule it, refusing the other must not, and both answers must still show
 * after the chat is reopened.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.ConversationActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.SendAlramActivity;
import com.ixvenia.rejoapplication.DBHelper.AlramDBHelper;
import com.ixvenia.rejoapplication.DataModels.AlramInfo;
import com.ixvenia.rejoapplication.NimRejo.Custom.CustomAttachment;
import com.ixvenia.rejoapplication.Tools.RejoEnum;
import com.ixvenia.rejoapplication.support.ChatSteps;
import com.ixvenia.rejoapplication.support.Session;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.standin.ImServer;
import com.netease.nimlib.standin.StandInPeer;

import org.junit.After;
import com.ixvenia.rejoapplication.support.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.start.Screens;

/** An alarm set up in SendAlramActivity goes to the partner; the partner's alarms are accepted or refused. */
@RunWith(RobolectricTestRunner.class)
public class ChatAlarmJobTest {
    // alarm ids are the sender's clock in ms when the alarm was made
    private static final String MORNING = "1700000000001";
    /**
     * Differs from MORNING so the database lookups can tell the accepted alarm from the refused
     * one.
     */
    private static final String EVENING = "1700000000002";

    /**
     * Resets ImServer after every test so the friendship and messages made here start fresh
     * elsewhere.
     */
    @After
    public void tearDown() {
        ImServer.reset();
    }

    @Test
    public void sendsAlarmAndAcceptsOrRefusesReceivedOnes() throws Exception {
        Context app = Screens.prepare();
        String me = Session.signedIn("rejo", false).userId;
        StandInPeer partner = ChatSteps.partner();
        partner.addFriendDirectly(me);
        ChatSteps.main();
        ActivityController<ConversationActivity> opened = ChatSteps.chat(partner.account());
        ConversationActivity chat = opened.get();

        chat.findViewById(R.id.keyboad_add_btn).performClick();
        chat.findViewById(R.id.chat_menu6).performClick();
        ActivityController<SendAlramActivity> form = ChatSteps.next();
        SendAlramActivity alarm = form.get();
        RecyclerView rows = alarm.findViewById(R.id.recycle_view);
        // Saving an empty form is refused, and the name is the first thing checked.
        ChatSteps.navRight(alarm);
        assertEquals(alarm.getString(R.string.Please_set_alram_name), ShadowToast.getTextOfLatestToast());

        // name
        ChatSteps.tap(ChatSteps.at(rows, 3));
        ActivityController<Activity> nameInput = ChatSteps.next();
        ((EditText) nameInput.get().findViewById(R.id.edit_text)).setText("Wake up");
        ChatSteps.navRight(nameInput.get());
        ChatSteps.answer(alarm, nameInput);
        // With a name set, the next missing field reported is the alarm type.
        ChatSteps.navRight(alarm);
        assertEquals(alarm.getString(R.string.Please_choose_alram_type), ShadowToast.getTextOfLatestToast());

        // type: a classic model
        ChatSteps.tap(ChatSteps.at(rows, 1));
        Ui.popupItem(alarm.getString(R.string.Model));
        ActivityController<Activity> models = ChatSteps.next();
        Screens.idle(10);
        // Only the page currently shown in the pager is searched. Its first classic model's name
        // is kept to show a model was really chosen.
        RecyclerView classics = ChatSteps.shownPage(models.get().findViewById(R.id.viewPager)).findViewById(R.id.recycle_view);
        String model = ((TextView) classics.getChildAt(0).findViewById(R.id.model_name)).getText().toString();
        classics.getChildAt(0).performClick();
        ChatSteps.answer(alarm, models);

        // cycle: Monday and Wednesday
        ChatSteps.tap(ChatSteps.at(rows, 2));
        ActivityController<Activity> cycle = ChatSteps.next();
        RecyclerView days = cycle.get().findViewById(R.id.recycle_view);
        // Day rows 1 and 3 are Monday and Wednesday; the sent alarm carries them as weekDays "1"
        // and "3".
        ChatSteps.tap(ChatSteps.at(days, 1));
        ChatSteps.tap(ChatSteps.at(days, 3));
        ChatSteps.navRight(cycle.get());
        ChatSteps.answer(alarm, cycle);

        TimePicker time = ChatSteps.at(rows, 0).findViewById(R.id.time_picker);
        time.setHour(7);
        time.setMinute(30);
        ChatSteps.navRight(alarm);
        // Saving the form returns its result to the chat, which sends the alarm to the partner.
        ChatSteps.answer(chat, form);
        Screens.idle(100);

        assertEquals(1, partner.received().size());
        CustomAttachment sent = (CustomAttachment) partner.received().get(0).getAttachment();
        // Attachment type 1 marks an alarm; the alarms built by alarm() below use the same type.
        assertEquals(1, sent.attachType);
        AlramInfo info = new AlramInfo(sent.content);
        assertEquals("Wake up", info.name);
        assertEquals(RejoEnum.AlramType.AlramTypeModel, info.alramType);
        assertEquals(Arrays.asList("1", "3"), info.weekDays);
        Calendar at = Calendar.getInstance();
        // localTime is in seconds, so it is multiplied by 1000 before Calendar can read it as
        // milliseconds.
        at.setTimeInMillis(info.localTime * 1000);
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertTrue(sent.uploadURL != null && model.length() > 0);

        // the partner's two alarms: the first is accepted, the second refused
        File sound = File.createTempFile("tune", ".db");
        try (InputStream in = app.getResources().openRawResource(R.raw.system_model_0)) {
            Files.copy(in, sound.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        partner.sendCustom(me, "alarm", alarm(MORNING, "Morning", sound));
        partner.sendCustom(me, "alarm", alarm(EVENING, "Evening", sound));
        Screens.idle(100);
        // Waits up to 5 s for the received file to be saved under the fileName set in alarm(), in
        // the app's databases directory.
        assertTrue(Screens.waitFor(() -> new File(app.getDataDir(), "databases/partner_tune.db").exists(), 5000));
        List<IMMessage> shown = ChatSteps.messages(chat);
        // Message 0 is the user's own alarm, so the partner's two alarms are messages 1 and 2.
        View first = ChatSteps.row(chat, shown.get(1).getUuid());
        first.findViewById(R.id.accept_btn).performClick();
        View second = ChatSteps.row(chat, shown.get(2).getUuid());
        second.findViewById(R.id.refuse_btn).performClick();

        AlramDBHelper alarms = new AlramDBHelper(app, "alram_table.db");
        assertEquals("Morning", alarms.getAlramById(MORNING).name);
        assertNull(alarms.getAlramById(EVENING));
        // Exactly one system alarm is scheduled: the accepted one. Refusing adds none.
        assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        ChatSteps.close(opened);

        // the answers stay with the messages
        ConversationActivity again = ChatSteps.chat(partner.account()).get();
        assertEquals(app.getString(R.string.Has_accept), text(ChatSteps.row(again, shown.get(1).getUuid())));
        assertEquals(app.getString(R.string.Has_refuse), text(ChatSteps.row(again, shown.get(2).getUuid())));
        // The refused row shows its result and keeps its accept button hidden.
        assertEquals(View.INVISIBLE, ChatSteps.row(again, shown.get(2).getUuid()).findViewById(R.id.accept_btn).getVisibility());
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.result_btn)).getText().toString();
    }

    /**
     * localTime is set an hour ahead in seconds, e.g. a clock of 1,000,000 s gives 1,003,600. The
     * same file path goes into both setPath and filePath.
     */
    private static CustomAttachment alarm(String id, String name, File file) {
        AlramInfo info = new AlramInfo();
        info.alramId = id;
        info.name = name;
        info.alramType = RejoEnum.AlramType.AlramTypeModel;
        info.fileName = "partner_tune.db";
        info.duration = 10;
        info.localTime = System.currentTimeMillis() / 1000 + 3600;
        CustomAttachment attachment = new CustomAttachment();
        attachment.attachType = 1;
        attachment.content = info.toJsonString();
        attachment.setPath(file.getAbsolutePath());
        attachment.filePath = file.getAbsolutePath();
        return attachment;
    }
}
