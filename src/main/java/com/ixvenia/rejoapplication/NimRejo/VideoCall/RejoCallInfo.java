/*
 * Plain mutable data for one call; the calling views read callReceived and the account fields.
 */
package com.ixvenia.rejoapplication.NimRejo.VideoCall;

/*
 呼叫消息数据模型
 */
public class RejoCallInfo {
    public int callType;
    public boolean callReceived;
    public String callOutUser;
    public String inventFromAccountId;
    public String inventChannelId;
    public String inventRequestId;
}
