package com.ixvenia.rejoapplication.NimRejo.CustomNotification;

//遥控状态: 无 / 被对方控制 / 控制对方
public enum RejoControlState {
    ControlStateNone(0),
    ControlStateUnderControl(1),
    ControlStateControlOther(2);

    private final int value;

    RejoControlState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown values, including a missing Intent extra read as 0, give ControlStateNone.
     */
    public static RejoControlState getControlState(int value) {
        for (RejoControlState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return ControlStateNone;
    }
}
