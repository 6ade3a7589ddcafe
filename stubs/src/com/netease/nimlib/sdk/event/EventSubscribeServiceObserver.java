// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.event): events of subscribed publishers, on
// the main looper.
package com.netease.nimlib.sdk.event;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.event.model.Event;

import java.util.List;

public interface EventSubscribeServiceObserver {
    void observeEventChanged(Observer<List<Event>> observer, boolean register);
}
