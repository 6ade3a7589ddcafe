// Stand-in for the NetEase IM SDK's NimUserInfo: a snapshot of a profile kept by the service.
package com.netease.nimlib.standin;

import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

class StandInUserInfo implements NimUserInfo {
    private final String account;
    private final String name;
    private final String avatar;
    private final String email;

    StandInUserInfo(Account account) {
        this.account = account.id;
        this.name = account.name == null ? account.id : account.name;
        this.avatar = account.avatar;
        this.email = account.email;
    }

    @Override
    public String getAccount() {
        return account;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAvatar() {
        return avatar;
    }

    @Override
    public String getEmail() {
        return email;
    }
}
