// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.uinfo.constant): profile fields the app
// updates.
package com.netease.nimlib.sdk.uinfo.constant;

public enum UserInfoFieldEnum {
    AVATAR
}
