// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk): the SDK entry. Its services are those of
// the app's client of the in-process IM service (com.netease.nimlib.standin.ImServer).
package com.netease.nimlib.sdk;

import android.content.Context;

import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.standin.ImServer;

public class NIMClient {

    /**
     * Starts a fresh app client (a new process has no observers and is logged out). A non-null info
     * logs in at once, as the SDK's auto-login does for a stored account.
     */
    public static void init(Context context, LoginInfo info, SDKOptions options) {
        ImServer.get().initApp(context, options == null ? null : options.sdkStorageRootPath, info);
    }

    public static <T> T getService(Class<T> clazz) {
        return clazz.cast(ImServer.get().appClient());
    }

    /** Ends with "/". */
    public static String getSdkStorageDirPath() {
        return ImServer.get().storageDir().getAbsolutePath() + "/";
    }
}
