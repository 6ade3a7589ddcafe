// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.event.model): an event as published, or as
// delivered to subscribers with the publisher filled in. For online-state events the multi-client
// config is a JSON object {"<clientType>": "<config>"} of the publisher's logged-in clients, "{}" when
// none is logged in.
package com.netease.nimlib.sdk.event.model;

public class Event {
    private final int eventType;
    private final int eventValue;
    private final long expiry;
    private boolean syncSelfEnable;
    private boolean broadcastOnlineOnly;
    private String config;
    protected String publisherAccount;
    protected int publisherClientType;
    protected String multiClientConfig;

    public Event(int eventType, int eventValue, long expiry) {
        this.eventType = eventType;
        this.eventValue = eventValue;
        this.expiry = expiry;
    }

    public int getEventType() {
        return eventType;
    }

    public int getEventValue() {
        return eventValue;
    }

    public void setSyncSelfEnable(boolean syncSelfEnable) {
        this.syncSelfEnable = syncSelfEnable;
    }

    public void setBroadcastOnlineOnly(boolean broadcastOnlineOnly) {
        this.broadcastOnlineOnly = broadcastOnlineOnly;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getPublisherAccount() {
        return publisherAccount;
    }

    public int getPublisherClientType() {
        return publisherClientType;
    }

    public String getMultiClientConfig() {
        return multiClientConfig;
    }
}
