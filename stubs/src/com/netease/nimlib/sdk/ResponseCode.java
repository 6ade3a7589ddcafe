// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk): result codes. The app compares with
// RES_SUCCESS; the others are the codes the in-process service answers with.
package com.netease.nimlib.sdk;

public class ResponseCode {
    public static final int RES_SUCCESS = 200;
    /** Wrong token for a known account. */
    public static final int RES_EPASSWORD = 302;
    /** No such account, message, request or call. */
    public static final int RES_ENONEXIST = 404;
    /** Bad parameter (no login info, no file). */
    public static final int RES_EPARAM = 414;
    /** Too late (a message older than the revoke window). */
    public static final int RES_OVERDUE = 508;
    /** Not logged in, or a local failure. */
    public static final int RES_EXCEPTION = 1000;
    /** The receiver has the sender in its blacklist. */
    public static final int RES_IN_BLACK_LIST = 7101;
}
