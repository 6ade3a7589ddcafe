// Stand-in for the NetEase IM SDK's audio and image attachments: a file attachment whose JSON carries
// what the app reads (audio: url, md5, ext, dur in ms; image: url, path, md5, w, h).
package com.netease.nimlib.standin;

import android.graphics.BitmapFactory;

import com.netease.nimlib.sdk.msg.attachment.FileAttachment;

import org.json.JSONObject;

import java.io.File;

/**
 * One class serves for both audio and image attachments, told apart by the audio flag. The SDK has
 * separate AudioAttachment and ImageAttachment classes, so code that checks for those types will
 * not match an attachment from this stub.
 */
public class MediaAttachment extends FileAttachment {
    private final boolean audio;
    private String ext;
    private String displayName;
    private long duration;
    private int width;
    private int height;

    private MediaAttachment(boolean audio) {
        this.audio = audio;
    }

    public static MediaAttachment audio(File file, long durationMs) {
        MediaAttachment attachment = new MediaAttachment(true);
        attachment.setPath(file.getAbsolutePath());
        attachment.ext = extension(file.getName());
        attachment.duration = durationMs;
        return attachment;
    }

    public static MediaAttachment image(File file, String displayName) {
        MediaAttachment attachment = new MediaAttachment(false);
        attachment.setPath(file.getAbsolutePath());
        attachment.ext = extension(file.getName());
        attachment.displayName = displayName;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        attachment.width = Math.max(options.outWidth, 0);
        attachment.height = Math.max(options.outHeight, 0);
        return attachment;
    }

    /** The receiver's copy: no local path; the file is at url. */
    MediaAttachment receivedCopy() {
        MediaAttachment copy = new MediaAttachment(audio);
        copy.setUrl(getUrl());
        copy.setMd5(getMd5());
        copy.ext = ext;
        copy.displayName = displayName;
        copy.duration = duration;
        copy.width = width;
        copy.height = height;
        return copy;
    }

    boolean isAudio() {
        return audio;
    }

    String getExt() {
        return ext;
    }

    static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    @Override
    public String toJson(boolean send) {
        JSONObject json = new JSONObject();
        try {
            json.put("url", url);
            json.put("md5", md5);
            json.put("ext", ext);
            if (!send) {
                json.put("path", path);
            }
            if (audio) {
                json.put("dur", duration);
            } else {
                json.put("name", displayName);
                json.put("w", width);
                json.put("h", height);
            }
        } catch (Exception e) {
        }
        return json.toString();
    }
}
