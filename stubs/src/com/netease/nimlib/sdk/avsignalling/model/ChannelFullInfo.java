// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.avsignalling.model): the channel a call
// joined.
package com.netease.nimlib.sdk.avsignalling.model;

import com.netease.nimlib.sdk.avsignalling.constant.ChannelType;

public class ChannelFullInfo {
    private final String channelId;
    private final ChannelType type;

    public ChannelFullInfo(String channelId, ChannelType type) {
        this.channelId = channelId;
        this.type = type;
    }

    public String getChannelId() {
        return channelId;
    }
}
