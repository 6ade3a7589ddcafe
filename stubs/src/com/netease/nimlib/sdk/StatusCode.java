// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk): the login status reported to
// AuthServiceObserver.observeOnlineStatus.
package com.netease.nimlib.sdk;

public enum StatusCode {
    UNLOGIN("not logged in"),
    LOGINED("logged in"),
    KICKOUT("logged in on another client");

    private final String desc;

    StatusCode(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    /** A kicked-out client stays logged out until the app logs in again. */
    public boolean wontAutoLoginForever() {
        return this == KICKOUT;
    }

    public boolean wontAutoLogin() {
        return this == KICKOUT;
    }
}
