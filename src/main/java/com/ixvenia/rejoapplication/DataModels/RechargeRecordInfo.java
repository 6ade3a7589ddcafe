/*
 * One recharge record read from a JSON object, with the times kept as raw strings. Keys are read
 * in order, and the first missing or mistyped one stops parsing, leaving it and all later fields
 * at their defaults.
 */
package com.ixvenia.rejoapplication.DataModels;

import org.json.JSONObject;

public class RechargeRecordInfo {


    public int scrId;
    public int shellCoin;
    public int type;
    public int status;
    public String createTime;
    public String finishTime;

    public RechargeRecordInfo(){

    }

    public RechargeRecordInfo(JSONObject jsonObject){
        try {
            this.scrId = jsonObject.getInt("scrId");
            this.shellCoin = jsonObject.getInt("shellCoin");
            this.type = jsonObject.getInt("type");
            this.status = jsonObject.getInt("status");
            this.createTime = jsonObject.getString("createTime");
            this.finishTime = jsonObject.getString("finishTime");
        } catch (Exception e){

        }

    }
}
