// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.auth): login status changes. A newly
// registered observer is told the current status first.
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;

public interface AuthServiceObserver {
    void observeOnlineStatus(Observer<StatusCode> observer, boolean register);
}
