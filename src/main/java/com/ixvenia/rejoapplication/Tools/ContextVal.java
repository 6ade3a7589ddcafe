/*
 * Holds two static references: the application context, and a weak reference to the Activity most
 * recently created or resumed. init registers one lifecycle callbacks object on the Application,
 * removing it from an earlier Application first, and those callbacks keep currentActivity up to
 * date. getContext prefers that Activity and falls back to the application context.
 * isValidContextForGlide unwraps ContextWrappers to find an Activity and checks that it is still
 * alive.
 */
package com.ixvenia.rejoapplication.Tools;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * The application context and the Activity currently in front. init(Application) is called once
 * by the Application; from then on the Activity is followed through the lifecycle callbacks.
 */
public class ContextVal {

    private static Context appContext;
    /**
     * Weak, so a closed Activity can still be collected though this static field points at it.
     */
    private static WeakReference<Activity> currentActivity;

    /**
     * A single shared instance, so init can unregister exactly what it registered.
     */
    private static final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            setCurrentActivity(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Resumed as well as created, so going back to an earlier screen makes it current
            // again.
            setCurrentActivity(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Cleared only when the destroyed Activity is the one held: if A is resumed, then B is
            // created, and then A is destroyed, B stays current.
            if (currentActivity != null && currentActivity.get() == activity) {
                currentActivity = null;
            }
        }
    };

    public static void init(Application application) {
        // A second init with the same Application does nothing, so the callbacks are never
        // registered twice on it.
        if (appContext == application) {
            return;
        }
        // A registration on an earlier Application is removed before the new one is made.
        if (appContext instanceof Application) {
            ((Application) appContext).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        appContext = application;
        currentActivity = null;
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    private static void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        // Fills in the application context from the first Activity when init has not run yet.
        if (appContext == null) {
            appContext = activity.getApplicationContext();
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The Activity in front, or the application context while there is none.
     */
    public static Context getContext() {
        // The weak reference may already be cleared; the result is null only if neither reference
        // was ever set.
        Activity activity = currentActivity == null ? null : currentActivity.get();
        if (activity != null) {
            return activity;
        }
        return appContext;
    }

    /**
     * Glide must not load into a destroyed or finishing Activity.
     */
    public static boolean isValidContextForGlide(Context context) {
        if (context == null) {
            return false;
        }
        Context base = context;
        // The walk stops at an Activity, at a context that is not a wrapper, or when the base is
        // null or the wrapper itself; a theme wrapper around an Activity takes one step.
        while (!(base instanceof Activity) && base instanceof ContextWrapper) {
            Context next = ((ContextWrapper) base).getBaseContext();
            if (next == null || next == base) {
                break;
            }
            base = next;
        }
        if (base instanceof Activity) {
            Activity activity = (Activity) base;
            return !activity.isDestroyed() && !activity.isFinishing();
        }
        // Contexts that are not an Activity, such as the application context, count as valid.
        return true;
    }
}
