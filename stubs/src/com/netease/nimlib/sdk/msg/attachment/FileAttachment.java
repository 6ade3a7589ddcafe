// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg.attachment): an attachment with a local
// file. When its message is sent, the in-process service uploads the file at path and fills url and md5.
package com.netease.nimlib.sdk.msg.attachment;

import org.json.JSONObject;

public class FileAttachment implements MsgAttachment {
    protected String path;
    protected String url;
    protected String md5;

    public FileAttachment() {
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    @Override
    public String toJson(boolean send) {
        JSONObject json = new JSONObject();
        try {
            json.put("path", path);
            json.put("url", url);
            json.put("md5", md5);
        } catch (Exception e) {
        }
        return json.toString();
    }
}
