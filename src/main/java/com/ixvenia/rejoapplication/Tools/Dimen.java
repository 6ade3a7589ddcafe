package com.ixvenia.rejoapplication.Tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

/**
 * Sizes in pixels. Reads the display metrics of the system resources, so it also works in field
 * initialisers, before any Activity exists.
 */
public class Dimen {

    private static DisplayMetrics metrics() {
        Context context = ContextVal.getAppContext();
        if (context != null) {
            return context.getResources().getDisplayMetrics();
        }
        return Resources.getSystem().getDisplayMetrics();
    }

    public static int dpToPixel(float dp) {
        return (int) (dp * metrics().density + 0.5f);
    }

    public static int screenWidth() {
        return metrics().widthPixels;
    }

    public static int screenHeight() {
        return metrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            return resources.getDimensionPixelSize(resId);
        }
        return dpToPixel(24);
    }

    // bounds of the text drawn with paint
    public static Rect getStringRect(String text, Paint paint) {
        Rect rect = new Rect();
        if (text != null) {
            paint.getTextBounds(text, 0, text.length(), rect);
        }
        return rect;
    }
}
