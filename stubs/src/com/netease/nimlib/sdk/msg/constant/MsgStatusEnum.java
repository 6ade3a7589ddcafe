// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg.constant): the MsgStatusEnum constants the app uses.
package com.netease.nimlib.sdk.msg.constant;

public enum MsgStatusEnum {
    sending, success, fail
}
