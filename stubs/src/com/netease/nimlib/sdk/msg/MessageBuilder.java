// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg): builds outgoing messages. The sender
// and time are set again by the client that sends them.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomMessageConfig;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.standin.MediaAttachment;
import com.netease.nimlib.standin.StandInMessage;

import java.io.File;

/**
 * Each builder wraps its arguments in a new StandInMessage; media builders leave the text empty,
 * and the forward builder passes on the source's type, content and attachment.
 */
public class MessageBuilder {

    public static IMMessage createTextMessage(String sessionId, SessionTypeEnum sessionType, String text) {
        return new StandInMessage(sessionId, sessionType, MsgTypeEnum.text, text, null);
    }

    public static IMMessage createAudioMessage(String sessionId, SessionTypeEnum sessionType, File file, long duration) {
        return new StandInMessage(sessionId, sessionType, MsgTypeEnum.audio, "", MediaAttachment.audio(file, duration));
    }

    public static IMMessage createImageMessage(String sessionId, SessionTypeEnum sessionType, File file, String displayName) {
        return new StandInMessage(sessionId, sessionType, MsgTypeEnum.image, "", MediaAttachment.image(file, displayName));
    }

    public static IMMessage createCustomMessage(String sessionId, SessionTypeEnum sessionType, String content,
                                                MsgAttachment attachment, CustomMessageConfig config) {
        StandInMessage message = new StandInMessage(sessionId, sessionType, MsgTypeEnum.custom, content, attachment);
        message.setConfig(config);
        return message;
    }

    public static IMMessage createTipMessage(String sessionId, SessionTypeEnum sessionType) {
        return new StandInMessage(sessionId, sessionType, MsgTypeEnum.tip, "", null);
    }

    public static IMMessage createForwardMessage(IMMessage message, String sessionId, SessionTypeEnum sessionType) {
        return new StandInMessage(sessionId, sessionType, message.getMsgType(), message.getContent(), message.getAttachment());
    }
}
