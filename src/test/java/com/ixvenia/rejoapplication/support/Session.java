package com.ixvenia.rejoapplication.support;

import android.content.Context;

import com.ixvenia.rejoapplication.DataModels.UserInfo;
import com.ixvenia.rejoapplication.Manager.AccountManager;
import com.ixvenia.rejoapplication.Manager.SettingManager;

import org.robolectric.RuntimeEnvironment;

import standin.backend.BackendServer;

/**
 * Test set-up: what the app has stored once a user of the backend stand-in logged in on this phone
 * (as LoginActivity stores it), agreed to the privacy terms and chose the device variant.
 */
public final class Session {

    private Session() {
    }

    public static UserInfo signedIn(String nameOrEmail, boolean maleDevice) {
        Context app = RuntimeEnvironment.getApplication();
        UserInfo user = new UserInfo();
        user.userId = BackendServer.userIdOf(nameOrEmail);
        user.userName = nameOrEmail;
        user.token = BackendServer.tokenOf(user.userId);
        AccountManager.getInstance().setUser(app, user);
        SettingManager.getInstance().setHasUserLogined(true);
        app.getSharedPreferences("preference", Context.MODE_PRIVATE).edit().putBoolean("has-show-privacy", true).commit();
        chose(maleDevice);
        return user;
    }

    /** The male/female choice as the chooser stores it. */
    public static void chose(boolean maleDevice) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("sexy-config", Context.MODE_PRIVATE).edit()
                .putBoolean("hasChooseSexy", true).putBoolean("isMaleDevice", maleDevice).commit();
        SettingManager.setHasChooseSexy(true);
        SettingManager.setIsMaleDevice(maleDevice);
    }
}
