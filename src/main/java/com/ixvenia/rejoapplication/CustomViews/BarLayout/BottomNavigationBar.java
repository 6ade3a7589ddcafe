/*
 * Inflates a bottom bar whose navigation_bar view is sized to the window's bottom system inset,
 * reserving that space at the bottom of the screen. The constructing context must be an Activity,
 * because its decor view receives the insets listener.
 */
package com.ixvenia.rejoapplication.CustomViews.BarLayout;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.R;

public class BottomNavigationBar extends FrameLayout {

    private View navigationView;

    public BottomNavigationBar(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public BottomNavigationBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public BottomNavigationBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = View.inflate(context, R.layout.view_bottom_navigation_bar, null);
        addView(view);

        navigationView = view.findViewById(R.id.navigation_bar);
        // Registering on the decor view replaces any other insets listener set on it through
        // ViewCompat, and the height is recomputed each time insets are dispatched.
        ViewCompat.setOnApplyWindowInsetsListener(((Activity)context).getWindow().getDecorView(), new androidx.core.view.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                ALog.d("compat", "onApplyWindowInsets");
                int bottom = insets.getSystemWindowInsetBottom();
                navigationBarStatusChange(bottom);
                // Passing the insets on to the default handling keeps the decor view's own inset
                // behaviour.
                return ViewCompat.onApplyWindowInsets(v, insets);
            }
        });
    }

    private void navigationBarStatusChange(int contentHeight) {
        // A height of 0 in ConstraintLayout params means match-constraint, which would stretch the
        // view; clamping to 1 pixel keeps it nearly invisible when there is no bottom inset.
        contentHeight = Math.max(1, contentHeight);

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)navigationView.getLayoutParams();
        lp.height = contentHeight;
        navigationView.setLayoutParams(lp);
    }
}
