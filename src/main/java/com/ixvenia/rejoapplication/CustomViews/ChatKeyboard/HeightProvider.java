/*
 * Once init has shown the popup, each layout of its content view runs onGlobalLayout. That method
 * tracks the largest visible bottom seen so far in heightMax and reports changes in the derived
 * keyboard height to the listener. init also registers watchDestroy, which removes the layout
 * listener, drops the height listener and dismisses the popup when the owning activity is
 * destroyed. Callers use init and setHeightListener, in either order.
 */
package com.ixvenia.rejoapplication.CustomViews.ChatKeyboard;

import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Reports the soft-keyboard height of an activity whose window is not resized for the keyboard
 * (SOFT_INPUT_ADJUST_NOTHING). A zero-width popup that is resized for the keyboard is laid over the
 * activity; the keyboard height is how far the bottom of its visible frame moved up, 0 when hidden.
 */
public class HeightProvider extends PopupWindow implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface HeightListener {
        void onHeightChanged(int height);
    }

    private final Activity mActivity;
    private final View rootView;
    private HeightListener listener;
    private int heightMax; // 可见区域的最大底边, 即键盘收起时的底边
    /**
     * Last reported height. It starts at 0, so a first layout with the keyboard hidden reports
     * nothing.
     */
    private int keyboardHeight;

    public HeightProvider(Activity activity) {
        super(activity);
        this.mActivity = activity;

        rootView = new View(activity);
        setContentView(rootView);

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        setBackgroundDrawable(new ColorDrawable(0));

        // Zero width keeps the popup from covering the activity, while full height lets its frame
        // follow the keyboard.
        setWidth(0);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        // ADJUST_RESIZE together with INPUT_METHOD_NEEDED makes the popup's own window shrink when
        // the keyboard shows, and that shrinking is what moves its visible frame.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    }

    /**
     * Shows the measuring popup once the activity's window is attached. Nothing is reported
     * before the first layout after that.
     */
    public HeightProvider init() {
        if (!isShowing()) {
            final View view = mActivity.getWindow().getDecorView();
            // Posted because showAtLocation needs the decor view's window token, which may not
            // exist yet. The checks are repeated inside because the activity may finish, or the
            // popup may be shown, before the post runs.
            view.post(new Runnable() {
                @Override
                public void run() {
                    if (!isShowing() && !mActivity.isFinishing() && view.getWindowToken() != null) {
                        showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
                    }
                }
            });
            watchDestroy();
        }
        return this;
    }

    public HeightProvider setHeightListener(HeightListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onGlobalLayout() {
        Rect rect = new Rect();
        rootView.getWindowVisibleDisplayFrame(rect);
        // heightMax only grows, so it settles on the bottom seen while the keyboard is hidden.
        if (rect.bottom > heightMax) {
            heightMax = rect.bottom;
        }

        // Example: heightMax 2340 and a bottom of 1500 with the keyboard open give 840; when the
        // bottom returns to 2340 the height is 0.
        int height = heightMax - rect.bottom;
        // Only changes are reported, so repeated layouts at the same height stay silent.
        if (height != keyboardHeight) {
            keyboardHeight = height;
            if (listener != null) {
                listener.onHeightChanged(height);
            }
        }
    }

    // 页面销毁时关闭弹窗, 避免窗口泄漏
    private void watchDestroy() {
        final Application application = mActivity.getApplication();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                // The callbacks fire for every activity of the app; only the owner's destruction
                // is handled here.
                if (activity == mActivity) {
                    // Unregistering here stops the application from keeping this popup reachable
                    // after its activity is gone.
                    application.unregisterActivityLifecycleCallbacks(this);
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(HeightProvider.this);
                    listener = null;
                    if (isShowing()) {
                        dismiss();
                    }
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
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
        });
    }
}
