// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.uinfo): user profiles kept by the
// in-process IM service.
package com.netease.nimlib.sdk.uinfo;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.uinfo.constant.UserInfoFieldEnum;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.util.List;
import java.util.Map;

public interface UserService {
    /** Null for an account the service does not know. */
    NimUserInfo getUserInfo(String account);

    /** This account and the accounts it has dealt with (friends, blacklist, chats, requests). */
    List<NimUserInfo> getAllUserInfo();

    List<NimUserInfo> getUserInfoList(List<String> accounts);

    InvocationFuture<List<NimUserInfo>> fetchUserInfo(List<String> accounts);

    InvocationFuture<Void> updateUserInfo(Map<UserInfoFieldEnum, Object> fields);
}
