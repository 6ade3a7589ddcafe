// Stand-in for the NERTC call kit (com.netease.yunxin.nertc.nertcvideocall.model): the call events a
// screen listens to. The in-process call signalling (com.netease.nimlib.standin) calls them on the
// main looper.
package com.netease.yunxin.nertc.nertcvideocall.model;

import com.netease.nimlib.sdk.avsignalling.constant.ChannelType;
import com.netease.nimlib.sdk.avsignalling.event.InvitedEvent;
import com.netease.nimlib.sdk.util.Entry;

public interface NERTCCallingDelegate {
    void onError(int errorCode, String errorMsg, boolean needFinish);

    void onInvited(InvitedEvent invitedEvent);

    void onUserEnter(String userId);

    void onCallEnd(String userId);

    void onUserLeave(String userId);

    void onUserDisconnect(String userId);

    void onRejectByUserId(String userId);

    void onUserBusy(String userId);

    void onCancelByUserId(String userId);

    void onCameraAvailable(String userId, boolean isVideoAvailable);

    void onAudioAvailable(String userId, boolean isAudioAvailable);

    void onDisconnect(int reason);

    void onUserNetworkQuality(Entry<String, Integer>[] stats);

    void onCallTypeChange(ChannelType type);

    /** No answer within the time-out set with setTimeOut; the invitation has been withdrawn. */
    void timeOut();

    void onFirstVideoFrameDecoded(String userId, int width, int height);
}
