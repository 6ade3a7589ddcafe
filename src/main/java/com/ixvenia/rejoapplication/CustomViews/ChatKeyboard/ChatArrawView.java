/*
 * Custom frame view that inflates view_chat_arraw into itself and exposes its switcher button and
 * switcher image through getters, so callers attach click handling and icon changes. All three
 * constructors run the same setup, and the male-device flag is read once, at construction.
 */
package com.ixvenia.rejoapplication.CustomViews.ChatKeyboard;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.R;

public class ChatArrawView extends FrameLayout {
    private View switcherBtn;
    private ImageView switcherIV;

    private boolean isMaleDevice;

    public ChatArrawView(Context context) {
        super(context);
        initViews(context);
    }
    public ChatArrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }
    public ChatArrawView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        isMaleDevice = SettingManager.IsMaleDevice();

        // Inflated with a null parent and then added, so the layout root's own width and height
        // attributes are not applied and addView gives it this frame's default params.
        View rootView = View.inflate(context, R.layout.view_chat_arraw, null);
        addView(rootView);

        switcherBtn = rootView.findViewById(R.id.switcher_btn);
        switcherIV = rootView.findViewById(R.id.switcher_img);

        // Only the male variant is restyled here; otherwise the layout's own colours stay.
        if(isMaleDevice){
            rootView.findViewById(R.id.main_view).setBackgroundColor(context.getColor(R.color.male_bar_color));
            switcherIV.setColorFilter(Color.WHITE);
        }
    }

    public View getSwitcherBtn() {
        return switcherBtn;
    }

    public ImageView getSwitcherIV() {
        return switcherIV;
    }
}
