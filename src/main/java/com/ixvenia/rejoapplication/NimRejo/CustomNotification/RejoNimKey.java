/*
 * String keys for custom notification payloads; each constant's value equals its own name, without
 * the leading k for those that have one.
 */
package com.ixvenia.rejoapplication.NimRejo.CustomNotification;

public class RejoNimKey {
    public static final String RejoCustomDevice = "RejoCustomDevice";
    public static final String kRejoCustomCommandValue = "RejoCustomCommandValue";
    public static final String kRejoCustomContent = "RejoCustomContent";
    public static final String kRejoCustomOperation = "RejoCustomOperation";
    public static final String kRejoCustomType = "RejoCustomType";
}
