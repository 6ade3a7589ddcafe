/*
 * Draws a row of vertical bars, one per intensity value, and scrolls them left on each timeReach
 * call while sending the value at the left edge over Bluetooth. addLines sizes the row from the
 * screen width, and setupLines creates the bar views once from the constructor. setIntensityies
 * and recoverLines give each bar a height from its value. During play a caller runs startPlay,
 * then timeReach repeatedly, and stopPlay to reset. timeReach shifts every bar, moves the leftmost
 * bar to the right end for the next value, and reports elapsed time and the end of the values
 * through the listener.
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
import com.ixvenia.rejoapplication.Tools.Constants;
import com.ixvenia.rejoapplication.Tools.ContextVal;
import com.ixvenia.rejoapplication.Tools.Dimen;

import java.util.ArrayList;
import java.util.List;

public class CellPumpModelView extends FrameLayout {
    public interface CellPumpModelViewListener {
        public void onPumpUpdateTime(long millis);
        public void onPumpPlayEnd();
    }
    private final int kLineWidth = Constants.kPumpLineWidth;
    /**
     * Only used to count how many bars fit; the gap actually used between bars is mPaddingX,
     * recomputed in addLines.
     */
    private final int kPaddingX = Constants.kPumpPaddingX;
    /**
     * Height of a bar at progress 0, and of every bar right after setupLines.
     */
    final int kMinHeight = Dimen.dpToPixel(20);

    private FrameLayout mContainer;
    private ImageView thumbView;
    /**
     * Bar views in on-screen order: index 0 is the leftmost bar, and timeReach rotates the list as
     * bars are reused.
     */
    private List<CiclePumpLine> mLineItems;
    /**
     * Values kept as strings and parsed with Float.parseFloat where used; a non-numeric entry
     * throws NumberFormatException.
     */
    private List<String> mIntensties;
    /**
     * Index into mIntensties of the value on the leftmost bar, which is also the last index sent
     * during play.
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
    /**
     * Milliseconds reported to the listener, advanced by 20 on every timeReach call.
     */
    private int timeUsed = 0;
    /**
     * May be null, and each callback is then skipped.
     */
    public CellPumpModelViewListener listener;
    private int shapeType;

    public CellPumpModelView(Context context) {
        super(context);
        initViews(context);
    }

    public CellPumpModelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CellPumpModelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = View.inflate(context, R.layout.view_wave_pump_play, null);
        this.mContainer = (FrameLayout) view.findViewById(R.id.lines_container);
        this.thumbView = (ImageView) view.findViewById(R.id.thumb_view);
        this.addView(view);
        // Runs from the constructor, so the bars are built before setShapeType can be called and
        // get shapeType 0; recoverLines and timeReach reapply the current shapeType later.
        this.addLines();
    }

    public void setShapeType(int shapeType) {
        this.shapeType = shapeType;
    }

    /**
     * Becomes true once the first bar has been reused; until then the reuse threshold carries an
     * extra 15 dp.
     */
    private boolean isFirstOut = false;
    private void addLines() {
        int screenWidth = Dimen.screenWidth();
        int lineItemWidth = this.kLineWidth;
        int maxHeight = Dimen.dpToPixel(68);
        int paddingX = screenWidth - Dimen.dpToPixel(100);
        int offset = Dimen.dpToPixel(15);

        // Example: with a 780 px span, kLineWidth 12 and kPaddingX 18, total is 26 and mCount 27.
        // remainWidth is 780 - 324 = 456, and mPaddingX is 456 / 25 = 18 after integer division,
        // so a bar starts every 30 px.
        int total = (paddingX / (lineItemWidth + kPaddingX));
        this.mCount = total + 1;

        int remainWidth = paddingX - (mCount * lineItemWidth);
        this.mPaddingX = (remainWidth)/(total-1);
        this.mMaxHeight = maxHeight;
        stepWidth = Dimen.dpToPixel(1);
        this.setupLines();
    }


    /**
     * Maps progress linearly onto kMinHeight..mMaxHeight, and progress is not clamped. Example:
     * kMinHeight 60, mMaxHeight 204 and progress 0.5 give (int)(144 * 0.5) + 60 = 132.
     */
    private int getHeightByProgress(float progress) {
        return (int)((float)(mMaxHeight - kMinHeight) * progress) + this.kMinHeight;
    }

    /**
     * Returns the top margin inside the band of height mMaxHeight. Example: with mMaxHeight 204
     * and height 132, shapeType 1 gives 36 and any other shapeType gives 72.
     */
    private int getTopByHeight(int height) {
        // shapeType  0 从底部
        // shapeType 1 从中间
        if (shapeType == 1) {
            return (int)(0.5*(mMaxHeight - height));
        } else {
            return mMaxHeight - height;
        }
    }

    private void setupLines() {
        int maxHeight = this.mMaxHeight;
        int count = this.mCount;
        // Bars already built for this count are kept, so their views are not recreated and their
        // animations are not restarted.
        if (mLineItems != null && mLineItems.size() == count) {
            return;
        }
        mContainer.removeAllViews();
        if (mLineItems == null) {
            mLineItems = new ArrayList<>();
        }
        mLineItems.clear();

        int startHeight = this.kMinHeight;
        // Centres the kMinHeight bars vertically until recoverLines gives them real heights.
        int topMargin = (int)(0.5*(maxHeight - startHeight));
        int leftMargin = 0;
        ALog.d("shapeType","shapeType:" + shapeType);
        int startColor = this.getContext().getColor(R.color.circle_line_start_color);
        int endColor = this.getContext().getColor(R.color.circle_line_end_color);
        Context ctx = mContainer.getContext();
        for (int i = 0; i < count; i++) {
            CiclePumpLine lineItem = new CiclePumpLine(ctx);
            lineItem.setShapeType(shapeType);
            lineItem.setStartColor(startColor, endColor);
            // Each bar stays invisible until recoverLines gives it a value.
            lineItem.setVisibility(View.INVISIBLE);
            mContainer.addView(lineItem);
            mLineItems.add(lineItem);
            lineItem.setTag("tag"+i);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(kLineWidth, startHeight);
            layoutParams.leftMargin = leftMargin;
            layoutParams.topMargin = topMargin;
            lineItem.setLayoutParams(layoutParams);
            // Bars are one pitch (kLineWidth + mPaddingX) apart; recoverLines and timeReach use
            // the same pitch.
            leftMargin += (kLineWidth + mPaddingX);
            lineItem.startAnim();
        }
    }

    /**
     * The list is compared by reference, so passing the same list object after changing its
     * contents does not relayout. It must be non-null, because recoverLines reads its size.
     */
    public void setIntensityies(List<String> intensties) {
        if ( mIntensties != intensties) {
            this.mIntensties = intensties;
            this.recoverLines();
        }
    }

    private void recoverLines() {
        // Only as many bars as there are values are shown: with 10 values and 27 bars, bars 10 to
        // 26 are hidden. It lays out the list in its current order from margin 0, which also
        // undoes the rotation done by timeReach.
        int subCount = Math.min(mLineItems.size(), mIntensties.size());
        int leftMargin = 0;
        for (int i = 0; i < subCount; i++) {
            CiclePumpLine lineItem = mLineItems.get(i);
            lineItem.setShapeType(shapeType);
            lineItem.setVisibility(View.VISIBLE);
            String intensityProgress = mIntensties.get(i);
            float progress = Float.parseFloat(intensityProgress);
            int height = this.getHeightByProgress(progress);
            int top = this.getTopByHeight(height);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)lineItem.getLayoutParams();
            layoutParams.topMargin = top;
            layoutParams.leftMargin = leftMargin;
            layoutParams.height = height;
            lineItem.setOriginalHeight(height);
            lineItem.setLayoutParams(layoutParams);
            leftMargin += (kLineWidth + mPaddingX);
        }
        for (int i = subCount; i < mLineItems.size(); i++) {
            mLineItems.get(i).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sends only the first value and needs at least one value; the scrolling and later sends
     * happen in timeReach.
     */
    public void startPlay() {
        this.playPointAtIndex(0);
    }

    public void stopPlay() {
        moveX = 0;
        moveOneX = 0;
        isFirstOut = false;
        mCurrentIndex = 0;
        timeUsed = 0;
        // Lays out the first values again from the left, with the scroll state cleared.
        this.recoverLines();
    }

    /**
     * Each bar goes to pitch * (mCurrentIndex + index) - moveX, its slot in a strip of all values
     * shifted by the total scroll. Example: with pitch 30, mCurrentIndex 2 and moveX 75, bar 0
     * sits at 60 - 75 = -15.
     */
    public void timeReach() {
        moveX += stepWidth;
        moveOneX += stepWidth;
        int subCount = Math.min(mLineItems.size(), mIntensties.size());
        int index = 0;
        int leftMargin = (kLineWidth + mPaddingX)* mCurrentIndex;
        while (index < subCount) {
            CiclePumpLine lineItem = mLineItems.get(index);
            lineItem.setShapeType(shapeType);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)lineItem.getLayoutParams();
            layoutParams.leftMargin = leftMargin - moveX;
            if (index != subCount-1) {
                lineItem.setLayoutParams(layoutParams);
            }
            leftMargin += (kLineWidth + mPaddingX);
            index++;
        }
        int offset = 0;
        if (!isFirstOut) {
            offset = Dimen.dpToPixel(15);
        }
        // moveX keeps the extra 15 dp from the first reuse, so every reuse happens with the
        // leftmost bar at about -(pitch + 15 dp). With pitch 30 px, 15 dp = 45 px and stepWidth 3
        // px, the first reuse comes after 25 calls and each later one after 10.
        if (moveOneX >= (kLineWidth+mPaddingX+offset)) {
            isFirstOut = true;
            moveOneX = 0;

            // Moving the bar to the end of the list keeps index 0 the leftmost bar.
            CiclePumpLine firstItem = mLineItems.get(0);
            mLineItems.remove(0);
            mLineItems.add(firstItem);
            // This is the value slot just right of the last shown bar.
            int nextIndex = subCount+mCurrentIndex;
            // Past the last value, the bar keeps its old slot and value. The listener is told the
            // play has ended, but timeReach keeps running until the caller stops calling it.
            if (nextIndex >= mIntensties.size()) {
                this.playEnd();
            }else {
                int leftMargin2 = (kLineWidth + mPaddingX)* nextIndex;
                String intensityProgress = mIntensties.get(nextIndex);
                float progress = Float.parseFloat(intensityProgress);
                // mCurrentIndex is raised before the send, so the value now at the left edge is
                // the one sent.
                mCurrentIndex += 1;
                int height = this.getHeightByProgress(progress);
                int top = this.getTopByHeight(height);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)firstItem.getLayoutParams();
                layoutParams.leftMargin = leftMargin2 - moveX;
                layoutParams.topMargin = top;
                layoutParams.height = height;
                firstItem.setOriginalHeight(height);
                firstItem.setLayoutParams(layoutParams);

                playPointAtIndex(mCurrentIndex);
            }
        }
        // The reported time counts calls, not measured elapsed time.
        timeUsed += 20;
        if ( listener != null) {
            listener.onPumpUpdateTime(timeUsed);
        }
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
        // Values are dropped, not queued, while no device is connected.
        if (BluetoothControl.getInstance().isDeviceConnected()) {
            BluetoothControl.getInstance().sendIntensity(progress);
        }
    }

    public void setThumbResId(int resId) {
        // Sets the background, so an image loaded by setThumbPath is drawn on top of it.
        this.thumbView.setBackgroundResource(resId);
    }

    public void setThumbPath(String path) {
        Context context = this.getContext();
        // Nothing is loaded when this check fails, and exceptions raised while starting the load
        // are ignored.
        if (ContextVal.isValidContextForGlide(context)) {
            ImageView imgView = this.thumbView;
            try {
                RequestOptions options = new RequestOptions();
                Glide.with(context).load(path).apply(options).into(imgView);
            } catch (Exception ex) {
            }
        }
    }
}
