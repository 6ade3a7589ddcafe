/*
 * Maps network kinds to fixed int codes and back. getNetStateCode checks every constant in turn
 * and falls back to Unknown for any code without one, such as 6 or -1.
 */
package com.ixvenia.rejoapplication.NimRejo.Event;

//网络状态码, 即 NetworkUtil.getNetworkTypeForLink 的返回值
public enum NetStateCode {
    Unknown(0),
    Wifi(1),
    Net2G(2),
    Net3G(3),
    Net4G(4),
    Net5G(5);

    private final int value;

    NetStateCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static NetStateCode getNetStateCode(int value) {
        for (NetStateCode code : values()) {
            if (code.value == value) {
                return code;
            }
        }
        return Unknown;
    }
}
