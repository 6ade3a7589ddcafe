/*
 * Online states as fixed int codes: getValue gives the code to publish, and getOnlineStateCode
 * turns a received code back into a constant by checking every constant in turn.
 */
package com.ixvenia.rejoapplication.NimRejo.Event;

//在线状态码, 随在线状态事件的配置发布
public enum OnlineStateCode {
    Online(0),
    Offline(1),
    Busy(2);

    private final int value;

    OnlineStateCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown codes count as offline.
     */
    public static OnlineStateCode getOnlineStateCode(int value) {
        for (OnlineStateCode code : values()) {
            if (code.value == value) {
                return code;
            }
        }
        return Offline;
    }
}
