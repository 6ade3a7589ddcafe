/*
 * Hands each received alarm to the alarm manager singleton by its id and keeps a running count of
 * deliveries in preferences.
 */
package com.ixvenia.rejoapplication.Tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.Manager.RejoAlramManager;

//Receives repeating alarm broadcasts; the alarm id is carried as the intent type

public class RepeatingAlram extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        String alramId = intent.getType();
        ALog.d("onReceive","onReceive");
        ALog.d("alramId",alramId);
        RejoAlramManager.getInstance().showAlramWithAlramId(alramId);
        SharedPreferences sharedPreferences = context.getSharedPreferences("test", Context.MODE_PRIVATE);
        // The "testCount" value in the "test" file starts at 0 and goes up by one per broadcast;
        // commit writes it synchronously before onReceive returns.
        int count = sharedPreferences.getInt("testCount",0);
        SharedPreferences.Editor  editor = sharedPreferences.edit();
        editor.putInt("testCount", count+1);
        editor.commit();
    }
}
