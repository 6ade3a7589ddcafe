/*
 * Follows NIM login from app start: a partner account subscribes to the signed-in user's
 * online-state events, the app is launched to MainActivity, and the test waits until the newest
 * event decodes as Online and the "nim" preferences record nimLogined. A second session for the
 * same account then brings up the kicked-out dialog, whose confirm signs the user out, clears the
 * flag and opens a new MainActivity. onlineState() decodes events for the wait, and tearDown
 * resets ImServer after each test.
 */
package com.ixvenia.rejoapplication.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.ixvenia.rejoapplication.MainActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Dialog.RejoDialogActivity;
import com.ixvenia.rejoapplication.Manager.AccountManager;
import com.ixvenia.rejoapplication.NimRejo.Event.OnlineStateCode;
import com.ixvenia.rejoapplication.NimRejo.Event.OnlineStateEventConfig;
import com.ixvenia.rejoapplication.support.Session;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.backend.BackendServer;
import standin.start.Screens;

/** NIM login after the app login (MainActivity), Online published; kicked out, dialog, signed out. */
@RunWith(RobolectricTestRunner.class)
public class NimLoginJobTest {

    @After
    public void tearDown() {
        ImServer.reset();
    }

    @Test
    public void logsInPublishesOnlineAndSignsOutWhenKicked() throws Exception {
        Context app = Screens.prepare();
        // The signed-in user's id is the publisher the partner subscribes to, and later the
        // account that a second session takes over.
        String me = Session.signedIn("rejo", false).userId;
        String partnerId = BackendServer.userIdOf("partner");
        StandInPeer partner = new StandInPeer(partnerId, BackendServer.tokenOf(partnerId), "partner");
        List<Event> seen = new ArrayList<>();
        // seen::addAll keeps every batch in arrival order; the wait below only reads the last
        // event.
        partner.service(EventSubscribeServiceObserver.class).observeEventChanged(seen::addAll, true);
        EventSubscribeRequest request = new EventSubscribeRequest();
        request.setEventType(NimOnlineStateEvent.EVENT_TYPE);
        request.setExpiry(3600);
        // Also asks for the publisher's current value when subscribing, not only later changes.
        request.setSyncCurrentValue(true);
        request.setPublishers(new ArrayList<>(Collections.singletonList(me)));
        Screens.idle(10);
        partner.service(EventSubscribeService.class).subscribeEvent(request);

        Screens.launch();
        // 3.1 s of idle takes the launch past its opening screen, so next() returns MainActivity.
        Screens.idle(3100);
        Activity main = Screens.next();
        assertTrue(main instanceof MainActivity);
        // Polls up to 3 s until the newest event is Online; earlier entries in seen may hold other
        // states.
        assertTrue(Screens.waitFor(() -> !seen.isEmpty() && onlineState(seen.get(seen.size() - 1)) == OnlineStateCode.Online, 3000));
        assertTrue(app.getSharedPreferences("nim", Context.MODE_PRIVATE).getBoolean("nimLogined", false));

        // the same account logs in on another phone
        new StandInPeer(me, BackendServer.tokenOf(me), "rejo");
        // A new session for the same account kicks out the running app, and 100 ms lets its dialog
        // open.
        Screens.idle(100);
        Activity dialog = Screens.next();
        assertTrue(dialog instanceof RejoDialogActivity);
        assertTrue(Screens.visibleText(dialog).contains(app.getString(R.string.Your_account_has_been_logged_in_elsewhere)));

        dialog.findViewById(R.id.btn_confirm).performClick();
        Screens.idle(300);
        assertTrue(dialog.isFinishing());
        assertFalse(AccountManager.getInstance().isUserLogin(app));
        // The default here is true, so this passes only if nimLogined was written false or removed
        // on sign-out.
        assertFalse(app.getSharedPreferences("nim", Context.MODE_PRIVATE).getBoolean("nimLogined", true));
        Activity restarted = Screens.next();
        assertEquals(MainActivity.class, restarted.getClass());
    }

    /**
     * Decodes an event's multi-client config, by the publisher's client type, into an
     * OnlineStateCode.
     */
    private static OnlineStateCode onlineState(Event event) {
        return OnlineStateEventConfig.parseConfig(event.getMultiClientConfig(), event.getPublisherClientType()).getOnlineState();
    }
}
