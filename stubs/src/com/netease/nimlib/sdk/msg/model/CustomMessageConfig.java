// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg.model): per-message options.
package com.netease.nimlib.sdk.msg.model;

import java.io.Serializable;

public class CustomMessageConfig implements Serializable {
    /** False: the message does not raise the receiver's unread count. */
    public boolean enableUnreadCount = true;
}
