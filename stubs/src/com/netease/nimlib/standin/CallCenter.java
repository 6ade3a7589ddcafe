// Stand-in for the NetEase signalling server behind the NERTC call kit: one-to-one call sessions
// (invite, accept, reject, cancel, busy, time-out, hang-up, leave) between the clients' call endpoints,
// and the call record message when a session ends. Callers hold the ImServer lock.
package com.netease.nimlib.standin;

import android.os.SystemClock;

import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.ResponseCode;
import com.netease.nimlib.sdk.avsignalling.builder.InviteParamBuilder;
import com.netease.nimlib.sdk.avsignalling.constant.ChannelType;
import com.netease.nimlib.sdk.avsignalling.model.ChannelFullInfo;
import com.netease.yunxin.nertc.nertcvideocall.model.JoinChannelCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Keeps call sessions in one list; an ended session stays there, only marked ENDED. active finds
 * an account's session that has not ended, so an account has at most one live call. call adds a
 * RINGING session, accept makes it CONNECTED, and each ending path goes through end, which hands a
 * call record to the server. Peers are told through their CallEndpoint only while logged in.
 */
class CallCenter {
    static final int RINGING = 0, CONNECTED = 1, ENDED = 2;
    /** The kit's signalling errors: no such channel/invitation, invitation over, already in a call. */
    static final int NO_INVITE = 10404, INVITE_OVER = 10408, IN_CALL = 10409;

    static class Session {
        final String channelId = UUID.randomUUID().toString();
        final String requestId = UUID.randomUUID().toString();
        final String caller;
        final String callee;
        final ChannelType type;
        int state = RINGING;
        /** SystemClock.elapsedRealtime() when accepted. */
        long connectedAt;

        Session(String caller, String callee, ChannelType type) {
            this.caller = caller;
            this.callee = callee;
            this.type = type;
        }

        String other(String account) {
            return caller.equals(account) ? callee : caller;
        }
    }

    private final ImServer server;
    final List<Session> sessions = new ArrayList<>();

    CallCenter(ImServer server) {
        this.server = server;
    }

    Session active(String account) {
        for (Session session : sessions) {
            if (session.state != ENDED && (session.caller.equals(account) || session.callee.equals(account))) {
                return session;
            }
        }
        return null;
    }

    private Session find(InviteParamBuilder invite) {
        for (Session session : sessions) {
            if (session.channelId.equals(invite.getChannelId()) && session.requestId.equals(invite.getRequestId())
                    && session.caller.equals(invite.getAccount())) {
                return session;
            }
        }
        return null;
    }

    /** The endpoint of the client the account is logged in on, null when offline. */
    private CallEndpoint endpoint(String account) {
        Account a = server.account(account);
        return a == null || a.client == null ? null : a.client.callEndpoint();
    }

    private void tell(String account, CallEndpoint.Event event) {
        CallEndpoint endpoint = endpoint(account);
        if (endpoint != null) {
            endpoint.tell(event);
        }
    }

    static void answer(RequestCallback<Void> callback, int code) {
        if (callback != null) {
            StandInFuture.<Void>answered(code, null).setCallback(callback);
        }
    }

    private static void joinFailed(JoinChannelCallBack callBack, String msg, int code) {
        if (callBack != null) {
            Main.post(() -> callBack.onJoinFail(msg, code));
        }
    }

    private static void joined(JoinChannelCallBack callBack, Session session) {
        if (callBack != null) {
            ChannelFullInfo info = new ChannelFullInfo(session.channelId, session.type);
            Main.post(() -> callBack.onJoinChannel(info));
        }
    }

    void call(CallEndpoint from, String callee, ChannelType type, JoinChannelCallBack callBack) {
        String me = from.client.account;
        if (me == null) {
            joinFailed(callBack, "not logged in", ResponseCode.RES_EXCEPTION);
            return;
        }
        if (active(me) != null) {
            joinFailed(callBack, "already in a call", IN_CALL);
            return;
        }
        if (server.account(callee) == null || type == null) {
            joinFailed(callBack, "no such account", ResponseCode.RES_ENONEXIST);
            return;
        }
        // A busy callee still gets a session: the caller joins, the session ends at once as BUSY
        // and the caller gets onUserBusy, while the callee is not invited.
        Session busy = active(callee);
        Session session = new Session(me, callee, type);
        sessions.add(session);
        joined(callBack, session);
        if (busy != null) {
            end(session, CallRecordAttachment.BUSY);
            from.tell(d -> d.onUserBusy(callee));
            return;
        }
        CallEndpoint to = endpoint(callee);
        if (to != null) {
            to.invited(session);
        }
        // This runs later, outside the caller's lock, so it takes the server lock itself; it acts
        // only while the session is still RINGING, which leaves accepted, rejected or cancelled
        // calls alone.
        Main.postDelayed(() -> {
            synchronized (server) {
                if (session.state == RINGING) {
                    end(session, CallRecordAttachment.TIMEOUT);
                    tell(session.caller, CallEndpoint.Event.TIMEOUT);
                    tell(session.callee, d -> d.onCancelByUserId(session.caller));
                }
            }
        }, from.timeout);
    }

    void accept(CallEndpoint by, InviteParamBuilder invite, JoinChannelCallBack callBack) {
        Session session = find(invite);
        if (session == null) {
            joinFailed(callBack, "no such invitation", NO_INVITE);
            return;
        }
        if (session.state != RINGING || !session.callee.equals(by.client.account)) {
            joinFailed(callBack, "the invitation is over", INVITE_OVER);
            return;
        }
        session.state = CONNECTED;
        session.connectedAt = SystemClock.elapsedRealtime();
        joined(callBack, session);
        CallEndpoint caller = endpoint(session.caller);
        connected(caller, session.callee, by, session.type);
        connected(by, session.caller, caller, session.type);
    }

    /** Tells endpoint that peer (whose endpoint is peerEndpoint) is in the channel with its media. */
    private static void connected(CallEndpoint endpoint, String peer, CallEndpoint peerEndpoint, ChannelType type) {
        if (endpoint == null) {
            return;
        }
        boolean camera = type == ChannelType.VIDEO && (peerEndpoint == null || peerEndpoint.localVideo);
        endpoint.tell(d -> d.onUserEnter(peer));
        endpoint.tell(d -> d.onAudioAvailable(peer, true));
        if (type == ChannelType.VIDEO) {
            endpoint.tell(d -> d.onCameraAvailable(peer, camera));
        }
    }

    void reject(CallEndpoint by, InviteParamBuilder invite, RequestCallback<Void> callback) {
        Session session = find(invite);
        if (session == null) {
            answer(callback, NO_INVITE);
        } else if (session.state != RINGING || !session.callee.equals(by.client.account)) {
            answer(callback, INVITE_OVER);
        } else {
            refuse(session);
            answer(callback, ResponseCode.RES_SUCCESS);
        }
    }

    private void refuse(Session session) {
        end(session, CallRecordAttachment.REJECTED);
        tell(session.caller, d -> d.onRejectByUserId(session.callee));
    }

    private void withdraw(Session session) {
        end(session, CallRecordAttachment.CANCELED);
        tell(session.callee, d -> d.onCancelByUserId(session.caller));
    }

    void cancel(CallEndpoint by, RequestCallback<Void> callback) {
        String me = by.client.account;
        Session session = me == null ? null : active(me);
        if (session == null || session.state != RINGING || !session.caller.equals(me)) {
            answer(callback, NO_INVITE);
            return;
        }
        withdraw(session);
        answer(callback, ResponseCode.RES_SUCCESS);
    }

    /** Ends this account's call: hang-up (the peer is told onCallEnd and onUserLeave) or leave. */
    void hangup(CallEndpoint by, boolean leaveOnly, RequestCallback<Void> callback) {
        String me = by.client.account;
        Session session = me == null ? null : active(me);
        if (session == null) {
            answer(callback, leaveOnly ? ResponseCode.RES_SUCCESS : NO_INVITE);
            return;
        }
        hangup(session, me, leaveOnly);
        answer(callback, ResponseCode.RES_SUCCESS);
    }

    private void hangup(Session session, String me, boolean leaveOnly) {
        if (session.state == RINGING) {
            if (session.caller.equals(me)) {
                withdraw(session);
            } else {
                refuse(session);
            }
            return;
        }
        end(session, CallRecordAttachment.COMPLETED);
        String peer = session.other(me);
        if (!leaveOnly) {
            tell(peer, d -> d.onCallEnd(me));
        }
        tell(peer, d -> d.onUserLeave(me));
    }

    /** The account logs out: its call ends as if it left. */
    void leaveAll(String account) {
        Session session = active(account);
        if (session != null) {
            hangup(session, account, true);
        }
    }

    void localVideo(CallEndpoint by, boolean enabled) {
        String me = by.client.account;
        Session session = me == null ? null : active(me);
        if (session != null && session.state == CONNECTED) {
            tell(session.other(me), d -> d.onCameraAvailable(me, enabled));
        }
    }

    private void end(Session session, int status) {
        session.state = ENDED;
        // Only COMPLETED calls get a duration; for example, connected at 10000 ms and ended at
        // 73500 ms gives 63 s by integer division.
        long seconds = status == CallRecordAttachment.COMPLETED ? (SystemClock.elapsedRealtime() - session.connectedAt) / 1000 : 0;
        server.recordCall(session, status, seconds);
    }
}
