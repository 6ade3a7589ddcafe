/*
 * Each constant carries a fixed int read by getValue. Unlike ordinal(), that int does not change
 * if the constants are reordered.
 */
package com.ixvenia.rejoapplication.NimRejo.CustomNotification;

//遥控方向: 无 / 控制端 / 被控端
public enum RejoControlDirection {
    ControlDirectionNone(0),
    ControlDirectionSender(1),
    ControlDirectionReceiver(2);

    private final int value;

    RejoControlDirection(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
