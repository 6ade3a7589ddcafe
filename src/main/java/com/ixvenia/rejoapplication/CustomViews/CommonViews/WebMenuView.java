/*
 * A view with four buttons that reports which one was tapped as a position from 0 to 3 to
 * menuSelectedListener. Unlike the control panel, it sends this index, not the view id.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.ixvenia.rejoapplication.Interfaces.MenuSelectedListener;
import com.ixvenia.rejoapplication.R;

public class WebMenuView extends FrameLayout implements View.OnClickListener {
    public MenuSelectedListener menuSelectedListener;

    public WebMenuView(Context context) {
        super(context);
        initViews(context);
    }

    public WebMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public WebMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = inflate(context, R.layout.web_menu_view, null);
        addView(view);
        View btn1 = view.findViewById(R.id.menu_btn1);
        View btn2 = view.findViewById(R.id.menu_btn2);
        View btn3 = view.findViewById(R.id.menu_btn3);
        View btn4 = view.findViewById(R.id.menu_btn4);
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        btn4.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any id other than the four buttons leaves the index at 0, which matches the first
        // button.
        int index = 0;
        if (v.getId() == R.id.menu_btn1) {
            index = 0;
        } else if (v.getId() == R.id.menu_btn2) {
            index = 1;
        } else if (v.getId() == R.id.menu_btn3) {
            index = 2;
        } else if (v.getId() == R.id.menu_btn4) {
            index = 3;
        }
        // Taps are dropped when no listener is set.
        if (menuSelectedListener != null) {
            menuSelectedListener.menuClickAtIndex(index);
        }
    }
}
