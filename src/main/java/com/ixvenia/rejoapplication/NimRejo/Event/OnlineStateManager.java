/*
 * Keeps a process-wide cache of online-state subscription events keyed by the publisher's account,
 * and answers an account's online state from it. addEvents fills the cache and
 * onlineStateCodeForAccount reads it, so a lookup before any events arrive reports Offline.
 */
package com.ixvenia.rejoapplication.NimRejo.Event;

import com.netease.nimlib.sdk.event.model.Event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnlineStateManager {
    private Map<String, Event> subscribeMap;
    /**
     * volatile together with the double null check in getInstance lets only one instance be
     * created even when the first calls are concurrent.
     */
    private static volatile OnlineStateManager singleton;

    public static OnlineStateManager getInstance(){
        if(singleton == null){
            synchronized (OnlineStateManager.class){
                if(singleton == null){
                    singleton = new OnlineStateManager();
                }
            }
        }
        return singleton;
    }

    private Map<String, Event> getSubscribeMap() {
        if(subscribeMap == null){
            subscribeMap = new HashMap<>();
        }
        return subscribeMap;
    }

    public void addEvents(List<Event> onlineStateEvents){
        Map<String, Event> subscribeMap = getSubscribeMap();
        for (int i = 0; i < onlineStateEvents.size(); i++) {
            Event event = onlineStateEvents.get(i);
            // A later event for the same account replaces the earlier one.
            subscribeMap.put(event.getPublisherAccount(),event);
        }
    }

    /**
     * 根据当前账号查询在线状态码
     */
    public OnlineStateCode onlineStateCodeForAccount(String account){
        Event event = this.getSubscribeMap().get(account);
        if(event == null){
            return OnlineStateCode.Offline;
        }
        int clientType = event.getPublisherClientType();
        String config = event.getMultiClientConfig();
        // An empty multi-client config is treated as no client online, so Offline is returned
        // without parsing.
        if(config.equals("{}")){
            return OnlineStateCode.Offline;
        }
        OnlineState onlineState = OnlineStateEventConfig.parseConfig(config,clientType);
        return  onlineState.getOnlineState();
    }
}
