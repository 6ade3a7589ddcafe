package com.ixvenia.rejoapplication.Manager;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Screens of a multi-step flow (forgot password, add friend) register here so the last step can
 * close them all at once.
 */
public class AppManager {

    private static AppManager instance;
    private final List<WeakReference<Activity>> activities = new ArrayList<>();

    private AppManager() {
    }

    public static synchronized AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        // activities already gone are dropped on the way
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity item = activities.get(i).get();
            if (item == null || item.isFinishing() || item == activity) {
                activities.remove(i);
            }
        }
        activities.add(new WeakReference<>(activity));
    }

    public void finishAllActivity() {
        List<WeakReference<Activity>> list = new ArrayList<>(activities);
        activities.clear();
        for (int i = list.size() - 1; i >= 0; i--) {
            Activity activity = list.get(i).get();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
