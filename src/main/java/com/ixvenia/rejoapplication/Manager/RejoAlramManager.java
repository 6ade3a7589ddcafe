/*
 * Schedules, cancels and rings reminder alarms stored in the alarm database, through one
 * process-wide instance that needs setContext before any other call. Each alarm is set as a
 * one-shot exact AlarmManager broadcast to RepeatingAlram at its time of day, either today or
 * tomorrow. Given a fired alarm's id, showAlramWithAlramId re-arms it for the next day and, if it
 * applies today, starts playback. Playback uses ModelPlayer or SoundPlayer depending on the alarm
 * type, and their end callbacks restart it, so it loops until stopAlram or resetAlram. Progress
 * callbacks become remaining seconds for alramPlayListener, and a local foreground/background
 * broadcast decides when the reminder activity is shown.
 */
package com.ixvenia.rejoapplication.Manager;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.hutool.core.date.DateUtil;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.DBHelper.AlramDBHelper;
import com.ixvenia.rejoapplication.DataModels.AlramInfo;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.Dialog.AlramDialogActivity;
import com.ixvenia.rejoapplication.NimRejo.Event.OnlineStateManager;
import com.ixvenia.rejoapplication.Tools.FileUtil;
import com.ixvenia.rejoapplication.Tools.ModelPlayer;
import com.ixvenia.rejoapplication.Tools.RejoEnum;
import com.ixvenia.rejoapplication.Tools.RepeatingAlram;
import com.ixvenia.rejoapplication.Tools.SoundPlayer;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RejoAlramManager implements ModelPlayer.OnModelPlayerListener, SoundPlayer.SoundPlayerListener {

    /**
     * Lazily created by getInstance; volatile so the double-checked creation publishes a fully
     * built instance to other threads.
     */
    private static volatile RejoAlramManager singleton;

    /**
     * Only animated by the floating-animation helpers and removed from the WindowManager in
     * cleanup; null while no button is shown.
     */
    private ImageView mFloatingButton ;

    private Context mContext;

    /**
     * Alarm currently ringing, set before playback and read by the player callbacks to restart and
     * to compute remaining time; cleanup resets it to null.
     */
    private AlramInfo alramInfo;

    /**
     * Updated by the app in/out broadcast; while true, a ringing alarm plays without opening the
     * reminder activity.
     */
    private boolean isBackground = false;

    private SoundPlayer soundPlayer;
    //播放时长
    private float usedTime = 0;

    /**
     * True from the start of playAlram until a sound file fails to open or cleanup runs; the
     * broadcast receiver uses it to reopen the reminder when the app returns to the foreground.
     */
    private boolean isPlaying = false;
    public AlramPlayListener alramPlayListener;

    /**
     * Kept only in memory, so reScheduleAllAlram does its work at most once per calendar day for
     * this instance.
     */
    private Date latestCheckedDate;

    private TextView durationTextView;

    public static RejoAlramManager getInstance() {
        if (singleton == null)
        {
            synchronized (OnlineStateManager.class) {
                if (singleton == null) {
                    singleton = new RejoAlramManager();
                }
            }
        }
        return singleton;
    }

    /**
     * Every scheduling, database and broadcast call uses mContext, so this must run first; it also
     * registers the foreground/background receiver.
     */
    public void setContext(Context context )
    {
        this.mContext = context ;
        addNotifications();
    }

    /**
     * Each alarm in the database is matched by the same request code, intent type and action used
     * when scheduling, so its pending broadcast is removed.
     */
    public void cancelAllAlrams() {

        AlramDBHelper alramDBHelper = new AlramDBHelper(this.mContext, "alram_table.db");
        List<AlramInfo> alramInfoList = alramDBHelper.getAllAlramItems();
        for (int i = 0; i < alramInfoList.size(); i++) {
            AlramInfo alramInfo = alramInfoList.get(i);
           cancelAlram(alramInfo);

        }
    }

    /**
     * Does nothing without a logged-in user or when it already ran today; otherwise each alarm
     * with noticeWhenMissed set is scheduled for today or tomorrow.
     */
    public void reScheduleAllAlram() {

        boolean isLogin = AccountManager.getInstance().isUserLogin(this.mContext);
        if(isLogin == false)
        {
            return;
        }
        if(this.latestCheckedDate != null)
        {
            if(DateUtil.isSameDay(latestCheckedDate,new Date()))
            {
                return;
            }
        }
        AlramDBHelper alramDBHelper = new AlramDBHelper(this.mContext, "alram_table.db");
        List<AlramInfo> alramInfoList = alramDBHelper.getAllAlramItems();
        for (int i = 0; i < alramInfoList.size(); i++) {
            AlramInfo alramInfo = alramInfoList.get(i);
            if (alramInfo.noticeWhenMissed == 0) {
                continue;
            }


            if(checkIfNeedAddDelay(alramInfo))
            {
                schduleAlram(alramInfo,1);
            }
            else
            {
                schduleAlram(alramInfo,0);
            }
        }
        // Set only after a full pass, so an early return when logged out leaves the date
        // unchanged.
        latestCheckedDate = new Date();
    }

    /**
     * Compares only hours and minutes in the device time zone. Example: alarm 08:30, now 09:05
     * gives true (tomorrow); now 08:30 also gives true because minutes use >=; now 08:29 gives
     * false (today).
     */
    private boolean checkIfNeedAddDelay(AlramInfo alramInfo)
    {
        Date now = new Date();
        int nowDate = now.getDate();
        // localTime holds seconds, hence the factor of 1000 to build a Date in milliseconds.
        long milenum = new Long(alramInfo.localTime);
        Long versionIdLong = new Long(milenum * 1000);
        Date alramDate = new Date(versionIdLong);
        if(now.getHours() > alramDate.getHours())
        {

            return true;
        }
        else
        {
            //判断分钟
            if(now.getHours() == alramDate.getHours())
            {
                if(now.getMinutes() >= alramDate.getMinutes())
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Sets one exact RTC_WAKEUP alarm at the stored hour and minute on today's date plus
     * daysDelay; it does not repeat, so each next occurrence must be scheduled again.
     */
    public  void  schduleAlram(AlramInfo alramInfo,int daysDelay)
    {

        // cancelAlram derives the request code the same way, so both refer to the same
        // PendingIntent.
        final int AlramRequestCode = (int)androidTime(Long.parseLong(alramInfo.alramId))/1000;

        //把毫秒变年月日时分秒星期
        long milenum = new Long(alramInfo.localTime);
        Long versionIdLong = new Long(milenum*1000);
        Date alramDate = new Date(versionIdLong);
        int alramHours = alramDate.getHours();
        int alramMins = alramDate.getMinutes();
        //由alram的时间，设置date对象

        Date now = new Date();
        int nowDate = now.getDate();
        nowDate = nowDate + daysDelay;


        Calendar calendar = Calendar.getInstance();

        // The calendar is lenient by default, so a day past the month's end rolls over: the 31st
        // of a 31-day month plus one becomes the 1st of the next month.
        calendar.set(Calendar.DAY_OF_MONTH, nowDate);
        calendar.set(Calendar.HOUR_OF_DAY, alramHours);
        calendar.set(Calendar.MINUTE, alramMins);
        calendar.set(Calendar.SECOND, 0);

        Intent intent = new Intent(mContext, RepeatingAlram.class);
        // Using the alarm id as the type keeps intents for different alarms unequal when
        // PendingIntents are matched.
        intent.setType(alramInfo.alramId);
        intent.setAction("com.ixvenia.rejoapplication");

        //设置一个PendingIntent对象，发送广播
        PendingIntent pi = PendingIntent.getBroadcast(mContext, AlramRequestCode, intent, 0);
        //获取AlramManager
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        am.setExact(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),pi);
    }

    public void addAlram(AlramInfo alramInfo)
    {
        if(checkIfNeedAddDelay(alramInfo))
        {
            schduleAlram(alramInfo,1);
        }
        else
        {
            schduleAlram(alramInfo,0);
        }

    }

    /**
     * The database row is left untouched; only the scheduled broadcast is removed.
     */
    public void cancelAlram(AlramInfo alramInfo)
    {
        final int AlramRequestCode = (int)androidTime(Long.parseLong(alramInfo.alramId))/1000;

        // 与设置闹钟时的 Intent 一致，才能匹配到已设置的 PendingIntent
        Intent intent = new Intent(mContext, RepeatingAlram.class);
        intent.setType(alramInfo.alramId);
        intent.setAction("com.ixvenia.rejoapplication");

        //设置一个PendingIntent对象，发送广播
        PendingIntent pi = PendingIntent.getBroadcast(mContext, AlramRequestCode, intent, 0);
        //获取AlramManager
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        am.cancel(pi);
    }

    //展示提醒信息
    public void showAlramWithAlramId(String alramId)
    {

        // A missing row means nothing is re-armed or played. The re-arm below runs at the ringing
        // minute, so addAlram's >= check sends it to tomorrow.
        AlramDBHelper alramDBHelper = new AlramDBHelper(this.mContext, "alram_table.db");
        AlramInfo alramInfo = alramDBHelper.getAlramById(alramId);
        if (alramInfo == null) {
            return;
        }
        // set again for its next time, the next day it may ring on
        addAlram(alramInfo);
        Date now = new Date();
        // Date.getDay gives 0 for Sunday through 6 for Saturday, the numbering weekDays entries
        // are compared with.
        int nowDay = now.getDay();
        boolean isShow = false;
        if (alramInfo.weekDays == null) {
            //是否是今天触发，只考虑是否是同一天


            long milenum = new Long(alramInfo.localTime);
            Long versionIdLong = new Long(milenum*1000);
            Date alramDate = new Date(versionIdLong);
            isShow = DateUtil.isSameDay(alramDate,now);
        } else {
            //判断是否存在
            isShow = isContainWeekDay(nowDay, alramInfo.weekDays);
        }

        // An alarm not due today stays re-armed for tomorrow but does not play.
        if (!isShow) {
            return;
        }
        this.alramInfo = alramInfo;
        playAlram(alramInfo);
        //app不是后台才弹出提醒框
        if(this.isBackground == false)
        {
            showDialog();
        }
    }

    /**
     * Entries are decimal strings; the literal "null" is skipped, and any other non-numeric entry
     * makes Integer.parseInt throw.
     */
    private boolean isContainWeekDay(int weekDay, List<String > weekDays) {
        if (weekDays == null) {
            return false;
        }

        for (int i = 0; i < weekDays.size(); i++) {
            String day = weekDays.get(i);
            if (day.equals("null")) {
                continue;
            }
            if (Integer.parseInt(day) == weekDay) {
                return true;
            }
        }
        return false;
    }

    private AlertDialog mDialog;

    @Override
    public void onTimeReach() {
        //使用播放器库播放时候，时间到达的回调
    }

    /**
     * Passes only the alarm's name, as the "name" extra, to the reminder activity.
     */
    private void showDialog(){
        Intent intent = new Intent(mContext, AlramDialogActivity.class);
        intent.putExtra("name", this.alramInfo.name);
        mContext.startActivity(intent);
    }

    /**
     * Before each pass, a connected Bluetooth device is told to stop and local listeners get
     * kCloseControlNotification; types other than model and sound only set isPlaying.
     */
    private void playAlram(AlramInfo alramInfo)
    {
        //根据类型设置播放
        usedTime = 0 ;
        ALog.d("playAlram","playAlram");
        if(BluetoothControl.getInstance().isDeviceConnected())
        {
            BluetoothControl.getInstance().sendStop();
            Intent intent = new Intent("kCloseControlNotification");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
        this.isPlaying = true;

        RejoEnum.AlramType alramType = alramInfo.alramType;
        if(alramType == RejoEnum.AlramType.AlramTypeModel)
        {
            ModelInfo modelInfo = new ModelInfo();
            modelInfo.fileName = alramInfo.fileName;
            modelInfo.name = alramInfo.fileDisplayName;
            modelInfo.duration = alramInfo.duration;
            ModelPlayer modelPlayer = ModelPlayer.getInstance();
            modelPlayer.stop();

            modelPlayer.modelPlayerListener = this;
            modelPlayer.startPlayModelInfo(mContext,modelInfo);


        }
        else if(alramType == RejoEnum.AlramType.AlramTypeSound)
        {
            try {
                String fileFullName = FileUtil.getFilePath(mContext,alramInfo.fileName);
                if(this.soundPlayer == null)
                {
                    SoundPlayer soundPlayer = new SoundPlayer();
                    soundPlayer.listener = this;
                    this.soundPlayer = soundPlayer;
                }
                soundPlayer.stop();
                soundPlayer.playWithFilePath(fileFullName);
            }
            catch (IOException e)
            {
                // Clearing isPlaying here means returning to the foreground will not reopen the
                // reminder.
                ALog.d("playSound","failed");
                this.isPlaying = false;
            }
        }
    }

    /**
     * Keeps alramInfo, so resetAlram is needed to clear state as well.
     */
    public void stopAlram()
    {
        if( this.alramInfo  != null)
        {
            RejoEnum.AlramType alramType = this.alramInfo.alramType;
            if(alramType == RejoEnum.AlramType.AlramTypeModel)
            {
                ModelPlayer modelPlayer = ModelPlayer.getInstance();
                modelPlayer.stop();
            }
            else if(alramType == RejoEnum.AlramType.AlramTypeSound)
            {
                if(this.soundPlayer != null)
                {
                    this.soundPlayer.stop();
                }
            }
        }
        return;
    }





    /**
     * Each callback adds a tenth of a second; remaining seconds are duration minus whole seconds
     * played, floored at zero. Example: duration 30, after 55 callbacks usedTime is about 5.5, so
     * 30 - 5 = 25 is reported.
     */
    @Override
    public void updateTime(long time) {
        usedTime += 0.1;
        int showTime = Math.max(0,alramInfo.duration - (int)usedTime);
        if(alramPlayListener != null)
        {
            alramPlayListener.updateTime(showTime);
        }
    }

    /**
     * Playing the same alarm again makes ringing loop until it is stopped.
     */
    @Override
    public void didPlayEnded(ModelInfo modelInfo) {
        //播放结束
        playAlram(alramInfo);
    }

    /**
     * The player supplies elapsed seconds directly: duration 30 and showtime 12 report 18;
     * showtime above 30 reports 0.
     */
    @Override
    public void updatePlayTime(int showtime) {
        //播放器时间
        int showTime =Math.max(0,alramInfo.duration - showtime);
        isPlaying = true;
        if(this.alramPlayListener != null)
        {
            alramPlayListener.updateTime(showTime);
        }

    }

    @Override
    public void updateIntensity(float intensity) {

    }

    @Override
    public void playFinished() {
        //关闭播放器播放原生音乐播放结束
        //重复发
        playAlram(alramInfo);
    }

    /**
     * Scales mFloatingButton from zero to full size on both axes over 250 ms.
     */
    private void showFloatingAnimation() {

        ObjectAnimator animator = ObjectAnimator.ofFloat(mFloatingButton, "scaleX", 0.f,1.0f);
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(mFloatingButton, "scaleY", 0.f,1.0f);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(250);
        set.playTogether(animator, animator1);
        set.start();

    }


    /**
     * Starts from the current scale, so it also works while a show animation is still running.
     */
    private void hideFloatingAnimation() {

        float scaleX = mFloatingButton.getScaleX();
        float scaleY = mFloatingButton.getScaleY();
        ObjectAnimator animator = ObjectAnimator.ofFloat(mFloatingButton, "scaleX", scaleX, 0.f);
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(mFloatingButton, "scaleY", scaleY,0.f);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(250);
        set.playTogether(animator, animator1);
        set.start();

    }

    public void showMiniButton()
    {
    }

    /**
     * stopAlram must run first because it needs alramInfo to pick the player, which cleanup then
     * clears.
     */
    public void resetAlram()
    {
        stopAlram();
        cleanup();
    }

    private void cleanup()
    {
        this.isPlaying = false;
        this.alramInfo = null;
        if( mFloatingButton != null)
        {
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(mFloatingButton);
            mFloatingButton = null;
        }

    }

    /**
     * Fewer than 13 digits is taken as seconds. Example: 1600000000 (10 digits) becomes
     * 1600000000000; a 13-digit value is returned unchanged.
     */
    private long androidTime(long originTime)
    {
        String temp = "" + originTime;
        if(temp.length() < 13 )
        {
            return originTime*1000;
        }
        else
        {
            return originTime;
        }
    }

    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Coming back to the foreground while an alarm is playing reopens the reminder activity.
     */
    private void addNotifications() {

        //Adding notifications
        localBroadcastManager = LocalBroadcastManager.getInstance(mContext);

        IntentFilter intentFilter = new IntentFilter("kAppInOutNotification");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("kAppInOutNotification")) {
                    // A missing extra counts as foreground.
                    isBackground =  intent.getBooleanExtra("isEnterBackground",false);
                    if(isBackground == false)
                    {
                        if(isPlaying)
                        {
                            showDialog();
                        }
                    }
                }
            }

        };
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * 提醒指令播放代理
     */
    public interface AlramPlayListener
    {
        // 更新界面
        void updateTime(int showTime);
    }
}
