// Stand-in for the NetEase IM SDK's RecentContact: a snapshot of one conversation of the recent list.
package com.netease.nimlib.standin;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;

class StandInRecent implements RecentContact {
    private final String contactId;
    private final long time;
    private final int unreadCount;
    private final StandInMessage last;

    StandInRecent(String contactId, long time, int unreadCount, StandInMessage last) {
        this.contactId = contactId;
        this.time = time;
        this.unreadCount = unreadCount;
        this.last = last;
    }

    @Override
    public String getContactId() {
        return contactId;
    }

    @Override
    public SessionTypeEnum getSessionType() {
        // This stub reports P2P for every contact, unlike the SDK's RecentContact, which reports
        // the conversation's own session type, such as Team for a group chat.
        return SessionTypeEnum.P2P;
    }

    @Override
    public long getTime() {
        return last == null ? time : last.time;
    }

    @Override
    public int getUnreadCount() {
        return unreadCount;
    }

    /** Null when the conversation holds no message of the shown kinds. */
    @Override
    public MsgTypeEnum getMsgType() {
        return last == null ? null : last.msgType;
    }

    @Override
    public String getContent() {
        return last == null ? "" : last.content;
    }

    @Override
    public MsgAttachment getAttachment() {
        return last == null ? null : last.attachment;
    }
}
