/*
 * Static helpers whose only shared state is one Random: bounded random numbers, the app's system
 * settings page, shutting the app down, whether a package is installed, this package's version,
 * and the phone's brand and model. Package lookups catch NameNotFoundException and return a
 * fallback instead of throwing.
 */
package com.ixvenia.rejoapplication.Tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.ixvenia.rejoapplication.Manager.AppManager;

import java.util.List;
import java.util.Random;

/**
 * Small helpers about the app, the phone and random numbers.
 */
public class CommonUtil {

    private static final String WEIXIN_PACKAGE = "com.tencent.mm";
    private static final Random random = new Random();

    // a random int from min to max, both included
    public static int getRandomNumber(int min, int max) {
        // An empty or reversed range returns min: min 5, max 2 gives 5.
        if (max <= min) {
            return min;
        }
        // nextInt(max - min + 1) gives 0 up to max - min, so min 2, max 5 gives nextInt(4), 0 to
        // 3, then 2 to 5.
        return min + random.nextInt(max - min + 1);
    }

    // opens this app's page in the system settings (permissions and so on)
    public static void toSelfSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        // Starting an Activity from a non-Activity context needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Any failure to open the page is only logged.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // closes every screen of the app and ends its process
    public static void exitApp(Context context) {
        // The app's own list of screens is closed first, then every task, then the affinity of the
        // given Activity; killing the process comes last, since nothing after it runs.
        AppManager.getAppManager().finishAllActivity();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();
            if (tasks != null) {
                for (ActivityManager.AppTask task : tasks) {
                    task.finishAndRemoveTask();
                }
            }
        }
        if (context instanceof Activity) {
            ((Activity) context).finishAffinity();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * True when the package named by WEIXIN_PACKAGE is installed.
     */
    public static boolean isWeixinAvilible(Context context) {
        try {
            context.getPackageManager().getPackageInfo(WEIXIN_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // An empty string when the version name cannot be read.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // 0 when the package info cannot be read; the cast keeps the low 32 bits of the long
        // version code.
        return info == null ? 0 : (int) info.getLongVersionCode();
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }
}
