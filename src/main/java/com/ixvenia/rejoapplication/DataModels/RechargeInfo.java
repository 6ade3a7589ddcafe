/*
 * Recharge option parsed from JSON, where spId becomes id. getMoreString gives a localized bonus
 * label chosen by the amount.
 */
package com.ixvenia.rejoapplication.DataModels;

import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.ContextVal;

import org.json.JSONObject;

public class RechargeInfo {

    public int id;
    public int money;
    public int coinCount;

    public RechargeInfo(){

    }

    public RechargeInfo(JSONObject jsonObject){
        try {
            this.id = jsonObject.getInt("spId");
            this.money = jsonObject.getInt("money");
            this.coinCount = jsonObject.getInt("coinCount");


        } catch (Exception e){

        }
    }

    public String getMoreString(){
        // An amount of 6 returns null. 30 gives the Recharge_more text plus "5%", 68 adds "10%",
        // and any other amount adds "15%". The "%" is passed as an argument because a bare percent
        // sign in the pattern would be read as a format specifier.
        if(this.money == 6){
            return null;
        } else if(this.money == 30){

            return String.format("%s5%s", ContextVal.getAppContext().getString(R.string.Recharge_more),"%");
        } else if(this.money == 68){
            return String.format("%s10%s", ContextVal.getAppContext().getString(R.string.Recharge_more),"%");
        } else {
            return String.format("%s15%s", ContextVal.getAppContext().getString(R.string.Recharge_more),"%");
        }


    }
}
