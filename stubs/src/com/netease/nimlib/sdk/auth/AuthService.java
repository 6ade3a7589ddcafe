// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.auth): login and logout of this client.
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.AbortableFuture;

public interface AuthService {
    AbortableFuture<LoginInfo> login(LoginInfo info);

    void logout();
}
