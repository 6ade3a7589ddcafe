/*
 * Sets up the whole process. onCreate starts the shared helpers and the language, registers the
 * foreground counter, starts the NIM client with any stored login and registers the custom
 * attachment parser. It sets up the call kit only when the privacy flag is already stored.
 * setupCallkit is public and does its work only once per process. getProxy keeps one
 * HttpProxyCacheServer per process, creating it lazily and dropping it on shutdown. The count of
 * started activities turns activity start and stop callbacks into one broadcast when the app
 * enters the background and one when it returns.
 */
package com.ixvenia.rejoapplication;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.blankj.utilcode.util.Utils;
import com.danikula.videocache.HttpProxyCacheServer;
import com.ixvenia.rejoapplication.DataModels.UserInfo;
import com.ixvenia.rejoapplication.Manager.AccountManager;
import com.ixvenia.rejoapplication.NimRejo.Custom.CustomAttachParser;
import com.ixvenia.rejoapplication.NimRejo.VideoCall.ProfileManager;
import com.ixvenia.rejoapplication.Tools.ContextVal;
import com.ixvenia.rejoapplication.Tools.LanguageHelper;
import com.netease.lava.nertc.sdk.NERtcOption;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.yunxin.nertc.nertcvideocall.model.NERTCVideoCall;
import com.netease.yunxin.nertc.nertcvideocall.model.UIService;
import com.netease.yunxin.nertc.nertcvideocall.model.VideoCallOptions;

public class RejoApplication extends Application {

    private static final String kNertcAppKey = "YOUR_NERTC_APP_KEY";

    private HttpProxyCacheServer proxy;
    private boolean isCallkitSetup = false;
    // 处于前台(已 start)的页面数
    private int startedCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        ContextVal.init(this);
        Utils.init(this);
        LanguageHelper.changeAppLanguage(this);
        // Registered before any activity starts, so startedCount sees every start and stop and
        // stays at zero or above.
        registerActivityLifecycleCallbacks(appInOutCallbacks);

        // A stored account logs in again by itself.
        NIMClient.init(this, loginInfo(), new SDKOptions());
        NIMClient.getService(MsgService.class).registerCustomAttachmentParser(new CustomAttachParser());

        // After the privacy consent the call kit is set up at every start; before it, LoginActivity
        // does so once the user agrees.
        SharedPreferences sharedPref = getSharedPreferences("preference", Context.MODE_PRIVATE);
        // The flag defaults to false, so a fresh install skips the setup here.
        if (sharedPref.getBoolean("has-show-privacy", false)) {
            setupCallkit();
        }
    }

    private LoginInfo loginInfo() {
        // With no user logged in, NIMClient.init receives null and starts without logging in.
        if (!AccountManager.getInstance().isUserLogin(this)) {
            return null;
        }
        // Relies on getUserInfo returning a user whenever isUserLogin is true.
        UserInfo userInfo = AccountManager.getInstance().getUserInfo(this);
        return new LoginInfo(userInfo.userId, userInfo.token);
    }

    /**
     * An incoming call opens NERTCAudioCallActivity or NERTCVideoCallActivity.
     */
    public void setupCallkit() {
        // Every call after the first returns at once, so the options are applied one time per
        // process.
        if (isCallkitSetup) {
            return;
        }
        isCallkitSetup = true;

        UIService uiService = new UIService() {
            @Override
            public Class<? extends Activity> getOneToOneAudioChat() {
                return NERTCAudioCallActivity.class;
            }

            @Override
            public Class<? extends Activity> getOneToOneVideoChat() {
                return NERTCVideoCallActivity.class;
            }
        };
        VideoCallOptions options = new VideoCallOptions(new NERtcOption(), uiService, new ProfileManager());
        NERTCVideoCall.setupAppKey(this, kNertcAppKey, options);
    }

    /**
     * The app's one caching proxy; made again after it was shut down.
     */
    public static HttpProxyCacheServer getProxy(Context context) {
        // Any context works, because getApplicationContext returns this Application instance.
        RejoApplication app = (RejoApplication) context.getApplicationContext();
        // Created on first use, and again on the next call after a shutdown cleared the field.
        if (app.proxy == null) {
            app.proxy = app.newProxy();
        }
        return app.proxy;
    }

    private HttpProxyCacheServer newProxy() {
        return new HttpProxyCacheServer(this) {
            @Override
            public void shutdown() {
                super.shutdown();
                // Only the current instance clears the field, so shutting down an older proxy
                // leaves a newer one in place.
                if (proxy == this) {
                    proxy = null;
                }
            }
        };
    }

    /**
     * Sends kAppInOutNotification (isEnterBackground) when the app goes to the background or
     * comes back.
     */
    private final ActivityLifecycleCallbacks appInOutCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            // Example: going from screen A to screen B starts B before A stops, so the count goes
            // 1, 2, 1 and nothing is sent. Pressing Home stops the last screen, and the count
            // reaching 0 sends isEnterBackground true.
            startedCount++;
            // Only the step from 0 to 1 signals a return from the background.
            if (startedCount == 1) {
                sendAppInOut(false);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedCount--;
            if (startedCount == 0) {
                sendAppInOut(true);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    private void sendAppInOut(boolean isEnterBackground) {
        // Sent through LocalBroadcastManager, so only receivers registered with it in this process
        // get it; their action string and extra key must match these.
        Intent intent = new Intent("kAppInOutNotification");
        intent.putExtra("isEnterBackground", isEnterBackground);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
