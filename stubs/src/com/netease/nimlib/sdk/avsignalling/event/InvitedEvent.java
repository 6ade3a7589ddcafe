// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.avsignalling.event): an incoming call
// invitation.
package com.netease.nimlib.sdk.avsignalling.event;

import com.netease.nimlib.sdk.avsignalling.constant.ChannelType;

/**
 * Holds an incoming invitation's channel, inviter account and request id, all set once in the
 * constructor.
 */
public class InvitedEvent {
    private final String channelId;
    private final String fromAccountId;
    private final String requestId;
    private final ChannelType channelType;

    public InvitedEvent(String channelId, String fromAccountId, String requestId, ChannelType channelType) {
        this.channelId = channelId;
        this.fromAccountId = fromAccountId;
        this.requestId = requestId;
        this.channelType = channelType;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getFromAccountId() {
        return fromAccountId;
    }

    public String getRequestId() {
        return requestId;
    }
}
