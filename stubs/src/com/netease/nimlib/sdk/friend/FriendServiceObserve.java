// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.friend): friend and mute-list changes, on
// the main looper.
package com.netease.nimlib.sdk.friend;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.friend.model.FriendChangedNotify;
import com.netease.nimlib.sdk.friend.model.MuteListChangedNotify;

public interface FriendServiceObserve {
    void observeFriendChangedNotify(Observer<FriendChangedNotify> observer, boolean register);

    void observeMuteListChangedNotify(Observer<MuteListChangedNotify> observer, boolean register);
}
