/*
 * Each business type has a fixed int from getValue, which tells the kinds of custom notification
 * apart and does not shift if the constants are reordered.
 */
package com.ixvenia.rejoapplication.NimRejo.CustomNotification;

//自定义通知的业务类型, 值随通知内容 RejoCustomType 发送
public enum RejoCustomSystemType {
    CustomSystemTypeControl(0),
    CustomSystemTypeCommand(1),
    CustomSystemTypeNetCall(2),
    CustomSystemTypeSwitchVoice(3),
    CustomSystemTypeControlH5(4);

    private final int value;

    RejoCustomSystemType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
