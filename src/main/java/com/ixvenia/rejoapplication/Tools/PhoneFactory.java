/*
 * Matches the device brand to a tag string and launches activities of other apps. checkPhoneFirm
 * lowercases Build.BRAND and returns one of the tag constants below, or an empty string when no
 * brand matches. The two showActivity overloads start either an explicit component or a package's
 * launch intent.
 */
package com.ixvenia.rejoapplication.Tools;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class PhoneFactory {


    /**
     * Each tag is the value checkPhoneFirm returns for its brand group.
     */
    final static String IS_HUAWEI = "isHuawei";
    final static String IS_XIAOMI = "isXiaomi";
    final static String IS_OPPO = "isOppo";
    final static String IS_VIVO = "isVivo";
    final static String IS_MEIZU = "isMeizu";
    final static String IS_SAMSUNG = "isSamsung";
    final static String IS_LETV = "isLetv";
    final static String IS_SMARTISAN = "isSmartisan";


    public void showActivity(String packageName, String activityName, Context mContext) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, activityName));
        // NEW_TASK is needed because the given Context need not be an Activity, and Android
        // requires a new task when an activity is started from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }


    public void showActivity(String packageName, Context ctx) {
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(packageName);
        ctx.startActivity(intent);
    }


    public String checkPhoneFirm() {
        String firm = Build.BRAND;
        firm = firm.toLowerCase();
        // Matching is exact on the lowercased brand, so any brand not listed here falls through to
        // the empty string at the end.
        if (firm.equals("huawei") || firm.equals("honor")) {
            return IS_HUAWEI;
        } else if (firm.equals("xiaomi") || firm.equals("redmi") && Build.BRAND != null) {
            return IS_XIAOMI;
        } else if (firm.equals("oppo") && Build.BRAND != null) {
            return IS_OPPO;
        } else if (firm.equals("vivo") && Build.BRAND != null) {
            return IS_VIVO;
        } else if (firm.equals("meizu") && Build.BRAND != null) {
            return IS_MEIZU;
        } else if (firm.equals("samsung") && Build.BRAND != null) {
            return IS_SAMSUNG;
        } else if (firm.equals("letv") && Build.BRAND != null) {
            return IS_LETV;
        } else if (firm.equals("smartisan") && Build.BRAND != null) {
            return IS_SMARTISAN;
        }
        return "";
    }
}
