// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.event.model): the online-state event type.
package com.netease.nimlib.sdk.event.model;

public class NimOnlineStateEvent {
    public static final int EVENT_TYPE = 1;
}
