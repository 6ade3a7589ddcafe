package com.ixvenia.rejoapplication.Tools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Updates go through Tencent's app store: these open the app's page there, or in any store app
 * when that one is not installed.
 */
public class AppUpdateUtil {

    private static final String TENCENT_STORE_PACKAGE = "com.tencent.android.qqdownloader";

    private final Context mContext;

    public AppUpdateUtil(Context context) {
        this.mContext = context;
    }

    // "check update" on the About screen
    public void tencentUpdateCheck() {
        openStorePage(mContext);
    }

    // "go to update" in the new-version dialog
    public static void gotoTencentUpdateCheck() {
        Context context = ContextVal.getContext();
        if (context != null) {
            openStorePage(context);
        }
    }

    private static void openStorePage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (isInstalled(context, TENCENT_STORE_PACKAGE)) {
            intent.setPackage(TENCENT_STORE_PACKAGE);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
