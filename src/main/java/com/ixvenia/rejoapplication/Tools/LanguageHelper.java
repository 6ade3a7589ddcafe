/*
 * Stores a chosen language code in the app's default shared preferences under the key "language"
 * and applies it to the context's resources. changeAppLanguage reads the stored code and maps it
 * to a Locale. When nothing is stored, it falls back to the locale already in the resource
 * configuration and picks simplified Chinese or English. setLanguageLocal must run before
 * changeAppLanguage for a new choice to take effect.
 */
package com.ixvenia.rejoapplication.Tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class LanguageHelper {
    public LanguageHelper() {
        super();

    }

    /**
     * commit writes synchronously, so a changeAppLanguage call made right after sees the new
     * value; its boolean result is ignored.
     */
    public static void setLanguageLocal(Context context, String language) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("language", language);
        editor.commit();
    }

    /**
     * Returns an empty string when no language has been saved, and changeAppLanguage treats that
     * as following the current locale.
     */
    public static String getLanguageLocal(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("language", "");
    }

    public static Locale getCurentLocal(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        return config.locale;

    }

    public static void changeAppLanguage(Context context) {
        String language = LanguageHelper.getLanguageLocal(context);
        language = language.toLowerCase();

        Locale local;
        // Matching is done on the lowercased code, so a stored "zh_CN" or "EN_US" maps the same as
        // its lowercase form; any other code leaves local null, and that null is written into the
        // configuration.
        if (!StringUtils.isEmpty(language)) {
            if (language.equals("zh_cn")) {
                local = Locale.SIMPLIFIED_CHINESE;
            } else if (language.equals("en") || language.equals("en_us")) {
                local = Locale.ENGLISH;
            } else {
                local = null;
            }

            Resources resources = context.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            Configuration config = resources.getConfiguration();
            config.locale = local;
            resources.updateConfiguration(config, dm);
        } else {
            Locale current = LanguageHelper.getCurentLocal(context);
            // Builds language_country from the current locale: "zh" and "CN" give "zh_cn" and
            // select simplified Chinese, while "en_GB" or "fr_FR" fall through to English.
            String currentlan = current.getLanguage() + "_" + current.getCountry();
            currentlan = currentlan.toLowerCase();
            if (currentlan.equals("zh_cn") || currentlan.equals("zh_CN")) {
                local = Locale.SIMPLIFIED_CHINESE;
            } else {
                local = Locale.ENGLISH;
            }
            Resources resources = context.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            Configuration config = resources.getConfiguration();
            config.locale = local;
            resources.updateConfiguration(config, dm);
        }
    }
}
