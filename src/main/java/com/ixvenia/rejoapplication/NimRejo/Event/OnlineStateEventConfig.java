package com.ixvenia.rejoapplication.NimRejo.Event;

import com.netease.nimlib.sdk.event.model.Event;
import com.netease.nimlib.sdk.event.model.NimOnlineStateEvent;

import org.json.JSONException;
import org.json.JSONObject;

//在线状态事件的配置: 构建与解析
public class OnlineStateEventConfig {
    private static final String KEY_NET_STATE = "net_state";
    private static final String KEY_ONLINE_STATE = "online_state";
    // 自定义在线状态事件的事件值
    private static final int EVENT_VALUE = 10001;

    //构建自定义订阅事件
    public static Event buildOnlineStateEvent(int netState, int onlineState, boolean syncSelfEnable, boolean broadcastOnlineOnly, long expiry) {
        Event event = new Event(NimOnlineStateEvent.EVENT_TYPE, EVENT_VALUE, expiry);
        event.setSyncSelfEnable(syncSelfEnable);
        event.setBroadcastOnlineOnly(broadcastOnlineOnly);
        event.setConfig(buildConfig(netState, onlineState));
        return event;
    }

    /**
     * The config of one client: {"net_state":n,"online_state":s}.
     */
    public static String buildConfig(int netState, int onlineState) {
        JSONObject obj = new JSONObject();
        try {
            obj.put(KEY_NET_STATE, netState);
            obj.put(KEY_ONLINE_STATE, onlineState);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Reads the config of clientType out of the multi-client config (a JSON object keyed by client
     * type whose values are the configs buildConfig made), or a single buildConfig string itself.
     * Never null: a missing or unreadable config is Offline.
     */
    public static OnlineState parseConfig(String config, int clientType) {
        OnlineState unknown = new OnlineState(clientType, NetStateCode.Unknown, OnlineStateCode.Offline);
        if (config == null || config.isEmpty()) {
            return unknown;
        }
        try {
            JSONObject obj = new JSONObject(config);
            String key = String.valueOf(clientType);
            if (obj.has(key)) {
                Object clientConfig = obj.get(key);
                obj = clientConfig instanceof JSONObject ? (JSONObject) clientConfig : new JSONObject(clientConfig.toString());
            }
            if (!obj.has(KEY_ONLINE_STATE)) {
                return unknown;
            }
            return new OnlineState(clientType, obj.optInt(KEY_NET_STATE, NetStateCode.Unknown.getValue()), obj.getInt(KEY_ONLINE_STATE));
        } catch (JSONException e) {
            return unknown;
        }
    }
}
