/*
 * Shows intensity values as a row of wide, animated pump bars. Construction computes how many bars
 * fit across the screen and creates mCount + 1 hidden CiclePumpLine views at minimum height,
 * centred in a 60 dp band, starting each one with startAnim. setIntensityies hides and repositions
 * all bars, then shows one per value with its height scaled to the value and centred vertically.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.Dimen;

import java.util.ArrayList;
import java.util.List;

public class ThumbPumpModelView extends FrameLayout {
    private FrameLayout mContainer;

    public ThumbPumpModelView(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public ThumbPumpModelView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ThumbPumpModelView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * kMinHeight is also the height every bar starts with, and the height small values fall back
     * to.
     */
    final int kLineWidth = Dimen.dpToPixel(36);
    final int kPaddingX = Dimen.dpToPixel(5);
    final int kMinHeight = Dimen.dpToPixel(30);
    List<View> mLineItems;
    int mPaddingX;
    int mMaxHeight;
    int mCount;
    List<String> mIntensties;

    private void initViews(Context context) {
        View v = View.inflate(context, R.layout.view_thumb_pump_view, null);
        mContainer = v.findViewById(R.id.lines_container);
        addView(v);
        addLines();
    }
    private void addLines() {
        int screenW = Dimen.screenWidth();
        int mWidth = Dimen.dpToPixel(60);
        int margin = Dimen.dpToPixel(15);
        // Here mCount is not decremented and the container's layout params stay as inflated.
        // Example: maxWidth 990 px, a 108 px bar and a 15 px gap give mCount 990 / 123 = 8 and
        // mPaddingX (990 - 864) / 7 = 18, so nine bars are built.
        int maxWidth = screenW - margin * 2;
        mCount = maxWidth / (kLineWidth + kPaddingX);
        mPaddingX = (maxWidth - mCount * kLineWidth) / (mCount - 1);
        mMaxHeight = mWidth;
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
        // Example: with mMaxHeight 60 dp and kMinHeight 30 dp, top is 15 dp, which centres the
        // bar.
        int top = (int) (0.5 * (maxHeight - height));
        int left = 0;
        int colorStart = getContext().getColor(R.color.circle_line_start_color);
        int colorEnd = getContext().getColor(R.color.circle_line_end_color);

        Context context = mContainer.getContext();
        for (int i = 0; i < kCount; i++) {
            CiclePumpLine l = new CiclePumpLine(context);
            l.setStartColor(colorStart, colorEnd);
            l.setVisibility(GONE);
            mContainer.addView(l);
            mLineItems.add(l);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(kLineWidth, height);
            layoutParams.leftMargin = left;
            layoutParams.topMargin = top;
            l.setLayoutParams(layoutParams);
            left = left + kLineWidth + mPaddingX;
            // Each bar's animation is started when the bar is created, even while it is still
            // GONE.
            l.startAnim();
        }
    }

    /**
     * Hides every bar and restores its left and its top for minimum height; heights are reassigned
     * only for bars that receive a value.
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
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) v.getLayoutParams();
            layoutParams.leftMargin = left;
            layoutParams.topMargin = top;
            v.setLayoutParams(layoutParams);
            left = left + width + mPaddingX;
        }
    }

    /**
     * Values beyond the bar count are ignored, and bars past the end of the list stay hidden.
     */
    public void setIntensityies(List<String> ones) {
        mIntensties = ones;
        if (mLineItems == null) return;
        resetValues();
        int count = Math.min(mLineItems.size(), ones.size());
        for (int i = 0; i < count; i++) {
            View v = mLineItems.get(i);
            v.setVisibility(VISIBLE);
            // Entries must parse as floats. A value of 0.5 gives 30 dp, which equals kMinHeight,
            // and a value of 1 gives the full 60 dp with top 0.
            float value = Float.parseFloat(ones.get(i));
            float height = value * mMaxHeight;
            height = Math.max(kMinHeight, height);
            float top = (float)(0.5 * (mMaxHeight - height));
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) v.getLayoutParams();
            layoutParams.topMargin = (int) top;
            layoutParams.height = (int) height;
            v.setLayoutParams(layoutParams);
        }
    }
}
