// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg.constant): the SessionTypeEnum constants the app uses.
package com.netease.nimlib.sdk.msg.constant;

public enum SessionTypeEnum {
    P2P
}
