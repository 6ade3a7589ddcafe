/*
 * Turns custom message attachment JSON into CustomAttachment objects and back into text. parse
 * returns null when the text is not a valid JSON object, and packData returns an empty string if
 * serializing fails.
 */
package com.ixvenia.rejoapplication.NimRejo.Custom;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;

import org.json.JSONObject;

public class CustomAttachParser implements MsgAttachmentParser {
    @Override
    public MsgAttachment parse(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            return new CustomAttachment(obj);
        }catch (Exception e){
            return null;
        }
    }

    //把json转存为string
    public static String packData(JSONObject data){
        try {
            return data.toString();
        }catch (Exception e){
            return "";
        }
    }
}
