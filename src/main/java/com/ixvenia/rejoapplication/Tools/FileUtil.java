package com.ixvenia.rejoapplication.Tools;

import android.content.Context;

import java.io.File;

/**
 * Where the app keeps its files.
 */
public class FileUtil {

    /**
     * Full path of a model database, recorded sound or alarm file called fileName. They all live in
     * the app's databases folder, where SQLiteOpenHelper opens a model by its bare file name. The
     * name is appended as it is (callers check it is a single path segment).
     */
    public static String getFilePath(Context context, String fileName) {
        File folder = new File(context.getDataDir(), "databases");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getAbsolutePath() + File.separator + fileName;
    }

    // the app's cache folder, ending with a separator
    public static String getCachePath() {
        Context context = ContextVal.getAppContext();
        File folder = context.getCacheDir();
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getAbsolutePath() + File.separator;
    }
}
