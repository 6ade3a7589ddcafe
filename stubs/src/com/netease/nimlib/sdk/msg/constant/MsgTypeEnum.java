// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg.constant): the MsgTypeEnum constants the app uses.
package com.netease.nimlib.sdk.msg.constant;

public enum MsgTypeEnum {
    text, audio, image, custom, nrtc_netcall, tip
}
