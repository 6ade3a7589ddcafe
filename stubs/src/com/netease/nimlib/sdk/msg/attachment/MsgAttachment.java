// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg.attachment): a message attachment. It
// travels between clients as its toJson text and is rebuilt on the receiving side.
package com.netease.nimlib.sdk.msg.attachment;

import java.io.Serializable;

public interface MsgAttachment extends Serializable {
    String toJson(boolean send);
}
