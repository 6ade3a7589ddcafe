/*
 * Shows one full-height bar per intensity value, filled through GradientLine2.setProgress, and
 * scrolls the row left on each timeReach call while sending the value at the left edge over
 * Bluetooth. addLines works out how many bars fit the screen, and setupLines creates them once
 * from the constructor. setIntensityies and recoverLines assign values from the left. Callers run
 * startPlay, then timeReach repeatedly, and stopPlay to reset; the listener receives elapsed time
 * and the end of the values.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.Manager.BluetoothControl;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.ContextVal;
import com.ixvenia.rejoapplication.Tools.Dimen;

import java.util.ArrayList;
import java.util.List;

/**
 * Same bar layout as CellPumpModelView, but every bar is full height and shows its value through
 * GradientLine2.setProgress. It scrolls during play the way CellPumpModelView does.
 */
public class CellPumpModelView2 extends FrameLayout {
    public interface CellPumpModelView2Listener {
        public void onPumpUpdateTime(long millis);
        public void onPumpPlayEnd();
    }
    /**
     * kPaddingX only counts how many bars fit; the gap actually used between bars is mPaddingX,
     * set in addLines.
     */
    final int kLineWidth = Dimen.dpToPixel(4);
    final int kPaddingX = Dimen.dpToPixel(6);

    private FrameLayout mContainer;
    private ImageView thumbView;
    /**
     * Bars in on-screen order: index 0 is the leftmost bar, and timeReach rotates the list.
     */
    private List<GradientLine2> mLineItems;
    private List<String> mIntensties;
    /**
     * Index of the value on the leftmost bar, which is also the last value sent during play.
     */
    private int mCurrentIndex;
    private int mMaxHeight;
    private int mCount;
    private int mPaddingX;
    private int stepWidth = 0;
    /**
     * Pixels scrolled since the last stopPlay; moveOneX counts pixels since the last time a bar
     * was reused.
     */
    private int moveX;
    private int moveOneX;
    private int timeUsed = 0;
    public CellPumpModelView2Listener listener;
    private int shapeType;

    public CellPumpModelView2(Context context) {
        super(context);
        initViews(context);
    }

    public CellPumpModelView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CellPumpModelView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = View.inflate(context, R.layout.view_wave_pump_play2, null);
        this.mContainer = (FrameLayout) view.findViewById(R.id.lines_container);
        this.thumbView = (ImageView) view.findViewById(R.id.thumb_view);
        this.addView(view);
        // Runs in the constructor, before setShapeType or setIntensityies can be called.
        this.addLines();
    }

    public void setShapeType(int shapeType) {
        this.shapeType = shapeType;
    }

    /**
     * Becomes true after the first reuse; until then the reuse threshold includes the extra 15 dp.
     */
    private boolean isFirstOut = false;

    private void addLines() {
        int screenWidth = Dimen.screenWidth();
        int lineItemWidth = this.kLineWidth;
        int maxHeight = Dimen.dpToPixel(68);
        int paddingX = screenWidth - Dimen.dpToPixel(105);
        int offset = Dimen.dpToPixel(15);

        // Example: with screenWidth 1080, dpToPixel(105) 315 and widths 12 and 18, the span is
        // 765, total 25 and mCount 26. remainWidth is 765 - 312 = 453 and mPaddingX is 453 / 24 =
        // 18, so a bar starts every 30 px and the last one ends at 762.
        int total = (paddingX / (lineItemWidth + kPaddingX));
        this.mCount = total + 1;

        int remainWidth = paddingX - (mCount * lineItemWidth);
        this.mPaddingX = (remainWidth) / (total - 1);
        this.mMaxHeight = maxHeight;
        stepWidth = Dimen.dpToPixel(1);
        this.setupLines();
    }


    private void setupLines() {
        int maxHeight = this.mMaxHeight;
        int count = this.mCount;
        // Existing bars are kept when the count is unchanged.
        if (mLineItems != null && mLineItems.size() == count) {
            return;
        }
        mContainer.removeAllViews();
        if (mLineItems == null) {
            mLineItems = new ArrayList<>();
        }
        mLineItems.clear();

        // Bars are full band height with top margin 0; a value is drawn inside the bar instead of
        // changing its size.
        int startHeight = this.mMaxHeight;
        int topMargin = (int) (0.5 * (maxHeight - startHeight));
        int leftMargin = 0;
        ALog.d("shapeType", "shapeType:" + shapeType);
        int startColor = this.getContext().getColor(R.color.circle_line_start_color);
        int endColor = this.getContext().getColor(R.color.circle_line_end_color);
        Context ctx = mContainer.getContext();
        for (int i = 0; i < count; i++) {
            GradientLine2 lineItem = new GradientLine2(ctx);
            lineItem.setStartColor(startColor, endColor);
            // Each bar stays GONE until recoverLines gives it a value.
            lineItem.setVisibility(View.GONE);
            mContainer.addView(lineItem);
            mLineItems.add(lineItem);
            lineItem.setTag("tag" + i);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(kLineWidth, startHeight);
            layoutParams.leftMargin = leftMargin;
            layoutParams.topMargin = topMargin;
            lineItem.setLayoutParams(layoutParams);
            leftMargin += (kLineWidth + mPaddingX);
        }
    }

    /**
     * The list is compared by reference, so the same list object with changed contents is not
     * applied again. It must be non-null.
     */
    public void setIntensityies(List<String> intensties) {
        if ( mIntensties != intensties) {
            this.mIntensties = intensties;
            this.recoverLines();
        }
    }

    private void recoverLines() {
        // Shows one bar per value, up to the number of bars, from margin 0 in the list's current
        // order; this undoes timeReach's rotation. Extra bars are hidden.
        int subCount = Math.min(mLineItems.size(), mIntensties.size());
        int leftMargin = 0;
        for (int i = 0; i < subCount; i++) {
            GradientLine2 lineItem = mLineItems.get(i);
            lineItem.setVisibility(View.VISIBLE);
            String intensityProgress = mIntensties.get(i);
            float progress = Float.parseFloat(intensityProgress);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) lineItem.getLayoutParams();
            layoutParams.leftMargin = leftMargin;
            lineItem.setLayoutParams(layoutParams);
            // Only the progress changes per value; the height stays mMaxHeight.
            lineItem.setProgress(progress);
            leftMargin += (kLineWidth + mPaddingX);
        }
        for (int i = subCount; i < mLineItems.size(); i++) {
            mLineItems.get(i).setVisibility(View.GONE);
        }
    }

    public void startPlay() {
        // Sends only the first value and needs at least one value; the scrolling comes from
        // timeReach.
        this.playPointAtIndex(0);
    }

    public void stopPlay() {
        moveX = 0;
        moveOneX = 0;
        isFirstOut = false;
        mCurrentIndex = 0;
        timeUsed = 0;
        // Redraws the first values from the left, with the scroll state cleared.
        this.recoverLines();
    }

    private void playEnd() {
        if ( listener != null) {
            listener.onPumpPlayEnd();
        }
    }

    private void playPointAtIndex(int index) {
        String intenstyProgress = mIntensties.get(index);
        float progress = Float.parseFloat(intenstyProgress);
        this.sendCommandWithIntensity(progress);
    }

    private void sendCommandWithIntensity(float progress) {
        // Values are dropped while no device is connected.
        if (BluetoothControl.getInstance().isDeviceConnected()) {
            BluetoothControl.getInstance().sendIntensity(progress);
        }
    }

    public void setThumbResId(int resId) {
        this.thumbView.setBackgroundResource(resId);
    }

    public void setThumbPath(String path) {
        Context context = this.getContext();
        // Nothing is loaded when this check fails, and exceptions raised while starting the load
        // are swallowed.
        if (ContextVal.isValidContextForGlide(context)) {
            ImageView imgView = this.thumbView;
            try {
                RequestOptions options = new RequestOptions();
                Glide.with(context).load(path).apply(options).into(imgView);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Moves the bars left by stepWidth. When the leftmost bar has left, it is reused on the right
     * for the next value and the value now at the left edge is sent. timeUsed assumes one call
     * every 20 ms.
     */
    public void timeReach() {
        moveX += stepWidth;
        moveOneX += stepWidth;
        int subCount = Math.min(mLineItems.size(), mIntensties.size());
        // Each bar goes to pitch * (mCurrentIndex + index) - moveX, its slot in a strip of all
        // values minus the scroll. With pitch 30, mCurrentIndex 2 and moveX 75, bar 0 sits at -15.
        int leftMargin = (kLineWidth + mPaddingX) * mCurrentIndex;
        for (int index = 0; index < subCount; index++) {
            GradientLine2 lineItem = mLineItems.get(index);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) lineItem.getLayoutParams();
            layoutParams.leftMargin = leftMargin - moveX;
            if (index != subCount - 1) {
                lineItem.setLayoutParams(layoutParams);
            }
            leftMargin += (kLineWidth + mPaddingX);
        }
        // Only the first bar travels an extra 15dp before it is reused.
        int offset = isFirstOut ? 0 : Dimen.dpToPixel(15);
        // moveX keeps that first extra 15 dp, so each later reuse happens with the leftmost bar at
        // about -(pitch + 15 dp). With pitch 30 px, 15 dp = 45 px and stepWidth 3 px, the first
        // reuse takes 25 calls and each later one takes 10.
        if (moveOneX >= (kLineWidth + mPaddingX + offset)) {
            isFirstOut = true;
            moveOneX = 0;
            // Moving the bar to the end of the list keeps index 0 the leftmost bar.
            GradientLine2 firstItem = mLineItems.remove(0);
            mLineItems.add(firstItem);
            // This is the value slot just right of the last shown bar.
            int nextIndex = subCount + mCurrentIndex;
            // After the last value, the moved bar keeps its old slot and value, and timeReach
            // keeps running until the caller stops calling it.
            if (nextIndex >= mIntensties.size()) {
                this.playEnd();
            } else {
                // mCurrentIndex is raised before the send, so the value now at the left edge is
                // the one sent.
                mCurrentIndex += 1;
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) firstItem.getLayoutParams();
                layoutParams.leftMargin = (kLineWidth + mPaddingX) * nextIndex - moveX;
                firstItem.setLayoutParams(layoutParams);
                firstItem.setProgress(Float.parseFloat(mIntensties.get(nextIndex)));
                playPointAtIndex(mCurrentIndex);
            }
        }
        timeUsed += 20;
        if ( listener != null) {
            listener.onPumpUpdateTime(timeUsed);
        }
    }


}
