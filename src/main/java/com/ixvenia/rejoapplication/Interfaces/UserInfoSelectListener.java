/*
 * Callback reporting the chosen user as a NimUserInfo.
 */
package com.ixvenia.rejoapplication.Interfaces;

import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

public interface UserInfoSelectListener {
    public void didSelectedWithUser(NimUserInfo userInfo);
}
