// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.friend.constant): how a friend is added.
package com.netease.nimlib.sdk.friend.constant;

public enum VerifyType {
    /** Friends at once (used by the stand-in's peer client). */
    DIRECT_ADD,
    /** The target gets a request to agree to. */
    VERIFY_REQUEST
}
