// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk.msg.model): history query direction.
package com.netease.nimlib.sdk.msg.model;

public enum QueryDirectionEnum {
    /** Messages older than the anchor. */
    QUERY_OLD
}
