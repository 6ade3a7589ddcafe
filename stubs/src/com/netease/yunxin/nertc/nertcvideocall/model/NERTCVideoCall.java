// Stand-in for the NERTC call kit (com.netease.yunxin.nertc.nertcvideocall.model): one-to-one audio and
// video calls. sharedInstance() is the app client's call endpoint of the in-process call signalling
// (com.netease.nimlib.standin.CallEndpoint); the stand-in's peer client has an endpoint of its own.
package com.netease.yunxin.nertc.nertcvideocall.model;

import android.content.Context;

import com.netease.lava.nertc.sdk.video.NERtcVideoView;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.avsignalling.builder.InviteParamBuilder;
import com.netease.nimlib.sdk.avsignalling.constant.ChannelType;
import com.netease.nimlib.standin.ImServer;

public abstract class NERTCVideoCall {

    /**
     * Keeps the app's call screens and profile callback: an invitation to the app's account starts
     * options.getUiService()'s screen with the kit's invent_* extras. The app key is only kept.
     */
    public static void setupAppKey(Context context, String appKey, VideoCallOptions options) {
        ImServer.get().setupCallKit(context, options);
    }

    public static NERTCVideoCall sharedInstance() {
        return ImServer.get().appClient().callEndpoint();
    }

    /** Milliseconds an outgoing invitation rings before timeOut(). */
    public abstract void setTimeOut(long timeout);

    public abstract void addDelegate(NERTCCallingDelegate delegate);

    public abstract void removeDelegate(NERTCCallingDelegate delegate);

    public abstract void call(String userId, String selfUserId, ChannelType type, JoinChannelCallBack joinChannelCallBack);

    public abstract void accept(InviteParamBuilder invitedParam, String selfAccountId, JoinChannelCallBack joinChannelCallBack);

    public abstract void reject(InviteParamBuilder inviteParam, RequestCallback<Void> callback);

    public abstract void cancel(RequestCallback<Void> callback);

    public abstract void hangup(RequestCallback<Void> callback);

    public abstract void leave(RequestCallback<Void> callback);

    public abstract void setupLocalView(NERtcVideoView videoRender);

    public abstract void setupRemoteView(NERtcVideoView videoRender, String userId);

    public abstract void enableLocalVideo(boolean enable);

    public abstract void switchCamera();
}
