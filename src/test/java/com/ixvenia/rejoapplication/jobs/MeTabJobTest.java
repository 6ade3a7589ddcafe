/*
 * Drives the Me tab of MainActivity against ImServer and checks that a second account, subscribed
 * to the first account's online-state events, receives each status chosen in the tab's popup. The
 * partner's observer decodes every incoming event into an OnlineStateCode and appends it to
 * partnerSees, and last() reads the newest entry, so each assertion compares the label on screen
 * with what the partner last received. The subscription is set up before MainActivity opens, and
 * tearDown resets ImServer after each test.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.NimRejo.Event.OnlineStateCode;
import com.ixvenia.rejoapplication.NimRejo.Event.OnlineStateEventConfig;
import com.ixvenia.rejoapplication.support.Session;
import com.ixvenia.rejoapplication.support.Ui;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.event.EventSubscribeService;
import com.netease.nimlib.sdk.event.EventSubscribeServiceObserver;
import com.netease.nimlib.sdk.event.model.Event;
import com.netease.nimlib.sdk.event.model.EventSubscribeRequest;
import com.netease.nimlib.sdk.event.model.NimOnlineStateEvent;
import com.netease.nimlib.standin.ImServer;
import com.netease.nimlib.standin.StandInPeer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.backend.BackendServer;
import standin.start.Screens;

/** The Me tab shows the NIM name; its status menu publishes Online / Offline / Busy to the partner. */
@RunWith(RobolectricTestRunner.class)
public class MeTabJobTest {

    /**
     * Filled by the partner's observer in arrival order and never cleared, so the assertions only
     * look at its tail.
     */
    private final List<OnlineStateCode> partnerSees = new ArrayList<>();

    @After
    public void tearDown() {
        // Runs after each test, failing or not, so accounts and subscriptions do not carry into
        // the next test.
        ImServer.reset();
    }

    @Test
    public void showsTheNimNameAndPublishesTheChosenStatus() throws Exception {
        Screens.prepare();
        Session.signedIn("rejo", false);
        // Account 10001 is the one whose name the Me tab must show, so "Rejo Nim" here is the
        // expected text below.
        ImServer.get().createAccount("10001", BackendServer.tokenOf("10001"), "Rejo Nim", null, "rejo@mail.example");
        StandInPeer partner = new StandInPeer("10002", BackendServer.tokenOf("10002"), "partner");
        Screens.idle(100);
        // The observer is registered before the subscription is sent, so no event that follows the
        // subscription can slip past it.
        partner.service(EventSubscribeServiceObserver.class).observeEventChanged((Observer<List<Event>>) events -> {
            for (Event e : events) {
                partnerSees.add(OnlineStateEventConfig.parseConfig(e.getMultiClientConfig(), e.getPublisherClientType()).getOnlineState());
            }
        }, true);
        EventSubscribeRequest request = new EventSubscribeRequest();
        request.setEventType(NimOnlineStateEvent.EVENT_TYPE);
        // 3600 is far longer than the test runs, so the subscription cannot lapse partway through.
        request.setExpiry(3600);
        request.setPublishers(Collections.singletonList("10001"));
        partner.service(EventSubscribeService.class).subscribeEvent(request);

        Activity main = Screens.show(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Screens.idle(500);
        main.findViewById(R.id.tab_item4).performClick();
        assertEquals("Rejo Nim", ((TextView) main.findViewById(R.id.user_name)).getText().toString());
        TextView state = main.findViewById(R.id.user_state);

        // The order Busy, Offline, Online makes each choice differ from the one before, so a stale
        // event could not pass for a new one.
        choose(main, "Busy");
        assertEquals("Busy", state.getText().toString());
        assertEquals(OnlineStateCode.Busy, last());
        choose(main, "Offline");
        assertEquals("Offline", state.getText().toString());
        assertEquals(OnlineStateCode.Offline, last());
        choose(main, "Online");
        assertEquals("Online", state.getText().toString());
        assertEquals(OnlineStateCode.Online, last());

        // Main closed before the server answers a choice: the late answer is dropped
        main.findViewById(R.id.state_btn).performClick();
        // Busy is picked with no idle afterwards, so the server's answer is still pending when
        // main finishes.
        Ui.popupItem("Busy");
        main.finish();
        Screens.closeFinished();
        Screens.idle(200);
        // Busy reaching the partner shows the publish itself went through even though main closed
        // before the answer came back.
        assertEquals(OnlineStateCode.Busy, last());
    }

    /**
     * Opens the status popup, picks the item with the given title, then idles 200 ms so the
     * publish and the label update finish before the caller asserts.
     */
    private static void choose(Activity main, String title) throws Exception {
        main.findViewById(R.id.state_btn).performClick();
        Ui.popupItem(title);
        Screens.idle(200);
    }

    /**
     * Fails the test if nothing has arrived yet; otherwise returns the newest code, e.g. after
     * Busy then Offline the list ends with Offline and Offline is returned.
     */
    private OnlineStateCode last() {
        assertTrue(!partnerSees.isEmpty());
        return partnerSees.get(partnerSees.size() - 1);
    }
}
