// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.friend.model): friends added or updated.
package com.netease.nimlib.sdk.friend.model;

import java.util.List;

public class FriendChangedNotify {
    private final List<Friend> addedOrUpdatedFriends;

    public FriendChangedNotify(List<Friend> addedOrUpdatedFriends) {
        this.addedOrUpdatedFriends = addedOrUpdatedFriends;
    }

    public List<Friend> getAddedOrUpdatedFriends() {
        return addedOrUpdatedFriends;
    }
}
