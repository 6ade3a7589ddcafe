/*
 * Android service that counts its own starts and keeps itself running. Each onStartCommand
 * increments testCount in the test preferences, starts the CustomTimer (created once, then reused)
 * and returns START_STICKY so the system may recreate the service after killing it; onDestroy
 * starts it again. Timer callbacks reach only timeReach, which just logs.
 */
package com.ixvenia.rejoapplication.Manager;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.Tools.CustomTimer;

public class AlramService extends Service {
    private CustomTimer mCustomTimer;

    @Override
    public void onCreate() {
        super.onCreate();
        ALog.d("serviceas start");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ALog.d("serviceas onStartCommand");
        SharedPreferences sharedPreferences = getSharedPreferences("test", MODE_PRIVATE);
        int count = sharedPreferences.getInt("testCount", 0);
        count ++;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("testCount", count);
        // commit writes synchronously, so the new count is stored before the timer is started.
        editor.commit();

        setupTimer();
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restart the service whenever it is destroyed
        Intent intent = new Intent();
        intent.setClass(this, AlramService.class);
        startService(intent);
        ALog.d("serviceas onDestroy");
    }

    private void setupTimer(){
        if(mCustomTimer == null) {
            mCustomTimer = new CustomTimer(1000, true);
            mCustomTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    // Ignores callbacks from any timer other than the one currently held in
                    // mCustomTimer.
                    if(mCustomTimer == timer) {
                        timeReach();
                    }
                }
            };
        }
        mCustomTimer.startTimer(true);
    }

    private void timeReach() {
        ALog.d("serviceas count");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only through startService.
        return null;
    }

}
