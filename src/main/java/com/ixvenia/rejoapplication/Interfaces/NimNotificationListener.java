package com.ixvenia.rejoapplication.Interfaces;

/**
 * Reports the response to a sent notification by an integer type.
 */
public interface NimNotificationListener {
    public void sendNotificationResponse(int notificationType);
}
