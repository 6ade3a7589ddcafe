/*
 * Horizontal slider built from an inflated layout that holds a back track, a front fill and a
 * ball. Touches move the fill and the ball directly and send the progress to the value listener,
 * with isFinished false while dragging and true on release or cancel. setProgress is the way to
 * set the value from outside: it is ignored during a drag, and onLayout applies it again once real
 * widths exist. Progress is a fraction from 0 to 1 of the back track's width.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixvenia.rejoapplication.Interfaces.SliderValueChangeListener;
import com.ixvenia.rejoapplication.R;

public class IntensitySlider extends FrameLayout {

    private View mSliderBkBack, mSliderBkFront, mSliderBall;
    /**
     * Value last accepted by setProgress; drags do not change it, so getProgress returns this and
     * not the dragged value.
     */
    private float mProgress;
    /**
     * Value last drawn from a touch or in onLayout, compared in onLayout with mProgress to see
     * whether the outside value still needs drawing.
     */
    private float mCurrentProgress;
    private SliderValueChangeListener valueChangeListener;

    /**
     * True from touch down until up or cancel; it blocks setProgress so outside updates do not
     * fight the finger.
     */
    private boolean mIsMoving;

    public IntensitySlider(Context context) {
        super(context);
        initViews(context);
    }

    public IntensitySlider(Context context, AttributeSet attr) {
        super(context, attr);
        initViews(context);
    }

    public IntensitySlider(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = View.inflate(context, R.layout.view_intensity_slider, null);
        addView(view);

        mSliderBkBack = findViewById(R.id.slider_bk_back);
        mSliderBkFront = findViewById(R.id.slider_bk_front);
        mSliderBall = findViewById(R.id.slider_ball);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {


        int action = event.getActionMasked();

        float x = event.getX();
        float y = event.getY();



        if(action == MotionEvent.ACTION_DOWN){
            Log.d("touch", "action down");
            this.mIsMoving = true;
            handleTouch(x, y, false);
        }
        else if(action == MotionEvent.ACTION_MOVE){
            Log.d("touch", "action move");
            this.mIsMoving = true;
            handleTouch(x, y, false);
        }
        else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL  ){
            Log.d("touch", "action up");
            this.mIsMoving = false;
            handleTouch(x, y, true);
        }

        // Returning true for every event keeps this view receiving the rest of the gesture.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if(changed) {
            // A setProgress made before the first layout draws against a track that is 0 px wide,
            // so when the size changes the stored value is drawn again.
            if (this.mCurrentProgress != this.mProgress) {
                this.mCurrentProgress = this.mProgress;
                this.setProgress(this.mProgress);
            }
        }
    }

    public void setProgress(float progress){
        if(!mIsMoving){
            this.mProgress = progress;
            didUpdateProgress(progress);
        }
    }

    private void didUpdateProgress(float progress){
        int totalW = this.mSliderBkBack.getWidth();

        int currentWidth = (int)(totalW * progress);
        // At least 1 px, because a width of 0 means match-constraint in ConstraintLayout and would
        // stretch the fill to its constraints.
        currentWidth = Math.max(1, currentWidth);
        // These casts require the fill and the ball to be direct children of a ConstraintLayout in
        // the inflated layout.
        ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams)mSliderBkFront.getLayoutParams();
        param.width = currentWidth;
        mSliderBkFront.setLayoutParams(param);

        int left = param.leftMargin;

        // Centres the ball on the end of the fill: a 300 px track, progress 0.5, a 40 px ball and
        // a 16 px fill margin give a fill of 150 and a ball left margin of 150 - 20 + 16 = 146.
        int ballLeft = (int)(currentWidth - mSliderBall.getWidth() * 0.5) + left;
        ConstraintLayout.LayoutParams ballParam = (ConstraintLayout.LayoutParams)mSliderBall.getLayoutParams();
        ballParam.leftMargin = ballLeft;
        mSliderBall.setLayoutParams(ballParam);
    }

    public float getProgress() {
        return mProgress;
    }

    public void setValueChangeListener(SliderValueChangeListener listener) {
        this.valueChangeListener = listener;
    }

    public SliderValueChangeListener getValueChangeListener() {
        return valueChangeListener;
    }

    private void updateProgress(float progress){
        this.mCurrentProgress = progress;
        this.didUpdateProgress(progress);
    }

    private void handleTouch(float x, float y, boolean isFinished){

        //touch x
        Log.d("touch x", "" + x);
        //touch y
        Log.d("touch y", "" + y);

        // x is measured from this view's left edge, divided by the track width and clamped: with a
        // 300 px track, x = 75 gives 0.25, x = -20 gives 0 and x = 450 gives 1.
        float progress = Math.max(Math.min((x - 0) / this.mSliderBkBack.getWidth(), 1), 0);
        updateProgress(progress);

        if(this.valueChangeListener != null){
            this.valueChangeListener.updateProgress(progress, isFinished);
        }
    }
}
