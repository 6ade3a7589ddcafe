// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.friend.model): a friend relation.
package com.netease.nimlib.sdk.friend.model;

public class Friend {
    private final String account;

    public Friend(String account) {
        this.account = account;
    }

    public String getAccount() {
        return account;
    }
}
