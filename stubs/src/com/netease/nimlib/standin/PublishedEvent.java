// Stand-in for the NetEase IM SDK's delivered Event: an event with its publisher and the publisher's
// multi-client config filled in by the service.
package com.netease.nimlib.standin;

import com.netease.nimlib.sdk.event.model.Event;

class PublishedEvent extends Event {
    PublishedEvent(int eventType, int eventValue, long expiry, String publisher, int clientType, String multiClientConfig) {
        super(eventType, eventValue, expiry);
        this.publisherAccount = publisher;
        this.publisherClientType = clientType;
        this.multiClientConfig = multiClientConfig;
    }
}
