/*
 * Holds one client's online status: its client type number plus a network state and an online
 * state. The int constructor maps raw codes through the two enums' lookup methods, and the other
 * stores the given enum values; there are no setters, so the values are fixed after construction.
 */
package com.ixvenia.rejoapplication.NimRejo.Event;

//设备在线参数类
public class OnlineState {
    private NetStateCode netState; //网络状态码
    private int onlineClient;  //在线客户端类型
    private OnlineStateCode onlineState; //在线状态码

    public OnlineState(int onlineClient,int netStateCode,int onlineStateCode){
        this.onlineClient = onlineClient;
        this.netState = NetStateCode.getNetStateCode(netStateCode);
        this.onlineState = OnlineStateCode.getOnlineStateCode(onlineStateCode);
    }

    public OnlineState(int onlineClient,NetStateCode netState,OnlineStateCode onlineState){
        this.onlineClient = onlineClient;
        this.netState = netState;
        this.onlineState = onlineState;
    }

    public OnlineStateCode getOnlineState(){
        return this.onlineState;
    }

    public int getOnlineClient(){
        return this.onlineClient;
    }

    public NetStateCode getNetState(){
        return this.netState;
    }
}
