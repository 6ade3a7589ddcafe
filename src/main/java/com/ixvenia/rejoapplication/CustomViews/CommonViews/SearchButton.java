/*
 * Builds a button view that inflates its own layout and exposes a title line, a subtitle line and
 * a small status dot. setTitle fills the two texts and shows or removes the dot. updateState then
 * colours the dot green or red, which has no visible effect while setTitle has left the dot GONE.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixvenia.rejoapplication.R;

public class SearchButton extends FrameLayout {
    private TextView titleTV;
    private TextView promptTV;
    private View pointView;
    public SearchButton(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public SearchButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public SearchButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View v = View.inflate(context, R.layout.button_search, null);
        addView(v);
        titleTV = v.findViewById(R.id.title_tv);
        promptTV = v.findViewById(R.id.sub_title_tv);
        pointView = v.findViewById(R.id.point_view);
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden dot takes no space in the layout.
     */
    public void setTitle(String title, String prompt, boolean isShowPoint) {
        titleTV.setText(title);
        promptTV.setText(prompt);
        if (isShowPoint) {
            pointView.setVisibility(VISIBLE);
        } else {
            pointView.setVisibility(GONE);
        }
    }

    /**
     * Replaces the whole background drawable on each call, so any earlier background on the dot is
     * lost.
     */
    public void updateState(boolean isOk) {
        if (isOk) {
            pointView.setBackground(getContext().getDrawable(R.drawable.shape_point_green));
        } else {
            pointView.setBackground(getContext().getDrawable(R.drawable.shape_point_red));
        }
    }
}
