// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg.model): one conversation in the recent
// list: the peer, the last message and the unread count.
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

public interface RecentContact {
    String getContactId();

    SessionTypeEnum getSessionType();

    long getTime();

    int getUnreadCount();

    MsgTypeEnum getMsgType();

    String getContent();

    MsgAttachment getAttachment();
}
