package com.ixvenia.rejoapplication.Tools;

import android.os.Build;

public class AndroidVersion {

    // Android 12 (API 31) and later ask for the Bluetooth scan/connect permissions
    public static boolean isAndroid12() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }
}
