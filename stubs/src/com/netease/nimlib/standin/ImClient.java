// Stand-in for the NetEase IM SDK's services (AuthService, MsgService, SystemMessageService,
// FriendService, UserService, EventSubscribeService, NosService and their observers): one client of the
// in-process IM service, logged in as at most one account. NIMClient.getService answers the app's
// client; StandInPeer.service answers a peer's. Observers run on the main looper.
package com.netease.nimlib.standin;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.ResponseCode;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.event.EventSubscribeService;
import com.netease.nimlib.sdk.event.EventSubscribeServiceObserver;
import com.netease.nimlib.sdk.event.model.Event;
import com.netease.nimlib.sdk.event.model.EventSubscribeRequest;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.friend.FriendServiceObserve;
import com.netease.nimlib.sdk.friend.constant.VerifyType;
import com.netease.nimlib.sdk.friend.model.AddFriendData;
import com.netease.nimlib.sdk.friend.model.AddFriendNotify;
import com.netease.nimlib.sdk.friend.model.FriendChangedNotify;
import com.netease.nimlib.sdk.friend.model.MuteListChangedNotify;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.SystemMessageObserver;
import com.netease.nimlib.sdk.msg.SystemMessageService;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.msg.model.RevokeMsgNotification;
import com.netease.nimlib.sdk.msg.model.SystemMessage;
import com.netease.nimlib.sdk.nos.NosService;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.constant.UserInfoFieldEnum;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImClient implements AuthService, AuthServiceObserver, MsgService, MsgServiceObserve, SystemMessageService,
        SystemMessageObserver, FriendService, FriendServiceObserve, UserService, EventSubscribeService,
        EventSubscribeServiceObserver, NosService {
    static final String RECEIVE = "receive", RECENT = "recent", RECENT_DELETED = "recentDeleted", REVOKE = "revoke",
            CUSTOM = "custom", SYSTEM = "system", FRIEND = "friend", MUTE = "mute", EVENT = "event";

    private final ImServer server;
    private final boolean app;
    private final CallEndpoint callEndpoint;
    private final Map<String, List<Observer<?>>> observers = new HashMap<>();
    /** Status observers, each with a flag set once a status change has been sent to it. */
    private final Map<Observer<StatusCode>, boolean[]> statusObservers = new LinkedHashMap<>();
    String account;
    String token;
    StatusCode status = StatusCode.UNLOGIN;
    boolean detached;

    ImClient(ImServer server, boolean app) {
        this.server = server;
        this.app = app;
        this.callEndpoint = new CallEndpoint(server, this);
    }

    /** The logged-in account, null when logged out. */
    public synchronized String account() {
        return account;
    }

    public CallEndpoint callEndpoint() {
        return callEndpoint;
    }

    boolean isApp() {
        return app;
    }

    private Account me() {
        return server.account(account);
    }

    // ---- delivery

    private synchronized void observe(String kind, Observer<?> observer, boolean register) {
        List<Observer<?>> list = observers.get(kind);
        if (list == null) {
            list = new ArrayList<>();
            observers.put(kind, list);
        }
        if (!register) {
            list.remove(observer);
        } else if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    /** Sends value to the observers of kind that are still registered when the main looper runs it. */
    @SuppressWarnings("unchecked")
    synchronized void emit(String kind, Object value) {
        List<Observer<?>> list = observers.get(kind);
        if (list == null || list.isEmpty()) {
            return;
        }
        for (Observer<?> observer : new ArrayList<>(list)) {
            Main.post(() -> {
                if (isObserving(kind, observer)) {
                    ((Observer<Object>) observer).onEvent(value);
                }
            });
        }
    }

    private synchronized boolean isObserving(String kind, Observer<?> observer) {
        List<Observer<?>> list = observers.get(kind);
        return list != null && list.contains(observer);
    }

    void emitRecent(String peer) {
        emit(RECENT, new ArrayList<>(Collections.singletonList(recent(me(), peer, null))));
    }

    synchronized void setStatus(StatusCode status, boolean tell) {
        this.status = status;
        if (!tell) {
            return;
        }
        for (Map.Entry<Observer<StatusCode>, boolean[]> entry : statusObservers.entrySet()) {
            entry.getValue()[0] = true;
            Observer<StatusCode> observer = entry.getKey();
            Main.post(() -> {
                if (isObservingStatus(observer)) {
                    observer.onEvent(status);
                }
            });
        }
    }

    private synchronized boolean isObservingStatus(Observer<StatusCode> observer) {
        return statusObservers.containsKey(observer);
    }

    /** Drops this client: logged out without telling, observers and call delegates forgotten. */
    void detach() {
        synchronized (server) {
            if (account != null) {
                server.signOff(this, StatusCode.UNLOGIN, false);
            }
            synchronized (this) {
                detached = true;
                observers.clear();
                statusObservers.clear();
            }
            callEndpoint.clearDelegates();
        }
    }

    // ---- AuthService, AuthServiceObserver

    @Override
    public AbortableFuture<LoginInfo> login(LoginInfo info) {
        return server.login(this, info);
    }

    /** Logs out (also after a kick-out) without telling the status observers. */
    @Override
    public void logout() {
        synchronized (server) {
            if (account != null) {
                server.signOff(this, StatusCode.UNLOGIN, false);
            } else {
                setStatus(StatusCode.UNLOGIN, false);
            }
        }
    }

    /** A new observer is first told the current status, unless a change reaches it before. */
    @Override
    public synchronized void observeOnlineStatus(Observer<StatusCode> observer, boolean register) {
        if (!register) {
            statusObservers.remove(observer);
            return;
        }
        final boolean[] overtaken = new boolean[1];
        statusObservers.put(observer, overtaken);
        Main.post(() -> {
            StatusCode current;
            synchronized (ImClient.this) {
                if (overtaken[0] || statusObservers.get(observer) != overtaken) {
                    return;
                }
                current = status;
            }
            observer.onEvent(current);
        });
    }

    // ---- MsgService

    @Override
    public InvocationFuture<Void> sendMessage(IMMessage msg, boolean resend) {
        StandInMessage message = (StandInMessage) msg;
        StandInFuture<Void> future = new StandInFuture<>();
        synchronized (server) {
            Account me = me();
            if (me == null) {
                message.status = MsgStatusEnum.fail;
                future.complete(ResponseCode.RES_EXCEPTION, null, null);
                return future;
            }
            message.fromAccount = me.id;
            message.direct = MsgDirectionEnum.Out;
            message.status = MsgStatusEnum.sending;
            if (!resend || me.find(message.uuid) == null) {
                message.time = server.now();
            }
            server.upload(message.attachment);
            me.store(message);
            emitRecent(message.sessionId);
        }
        Main.post(() -> server.deliver(message, future));
        return future;
    }

    @Override
    public IMMessage queryLastMessage(String peer, SessionTypeEnum sessionType) {
        synchronized (server) {
            Account me = me();
            List<StandInMessage> list = me == null ? null : me.history.get(peer);
            return list == null || list.isEmpty() ? null : list.get(list.size() - 1).copy();
        }
    }

    /**
     * In this stub, direction is ignored, so the method always returns up to limit messages stored
     * before anchor, with anchor itself left out. In the IM SDK, QUERY_NEW returns the messages
     * after the anchor instead.
     */
    @Override
    public List<IMMessage> queryMessageListExBlock(IMMessage anchor, QueryDirectionEnum direction, int limit, boolean asc) {
        List<IMMessage> result = new ArrayList<>();
        synchronized (server) {
            Account me = me();
            List<StandInMessage> list = me == null ? null : me.history.get(anchor.getSessionId());
            if (list == null) {
                return result;
            }
            int end = 0;
            while (end < list.size() && !list.get(end).uuid.equals(anchor.getUuid()) && list.get(end).time <= anchor.getTime()) {
                end++;
            }
            for (int i = Math.max(0, end - limit); i < end; i++) {
                result.add(list.get(i).copy());
            }
        }
        if (!asc) {
            Collections.reverse(result);
        }
        return result;
    }

    @Override
    public List<IMMessage> queryMessageListByUuidBlock(List<String> uuids) {
        List<IMMessage> result = new ArrayList<>();
        synchronized (server) {
            Account me = me();
            for (String uuid : uuids) {
                StandInMessage stored = me == null ? null : me.find(uuid);
                if (stored != null) {
                    result.add(stored.copy());
                }
            }
        }
        return result;
    }

    @Override
    public void updateIMMessage(IMMessage message) {
        synchronized (server) {
            Account me = me();
            StandInMessage stored = me == null ? null : me.find(message.getUuid());
            if (stored != null) {
                stored.status = message.getStatus();
                stored.localExtension = message.getLocalExtension() == null ? null : new HashMap<>(message.getLocalExtension());
            }
        }
    }

    @Override
    public InvocationFuture<Void> insertLocalMessage(IMMessage msg, String fromAccount) {
        StandInMessage message = (StandInMessage) msg;
        synchronized (server) {
            Account me = me();
            if (me == null) {
                return StandInFuture.failed(ResponseCode.RES_EXCEPTION);
            }
            message.fromAccount = fromAccount;
            message.direct = me.id.equals(fromAccount) ? MsgDirectionEnum.Out : MsgDirectionEnum.In;
            message.time = server.now();
            me.store(message);
            emitRecent(message.sessionId);
        }
        return StandInFuture.succeeded(null);
    }

    @Override
    public void deleteChattingHistory(IMMessage message) {
        deleteChattingHistory(message, false);
    }

    @Override
    public void deleteChattingHistory(IMMessage message, boolean ignore) {
        if (message == null) {
            return;
        }
        synchronized (server) {
            Account me = me();
            if (me != null && me.remove(message.getUuid())) {
                emitRecent(message.getSessionId());
            }
        }
    }

    /**
     * In this stub, sessionType is ignored and a history is found by peer id alone, so a team
     * session is not told apart from a one-to-one chat. The IM SDK keeps the two kinds of session
     * apart.
     */
    @Override
    public void clearChattingHistory(String peer, SessionTypeEnum sessionType, boolean ignore) {
        synchronized (server) {
            Account me = me();
            if (me != null && me.history.remove(peer) != null) {
                me.recent(peer).unread = 0;
                emitRecent(peer);
            }
        }
    }

    @Override
    public void clearMsgDatabase(boolean clearRecent) {
        synchronized (server) {
            Account me = me();
            if (me != null) {
                me.history.clear();
                if (clearRecent) {
                    me.recents.clear();
                }
            }
        }
    }

    @Override
    public InvocationFuture<Void> clearUnreadCount(String peer, SessionTypeEnum sessionType) {
        synchronized (server) {
            Account me = me();
            if (me == null) {
                return StandInFuture.failed(ResponseCode.RES_EXCEPTION);
            }
            Account.Recent recent = me.recents.get(peer);
            if (recent != null && recent.unread != 0) {
                recent.unread = 0;
                emitRecent(peer);
            }
        }
        return StandInFuture.succeeded(null);
    }

    @Override
    public int getTotalUnreadCount() {
        int total = 0;
        synchronized (server) {
            Account me = me();
            if (me != null) {
                for (Account.Recent recent : me.recents.values()) {
                    if (recent.shown) {
                        total += recent.unread;
                    }
                }
            }
        }
        return total;
    }

    /** The recent entry of peer; its last message is the newest one not of filter. */
    private RecentContact recent(Account me, String peer, MsgTypeEnum filter) {
        Account.Recent recent = me == null ? null : me.recents.get(peer);
        List<StandInMessage> list = me == null ? null : me.history.get(peer);
        StandInMessage last = null;
        if (list != null) {
            for (int i = list.size() - 1; i >= 0 && last == null; i--) {
                if (list.get(i).msgType != filter) {
                    last = list.get(i).copy();
                }
            }
        }
        return new StandInRecent(peer, recent == null ? 0 : recent.time, recent == null ? 0 : recent.unread, last);
    }

    @Override
    public InvocationFuture<List<RecentContact>> queryRecentContacts(MsgTypeEnum filterMsgType) {
        List<RecentContact> result = new ArrayList<>();
        synchronized (server) {
            Account me = me();
            if (me == null) {
                return StandInFuture.failed(ResponseCode.RES_EXCEPTION);
            }
            for (Map.Entry<String, Account.Recent> entry : me.recents.entrySet()) {
                if (entry.getValue().shown) {
                    result.add(recent(me, entry.getKey(), filterMsgType));
                }
            }
        }
        Collections.sort(result, (a, b) -> Long.compare(b.getTime(), a.getTime()));
        return StandInFuture.succeeded(result);
    }

    @Override
    public void deleteRecentContact(RecentContact contact) {
        synchronized (server) {
            Account me = me();
            Account.Recent recent = me == null ? null : me.recents.get(contact.getContactId());
            if (recent != null && recent.shown) {
                recent.shown = false;
                recent.unread = 0;
                emit(RECENT_DELETED, contact);
            }
        }
    }

    @Override
    public InvocationFuture<Void> revokeMessage(IMMessage message, String customApnsText, Map<String, Object> pushPayload,
                                                boolean shouldNotifyBeCount, String postscript, String attach) {
        synchronized (server) {
            Account me = me();
            StandInMessage stored = me == null ? null : me.find(message.getUuid());
            if (stored == null) {
                return StandInFuture.failed(ResponseCode.RES_ENONEXIST);
            }
            if (stored.direct != MsgDirectionEnum.Out) {
                return StandInFuture.failed(ResponseCode.RES_EPARAM);
            }
            if (server.now() - stored.time > ImServer.REVOKE_WINDOW_MS) {
                return StandInFuture.failed(ResponseCode.RES_OVERDUE);
            }
            me.remove(stored.uuid);
            emitRecent(stored.sessionId);
            Account peer = server.account(stored.sessionId);
            StandInMessage theirs = peer == null ? null : peer.find(stored.uuid);
            if (theirs != null) {
                List<StandInMessage> list = peer.session(me.id);
                Account.Recent recent = peer.recent(me.id);
                if (theirs.countsUnread() && list.size() - list.indexOf(theirs) <= recent.unread) {
                    recent.unread--;
                }
                peer.remove(theirs.uuid);
                if (peer.client != null) {
                    peer.client.emit(REVOKE, new RevokeMsgNotification(theirs.copy()));
                    peer.client.emitRecent(me.id);
                }
            }
        }
        return StandInFuture.succeeded(null);
    }

    /** Online target: delivered now. Offline target: kept until it logs in, or dropped if online-only. */
    @Override
    public InvocationFuture<Void> sendCustomNotification(CustomNotification notification) {
        synchronized (server) {
            Account me = me();
            if (me == null) {
                return StandInFuture.failed(ResponseCode.RES_EXCEPTION);
            }
            Account to = server.account(notification.getSessionId());
            if (to == null) {
                return StandInFuture.failed(ResponseCode.RES_ENONEXIST);
            }
            notification.setFromAccount(me.id);
            notification.setTime(server.now());
            if (to.client != null) {
                to.client.emit(CUSTOM, notification);
            } else if (!notification.isSendToOnlineUserOnly()) {
                to.storedNotifications.add(notification);
            }
        }
        return StandInFuture.succeeded(null);
    }

    @Override
    public void registerCustomAttachmentParser(MsgAttachmentParser parser) {
        server.setParser(parser);
    }

    // ---- MsgServiceObserve

    @Override
    public void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register) {
        observe(RECEIVE, observer, register);
    }

    @Override
    public void observeRecentContact(Observer<List<RecentContact>> observer, boolean register) {
        observe(RECENT, observer, register);
    }

    @Override
    public void observeRecentContactDeleted(Observer<RecentContact> observer, boolean register) {
        observe(RECENT_DELETED, observer, register);
    }

    @Override
    public void observeRevokeMessage(Observer<RevokeMsgNotification> observer, boolean register) {
        observe(REVOKE, observer, register);
    }

    @Override
    public void observeCustomNotification(Observer<CustomNotification> observer, boolean register) {
        observe(CUSTOM, observer, register);
    }

    // ---- SystemMessageService, SystemMessageObserver

    @Override
    public List<SystemMessage> querySystemMessagesBlock(int offset, int limit) {
        List<SystemMessage> result = new ArrayList<>();
        synchronized (server) {
            Account me = me();
            if (me != null) {
                for (int i = me.notices.size() - 1 - offset; i >= 0 && result.size() < limit; i--) {
                    result.add(me.notices.get(i).message);
                }
            }
        }
        return result;
    }

    @Override
    public int querySystemMessageUnreadCountBlock() {
        synchronized (server) {
            Account me = me();
            return me == null ? 0 : me.unreadSystemMessages();
        }
    }

    @Override
    public void resetSystemMessageUnreadCount() {
        synchronized (server) {
            Account me = me();
            if (me != null) {
                for (Account.Notice notice : me.notices) {
                    notice.unread = false;
                }
            }
        }
    }

    @Override
    public void deleteSystemMessage(long messageId) {
        synchronized (server) {
            Account me = me();
            if (me != null) {
                for (int i = 0; i < me.notices.size(); i++) {
                    if (me.notices.get(i).message.getMessageId() == messageId) {
                        me.notices.remove(i);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void observeReceiveSystemMsg(Observer<SystemMessage> observer, boolean register) {
        observe(SYSTEM, observer, register);
    }

    // ---- FriendService, FriendServiceObserve

    @Override
    public List<String> getFriendAccounts() {
        synchronized (server) {
            Account me = me();
            return me == null ? new ArrayList<>() : new ArrayList<>(me.friends);
        }
    }

    @Override
    public boolean isMyFriend(String peer) {
        synchronized (server) {
            Account me = me();
            return me != null && me.friends.contains(peer);
        }
    }

    @Override
    public boolean isInBlackList(String peer) {
        synchronized (server) {
            Account me = me();
            return me != null && me.blacklist.contains(peer);
        }
    }

    @Override
    public List<String> getBlackList() {
        synchronized (server) {
            Account me = me();
            return me == null ? new ArrayList<>() : new ArrayList<>(me.blacklist);
        }
    }

    @Override
    public InvocationFuture<Void> addToBlackList(String peer) {
        return changeBlackList(peer, true);
    }

    @Override
    public InvocationFuture<Void> removeFromBlackList(String peer) {
        return changeBlackList(peer, false);
    }

    private InvocationFuture<Void> changeBlackList(String peer, boolean add) {
        synchronized (server) {
            Account me = me();
            if (me == null) {
                return StandInFuture.failed(ResponseCode.RES_EXCEPTION);
            }
            if (server.account(peer) == null) {
                return StandInFuture.failed(ResponseCode.RES_ENONEXIST);
            }
            if (add) {
                me.blacklist.add(peer);
            } else {
                me.blacklist.remove(peer);
            }
        }
        return StandInFuture.succeeded(null);
    }

    @Override
    public List<String> getMuteList() {
        synchronized (server) {
            Account me = me();
            return me == null ? new ArrayList<>() : new ArrayList<>(me.muted);
        }
    }

    @Override
    public boolean isNeedMessageNotify(String peer) {
        synchronized (server) {
            Account me = me();
            return me == null || !me.muted.contains(peer);
        }
    }

    @Override
    public InvocationFuture<Void> setMessageNotify(String peer, boolean notify) {
        synchronized (server) {
            Account me = me();
            if (me == null) {
                return StandInFuture.failed(ResponseCode.RES_EXCEPTION);
            }
            boolean changed = notify ? me.muted.remove(peer) : me.muted.add(peer);
            if (changed) {
                emit(MUTE, new MuteListChangedNotify(peer, !notify));
            }
        }
        return StandInFuture.succeeded(null);
    }

    @Override
    public InvocationFuture<Void> addFriend(AddFriendData data) {
        synchronized (server) {
            Account me = me();
            if (me == null) {
                return StandInFuture.failed(ResponseCode.RES_EXCEPTION);
            }
            Account to = server.account(data.getAccount());
            if (to == null || to == me) {
                return StandInFuture.failed(ResponseCode.RES_ENONEXIST);
            }
            if (data.getVerifyType() == VerifyType.DIRECT_ADD) {
                server.makeFriends(me, to);
                server.notice(to, me.id, data.getMsg(), AddFriendNotify.Event.RECV_ADD_FRIEND_DIRECT);
            } else {
                to.pendingRequests.add(me.id);
                server.notice(to, me.id, data.getMsg(), AddFriendNotify.Event.RECV_ADD_FRIEND_VERIFY_REQUEST);
            }
        }
        return StandInFuture.succeeded(null);
    }

    /** Answers a waiting request from requester; agreeing makes both friends. */
    @Override
    public InvocationFuture<Void> ackAddFriendRequest(String requester, boolean agree) {
        synchronized (server) {
            Account me = me();
            if (me == null) {
                return StandInFuture.failed(ResponseCode.RES_EXCEPTION);
            }
            Account from = server.account(requester);
            if (from == null || !me.pendingRequests.remove(requester)) {
                return StandInFuture.failed(ResponseCode.RES_ENONEXIST);
            }
            if (agree) {
                server.makeFriends(me, from);
                server.notice(from, me.id, "", AddFriendNotify.Event.RECV_AGREE_ADD_FRIEND);
            } else {
                server.notice(from, me.id, "", AddFriendNotify.Event.RECV_REJECT_ADD_FRIEND);
            }
        }
        return StandInFuture.succeeded(null);
    }

    @Override
    public void observeFriendChangedNotify(Observer<FriendChangedNotify> observer, boolean register) {
        observe(FRIEND, observer, register);
    }

    @Override
    public void observeMuteListChangedNotify(Observer<MuteListChangedNotify> observer, boolean register) {
        observe(MUTE, observer, register);
    }

    // ---- UserService

    @Override
    public NimUserInfo getUserInfo(String peer) {
        synchronized (server) {
            Account account = server.account(peer);
            return account == null ? null : new StandInUserInfo(account);
        }
    }

    @Override
    public List<NimUserInfo> getAllUserInfo() {
        synchronized (server) {
            Account me = me();
            return me == null ? new ArrayList<>() : getUserInfoList(new ArrayList<>(me.known()));
        }
    }

    @Override
    public List<NimUserInfo> getUserInfoList(List<String> accounts) {
        List<NimUserInfo> result = new ArrayList<>();
        synchronized (server) {
            for (String id : accounts) {
                Account account = server.account(id);
                if (account != null) {
                    result.add(new StandInUserInfo(account));
                }
            }
        }
        return result;
    }

    @Override
    public InvocationFuture<List<NimUserInfo>> fetchUserInfo(List<String> accounts) {
        return StandInFuture.succeeded(getUserInfoList(accounts));
    }

    @Override
    public InvocationFuture<Void> updateUserInfo(Map<UserInfoFieldEnum, Object> fields) {
        synchronized (server) {
            Account me = me();
            if (me == null) {
                return StandInFuture.failed(ResponseCode.RES_EXCEPTION);
            }
            // Only AVATAR is applied in this stub, and every other field in the map is dropped.
            // The IM SDK's updateUserInfo updates each field it is given, such as the name or
            // signature.
            if (fields.containsKey(UserInfoFieldEnum.AVATAR)) {
                Object avatar = fields.get(UserInfoFieldEnum.AVATAR);
                me.avatar = avatar == null ? null : avatar.toString();
            }
        }
        return StandInFuture.succeeded(null);
    }

    // ---- EventSubscribeService, EventSubscribeServiceObserver

    @Override
    public InvocationFuture<Event> publishEvent(Event event) {
        synchronized (server) {
            Account me = me();
            if (me == null) {
                return StandInFuture.failed(ResponseCode.RES_EXCEPTION);
            }
            Map<Integer, String> configs = me.published.get(event.getEventType());
            if (configs == null) {
                configs = new HashMap<>();
                me.published.put(event.getEventType(), configs);
            }
            configs.put(ImServer.CLIENT_TYPE, event.getConfig());
            me.publishedValue.put(event.getEventType(), event.getEventValue());
            server.publishToSubscribers(me, event.getEventType());
            return StandInFuture.succeeded(server.currentEvent(me, event.getEventType()));
        }
    }

    /** Answers the publishers that exist; with syncCurrentValue their current events follow at once. */
    @Override
    public InvocationFuture<List<String>> subscribeEvent(EventSubscribeRequest request) {
        List<String> subscribed = new ArrayList<>();
        synchronized (server) {
            Account me = me();
            if (me == null) {
                return StandInFuture.failed(ResponseCode.RES_EXCEPTION);
            }
            Map<String, Long> subscriptions = me.subscriptions.get(request.getEventType());
            if (subscriptions == null) {
                subscriptions = new HashMap<>();
                me.subscriptions.put(request.getEventType(), subscriptions);
            }
            long expiry = server.now() + request.getExpiry() * 1000;
            List<Event> current = new ArrayList<>();
            for (String publisher : request.getPublishers()) {
                Account account = server.account(publisher);
                if (account != null) {
                    subscriptions.put(publisher, expiry);
                    subscribed.add(publisher);
                    current.add(server.currentEvent(account, request.getEventType()));
                }
            }
            if (request.isSyncCurrentValue() && !current.isEmpty()) {
                // from the server, after the caller's turn: an observer it registers next gets them
                Main.post(() -> emit(EVENT, current));
            }
        }
        return StandInFuture.succeeded(subscribed);
    }

    @Override
    public void observeEventChanged(Observer<List<Event>> observer, boolean register) {
        observe(EVENT, observer, register);
    }

    // ---- NosService

    @Override
    public AbortableFuture<String> upload(File file, String mimeType) {
        if (account() == null) {
            return StandInFuture.failed(ResponseCode.RES_EXCEPTION);
        }
        if (file == null || !file.isFile()) {
            return StandInFuture.failed(ResponseCode.RES_EPARAM);
        }
        StandInFuture<String> future = new StandInFuture<>();
        try {
            future.complete(ResponseCode.RES_SUCCESS, server.store(file)[0], null);
        } catch (IOException e) {
            future.complete(ResponseCode.RES_EXCEPTION, null, e);
        }
        return future;
    }
}
