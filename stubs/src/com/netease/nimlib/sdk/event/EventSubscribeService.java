// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.event): publish this account's events
// (online state) and subscribe to other accounts' events.
package com.netease.nimlib.sdk.event;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.event.model.Event;
import com.netease.nimlib.sdk.event.model.EventSubscribeRequest;

import java.util.List;

public interface EventSubscribeService {
    InvocationFuture<Event> publishEvent(Event event);

    /** Answers the publishers subscribed to. */
    InvocationFuture<List<String>> subscribeEvent(EventSubscribeRequest request);
}
