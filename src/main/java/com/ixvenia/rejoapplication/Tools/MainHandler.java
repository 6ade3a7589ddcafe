package com.ixvenia.rejoapplication.Tools;

import android.os.Handler;
import android.os.Looper;

/**
 * One Handler on the main looper, for posting work back to the UI thread.
 */
public class MainHandler extends Handler {

    private static MainHandler instance;

    private MainHandler() {
        super(Looper.getMainLooper());
    }

    public static synchronized MainHandler getInstance() {
        if (instance == null || instance.getLooper() != Looper.getMainLooper()) {
            instance = new MainHandler();
        }
        return instance;
    }
}
