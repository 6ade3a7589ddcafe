// Stand-in for the NERTC call kit (com.netease.yunxin.nertc.nertcvideocall.model): the set-up given to
// NERTCVideoCall.setupAppKey.
package com.netease.yunxin.nertc.nertcvideocall.model;

import com.netease.lava.nertc.sdk.NERtcOption;

public class VideoCallOptions {
    private final NERtcOption rtcOption;
    private final UIService uiService;
    private final UserInfoInitCallBack userInfoInitCallBack;

    public VideoCallOptions(NERtcOption rtcOption, UIService uiService, UserInfoInitCallBack userInfoInitCallBack) {
        this.rtcOption = rtcOption;
        this.uiService = uiService;
        this.userInfoInitCallBack = userInfoInitCallBack;
    }

    public UIService getUiService() {
        return uiService;
    }

    public UserInfoInitCallBack getUserInfoInitCallBack() {
        return userInfoInitCallBack;
    }
}
