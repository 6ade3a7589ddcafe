// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg.constant): the MsgDirectionEnum constants the app uses.
package com.netease.nimlib.sdk.msg.constant;

public enum MsgDirectionEnum {
    Out, In
}
