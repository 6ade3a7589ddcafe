// Stand-in for the NetEase IM server and the SDK's process-wide state: an in-process IM service that
// keeps accounts, profiles, friends, blacklists, mutes, message histories, recent lists, unread counts,
// system messages, custom notifications, online-state events, uploaded files and call signalling, and
// computes every answer from that state. The app's client (NIMClient's services) and any number of
// peer clients (StandInPeer) log in to it. Answers and events reach the clients on the main looper.
package com.netease.nimlib.standin;

import android.content.Context;
import android.content.Intent;

import com.netease.nimlib.sdk.ResponseCode;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.avsignalling.constant.ChannelType;
import com.netease.nimlib.sdk.event.model.Event;
import com.netease.nimlib.sdk.friend.model.AddFriendNotify;
import com.netease.nimlib.sdk.friend.model.Friend;
import com.netease.nimlib.sdk.friend.model.FriendChangedNotify;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SystemMessageType;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.SystemMessage;
import com.netease.yunxin.nertc.nertcvideocall.model.UIService;
import com.netease.yunxin.nertc.nertcvideocall.model.UserInfoInitCallBack;
import com.netease.yunxin.nertc.nertcvideocall.model.VideoCallOptions;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImServer {
    /** The client type every client here reports (Android). */
    static final int CLIENT_TYPE = 1;
    /** Online-state event value the service sends when a publisher logs out. */
    static final int EVENT_VALUE_LOGOUT = 2;
    /** A sent message can be revoked for this long. */
    static final long REVOKE_WINDOW_MS = 2 * 60 * 1000;

    private static ImServer instance;

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final CallCenter calls = new CallCenter(this);
    private ImClient appClient;
    private File storageRoot;
    private MsgAttachmentParser parser;
    private Context callContext;
    private VideoCallOptions callOptions;
    private String nosBaseUrl;
    private long lastTime;
    private long lastNoticeId;

    public static synchronized ImServer get() {
        if (instance == null) {
            instance = new ImServer();
        }
        return instance;
    }

    /**
     * Forgets every account, message, request and call. Peer clients are dropped; the app client is
     * logged out without being told and keeps its observers. The app's set-up (storage, parser, call
     * screens) stays.
     */
    public static void reset() {
        ImServer server = get();
        synchronized (server) {
            for (Account account : server.accounts.values()) {
                if (account.client != null && account.client != server.appClient) {
                    account.client.detach();
                }
            }
            if (server.appClient != null) {
                server.appClient.account = null;
                server.appClient.token = null;
                server.appClient.status = StatusCode.UNLOGIN;
            }
            server.accounts.clear();
            server.calls.sessions.clear();
        }
    }

    // ---- set-up (NIMClient.init, NERTCVideoCall.setupAppKey, the app server)

    /** A new app process: a fresh, logged-out app client, which logs in with info if given. */
    public synchronized void initApp(Context context, String storageRootPath, LoginInfo info) {
        storageRoot = storageRootPath != null ? new File(storageRootPath) : new File(context.getFilesDir(), "nim");
        if (appClient != null) {
            appClient.detach();
        }
        appClient = new ImClient(this, true);
        if (info != null) {
            appClient.login(info);
        }
    }

    public synchronized ImClient appClient() {
        if (appClient == null) {
            appClient = new ImClient(this, true);
        }
        return appClient;
    }

    /** A client for another account (see StandInPeer). */
    public synchronized ImClient newClient() {
        return new ImClient(this, false);
    }

    public synchronized void setupCallKit(Context context, VideoCallOptions options) {
        callContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        callOptions = options;
        if (appClient != null && appClient.account != null) {
            tellCallKitLogin(appClient.account, appClient.token);
        }
    }

    synchronized void setParser(MsgAttachmentParser parser) {
        this.parser = parser;
    }

    /**
     * What the app server does when it creates a user: the IM account with its token and profile.
     * Updates the profile of an existing account. A first login of an unknown account also creates it.
     */
    public synchronized void createAccount(String account, String token, String name, String avatar, String email) {
        Account existing = accounts.get(account);
        if (existing == null) {
            existing = new Account(account, token);
            accounts.put(account, existing);
        } else if (token != null) {
            existing.token = token;
        }
        existing.name = name;
        existing.avatar = avatar;
        existing.email = email;
    }

    /** Uploaded files are answered as base + file name (instead of a file:// URL) once this is set. */
    public synchronized void setNosBaseUrl(String baseUrl) {
        nosBaseUrl = baseUrl;
    }

    /** Where uploaded files are kept. */
    public synchronized File nosDir() {
        File dir = new File(storageDir(), "nos");
        dir.mkdirs();
        return dir;
    }

    public synchronized File storageDir() {
        File dir = storageRoot != null ? storageRoot : new File(System.getProperty("java.io.tmpdir"), "nim-standin");
        dir.mkdirs();
        return dir;
    }

    /** Server time in ms; strictly increasing, so messages keep their order. */
    public synchronized long now() {
        lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
        return lastTime;
    }

    Account account(String id) {
        return id == null ? null : accounts.get(id);
    }

    // ---- login

    StandInFuture<LoginInfo> login(ImClient client, LoginInfo info) {
        StandInFuture<LoginInfo> future = new StandInFuture<>();
        if (info == null || info.getAccount() == null) {
            future.complete(ResponseCode.RES_EPARAM, null, null);
            return future;
        }
        Main.post(() -> finishLogin(client, info, future));
        return future;
    }

    private synchronized void finishLogin(ImClient client, LoginInfo info, StandInFuture<LoginInfo> future) {
        if (client.detached) {
            future.complete(ResponseCode.RES_EXCEPTION, null, null);
            return;
        }
        Account account = accounts.get(info.getAccount());
        // A login for an account this stub has never seen creates that account with the given
        // token. The real service instead fails such a login, since it only knows accounts
        // registered through its server API.
        if (account == null) {
            account = new Account(info.getAccount(), info.getToken());
            accounts.put(account.id, account);
        } else if (account.token == null) {
            account.token = info.getToken();
        } else if (!account.token.equals(info.getToken())) {
            future.complete(ResponseCode.RES_EPASSWORD, null, null);
            return;
        }
        if (account.client == client) {
            future.complete(ResponseCode.RES_SUCCESS, info, null);
            return;
        }
        if (client.account != null) {
            signOff(client, StatusCode.UNLOGIN, false);
        }
        if (account.client != null) {
            signOff(account.client, StatusCode.KICKOUT, true);
        }
        account.client = client;
        client.account = account.id;
        client.token = info.getToken();
        client.setStatus(StatusCode.LOGINED, true);
        future.complete(ResponseCode.RES_SUCCESS, info, null);
        for (CustomNotification notification : account.storedNotifications) {
            client.emit(ImClient.CUSTOM, notification);
        }
        account.storedNotifications.clear();
        if (client == appClient) {
            tellCallKitLogin(account.id, info.getToken());
        }
    }

    private void tellCallKitLogin(String account, String token) {
        final UserInfoInitCallBack callBack = callOptions == null ? null : callOptions.getUserInfoInitCallBack();
        if (callBack != null) {
            Main.post(() -> callBack.onUserLoginToIm(account, token));
        }
    }

    /** Logs the client out: its calls end, its online state goes to its subscribers as offline. */
    synchronized void signOff(ImClient client, StatusCode status, boolean tell) {
        Account account = accounts.get(client.account);
        if (account != null && account.client == client) {
            calls.leaveAll(account.id);
            account.client = null;
            List<Integer> types = new ArrayList<>(account.published.keySet());
            account.published.clear();
            for (int type : types) {
                account.publishedValue.put(type, EVENT_VALUE_LOGOUT);
                publishToSubscribers(account, type);
            }
        }
        client.account = null;
        client.token = null;
        client.setStatus(status, tell);
    }

    // ---- messages

    /** The server side of sending: blacklist check, the receiver's copy, then the sender's answer. */
    synchronized void deliver(StandInMessage message, StandInFuture<Void> future) {
        Account from = accounts.get(message.fromAccount);
        Account to = accounts.get(message.sessionId);
        int code;
        if (from == null) {
            code = ResponseCode.RES_EXCEPTION;
        } else if (to == null) {
            code = ResponseCode.RES_ENONEXIST;
        } else if (to.blacklist.contains(from.id)) {
            code = ResponseCode.RES_IN_BLACK_LIST;
        } else {
            code = ResponseCode.RES_SUCCESS;
            StandInMessage in = message.copy();
            in.direct = MsgDirectionEnum.In;
            in.status = MsgStatusEnum.success;
            in.sessionId = from.id;
            in.localExtension = null;
            in.attachment = receivedAttachment(message.attachment);
            to.store(in);
            if (to.client != null) {
                to.client.emit(ImClient.RECEIVE, new ArrayList<>(Collections.singletonList(in.copy())));
                to.client.emitRecent(from.id);
            }
        }
        message.status = code == ResponseCode.RES_SUCCESS ? MsgStatusEnum.success : MsgStatusEnum.fail;
        if (from != null) {
            StandInMessage stored = from.find(message.uuid);
            if (stored != null) {
                stored.status = message.status;
            }
            if (from.client != null) {
                from.client.emitRecent(message.sessionId);
            }
        }
        future.complete(code, null, null);
    }

    private MsgAttachment receivedAttachment(MsgAttachment attachment) {
        if (attachment instanceof MediaAttachment) {
            MediaAttachment media = (MediaAttachment) attachment;
            if (media.isAudio() && media.getMd5() != null) {
                // The SDK keeps received audio at <storage>/audio/<md5> (see NimAudioInfo.getPath).
                File stored = nosFile(media.getMd5(), media.getExt());
                File local = new File(storageDir(), "audio/" + media.getMd5());
                if (stored.exists() && !local.exists()) {
                    try {
                        local.getParentFile().mkdirs();
                        Files.copy(stored.toPath(), local.toPath());
                    } catch (IOException e) {
                    }
                }
            }
            return media.receivedCopy();
        }
        if (attachment == null || attachment instanceof CallRecordAttachment || parser == null) {
            return attachment;
        }
        MsgAttachment parsed = parser.parse(attachment.toJson(true));
        return parsed != null ? parsed : attachment;
    }

    // ---- uploads

    /** Copies the file into the store; answers {url, md5}. */
    synchronized String[] store(File file) throws IOException {
        String md5 = md5(file);
        File stored = nosFile(md5, MediaAttachment.extension(file.getName()));
        if (!stored.exists()) {
            Files.copy(file.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        String url = nosBaseUrl != null ? nosBaseUrl + stored.getName() : "file://" + stored.getAbsolutePath();
        return new String[]{url, md5};
    }

    private File nosFile(String md5, String ext) {
        return new File(nosDir(), ext == null || ext.isEmpty() ? md5 : md5 + "." + ext);
    }

    /** Uploads a file attachment's local file when it has no URL yet. */
    void upload(MsgAttachment attachment) {
        if (!(attachment instanceof FileAttachment)) {
            return;
        }
        FileAttachment file = (FileAttachment) attachment;
        if (file.getUrl() != null || file.getPath() == null || !new File(file.getPath()).isFile()) {
            return;
        }
        try {
            String[] stored = store(new File(file.getPath()));
            file.setUrl(stored[0]);
            file.setMd5(stored[1]);
        } catch (IOException e) {
        }
    }

    private static String md5(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    // ---- friends and system messages

    void notice(Account to, String from, String content, AddFriendNotify.Event event) {
        SystemMessage message = new SystemMessage(++lastNoticeId, SystemMessageType.AddFriend, from, content, now(),
                new AddFriendNotify(event));
        to.notices.add(new Account.Notice(message));
        if (to.client != null) {
            to.client.emit(ImClient.SYSTEM, message);
        }
    }

    void makeFriends(Account a, Account b) {
        a.friends.add(b.id);
        b.friends.add(a.id);
        if (a.client != null) {
            a.client.emit(ImClient.FRIEND, new FriendChangedNotify(new ArrayList<>(Collections.singletonList(new Friend(b.id)))));
        }
        if (b.client != null) {
            b.client.emit(ImClient.FRIEND, new FriendChangedNotify(new ArrayList<>(Collections.singletonList(new Friend(a.id)))));
        }
    }

    // ---- events

    /** The publisher's current event of this type as subscribers see it. */
    Event currentEvent(Account publisher, int eventType) {
        Map<Integer, String> configs = publisher.published.get(eventType);
        JSONObject multi = new JSONObject();
        if (configs != null) {
            try {
                for (Map.Entry<Integer, String> entry : configs.entrySet()) {
                    multi.put(String.valueOf(entry.getKey()), entry.getValue());
                }
            } catch (Exception e) {
            }
        }
        Integer value = publisher.publishedValue.get(eventType);
        // Every event here carries the fixed CLIENT_TYPE, whatever client published it. The real
        // service reports the publisher's actual client type.
        return new PublishedEvent(eventType, value == null ? EVENT_VALUE_LOGOUT : value, 0, publisher.id, CLIENT_TYPE,
                multi.toString());
    }

    void publishToSubscribers(Account publisher, int eventType) {
        long now = now();
        for (Account subscriber : accounts.values()) {
            Map<String, Long> subscriptions = subscriber.subscriptions.get(eventType);
            Long expiry = subscriptions == null ? null : subscriptions.get(publisher.id);
            if (expiry != null && expiry > now && subscriber.client != null) {
                subscriber.client.emit(ImClient.EVENT, new ArrayList<>(Collections.singletonList(currentEvent(publisher, eventType))));
            }
        }
    }

    // ---- calls

    /** The call kit's UI service: the app's call screen for an invitation to the app's account. */
    void startCallScreen(CallCenter.Session session) {
        UIService ui = callOptions == null ? null : callOptions.getUiService();
        if (callContext == null || ui == null) {
            return;
        }
        Class<?> screen = session.type == ChannelType.AUDIO ? ui.getOneToOneAudioChat() : ui.getOneToOneVideoChat();
        Intent intent = new Intent(callContext, screen);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("invent_call_received", true);
        intent.putExtra("invent_channel_type", session.type.getValue());
        intent.putExtra("invent_channelId", session.channelId);
        intent.putExtra("invent_requestId", session.requestId);
        intent.putExtra("invent_fromAccountId", session.caller);
        intent.putExtra("invent_call_type", 0);
        final Context context = callContext;
        Main.post(() -> context.startActivity(intent));
    }

    /** The call record message, from caller to callee, in both histories. */
    void recordCall(CallCenter.Session session, int status, long durationSeconds) {
        Account caller = accounts.get(session.caller);
        Account callee = accounts.get(session.callee);
        if (caller == null || callee == null) {
            return;
        }
        StandInMessage out = new StandInMessage(callee.id, SessionTypeEnum.P2P, MsgTypeEnum.nrtc_netcall, "",
                new CallRecordAttachment(session.channelId, session.type.getValue(), status, caller.id, callee.id, durationSeconds));
        out.fromAccount = caller.id;
        out.status = MsgStatusEnum.success;
        caller.store(out);
        StandInMessage in = out.copy();
        in.direct = MsgDirectionEnum.In;
        in.sessionId = caller.id;
        callee.store(in);
        if (caller.client != null) {
            caller.client.emitRecent(callee.id);
        }
        if (callee.client != null) {
            callee.client.emit(ImClient.RECEIVE, new ArrayList<>(Collections.singletonList(in.copy())));
            callee.client.emitRecent(caller.id);
        }
    }
}
