package com.ixvenia.rejoapplication.jobs;

import static com.ixvenia.rejoapplication.jobs.CommunitySteps.communityList;
import static com.ixvenia.rejoapplication.support.Ui.popupItem;
import static com.ixvenia.rejoapplication.jobs.CommunitySteps.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.CustomViews.ListView.ModelPopularityListView;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.FriendPickerActivity;
import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.NimRejo.Custom.CustomAttachment;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.support.Session;
import com.ixvenia.rejoapplication.support.Ui;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.standin.ImServer;
import com.netease.nimlib.standin.StandInPeer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendServer;
import standin.start.Screens;

/** A shared model goes to a friend picked in the friend picker, as a model message in their chat. */
@RunWith(RobolectricTestRunner.class)
public class CommunityShareJobTest {

    @After
    public void tearDown() {
        // ImServer is reached through static calls, so resetting it after each test keeps this
        // test's peers and messages out of the next one.
        ImServer.reset();
    }

    @Test
    public void sharesModelToPickedFriend() throws Exception {
        Context app = Screens.prepare();
        String me = Session.signedIn("rejo", false).userId;
        String partnerId = BackendServer.userIdOf("partner");
        // The peer logs in with the token the backend holds for that id.
        StandInPeer partner = new StandInPeer(partnerId, BackendServer.tokenOf(partnerId), "partner");
        Screens.idle(10);
        partner.addFriendDirectly(me);
        Screens.idle(10);
        MainActivity main = (MainActivity) Screens.show(new Intent(app, MainActivity.class));
        // Sharing is not tried until the app has set nimLogined in its "nim" preferences.
        assertTrue(Screens.waitFor(() -> app.getSharedPreferences("nim", 0).getBoolean("nimLogined", false), 3000));
        main.findViewById(R.id.tab_item3).performClick();
        RecyclerView list = communityList(main, ModelPopularityListView.class);
        assertTrue(Screens.waitFor(() -> list.getAdapter().getItemCount() == 3, 5000));

        // the picker left with Back sends nothing
        Activity picker = share(main, list);
        // Finishing without setResult leaves the result code at RESULT_CANCELED with no data, so
        // Main must treat it as no choice.
        picker.finish();
        // Robolectric does not pass results between activities it did not link, so the picker's
        // code and intent are handed to Main by hand.
        shadowOf(main).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Screens.idle(500);
        assertTrue(partner.received().isEmpty());

        // "Ocean waves" to the partner
        picker = share(main, list);
        RecyclerView friends = picker.findViewById(R.id.recycle_view);
        // A short idle lets the friend rows lay out before the loop reads them.
        Screens.idle(50);
        // Only rows currently attached are searched; the one whose user_name reads "partner" is
        // tapped.
        for (int i = 0; i < friends.getChildCount(); i++) {
            TextView name = friends.getChildAt(i).findViewById(R.id.user_name);
            if (name != null && "partner".contentEquals(name.getText())) {
                Ui.tap(friends.getChildAt(i));
            }
        }
        // Tapping a friend makes the picker finish by itself, with no Back needed.
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(Screens.waitFor(() -> !partner.received().isEmpty(), 3000));

        IMMessage message = partner.received().get(0);
        assertEquals(me, message.getFromAccount());
        assertEquals(app.getString(R.string.Receive_model_message), message.getContent());
        CustomAttachment model = (CustomAttachment) message.getAttachment();
        assertEquals(0, model.attachType);
        // The attachment's content parses back into a ModelInfo; its name and 30 s duration show
        // that row 0's model was sent.
        ModelInfo shared = new ModelInfo(model.content);
        assertEquals("Ocean waves", shared.name);
        assertEquals(30, shared.duration);
        assertEquals(app.getString(R.string.Share_success), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens row 0's more menu, picks Share and checks that Main started FriendPickerActivity for a
     * result. setup() then runs the picker through create, start and resume with that same intent,
     * so the picker sees whatever Main put in it.
     */
    private static Activity share(MainActivity main, RecyclerView list) throws Exception {
        row(list, 0).findViewById(R.id.more_btn).performClick();
        popupItem(main.getString(R.string.Share));
        Screens.idle(50);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FriendPickerActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(FriendPickerActivity.class, started.intent).setup().get();
    }
}
