/*
 * Draws a row of thin gradient bars whose heights plot a stream of ratios, like a level meter that
 * scrolls left. At construction addLines works out the bar count and gap from the screen width and
 * sizes the container. setupLines then builds one bar more than that count, all hidden and
 * vertically centred. addValue fills the bars from left to right; once the last bar is reached,
 * each call writes into it and rotates the list so every bar shifts one slot left. resetValues
 * hides all bars and starts again at index zero.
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

public class CellModelView extends FrameLayout {

    private RelativeLayout mContainer;

    /**
     * mCount is how many bars fit across the container; mPaddingX is the gap, widened to spread
     * those bars over the whole width.
     */
    int mCount, mPaddingX;
    final int kLineWidth = Dimen.dpToPixel(4), kPaddingX = Dimen.dpToPixel(6);
    List<View> mLineItems;
    /**
     * mMaxHeight is the container height and the height of a bar at ratio 1; mCurrentIndex is the
     * next bar to fill in mLineItems.
     */
    int mMaxHeight, mCurrentIndex;
    final int kMinHeight = Dimen.dpToPixel(4);

    public CellModelView(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public CellModelView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CellModelView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View replaceView = View.inflate(context, R.layout.view_thumb_view, null);

        mContainer = (RelativeLayout)replaceView.findViewById(R.id.lines_container);

        addView(replaceView);

        addLines();
    }

    private void addLines() {
        int screenWidth = Dimen.screenWidth();
        int screenModelHeight = Dimen.dpToPixel(90);
        int marginX = Dimen.dpToPixel(15);
        int marginY = Dimen.dpToPixel(10);
        int deviceWidthOffset = screenWidth - 2 * marginX;
        // Example with deviceWidthOffset 1000 px, kLineWidth 12 px and kPaddingX 18 px: mCount =
        // 1000 / 30 - 1 = 32, mPaddingX = (1000 - 384) / 31 = 19, and containerWidth = 384 + 589 =
        // 973.
        mCount = deviceWidthOffset / (kLineWidth + kPaddingX) - 1;
        mPaddingX = (deviceWidthOffset - mCount * kLineWidth) / (mCount - 1);

        int containerWidth = mCount * kLineWidth + (mCount - 1) * mPaddingX;
        mMaxHeight = screenModelHeight - 2 * marginY;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mContainer.getLayoutParams();
        params.width = containerWidth;
        params.height = mMaxHeight;
        params.leftMargin = (int)((screenWidth - containerWidth) * 0.5);
        params.topMargin = marginY;
        mContainer.setLayoutParams(params);

        setupLines();
    }

    private void setupLines() {
        // The extra bar starts mCount slots from the left, past containerWidth, and joins the
        // rotation in addValue.
        int total = mCount + 1;

        if (mLineItems != null && total == mLineItems.size()) {
            return;
        }

        mContainer.removeAllViews();

        if (mLineItems == null) {
            mLineItems = new ArrayList<>();
        }

        mLineItems.clear();

        int startX = 0, lineWidth = kLineWidth, paddingX = mPaddingX, lineHeight = kMinHeight;
        int marginTop = (int)((mMaxHeight - lineHeight) * 0.5);
        int startColor, endColor;
        // Male devices get a two-colour gradient; other devices use the main colour at both ends,
        // which gives flat bars.
        if (SettingManager.IsMaleDevice()) {
            startColor = getContext().getColor(R.color.male_line_start_color);
            endColor = getContext().getColor(R.color.male_line_end_color);
        } else {
            startColor = getContext().getColor(R.color.main_color);
            endColor = getContext().getColor(R.color.main_color);
        }

        Context context = mContainer.getContext();
        for (int i = 0; i < total; ++i) {
            GradientLine lineItem = new GradientLine(context);
            lineItem.setStartColor(startColor, endColor);
            lineItem.setVisibility(GONE);
            mContainer.addView(lineItem);
            mLineItems.add(lineItem);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(lineWidth, lineHeight);
            params.leftMargin = startX;
            params.topMargin = marginTop;
            lineItem.setLayoutParams(params);
            startX += lineWidth + paddingX;
        }
    }

    /**
     * Puts every bar back at an evenly spaced slot in the current list order; heights are left as
     * they are until the next addValue rewrites them.
     */
    public void resetValues() {
        if (mLineItems == null) {
            return;
        }
        int recordCount = mMaxHeight;
        int total = mLineItems.size();

        int startX = 0, lineWidth = kLineWidth, paddingX = mPaddingX, lineHeight = kMinHeight;
        int marginTop = (int)((recordCount - lineHeight) * 0.5);

        for (int i = 0; i < total; ++i) {
            View lineItem = mLineItems.get(i);
            lineItem.setVisibility(GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lineItem.getLayoutParams();
            params.leftMargin = startX;
            params.topMargin = marginTop;
            lineItem.setLayoutParams(params);
            startX += lineWidth + paddingX;
        }
        mCurrentIndex = 0;
    }

    public void addValue(float ratio) {
        if (mContainer == null || mLineItems == null || mLineItems.size() == 0) {
            return;
        }

        // Example: mMaxHeight 200 px and ratio 0.3 give a 60 px bar with top margin 70, which
        // centres it; ratio 0 still gives a kMinHeight bar.
        float lineHeight = mMaxHeight * ratio;
        lineHeight = Math.max(kMinHeight, lineHeight);
        float topMargin = (int)((mMaxHeight - lineHeight) * 0.5);

        if (mCurrentIndex < mLineItems.size() - 1) {
            View lineItem = mLineItems.get(mCurrentIndex);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lineItem.getLayoutParams();
            params.topMargin = (int)topMargin;
            params.height = (int)lineHeight;
            lineItem.setLayoutParams(params);
            lineItem.setVisibility(VISIBLE);

            mCurrentIndex += 1;

        } else {

            //last item index
            int lastIndex = mLineItems.size() - 1;
            View lineItem = mLineItems.get(lastIndex);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lineItem.getLayoutParams();

            params.topMargin = (int)topMargin;
            params.height = (int) lineHeight;
            lineItem.setLayoutParams(params);

            // The index moves past lastIndex only on the first call that reaches the last bar;
            // after that, every call takes this branch.
            if (mCurrentIndex == lastIndex) {
                lineItem.setVisibility(VISIBLE);
                mCurrentIndex += 1;
            }

            //first view moves behind the last one, then all lines are laid out again from the left
            View firstView = mLineItems.get(0);
            RelativeLayout.LayoutParams firstParams = (RelativeLayout.LayoutParams) firstView.getLayoutParams();
            firstParams.leftMargin = params.leftMargin + params.width + mPaddingX;
            firstView.setLayoutParams(firstParams);

            mLineItems.remove(0);
            mLineItems.add(firstView);

            // Lays all bars out again from x = 0 in list order, so the bar that just got the
            // newest value ends in the second-to-last slot.
            int startX = 0;
            for (int i = 0, total = mLineItems.size(); i < total; ++i) {
                View view = mLineItems.get(i);
                RelativeLayout.LayoutParams curParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                curParams.leftMargin = startX;
                view.setLayoutParams(curParams);
                startX = curParams.leftMargin + curParams.width + mPaddingX;
            }
        }
    }
}
