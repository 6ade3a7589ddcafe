/*
 * A partner peer subscribes to this user's type-1 events and collects each one it receives. The
 * user then publishes one event for each OnlineStateCode, and each received event is fed to
 * OnlineStateManager, which must report that code. The event's config must also parse back to
 * Net4G. After logout the newest event must read as Offline, and so must an account with no
 * events. A state code that matches nothing and a config that is not JSON also give Offline, and a
 * null config gives net state Unknown.
 */
package com.ixvenia.rejoapplication.NimRejo.Event;

import static org.junit.Assert.assertEquals;

import com.ixvenia.rejoapplication.support.ChatSteps;
import com.ixvenia.rejoapplication.support.Session;
import com.ixvenia.rejoapplication.DataModels.UserInfo;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.event.EventSubscribeService;
import com.netease.nimlib.sdk.event.EventSubscribeServiceObserver;
import com.netease.nimlib.sdk.event.model.Event;
import com.netease.nimlib.sdk.event.model.EventSubscribeRequest;
import com.netease.nimlib.standin.ImServer;
import com.netease.nimlib.standin.StandInPeer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.start.Screens;

/** The online state a user publishes, as a friend's phone reads it back; what cannot be read counts as offline. */
@RunWith(RobolectricTestRunner.class)
public class OnlineStateEventConfigTest {

    @After
    public void tearDown() {
        ImServer.reset();
    }

    @Test
    public void publishedStateReadsBackAndUnreadableCountsOffline() {
        Screens.prepare();
        UserInfo me = Session.signedIn("rejo", false);
        StandInPeer partner = ChatSteps.partner();
        List<Event> seen = new ArrayList<>();
        // Events reach the partner only through this observer; seen grows with each batch, so its
        // last element is the newest event.
        partner.service(EventSubscribeServiceObserver.class).observeEventChanged(seen::addAll, true);
        EventSubscribeRequest request = new EventSubscribeRequest();
        // Subscribes to type 1 for one hour (3600 s), with this user as the only publisher.
        request.setEventType(1);
        request.setExpiry(3600);
        request.setPublishers(new ArrayList<>(Collections.singletonList(me.userId)));
        partner.service(EventSubscribeService.class).subscribeEvent(request);
        NIMClient.getService(AuthService.class).login(new LoginInfo(me.userId, me.token));
        Screens.idle(10);

        OnlineStateManager states = OnlineStateManager.getInstance();
        for (OnlineStateCode code : OnlineStateCode.values()) {
            NIMClient.getService(EventSubscribeService.class).publishEvent(
                    OnlineStateEventConfig.buildOnlineStateEvent(NetStateCode.Net4G.getValue(), code.getValue(), true, false, 604800));
            Screens.idle(10);
            Event event = seen.get(seen.size() - 1);
            states.addEvents(Collections.singletonList(event));
            // The manager gets the event as the partner received it, not the one built here, so
            // the check covers the whole round trip.
            assertEquals(code, states.onlineStateCodeForAccount(me.userId));
            assertEquals(NetStateCode.Net4G,
                    OnlineStateEventConfig.parseConfig(event.getMultiClientConfig(), event.getPublisherClientType()).getNetState());
        }

        NIMClient.getService(AuthService.class).logout();
        Screens.idle(10);
        // After logout the newest event the partner holds must make the manager report this user
        // Offline.
        states.addEvents(Collections.singletonList(seen.get(seen.size() - 1)));
        assertEquals(OnlineStateCode.Offline, states.onlineStateCodeForAccount(me.userId));
        assertEquals(OnlineStateCode.Offline, states.onlineStateCodeForAccount("nobody"));
        // Output of buildConfig must parse back through parseConfig; here it must read as Busy.
        assertEquals(OnlineStateCode.Busy, OnlineStateEventConfig.parseConfig(OnlineStateEventConfig.buildConfig(1, 2), 16).getOnlineState());
        // An online_state of 9 matches no code, so parsing falls back to Offline.
        assertEquals(OnlineStateCode.Offline, OnlineStateEventConfig.parseConfig("{\"online_state\":9}", 1).getOnlineState());
        assertEquals(OnlineStateCode.Offline, OnlineStateEventConfig.parseConfig("not json", 1).getOnlineState());
        assertEquals(NetStateCode.Unknown, OnlineStateEventConfig.parseConfig(null, 1).getNetState());
    }
}
