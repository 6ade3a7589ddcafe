// Stand-in for the NERTC call kit's NERTCVideoCall implementation: one client's side of one-to-one
// calls. NERTCVideoCall.sharedInstance() is the app client's endpoint; StandInPeer.calls() a peer's.
// Delegates are called on the main looper; an invitation to the app's account also starts the app's
// call screen (ImServer.startCallScreen).
package com.netease.nimlib.standin;

import com.netease.lava.nertc.sdk.NERtc;
import com.netease.lava.nertc.sdk.video.NERtcVideoConfig;
import com.netease.lava.nertc.sdk.video.NERtcVideoView;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.avsignalling.builder.InviteParamBuilder;
import com.netease.nimlib.sdk.avsignalling.constant.ChannelType;
import com.netease.nimlib.sdk.avsignalling.event.InvitedEvent;
import com.netease.yunxin.nertc.nertcvideocall.model.JoinChannelCallBack;
import com.netease.yunxin.nertc.nertcvideocall.model.NERTCCallingDelegate;
import com.netease.yunxin.nertc.nertcvideocall.model.NERTCVideoCall;

import java.util.ArrayList;
import java.util.List;

public class CallEndpoint extends NERTCVideoCall {

    interface Event {
        Event TIMEOUT = NERTCCallingDelegate::timeOut;

        void send(NERTCCallingDelegate delegate);
    }

    private final ImServer server;
    final ImClient client;
    private final List<NERTCCallingDelegate> delegates = new ArrayList<>();
    long timeout = 30 * 1000;
    boolean localVideo = true;

    CallEndpoint(ImServer server, ImClient client) {
        this.server = server;
        this.client = client;
    }

    /** Calls each delegate that is still added when the main looper runs it. */
    synchronized void tell(Event event) {
        for (NERTCCallingDelegate delegate : new ArrayList<>(delegates)) {
            Main.post(() -> {
                if (hasDelegate(delegate)) {
                    event.send(delegate);
                }
            });
        }
    }

    private synchronized boolean hasDelegate(NERTCCallingDelegate delegate) {
        return delegates.contains(delegate);
    }

    synchronized void clearDelegates() {
        delegates.clear();
    }

    void invited(CallCenter.Session session) {
        InvitedEvent event = new InvitedEvent(session.channelId, session.caller, session.requestId, session.type);
        tell(d -> d.onInvited(event));
        if (client.isApp()) {
            server.startCallScreen(session);
        }
    }

    @Override
    public void setTimeOut(long timeout) {
        this.timeout = timeout;
    }

    @Override
    public synchronized void addDelegate(NERTCCallingDelegate delegate) {
        if (!delegates.contains(delegate)) {
            delegates.add(delegate);
        }
    }

    @Override
    public synchronized void removeDelegate(NERTCCallingDelegate delegate) {
        delegates.remove(delegate);
    }

    @Override
    public void call(String userId, String selfUserId, ChannelType type, JoinChannelCallBack joinChannelCallBack) {
        synchronized (server) {
            server.calls.call(this, userId, type, joinChannelCallBack);
        }
    }

    @Override
    public void accept(InviteParamBuilder invitedParam, String selfAccountId, JoinChannelCallBack joinChannelCallBack) {
        synchronized (server) {
            server.calls.accept(this, invitedParam, joinChannelCallBack);
        }
    }

    @Override
    public void reject(InviteParamBuilder inviteParam, RequestCallback<Void> callback) {
        synchronized (server) {
            server.calls.reject(this, inviteParam, callback);
        }
    }

    @Override
    public void cancel(RequestCallback<Void> callback) {
        synchronized (server) {
            server.calls.cancel(this, callback);
        }
    }

    @Override
    public void hangup(RequestCallback<Void> callback) {
        synchronized (server) {
            server.calls.hangup(this, false, callback);
        }
    }

    @Override
    public void leave(RequestCallback<Void> callback) {
        synchronized (server) {
            server.calls.hangup(this, true, callback);
        }
    }

    @Override
    public void setupLocalView(NERtcVideoView videoRender) {
        if (videoRender != null) {
            videoRender.setStreamAccount(client.account());
        }
    }

    @Override
    public void setupRemoteView(NERtcVideoView videoRender, String userId) {
        if (videoRender != null) {
            videoRender.setStreamAccount(userId);
        }
    }

    /** The peer of a connected call is told onCameraAvailable(this account, enable). */
    @Override
    public void enableLocalVideo(boolean enable) {
        synchronized (server) {
            localVideo = enable;
            server.calls.localVideo(this, enable);
        }
    }

    @Override
    public void switchCamera() {
        // In this stub, switching only flips frontCamera in the engine's local video config, and
        // no camera is touched. The call kit's switchCamera switches the device camera through the
        // RTC engine instead.
        NERtcVideoConfig config = NERtc.getInstance().getLocalVideoConfig();
        config.frontCamera = !config.frontCamera;
    }
}
