/*
 * Draws a scrolling row of CiclePumpLine bars that acts as a moving level meter. At construction
 * it fits as many bars as the screen width allows, minus 15 dp on each side, and adds two more.
 * Each addValue call slides every bar left by 1 dp. Once a full bar pitch has passed, it moves the
 * leftmost bar to the right end and sets that bar's height from the given progress. mLineItems is
 * kept in left-to-right order, and it shares mCurrentIndex, moveX, moveOneX and isFirstOut with
 * startPlay and stopPlay, which reset them before and after a run of addValue calls. shapeType 1
 * centres the bars vertically; any other value aligns them to the bottom.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.Constants;
import com.ixvenia.rejoapplication.Tools.Dimen;

import java.util.ArrayList;
import java.util.List;

public class PumpDisplayView extends FrameLayout {

    private FrameLayout mContainer;
    private List<CiclePumpLine> mLineItems;
    /**
     * mCurrentIndex counts the bars built plus every bar recycled by addValue; its excess over the
     * list size is how many pitches the row has advanced.
     */
    private int mCount, mPaddingX, mCurrentIndex, mMaxHeight;
    private final int kLineWidth = Constants.kPumpLineWidth;
    private final int kPaddingX = Constants.kPumpPaddingX;
    final int kMinHeight = Dimen.dpToPixel(20);

    public PumpDisplayViewListener listener;
    private int shapeType;

    private int stepWidth = 0;
    /**
     * Total pixels scrolled since the last startPlay or stopPlay.
     */
    private int moveX;
    /**
     * Pixels scrolled since the last recycle; each recycle sets it back to 0.
     */
    private int moveOneX;
    /**
     * False until the first recycle, which needs an extra 15 dp of travel to clear the left
     * margin.
     */
    private boolean isFirstOut = false;

    public PumpDisplayView(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public PumpDisplayView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public PumpDisplayView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {

        View contentView = View.inflate(context, R.layout.view_thumb_pump_view, null);
        mContainer = contentView.findViewById(R.id.lines_container);
        addView(contentView);

        addLines();
    }

    public void setShapeType(int type) {
        shapeType = type;

        recoverLines();
    }

    private void addLines() {
        int frameWidth = Dimen.screenWidth();
        int frameHeight = Dimen.dpToPixel(60);
        int contentWidth = frameWidth - Dimen.dpToPixel(15) * 2;// 左右各留15dp
        // Pitch is bar width plus gap; for example, a 330 px content width with a 10 px pitch
        // gives 33 bars, and setupLines builds 35.
        mCount = contentWidth / (kLineWidth + kPaddingX);
        mPaddingX = kPaddingX;

        mMaxHeight = frameHeight;

        // Each addValue call scrolls the row by one dp worth of pixels.
        stepWidth = Dimen.dpToPixel(1);

        setupLines();
    }

    private int getHeightByProgress(float progress) {
        // Maps progress linearly from kMinHeight to the 60 dp frame height, with no clamping. For
        // example, 0.5 gives (60 - 20) * 0.5 + 20 = 40 dp, and values outside 0 to 1 fall outside
        // that range.
        int height = (int) ((mMaxHeight - kMinHeight) * progress) + kMinHeight;
        return height;
    }

    private int getTopByHeight(int height) {
        if (shapeType == 1) {
            // Centred: a 40 dp bar in the 60 dp frame gets top 10 dp; the bottom-aligned branch
            // would give 20 dp.
            return (int) ((mMaxHeight - height) * 0.5);
        } else {
            return mMaxHeight - height;
        }
    }

    private void setupLines() {

        int maxHeight = mMaxHeight;
        int dataCount = mCount + 2;
        // If the list already holds the right number of bars, rebuilding is skipped and existing
        // bars keep their state.
        if (mLineItems != null && dataCount == mLineItems.size()) {
            return;
        }
        mContainer.removeAllViews();

        if (mLineItems == null) {
            mLineItems = new ArrayList<>();
        }
        mLineItems.clear();

        int initHeight = kMinHeight;
        // New bars all start at the minimum height, centred vertically whatever shapeType is.
        int topY = (int) ((maxHeight - initHeight) * 0.5);
        ALog.d("shapeType", "shapeType:"+shapeType);

        int color1 = getContext().getColor(R.color.circle_line_start_color);
        int color2 = getContext().getColor(R.color.circle_line_end_color);

        Context cxt = mContainer.getContext();
        int moveX = 0;
        for (int i = 0; i < dataCount; i++) {
            CiclePumpLine itemView = new CiclePumpLine(cxt);
            itemView.setShapeType(shapeType);
            itemView.setStartColor(color1, color2);
            mContainer.addView(itemView);
            mLineItems.add(itemView);

            itemView.setTag("tag" + i);

            LayoutParams lp = new LayoutParams(kLineWidth, initHeight);
            lp.leftMargin = moveX;
            lp.topMargin = topY;
            itemView.setLayoutParams(lp);
            moveX += kLineWidth + mPaddingX;

            itemView.startAnim();
        }

        // Matches the bar count, so each bar i sits at i pitches in addValue; startPlay and
        // stopPlay reset it to this value.
        mCurrentIndex = dataCount;
    }

    private void recoverLines() {

        // Assumes the bars exist, which the constructor guarantees through addLines.
        int dataCount = mLineItems.size();
        for (int i = 0; i < dataCount; i++) {
            CiclePumpLine itemView = mLineItems.get(i);
            itemView.setShapeType(shapeType);

            // Every bar shrinks to the minimum height and is re-placed for the current shape;
            // horizontal positions are left untouched.
            final int height = getHeightByProgress(0);
            final int top = getTopByHeight(height);

            LayoutParams lp = (LayoutParams)itemView.getLayoutParams();
            lp.topMargin = top;
            lp.height = height;

            itemView.setLayoutParams(lp);
        }
    }

    private void resetLines() {

        int dataCount = mLineItems.size();

        // Left margins are rebuilt from 0 in the list's current order, undoing the scroll, while
        // bar heights are kept.
        int moveX = 0;
        for (int i = 0; i < dataCount; i++) {
            CiclePumpLine itemView = mLineItems.get(i);
            itemView.setShapeType(shapeType);
            itemView.setVisibility(VISIBLE);

            LayoutParams lp = (LayoutParams)itemView.getLayoutParams();
            lp.leftMargin = moveX;

            itemView.setLayoutParams(lp);
            moveX += kLineWidth + mPaddingX;
        }
    }

    public void startPlay() {

        moveX = 0;
        moveOneX = 0;
        isFirstOut = false;

        mCurrentIndex = mLineItems.size();
        // Shrinks the bars but does not move them back; stopPlay is the method that restores
        // positions.
        recoverLines();
    }

    public void stopPlay() {

        moveX = 0;
        moveOneX = 0;
        isFirstOut = false;
        mCurrentIndex = mLineItems.size();

        resetLines();
    }

    public void addValue(float progress) {

        moveX += stepWidth;
        moveOneX += stepWidth;

        int dataCount = mLineItems.size();
        // This local shadows the field. It starts at one pitch for every bar recycled so far, and
        // bar i lands at that base plus i pitches minus the total scroll.
        int moveX = (kLineWidth + mPaddingX) * (mCurrentIndex - dataCount);

        for (int i = 0; i < dataCount; i++) {
            CiclePumpLine itemView = mLineItems.get(i);

            LayoutParams lp = (LayoutParams)itemView.getLayoutParams();
            lp.leftMargin = moveX - this.moveX;

            // The last bar in the list still gets the new margin on its params object, but
            // setLayoutParams is not called for it.
            if (i != dataCount-1) {
                itemView.setLayoutParams(lp);
            }
            moveX += kLineWidth + mPaddingX;
        }

        int paddingLeftX = 0;
        if (!isFirstOut) {
            paddingLeftX = Dimen.dpToPixel(15);// 开始运动时左边空格要增加
        }
        // Recycling happens once the scroll since the last recycle reaches a pitch, plus 15 dp the
        // first time. For example, with a 10 px pitch, 30 px for 15 dp and a 2 px step, the first
        // recycle comes after 20 calls and each later one every 5 calls.
        if (moveOneX >= kLineWidth + mPaddingX + paddingLeftX) {

            isFirstOut = true;

            moveOneX = 0;

            CiclePumpLine firstLine = mLineItems.get(0);
            int lastIndex = mLineItems.size() - 1;
            CiclePumpLine lastLine = mLineItems.get(lastIndex);
            LayoutParams lastLP = (LayoutParams)lastLine.getLayoutParams();

            mLineItems.remove(0);
            // Moving the first bar to the end keeps mLineItems in left-to-right order.
            mLineItems.add(firstLine);

            // The recycled bar goes one pitch to the right of the current last bar.
            int newLeft = lastLP.leftMargin + lastLP.width + kPaddingX;

            // Raising the count by one moves the base for the next layout pass one pitch to the
            // right, so each bar keeps its place as its list index drops by one.
            mCurrentIndex += 1;// 记录当前位置

            final int height = getHeightByProgress(progress);
            final int top = getTopByHeight(height);

            LayoutParams lp = (LayoutParams)firstLine.getLayoutParams();
            lp.leftMargin = newLeft;
            lp.topMargin = top;
            lp.height = height;
            firstLine.setOriginalHeight(height);
            firstLine.setLayoutParams(lp);

            // The listener fires only when a bar is recycled, not on every addValue call.
            if (listener != null) {
                listener.onDidAddValueEvent();
            }
        }
    }

    public interface PumpDisplayViewListener {

        void onDidAddValueEvent();
    }
}
