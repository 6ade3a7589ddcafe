package com.ixvenia.rejoapplication.NimRejo.Custom;

import com.netease.nimlib.sdk.msg.attachment.FileAttachment;

import org.json.JSONObject;

/**
 * Attachment whose fields travel as JSON. The inherited path doubles as the local file path.
 */
public class CustomAttachment extends FileAttachment {

    public int attachType;
    public String content,filePath,uploadURL,downloadURL;

    public CustomAttachment() {
    }
    public CustomAttachment(JSONObject data){
        parseData(data);
    }
    /**
     *解析json数据
     */
    private void parseData(JSONObject data){
        // Keys are read in this order. content and filePath may be absent; otherwise the first
        // missing or mistyped key ends parsing silently. Earlier fields keep their values and
        // later ones stay at their defaults.
        try {
            this.attachType = data.getInt("attachType");
            this.content = data.optString("content", null);
            this.filePath = data.optString("filePath", null);
            this.uploadURL = data.getString("uploadURL");
            this.downloadURL = data.getString("downloadURL");
            // Copying into the inherited path and url lets the base class see the same local file
            // and upload, so toJson writes them again when the message is sent on.
            this.path = filePath;
            this.url = uploadURL;
        }catch (Exception e){

        }
    }


    /**
     * The keys written here match the ones parseData reads, so the result can go back through
     * CustomAttachParser.
     */
    @Override
    public String toJson(boolean send) {
        JSONObject data = new JSONObject();
        try {
            data.put("attachType", attachType);
            data.put("content",content);
            // Written from the inherited path, not from filePath, so a path changed after parsing
            // wins.
            data.put("filePath", path);
            data.put("uploadURL", this.url);
            data.put("downloadURL", this.url);
            data.put("md5", md5);
            data.put("url", this.url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return CustomAttachParser.packData(data);
    }
}
