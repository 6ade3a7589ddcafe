// Stand-in for the NetEase IM SDK on another user's phone: a second client of the in-process IM
// service, logged in as another account, so tests and the start can play the partner. It sends what
// that user would send (messages, friend requests and answers, custom notifications such as a remote
// control request, calls), records what it receives, and gives the same SDK services the app uses
// (service(MsgService.class), calls()). Its login and everything it receives take effect when the main
// looper runs.
package com.netease.nimlib.standin;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.avsignalling.builder.InviteParamBuilder;
import com.netease.nimlib.sdk.avsignalling.constant.ChannelType;
import com.netease.nimlib.sdk.avsignalling.event.InvitedEvent;
import com.netease.nimlib.sdk.avsignalling.model.ChannelFullInfo;
import com.netease.nimlib.sdk.friend.constant.VerifyType;
import com.netease.nimlib.sdk.friend.model.AddFriendData;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomMessageConfig;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.SystemMessage;
import com.netease.nimlib.sdk.util.Entry;
import com.netease.yunxin.nertc.nertcvideocall.model.JoinChannelCallBack;
import com.netease.yunxin.nertc.nertcvideocall.model.NERTCCallingDelegate;
import com.netease.yunxin.nertc.nertcvideocall.model.NERTCVideoCall;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StandInPeer {
    private final String account;
    private final ImClient client;
    private final List<StatusCode> statuses = new ArrayList<>();
    private final List<IMMessage> received = new ArrayList<>();
    private final List<IMMessage> revoked = new ArrayList<>();
    private final List<CustomNotification> notifications = new ArrayList<>();
    private final List<SystemMessage> systemMessages = new ArrayList<>();
    private final List<String> callEvents = new ArrayList<>();
    private InvitedEvent invite;

    /**
     * Creates the account (or updates its profile) and logs it in on a new client. Logging in an
     * account that is logged in elsewhere (e.g. the app's) kicks that client out.
     */
    public StandInPeer(String account, String token, String name) {
        this.account = account;
        ImServer.get().createAccount(account, token, name, null, null);
        client = ImServer.get().newClient();
        client.observeOnlineStatus(statuses::add, true);
        client.observeReceiveMessage(received::addAll, true);
        client.observeRevokeMessage(n -> revoked.add(n.getMessage()), true);
        client.observeCustomNotification(notifications::add, true);
        client.observeReceiveSystemMsg(systemMessages::add, true);
        client.callEndpoint().addDelegate(new Recorder());
        client.login(new LoginInfo(account, token));
    }

    public String account() {
        return account;
    }

    public boolean isLoggedIn() {
        return account.equals(client.account());
    }

    /** This user's SDK services (MsgService, FriendService, UserService, EventSubscribeService, ...). */
    public <T> T service(Class<T> serviceClass) {
        return serviceClass.cast(client);
    }

    /** This user's call kit. */
    public NERTCVideoCall calls() {
        return client.callEndpoint();
    }

    public void logout() {
        client.logout();
    }

    // ---- messages

    /** The returned message's status turns success or fail once the looper runs. */
    public IMMessage sendText(String to, String text) {
        return send(MessageBuilder.createTextMessage(to, SessionTypeEnum.P2P, text));
    }

    public IMMessage sendImage(String to, File image) {
        return send(MessageBuilder.createImageMessage(to, SessionTypeEnum.P2P, image, image.getName()));
    }

    public IMMessage sendAudio(String to, File audio, long durationMs) {
        return send(MessageBuilder.createAudioMessage(to, SessionTypeEnum.P2P, audio, durationMs));
    }

    /** A custom message; its attachment goes to the app through the registered attachment parser. */
    public IMMessage sendCustom(String to, String content, MsgAttachment attachment) {
        return send(MessageBuilder.createCustomMessage(to, SessionTypeEnum.P2P, content, attachment, new CustomMessageConfig()));
    }

    private IMMessage send(IMMessage message) {
        client.sendMessage(message, false);
        return message;
    }

    /** Messages received so far, oldest first. */
    public List<IMMessage> received() {
        return received;
    }

    public List<IMMessage> revoked() {
        return revoked;
    }

    /** This user's whole conversation with peer, oldest first. */
    public List<IMMessage> history(String peer) {
        IMMessage last = client.queryLastMessage(peer, SessionTypeEnum.P2P);
        if (last == null) {
            return new ArrayList<>();
        }
        List<IMMessage> all = client.queryMessageListExBlock(last, null, Integer.MAX_VALUE, true);
        all.add(last);
        return all;
    }

    // ---- friends

    public InvocationFuture<Void> requestFriend(String to, String message) {
        return client.addFriend(new AddFriendData(to, VerifyType.VERIFY_REQUEST, message));
    }

    /** Friends at once; the other side gets a RECV_ADD_FRIEND_DIRECT system message. */
    public InvocationFuture<Void> addFriendDirectly(String to) {
        return client.addFriend(new AddFriendData(to, VerifyType.DIRECT_ADD, ""));
    }

    public InvocationFuture<Void> answerFriendRequest(String from, boolean agree) {
        return client.ackAddFriendRequest(from, agree);
    }

    public List<SystemMessage> systemMessages() {
        return systemMessages;
    }

    // ---- custom notifications

    public InvocationFuture<Void> sendNotification(String to, String content, boolean onlineOnly) {
        CustomNotification notification = new CustomNotification();
        notification.setSessionId(to);
        notification.setSessionType(SessionTypeEnum.P2P);
        notification.setSendToOnlineUserOnly(onlineOnly);
        notification.setContent(content);
        return client.sendCustomNotification(notification);
    }

    /**
     * A remote-control message of the app's protocol: {RejoCustomType, RejoCustomOperation,
     * RejoCustomContent "", RejoCustomDevice}, kept for the target if it is offline. The ints are
     * the app's RejoCustomSystemType/RejoCustomOperationType values.
     */
    public InvocationFuture<Void> sendControl(String to, int customType, int operation, boolean deviceConnected) {
        JSONObject json = new JSONObject();
        try {
            json.put("RejoCustomType", customType);
            json.put("RejoCustomOperation", operation);
            json.put("RejoCustomContent", "");
            json.put("RejoCustomDevice", deviceConnected);
        } catch (Exception e) {
        }
        return sendNotification(to, json.toString(), false);
    }

    /** An intensity command {RejoCustomType, RejoCustomCommandValue}, online-only. */
    public InvocationFuture<Void> sendCommand(String to, int customType, double value) {
        JSONObject json = new JSONObject();
        try {
            json.put("RejoCustomType", customType);
            json.put("RejoCustomCommandValue", value);
        } catch (Exception e) {
        }
        return sendNotification(to, json.toString(), true);
    }

    public List<CustomNotification> notifications() {
        return notifications;
    }

    public List<StatusCode> statuses() {
        return statuses;
    }

    // ---- calls (events and results are logged in callEvents(), e.g. "onUserEnter:bob", "accept:200")

    public void placeCall(String to, ChannelType type) {
        calls().call(to, account, type, new Joined("call"));
    }

    /** Accepts the last invitation received. */
    public void acceptCall() {
        calls().accept(lastInviteParam(), account, new Joined("accept"));
    }

    public void rejectCall() {
        calls().reject(lastInviteParam(), new Result("reject"));
    }

    public void cancelCall() {
        calls().cancel(new Result("cancel"));
    }

    public void hangup() {
        calls().hangup(new Result("hangup"));
    }

    public InvitedEvent lastInvite() {
        return invite;
    }

    public List<String> callEvents() {
        return callEvents;
    }

    private InviteParamBuilder lastInviteParam() {
        return invite == null ? new InviteParamBuilder("", "", "")
                : new InviteParamBuilder(invite.getChannelId(), invite.getFromAccountId(), invite.getRequestId());
    }

    private class Result extends RequestCallbackWrapper<Void> {
        private final String name;

        Result(String name) {
            this.name = name;
        }

        @Override
        public void onResult(int code, Void result, Throwable exception) {
            callEvents.add(name + ":" + code);
        }
    }

    private class Joined implements JoinChannelCallBack {
        private final String name;

        Joined(String name) {
            this.name = name;
        }

        @Override
        public void onJoinChannel(ChannelFullInfo channelFullInfo) {
            callEvents.add(name + ":200");
        }

        @Override
        public void onJoinFail(String msg, int code) {
            callEvents.add(name + ":" + code);
        }
    }

    private class Recorder implements NERTCCallingDelegate {
        @Override
        public void onError(int errorCode, String errorMsg, boolean needFinish) {
            callEvents.add("onError:" + errorCode);
        }

        @Override
        public void onInvited(InvitedEvent invitedEvent) {
            invite = invitedEvent;
            callEvents.add("onInvited:" + invitedEvent.getFromAccountId());
        }

        @Override
        public void onUserEnter(String userId) {
            callEvents.add("onUserEnter:" + userId);
        }

        @Override
        public void onCallEnd(String userId) {
            callEvents.add("onCallEnd:" + userId);
        }

        @Override
        public void onUserLeave(String userId) {
            callEvents.add("onUserLeave:" + userId);
        }

        @Override
        public void onUserDisconnect(String userId) {
            callEvents.add("onUserDisconnect:" + userId);
        }

        @Override
        public void onRejectByUserId(String userId) {
            callEvents.add("onRejectByUserId:" + userId);
        }

        @Override
        public void onUserBusy(String userId) {
            callEvents.add("onUserBusy:" + userId);
        }

        @Override
        public void onCancelByUserId(String userId) {
            callEvents.add("onCancelByUserId:" + userId);
        }

        @Override
        public void onCameraAvailable(String userId, boolean isVideoAvailable) {
            callEvents.add("onCameraAvailable:" + userId + ":" + isVideoAvailable);
        }

        @Override
        public void onAudioAvailable(String userId, boolean isAudioAvailable) {
            callEvents.add("onAudioAvailable:" + userId + ":" + isAudioAvailable);
        }

        @Override
        public void onDisconnect(int reason) {
            callEvents.add("onDisconnect:" + reason);
        }

        @Override
        public void onUserNetworkQuality(Entry<String, Integer>[] stats) {
        }

        @Override
        public void onCallTypeChange(ChannelType type) {
            callEvents.add("onCallTypeChange:" + type);
        }

        @Override
        public void timeOut() {
            callEvents.add("timeOut");
        }

        @Override
        public void onFirstVideoFrameDecoded(String userId, int width, int height) {
        }
    }
}
