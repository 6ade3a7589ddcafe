// Stand-in for the NetEase IM SDK's call record attachment (the nrtc_netcall message the service puts
// in both histories when a call ends): {"channelId", "type", "status", "durations":[{"accid",
// "duration" in s}]}; durations is empty when the call never connected.
package com.netease.nimlib.standin;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallRecordAttachment implements MsgAttachment {
    /** The kit's record states. */
    public static final int COMPLETED = 1, CANCELED = 2, REJECTED = 3, TIMEOUT = 4, BUSY = 5;

    private final String json;

    CallRecordAttachment(String channelId, int channelType, int status, String caller, String callee, long durationSeconds) {
        JSONObject object = new JSONObject();
        try {
            object.put("channelId", channelId);
            object.put("type", channelType);
            object.put("status", status);
            JSONArray durations = new JSONArray();
            if (status == COMPLETED) {
                durations.put(new JSONObject().put("accid", caller).put("duration", durationSeconds));
                durations.put(new JSONObject().put("accid", callee).put("duration", durationSeconds));
            }
            object.put("durations", durations);
        } catch (Exception e) {
        }
        json = object.toString();
    }

    @Override
    public String toJson(boolean send) {
        return json;
    }
}
