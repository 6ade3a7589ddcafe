// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg): the system messages (friend requests
// and answers) kept for the logged-in account.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.msg.model.SystemMessage;

import java.util.List;

public interface SystemMessageService {
    /** Newest first. */
    List<SystemMessage> querySystemMessagesBlock(int offset, int limit);

    int querySystemMessageUnreadCountBlock();

    void resetSystemMessageUnreadCount();

    void deleteSystemMessage(long messageId);
}
