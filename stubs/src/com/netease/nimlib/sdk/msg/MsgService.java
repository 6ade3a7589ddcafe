// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg): messages, history, recent contacts,
// unread counts, revoke and custom notifications of the logged-in account, answered by the in-process
// IM service (com.netease.nimlib.standin).
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;

import java.util.List;
import java.util.Map;

public interface MsgService {
    InvocationFuture<Void> sendMessage(IMMessage msg, boolean resend);

    /** Null for an empty conversation. */
    IMMessage queryLastMessage(String account, SessionTypeEnum sessionType);

    /** Up to limit messages older than anchor (anchor excluded), in a new mutable list. */
    List<IMMessage> queryMessageListExBlock(IMMessage anchor, QueryDirectionEnum direction, int limit, boolean asc);

    List<IMMessage> queryMessageListByUuidBlock(List<String> uuids);

    /** Saves the status and local extension of a stored message. */
    void updateIMMessage(IMMessage message);

    InvocationFuture<Void> insertLocalMessage(IMMessage msg, String fromAccount);

    void deleteChattingHistory(IMMessage message);

    void deleteChattingHistory(IMMessage message, boolean ignore);

    void clearChattingHistory(String account, SessionTypeEnum sessionType, boolean ignore);

    void clearMsgDatabase(boolean clearRecent);

    InvocationFuture<Void> clearUnreadCount(String account, SessionTypeEnum sessionType);

    int getTotalUnreadCount();

    /** The last message shown for each contact is the newest one not of filterMsgType. */
    InvocationFuture<List<RecentContact>> queryRecentContacts(MsgTypeEnum filterMsgType);

    void deleteRecentContact(RecentContact recent);

    InvocationFuture<Void> revokeMessage(IMMessage message, String customApnsText, Map<String, Object> pushPayload,
                                         boolean shouldNotifyBeCount, String postscript, String attach);

    InvocationFuture<Void> sendCustomNotification(CustomNotification notification);

    void registerCustomAttachmentParser(MsgAttachmentParser parser);
}
