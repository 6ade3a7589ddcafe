/*
 * Draws intensity values as a row of thin gradient bars, centred both ways in a fixed-height
 * container. Construction sizes the container from the screen width and builds mCount + 1 hidden
 * bars of minimum height. setIntensityies then hides every bar, restores its position, and shows
 * one bar per value with its height scaled to the value and centred vertically. Bars with no value
 * stay hidden, and values beyond the bar count are ignored.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.Dimen;

import java.util.ArrayList;
import java.util.List;

public class ThumbModelView extends FrameLayout {
    private RelativeLayout mContainer;

    public ThumbModelView(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public ThumbModelView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ThumbModelView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * kMinHeight is the floor for every bar, so a zero value still draws a short line.
     */
    final int kLineWidth = Dimen.dpToPixel(4);
    final int kPaddingX = Dimen.dpToPixel(6);
    final int kMinHeight = Dimen.dpToPixel(4);
    List<View> mLineItems;
    int mPaddingX;
    int mMaxHeight;
    int mCount;
    List<String> mIntensties;

    private void initViews(Context context) {
        View v = View.inflate(context, R.layout.view_thumb_view, null);
        mContainer = v.findViewById(R.id.lines_container);
        addView(v);
        addLines();
    }
    /**
     * Example: screenW 1080 px with 45 px side margins gives maxWidth 990. With a 12 px line and
     * an 18 px gap, mCount is 33, then 32; mPaddingX is (990 - 384) / 31 = 19, and width is 384 +
     * 589 = 973, centred on the full screen width with left 53.
     */
    private void addLines() {
        int screenW = Dimen.screenWidth();
        int mWidth = Dimen.dpToPixel(90);
        int leftMargin = Dimen.dpToPixel(15);
        int topMargin = Dimen.dpToPixel(10);
        int maxWidth = screenW - leftMargin * 2;
        mCount = maxWidth / (kLineWidth + kPaddingX);
        mCount--;
        mPaddingX = (maxWidth - mCount * kLineWidth) / (mCount - 1);
        int width = kLineWidth * mCount + (mCount - 1) * mPaddingX;
        int left = (int) (0.5 * (screenW - width));
        // The container height is 90 dp less 10 dp above and below, and this is the height a value
        // of 1 maps to.
        mMaxHeight = mWidth - topMargin * 2;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mContainer.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = mMaxHeight;
        layoutParams.leftMargin = left;
        layoutParams.topMargin = topMargin;
        mContainer.setLayoutParams(layoutParams);
        setupLines();
    }

    private void setupLines() {
        int maxHeight = mMaxHeight;
        int kCount = mCount + 1;
        if (mLineItems != null) {
            if (kCount == mLineItems.size()) {
                return;
            }
        }
        mContainer.removeAllViews();
        if (mLineItems == null) {
            mLineItems = new ArrayList<>();
        }
        mLineItems.clear();
        int height = kMinHeight;
        // All bars start at kMinHeight, vertically centred in the container.
        int top = (int) (0.5 * (maxHeight - height));
        int left = 0;
        int colorStart, colorEnd;
        // The male-device palette is a two-colour gradient; otherwise both ends use main_color, so
        // the bars draw in one solid colour.
        if (SettingManager.IsMaleDevice()) {
            colorStart = getContext().getColor(R.color.male_line_start_color);
            colorEnd = getContext().getColor(R.color.male_line_end_color);
        } else {
            colorStart = getContext().getColor(R.color.main_color);
            colorEnd = getContext().getColor(R.color.main_color);
        }
        Context context = mContainer.getContext();
        for (int i = 0; i < kCount; i++) {
            GradientLine l = new GradientLine(context);
            l.setStartColor(colorStart, colorEnd);
            // Bars start hidden and appear only when setIntensityies gives them a value.
            l.setVisibility(GONE);
            mContainer.addView(l);
            mLineItems.add(l);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(kLineWidth, height);
            layoutParams.leftMargin = left;
            layoutParams.topMargin = top;
            l.setLayoutParams(layoutParams);
            left = left + kLineWidth + mPaddingX;
        }
    }

    /**
     * Hides every bar and restores its left and its top for minimum height; heights are set again
     * only for the bars that get a value.
     */
    private void resetValues() {
        if (mLineItems == null) return;
        int maxHeight = mMaxHeight;
        int kCount = mLineItems.size();
        int height = kMinHeight;
        int top = (int) (0.5 * (maxHeight - height));
        int left = 0;
        int width = kLineWidth;
        Context context = mContainer.getContext();
        for (int i = 0; i < kCount; i++) {
            View v = mLineItems.get(i);
            v.setVisibility(GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
            layoutParams.leftMargin = left;
            layoutParams.topMargin = top;
            v.setLayoutParams(layoutParams);
            left = left + width + mPaddingX;
        }
    }

    /**
     * The list is stored before the null check, so it is kept even if this is called before the
     * bars exist.
     */
    public void setIntensityies(List<String> ones) {
        mIntensties = ones;
        if (mLineItems == null) return;
        resetValues();
        int count = Math.min(mLineItems.size(), ones.size());
        for (int i = 0; i < count; i++) {
            View v = mLineItems.get(i);
            v.setVisibility(VISIBLE);
            // Each entry must parse as a float, or Float.parseFloat throws. Example: mMaxHeight
            // 210 and value 0.5 give height 105 and top 52; a value above 1 makes the bar taller
            // than the container and its top negative.
            float value = Float.parseFloat(ones.get(i));
            float height = value * mMaxHeight;
            height = Math.max(kMinHeight, height);
            float top = (float)(0.5 * (mMaxHeight - height));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
            layoutParams.topMargin = (int) top;
            layoutParams.height = (int) height;
            v.setLayoutParams(layoutParams);
        }
    }
}
