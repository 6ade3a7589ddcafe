/*
 * Shows a bottom menu bar of six items and reports taps on them to a listener. At construction it
 * reads SettingManager.IsMaleDevice() once to choose between two layouts, adds the chosen layout
 * as its only child, and registers itself as click handler on the six items chat_menu1 to
 * chat_menu6. Every tap goes through onClick to the public menuSelectedListener. Both layouts must
 * contain all six ids, or setOnClickListener throws a NullPointerException while the view is being
 * built.
 */
package com.ixvenia.rejoapplication.CustomViews.ChatKeyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixvenia.rejoapplication.Interfaces.MenuSelectedListener;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.R;

/*
 * 底部菜单栏
 * */

public class ChatMenuView  extends FrameLayout implements View.OnClickListener {

    /**
     * Read only once, in initViews, so a later change of the setting does not swap the layout of
     * an existing view.
     */
    private boolean isMaleDevice;

    /**
     * Set by the owner after construction; taps made while it is still null are silently dropped.
     */
    public MenuSelectedListener menuSelectedListener;
    public ChatMenuView(@NonNull Context context) {
        super(context);
        this.initViews(context);
    }

    public ChatMenuView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context);
    }

    public ChatMenuView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initViews(context);
    }

    private void initViews(final Context context) {
        View view;
        this.isMaleDevice = SettingManager.IsMaleDevice();
        if (this.isMaleDevice) {
            view = inflate(context, R.layout.view_chat_menu_male, null);
            this.addView(view);
        } else {
            view = inflate(context, R.layout.view_chat_menu, null);
            this.addView(view);
        }

        // 获取控件
        View menu1View = view. findViewById(R.id.chat_menu1);
        View menu2View = view.findViewById(R.id.chat_menu2);
        View menu3View = view.findViewById(R.id.chat_menu3);
        View menu4View = view.findViewById(R.id.chat_menu4);
        View menu5View = view.findViewById(R.id.chat_menu5);
        View menu6View = view.findViewById(R.id.chat_menu6);

        // 点击事件
        menu1View.setOnClickListener(this);
        menu2View.setOnClickListener(this);
        menu3View.setOnClickListener(this);
        menu4View.setOnClickListener(this);
        menu5View.setOnClickListener(this);
        menu6View.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The value passed on is the clicked item's resource id, not a position from 0 to 5, so
        // listeners must compare against R.id.chat_menu1 and the other ids.
        int tag = view.getId();
        if (this.menuSelectedListener != null) {
            this.menuSelectedListener.menuClickAtIndex(tag);
        }
    }
}
