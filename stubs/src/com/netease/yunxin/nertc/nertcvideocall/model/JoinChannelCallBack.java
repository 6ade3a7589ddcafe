// Stand-in for the NERTC call kit (com.netease.yunxin.nertc.nertcvideocall.model): result of joining
// the call's channel (on call and accept).
package com.netease.yunxin.nertc.nertcvideocall.model;

import com.netease.nimlib.sdk.avsignalling.model.ChannelFullInfo;

public interface JoinChannelCallBack {
    void onJoinChannel(ChannelFullInfo channelFullInfo);

    void onJoinFail(String msg, int code);
}
