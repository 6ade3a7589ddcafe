/*
 * A horizontal progress slider for music playback, which builds one of two slider layouts
 * depending on SettingManager.IsMaleDevice(). The fill bar and the ball are placed by changing
 * layout params. A touch maps the x position to a fraction of the back bar's width, redraws the
 * slider and passes the fraction to the listener. Calls to setProgress are ignored while a drag is
 * in progress. Layout passes reapply the stored progress once real widths are known.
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

public class MusicSlider extends FrameLayout {

    private View mSliderBkBack;
    private View mSliderBkFront;
    private View mSliderBall;

    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL, so setProgress calls made during a
     * drag do not move the ball under the finger.
     */
    private boolean mIsMoving;
    /**
     * The value last accepted through setProgress, which getProgress returns; touches never change
     * it.
     */
    private float mProgress;
    /**
     * The value last drawn by a touch or by onLayout, which onLayout compares with mProgress.
     */
    private float mCurrentProgress;

    private SliderValueChangeListener valueChangeListener;

    private boolean isMaleDevice;


    public MusicSlider(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public MusicSlider(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MusicSlider(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }


    private void initViews(Context context) {
        isMaleDevice = SettingManager.IsMaleDevice();
        View contentView = null;
        if (isMaleDevice){
            contentView = View.inflate(context, R.layout.view_rejo_slider_male, null);
        }
        else{
            contentView = View.inflate(context, R.layout.view_rejo_slider, null);
        }
        // The three views are looked up only after the content view is attached, so both layouts
        // must define all three ids.
        addView(contentView);
        mSliderBkBack = findViewById(R.id.slider_bk_back);
        mSliderBkFront = findViewById(R.id.slider_bk_front);
        mSliderBall = findViewById(R.id.slider_ball);
    }

    /**
     * Down and move events report force false, and up or cancel report force true. Returning true
     * for every action keeps the later move and up events coming to this view.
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
        // Before the first layout every width is 0, so progress set earlier is drawn as a 1 pixel
        // bar; this pass redraws it at the real width.
        if (changed) {
            if (mCurrentProgress != mProgress) {
                mCurrentProgress = mProgress;
                setProgress(mProgress);
            }
        }
    }

    public void setProgress(float progress) {
        if (!mIsMoving) {
            mProgress = progress;
            didUpdateProgress(progress);
        }
    }

    /**
     * For example, with a back bar 400 wide, progress 0.25 and a ball 20 wide, the front bar is
     * 100 wide. The ball margin is 100 - 10 = 90 plus the front bar's left margin, which centres
     * the ball on the fill's end.
     */
    private void didUpdateProgress(float progress) {
        int progressWidth = (int) (mSliderBkBack.getWidth() * progress);
        // A width of 0 would mean match-constraint to ConstraintLayout, so the width is kept at 1
        // pixel or more.
        progressWidth = Math.max(1, progressWidth);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mSliderBkFront.getLayoutParams();
        layoutParams.width = progressWidth;
        mSliderBkFront.setLayoutParams(layoutParams);

        int leftMargin = layoutParams.leftMargin;
        int ballMargin = (int) (progressWidth - 0.5 * mSliderBall.getWidth());
        ballMargin += leftMargin;
        ConstraintLayout.LayoutParams layoutBall = (ConstraintLayout.LayoutParams) mSliderBall.getLayoutParams();
        layoutBall.leftMargin = ballMargin;
        mSliderBall.setLayoutParams(layoutBall);
    }

    /**
     * Maps percent 0 to 100 onto the back bar width; for example, 50 on a bar 400 wide gives 200.
     * It leaves the ball and mProgress untouched.
     */
    public void setBufferingPercent(int percent){
        int progressWidth = (int) (mSliderBkBack.getWidth() * (float) (percent * 0.01));
        progressWidth = Math.max(1, progressWidth);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mSliderBkFront.getLayoutParams();
        layoutParams.width = progressWidth;
        mSliderBkFront.setLayoutParams(layoutParams);
    }

    public float getProgress() {
        return mProgress;
    }

    public void setValueChangeListener(SliderValueChangeListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }

    public SliderValueChangeListener getValueChangeListener(){
        return this.valueChangeListener;
    }

    private void updateProgress(float value) {
        mCurrentProgress = value;
        didUpdateProgress(value);
    }

    /**
     * The x position is relative to this view, and y is unused. With a bar 400 wide, x = 500 gives
     * 1.25, clamped to 1, and x = -15 clamps to 0.
     */
    private void handleTouch(float x, float y, boolean force) {
        float progressWidthMax = mSliderBkBack.getWidth();
        float progress = (x - 0) / progressWidthMax;
        progress = Math.min(progress, 1.0f);
        progress = Math.max(progress, 0f);
        updateProgress(progress);
        if (valueChangeListener != null) {
            valueChangeListener.updateProgress(progress, force);
        }
    }

    public void setBackColor(Drawable back, Drawable front){
        mSliderBkBack.setBackground(back);
        mSliderBkFront.setBackground(front);
    }
}
