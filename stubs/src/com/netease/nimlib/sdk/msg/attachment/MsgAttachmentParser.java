// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg.attachment): rebuilds custom attachments
// from their JSON (registered with MsgService.registerCustomAttachmentParser).
package com.netease.nimlib.sdk.msg.attachment;

import java.io.Serializable;

public interface MsgAttachmentParser extends Serializable {
    MsgAttachment parse(String attach);
}
