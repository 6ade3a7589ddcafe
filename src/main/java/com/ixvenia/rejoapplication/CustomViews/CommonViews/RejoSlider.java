/*
 * Implements a horizontal slider from an inflated layout whose variant is chosen by
 * SettingManager.IsMaleDevice: a back track, a front bar showing a buffered amount, and a ball. A
 * touch maps its x position to a progress between 0 and 1, moves the ball and reports to the
 * listener, while calls to setProgress from code are ignored during a drag. Progress set before
 * layout is applied again in onLayout, once widths are known.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixvenia.rejoapplication.Interfaces.SliderValueChangeListener;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.R;

public class RejoSlider extends FrameLayout {

    private boolean isMaleDevice;
    /**
     * mCurrentProgress is the value last drawn by a touch or by onLayout; mProgress is the value
     * last accepted by setProgress, and it is what getProgress returns.
     */
    private float mCurrentProgress;
    private float mProgress;
    private View mSliderBkBack;
    private View mSliderBkFront;
    public RejoSlider(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public RejoSlider(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public RejoSlider(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        isMaleDevice = SettingManager.IsMaleDevice();
        View v = isMaleDevice ? View.inflate(context, R.layout.view_rejo_slider_male, null) : View.inflate(context, R.layout.view_rejo_slider, null);
        addView(v);
        mSliderBkBack = v.findViewById(R.id.slider_bk_back);
        mSliderBkFront = v.findViewById(R.id.slider_bk_front);
        mSliderBall = v.findViewById(R.id.slider_ball);
    }

    private boolean mIsMoving;
    private View mSliderBall;
    private SliderValueChangeListener valueChangeListener;


    /**
     * Returns true for every event, so the whole gesture stays with this view. mIsMoving is raised
     * on down and move and cleared on up or cancel, and only that final call reports isFinish
     * true.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            mIsMoving = true;
            handleTouch(x, y, false);
        } else if (action == MotionEvent.ACTION_MOVE) {
            mIsMoving = true;
            handleTouch(x, y, false);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mIsMoving = false;
            handleTouch(x, y, true);
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Before the first layout the track width is zero and the ball lands near the left edge;
        // running setProgress again here, once the size has changed, places it using real widths.
        if (!changed) return;
        if (mCurrentProgress != mProgress) {
            mCurrentProgress = mProgress;
            setProgress(mProgress);
        }
    }

    public void setProgress(float progress) {
        // Values that arrive while the user drags are dropped, not queued, so the ball follows the
        // finger.
        if (!mIsMoving) {
            mProgress = progress;
            didUpdateProgress(mProgress);
        }
    }

    private void didUpdateProgress(float progress) {
        // Example: progress 0.5, track width 600, ball width 40 and front bar leftMargin 20 give v
        // = 300 and margin = 280 + 20 = 300, centring the ball on that point. v is at least 1.
        int v = (int) (progress * mSliderBkBack.getWidth());
        v = Math.max(1, v);
        ConstraintLayout.LayoutParams backgroundLayout = (ConstraintLayout.LayoutParams) mSliderBkFront.getLayoutParams();
        int backLeft = backgroundLayout.leftMargin;

        int margin = (int) (v - mSliderBall.getWidth() * 0.5) + backLeft;
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mSliderBall.getLayoutParams();
        layoutParams.leftMargin = margin;
        mSliderBall.setLayoutParams(layoutParams);
    }

    public void setBufferingPercent(int percent) {
        // Example: 30 percent on a 600 px track gives a 180 px front bar; the width never drops
        // below 1 px.
        int value = (int) (mSliderBkBack.getWidth() * (float) (percent * 0.01));
        value = Math.max(1, value);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mSliderBkFront.getLayoutParams();
        layoutParams.width = value;
        mSliderBkFront.setLayoutParams(layoutParams);
    }

    public float getProgress() {
        return mProgress;
    }

    public void setValueChangeListener(SliderValueChangeListener listener) {
        valueChangeListener = listener;
    }

    public SliderValueChangeListener getValueChangeListener() {
        return valueChangeListener;
    }


    private void updateProgress(float progress) {
        mCurrentProgress = progress;
        didUpdateProgress(mCurrentProgress);
    }
    /**
     * x is measured from the view's left edge, so the track is taken to start there. The ratio is
     * clamped: x 450 on a 600 px track gives 0.75, and x -20 gives 0.
     */
    private void handleTouch(float x, float y, boolean isFinish) {
        int backLeft = 0;
        float progress = (x - backLeft) / mSliderBkBack.getWidth();
        progress = Math.min(progress, 1);
        progress = Math.max(progress, 0);
        // A drag moves only the ball and mCurrentProgress; mProgress keeps the last setProgress
        // value until the caller passes the new one back.
        updateProgress(progress);
        if (valueChangeListener != null) {
            valueChangeListener.updateProgress(progress, isFinish);
        }
    }

    public void setBackColor(Drawable back, Drawable front) {
        mSliderBkBack.setBackground(back);
        mSliderBkFront.setBackground(front);
    }
}
