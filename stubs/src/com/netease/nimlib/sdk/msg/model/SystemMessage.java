// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg.model): a system message (friend
// request, agreement, refusal) kept by the service for its target.
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.constant.SystemMessageType;

public class SystemMessage {
    private final long messageId;
    private final SystemMessageType type;
    private final String fromAccount;
    private final String content;
    private final long time;
    private final Object attachObject;

    public SystemMessage(long messageId, SystemMessageType type, String fromAccount, String content, long time, Object attachObject) {
        this.messageId = messageId;
        this.type = type;
        this.fromAccount = fromAccount;
        this.content = content;
        this.time = time;
        this.attachObject = attachObject;
    }

    public long getMessageId() {
        return messageId;
    }

    public SystemMessageType getType() {
        return type;
    }

    public String getFromAccount() {
        return fromAccount;
    }

    public String getContent() {
        return content;
    }

    public long getTime() {
        return time;
    }

    /** An AddFriendNotify for AddFriend messages. */
    public Object getAttachObject() {
        return attachObject;
    }
}
