// Stand-in for the NERTC call kit (com.netease.yunxin.nertc.nertcvideocall.model): told the IM account
// once the app's client has logged in.
package com.netease.yunxin.nertc.nertcvideocall.model;

public interface UserInfoInitCallBack {
    void onUserLoginToIm(String imAccId, String imToken);
}
