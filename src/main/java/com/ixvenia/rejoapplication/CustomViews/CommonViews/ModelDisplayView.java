/*
 * Draws a row of thin vertical bars that scrolls like a level meter. Nothing is sized until the
 * first layout that reports a change. That pass works out how many bars fit, sizes and centres the
 * inner container, and builds the bar views, each hidden and at minimum height. Each addValue call
 * then turns the next bar into a centred bar whose height is proportional to the value. Once every
 * bar is in use, each further call moves the first bar to the end and repacks them all from the
 * left.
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

public class ModelDisplayView extends FrameLayout {
    private RelativeLayout mContainer;

    /**
     * Pixel sizes converted from dp: each bar is 4 dp wide, the gap starts from a 6 dp guide, and
     * no bar is ever shorter than 4 dp.
     */
    final int kLineWidth = Dimen.dpToPixel(4);
    final int kPaddingX = Dimen.dpToPixel(6);
    final int kMinHeight = Dimen.dpToPixel(4);

    int mCount;
    int mPaddingX;
    int mMaxHeight;

    int mCurrentIndex;
    List<View> mLineItems;

    /**
     * Set by the first layout that reports a change; later passes return early, so the first
     * measured size fixes the bar count and spacing.
     */
    private boolean lockLayout;

    public ModelDisplayView(@NonNull Context context) {
        super(context);
        initViews(context);
    }
    public ModelDisplayView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }
    public ModelDisplayView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {

        View view = View.inflate(context, R.layout.model_display_view, null);
        mContainer = view.findViewById(R.id.lines_container);

        addView(view);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (lockLayout) {
            return;
        }
        if (changed) {
            lockLayout = true;

            int viewWidth = right - left;
            int padding = Dimen.dpToPixel(15);
            int paddingY = Dimen.dpToPixel(30);

            int contentWidth = viewWidth - padding * 2;
            // Counts whole bar-plus-gap slots, minus one. For example, at a density where the
            // constants are 4 and 6 px and the view is 330 px wide: contentWidth = 300, so mCount
            // = 300 / 10 - 1 = 29.
            mCount = contentWidth / (kPaddingX + kLineWidth) - 1;
            // Spreads the leftover width over the gaps: (300 - 4 * 29) / 28 = 6 with integer
            // division. mCount must be at least 2 here, so the content must hold at least three
            // slots.
            mPaddingX = (contentWidth - kLineWidth * mCount) / (mCount - 1);

            // With the example numbers, linesWidth = 116 + 168 = 284 and the left margin below is
            // (330 - 284) / 2 = 23.
            int linesWidth = kLineWidth * mCount + mPaddingX * (mCount - 1);
            int contentY = (bottom - top - paddingY * 2);
            mMaxHeight = contentY;

            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) mContainer.getLayoutParams();
            layoutParams.width = linesWidth;
            layoutParams.height = contentY;
            layoutParams.leftMargin = (int) ((viewWidth - linesWidth) * 0.5);
            layoutParams.topMargin = paddingY;
            mContainer.setLayoutParams(layoutParams);

            setupLines();
        }
    }

    /**
     * Creates mCount + 1 GradientLine children, stepping each left margin by kLineWidth +
     * mPaddingX. It returns early when the list already holds that many bars, so it depends on
     * mMaxHeight, mCount and mPaddingX set by onLayout.
     */
    private void setupLines() {
        int contentY = mMaxHeight;

        // The extra bar's left margin lands at mCount slots, just past the linesWidth given to the
        // container.
        int count = mCount + 1;
        if (mLineItems != null && count == mLineItems.size()) {
            return;
        } else {
            mContainer.removeAllViews();
        }

        if (mLineItems == null) {
            mLineItems = new ArrayList<>();
        }
        mLineItems.clear();

        int minHeight = kMinHeight;
        // Top margin that centres a minimum-height bar vertically in the container.
        int initY = (int) ((contentY - minHeight) * 0.5);
        int x = 0;

        int startColor = 0;
        int endColor = 0;

        // Devices flagged male get the two line colours from resources; all others use white for
        // both.
        if (SettingManager.IsMaleDevice()) {
            startColor = getContext().getColor(R.color.male_line_start_color);
            endColor = getContext().getColor(R.color.male_line_end_color);
        } else {
            startColor = getContext().getColor(R.color.white);
            endColor = getContext().getColor(R.color.white);
        }

        Context context = mContainer.getContext();
        for (int nIndex = 0; nIndex < count; nIndex ++) {
            GradientLine lineItem = new GradientLine(context);
            lineItem.setStartColor(startColor, endColor);
            // Bars stay hidden until addValue reaches them.
            lineItem.setVisibility(GONE);

            mContainer.addView(lineItem);
            mLineItems.add(lineItem);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(kLineWidth, minHeight);
            layoutParams.leftMargin = x;
            layoutParams.topMargin = initY;
            lineItem.setLayoutParams(layoutParams);
            x += kLineWidth + mPaddingX;
        }
    }

    /**
     * Expects x as a fraction of the full height. It does nothing before setupLines has created
     * the bars.
     */
    public void addValue(float x) {
        if (mContainer == null || mLineItems == null) {
            return;
        }

        int listSize = mLineItems.size();
        if (listSize == 0) {
            return;
        }

        float fPer = x;
        float value = mMaxHeight * fPer;
        // Only the lower bound is clamped, so x above 1 gives a bar taller than mMaxHeight and a
        // negative top margin.
        value = Math.max(kMinHeight, value);
        // Centres the bar vertically: with mMaxHeight 200 and x 0.25, value is 50 and y is 75.
        float y = (float) ((mMaxHeight - value) * 0.5);

        // Filling phase: each call reveals the next bar from the left and advances mCurrentIndex.
        if (mCurrentIndex < mLineItems.size() - 1) {
            View newLine = mLineItems.get(mCurrentIndex);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) newLine.getLayoutParams();
            layoutParams.topMargin = (int)y;
            layoutParams.height = (int)value;
            newLine.setLayoutParams(layoutParams);
            newLine.setVisibility(VISIBLE);

            mCurrentIndex += 1;
        } else {
            // Scrolling phase: the new height is written into the bar currently at the end of the
            // list.
            int lastIndex = mLineItems.size() - 1;
            View newLine = mLineItems.get(lastIndex);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) newLine.getLayoutParams();
            layoutParams.topMargin = (int) y;
            layoutParams.height = (int) value;
            newLine.setLayoutParams(layoutParams);

            // Only the first call that reaches the last bar needs to make it visible; after that
            // mCurrentIndex stays past lastIndex.
            if (mCurrentIndex == lastIndex) {
                newLine.setVisibility(VISIBLE);
                mCurrentIndex += 1;
            }

            // Takes the first bar, which holds the oldest sample, and moves it to the end of the
            // list.
            View lastLine = mLineItems.get(0);
            RelativeLayout.LayoutParams lastLayoutParams = (RelativeLayout.LayoutParams) lastLine.getLayoutParams();
            lastLayoutParams.leftMargin = layoutParams.leftMargin + layoutParams.width + mPaddingX;
            lastLine.setLayoutParams(lastLayoutParams);

            mLineItems.remove(0);
            mLineItems.add(lastLine);

            int count = mLineItems.size();
            int lineX = 0;
            // Repacks every bar from x = 0 in the new list order, so the row appears to shift one
            // slot left.
            for (int i = 0; i < count; i ++) {
                View item = mLineItems.get(i);
                RelativeLayout.LayoutParams itemLayout = (RelativeLayout.LayoutParams) item.getLayoutParams();
                itemLayout.leftMargin = lineX;
                item.setLayoutParams(itemLayout);

                lineX = itemLayout.leftMargin + itemLayout.width + mPaddingX;
            }
        }
    }
}
