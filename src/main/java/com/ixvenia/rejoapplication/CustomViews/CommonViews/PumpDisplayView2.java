/*
 * Shows a row of vertical gradient bars that scrolls left as values arrive. At construction the
 * inflated layout is added, the bar container is sized and centred from the screen width, and
 * mCount + 1 bars are created at full height. Each addValue call writes the value into the
 * rightmost bar, then moves the leftmost bar to the end of mLineItems and repositions every bar.
 * This keeps the order of mLineItems the same as the left-to-right order on screen.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.Dimen;

import java.util.ArrayList;
import java.util.List;

public class PumpDisplayView2 extends FrameLayout {

    private FrameLayout mContainer;
    /**
     * These are the bar width and the target gap; mPaddingX holds the gap actually used once the
     * row is stretched to fill the width.
     */
    final int kLineWidth = Dimen.dpToPixel(4);
    final int kPaddingX = Dimen.dpToPixel(6);
    List<GradientLine2> mLineItems;
    int mPaddingX;
    int mMaxHeight;
    int mCount;
    int mCurrentIndex;

    public PumpDisplayView2(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public PumpDisplayView2(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public PumpDisplayView2(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Runs from every constructor, so the container and bars exist before any caller reaches
     * addValue.
     */
    private void initViews(Context context) {
        View v = View.inflate(context, R.layout.view_wave_display2, null);
        mContainer = v.findViewById(R.id.lines_container);
        addView(v);
        addLines();
    }

    private void addLines() {
        // Example: with maxWidth 1020 px, kLineWidth 12 px and kPaddingX 18 px, mCount is 1020 /
        // 30 = 34, then 33; mPaddingX is (1020 - 396) / 32 = 19, width is 396 + 32 * 19 = 1004 and
        // left is 8. mCount must be at least 2 after the decrement, or the gap division is by
        // zero.
        int maxWidth = Dimen.screenWidth() - Dimen.dpToPixel(10) * 2;
        mCount = maxWidth / (kLineWidth + kPaddingX);
        mCount--;
        mPaddingX = (maxWidth - mCount * kLineWidth) / (mCount - 1);
        int width = kLineWidth * mCount + (mCount - 1) * mPaddingX;
        int left = (int) (0.5 * (maxWidth - width));
        mMaxHeight = Dimen.dpToPixel(68);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mContainer.getLayoutParams();
        layoutParams.leftMargin = left;
        layoutParams.width = width;
        mContainer.setLayoutParams(layoutParams);
        setupLines();
    }

    private void setupLines() {
        int maxHeight = mMaxHeight;
        // One bar more than mCount is built, placed at multiples of kLineWidth + mPaddingX from
        // the container's left edge.
        int kCount = mCount + 1;
        // Returns early when the bar count already matches, so the existing views and their order
        // in mLineItems are kept.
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
        int colorStart = getContext().getColor(R.color.circle_line_start_color);
        int colorEnd = getContext().getColor(R.color.circle_line_end_color);
        int left = 0;

        Context context = mContainer.getContext();
        for (int i = 0; i < kCount; i++) {
            int height = maxHeight;
            GradientLine2 l = new GradientLine2(context);
            l.setStartColor(colorStart, colorEnd);
            mContainer.addView(l);
            mLineItems.add(l);
            // Tags follow creation order and are not updated when addValue rotates the list.
            l.setTag("tag" + i);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(kLineWidth, height);
            layoutParams.leftMargin = left;
            layoutParams.topMargin = 0;
            l.setLayoutParams(layoutParams);
            left = left + kLineWidth + mPaddingX;
        }
        // Setting mCurrentIndex to the last list index lets the first addValue pass its guard and
        // mark that bar visible.
        mCurrentIndex = mCount;
    }

    public void addValue(float value) {
        if (mContainer == null ||
                mLineItems == null ||
                mLineItems.size() == 0 ||
                mCurrentIndex < mLineItems.size() - 1) {
            return;
        }
        // The rightmost bar takes the value. After the rotation below it sits second from the
        // right, and the former leftmost bar becomes the slot the next call writes.
        int index = mLineItems.size() - 1;
        View v = mLineItems.get(index);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) v.getLayoutParams();
        GradientLine2 line2 = (GradientLine2) v;
        line2.setProgress(value);
        // True only on the first call after setup; afterwards mCurrentIndex stays above the last
        // index and this block is skipped.
        if (mCurrentIndex == index) {
            line2.setVisibility(VISIBLE);
            mCurrentIndex++;
        }
        // Move the first line behind the last one, then lay all lines out again from the left
        GradientLine2 v2 = mLineItems.get(0);
        FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) v2.getLayoutParams();
        layoutParams2.leftMargin = layoutParams.leftMargin + layoutParams.width + mPaddingX;
        v2.setLayoutParams(layoutParams2);
        mLineItems.remove(0);
        mLineItems.add(v2);
        int kCount = mLineItems.size();
        // Lays out all bars again from zero in list order, which overrides the leftMargin just
        // given to v2 and keeps the spacing at kLineWidth + mPaddingX.
        int left = 0;
        for (int i = 0; i < kCount; i++) {
            View v3 = mLineItems.get(i);
            FrameLayout.LayoutParams layoutParams3 = (FrameLayout.LayoutParams) v3.getLayoutParams();
            layoutParams3.leftMargin = left;
            v3.setLayoutParams(layoutParams3);
            left = layoutParams3.leftMargin + layoutParams3.width + mPaddingX;
        }
    }
}
