/*
 * Each operation has a fixed int from getValue. The receiving side reads the same numbers, so
 * existing values must keep their numbers when constants are added.
 */
package com.ixvenia.rejoapplication.NimRejo.CustomNotification;

//自定义通知的操作类型, 值随通知内容 RejoCustomOperation 发送
public enum RejoCustomOperationType {
    CustomOperationTypeReqeust(0),
    CustomOperationTypeAccept(1),
    CustomOperationTypeReject(2),
    CustomOperationTypeCancel(3),
    CustomOperationTypeEnd(4);

    private final int value;

    RejoCustomOperationType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
