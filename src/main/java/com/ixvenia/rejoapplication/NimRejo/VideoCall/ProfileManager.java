/*
 * Receives the video-call library's IM login callback and only logs the account id under the tag
 * imAccId.
 */
package com.ixvenia.rejoapplication.NimRejo.VideoCall;

import android.util.Log;

import com.netease.yunxin.nertc.nertcvideocall.model.UserInfoInitCallBack;

public class ProfileManager implements UserInfoInitCallBack {

    @Override
    public void onUserLoginToIm(String imAccId, String imToken) {
        Log.d("imAccId",imAccId);
    }
}
