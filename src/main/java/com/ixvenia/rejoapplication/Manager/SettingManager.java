/*
 * Holds app-wide settings through one lazily created instance. The device-sex flags, device type,
 * Bluetooth test flag and web video list live only in memory and reset when the process restarts.
 * The login flag, local name, brightness and speech-recognition switch are read and written
 * straight through the "setting_info" SharedPreferences of the context from ContextVal. Each
 * setter uses commit, which writes synchronously on the calling thread before returning.
 */
package com.ixvenia.rejoapplication.Manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvenia.rejoapplication.DataModels.WebVideoInfo;
import com.ixvenia.rejoapplication.Tools.ContextVal;
import com.ixvenia.rejoapplication.Tools.RejoEnum;

import java.util.List;

public class SettingManager {
    private static volatile SettingManager singleton;

    private boolean mIsMaleDevice;
    private boolean mHasChooseSexy;
    public RejoEnum.DeviceType deviceType;

    private boolean hasUserLogined;

    public boolean isTestBlue;

    public List<WebVideoInfo> webVideoInfos;
    public int webVideoIndex;

    /**
     * Public, so extra instances are possible, but the static accessors always go through
     * getInstance; the device type starts as DeviceTypeSigle.
     */
    public SettingManager() {
        this.deviceType =  RejoEnum.DeviceType.DeviceTypeSigle;
    }

    /**
     * Double-checked creation; the volatile field makes the finished instance visible to other
     * threads.
     */
    public static SettingManager getInstance() {
        if (singleton == null) {
            synchronized (SettingManager.class) {
                if (singleton == null) {
                    singleton = new SettingManager();
                }
            }
        }
        return singleton;
    }

    /**
     * Static shortcuts over the singleton's in-memory flags; both default to false and are not
     * persisted.
     */
    public static boolean IsMaleDevice() {
        return getInstance().mIsMaleDevice;
    }

    public static void setIsMaleDevice(boolean isMale) {
        getInstance().mIsMaleDevice = isMale;
    }

    public static boolean HasChooseSexy() {
        return getInstance().mHasChooseSexy;
    }

    public static void setHasChooseSexy(boolean choosed) {
        getInstance().mHasChooseSexy = choosed;
    }

    /**
     * Defaults to false when the key has never been written.
     */
    public boolean getHasUserLogined() {
        SharedPreferences sp = ContextVal.getAppContext().getSharedPreferences("setting_info", Context.MODE_PRIVATE);
        return sp.getBoolean("hasUserLogined", false);
    }

    public void setHasUserLogined(boolean hasUserLogined) {
        SharedPreferences sp = ContextVal.getAppContext().getSharedPreferences("setting_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("hasUserLogined", hasUserLogined);
        edit.commit(); //提交
    }

    /**
     * Returns an empty string until a name has been saved.
     */
    public String getLocalName()
    {
        SharedPreferences sp = ContextVal.getAppContext().getSharedPreferences("setting_info", Context.MODE_PRIVATE);
        return sp.getString("localName", "");
    }

    public void setLocalName(String localName)
    {
        SharedPreferences sp = ContextVal.getAppContext().getSharedPreferences("setting_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("localName", localName);
        edit.commit(); //提交
    }

    /**
     * Defaults to 0.6 when unset; the stored value is not range-checked.
     */
    public float getBrightness()
    {
        SharedPreferences sp = ContextVal.getAppContext().getSharedPreferences("setting_info", Context.MODE_PRIVATE);
        return sp.getFloat("brightness",0.6f);
    }

    public void setBrightness(float brightness)
    {
        SharedPreferences sp = ContextVal.getAppContext().getSharedPreferences("setting_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putFloat("brightness", brightness);
        edit.commit(); //提交
    }

    /**
     * Speech recognition counts as on until it is explicitly turned off.
     */
    public boolean getSpeechRecognizeOpen()
    {
        SharedPreferences sp = ContextVal.getAppContext().getSharedPreferences("setting_info", Context.MODE_PRIVATE);
        return sp.getBoolean("speechRecognizeOpen",true);
    }

    public void setSpeechRecognizeOpen(boolean open)
    {
        SharedPreferences sp = ContextVal.getAppContext().getSharedPreferences("setting_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("speechRecognizeOpen", open);
        edit.commit(); //提交
    }

    /**
     * Always returns false.
     */
    public static boolean IsGALAKUApp() {
      return false;
    }
}
