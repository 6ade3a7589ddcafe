package com.ixvenia.rejoapplication.Interfaces;

/**
 * Reports the result code of a sent notification.
 */
public interface NimNotificationListener {
    public void sendNotificationResponse(int code);
}
