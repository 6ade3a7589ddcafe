// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg.model): options of a custom notification
// (there is no push service here, so enablePush is only kept).
package com.netease.nimlib.sdk.msg.model;

import java.io.Serializable;

public class CustomNotificationConfig implements Serializable {
    public boolean enablePush = true;
    public boolean enableUnreadCount = true;
}
