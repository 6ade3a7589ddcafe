/*
 * Implements a vertical slider whose progress is 1 with the thumb at the top and 0 at the bottom.
 * onLayout records the track bounds, and touches inside those bounds turn the finger's y position
 * into progress. setProgress stores the value, and updateUI places the thumb by its top margin and
 * sizes a fill view from the thumb's centre down to the bottom. Each touch also reports the new
 * value to progressChangedListener.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.Interfaces.ProgressChangedListener;
import com.ixvenia.rejoapplication.R;

public class PumpCircleControl2 extends FrameLayout {
    private RelativeLayout mSliderContainer;
    private ImageView mSlider;
    private View mSliderBK;

    /**
     * The track bounds in its parent's coordinates; null until the first layout, so updateUI does
     * nothing before then.
     */
    private Rect mSliderRect;

    /**
     * Expected range is 0 to 1. Assigning the field directly does not move the thumb; setProgress
     * does.
     */
    public float progress;
    public ProgressChangedListener progressChangedListener;

    /**
     * Once a drag has started inside the track, this keeps it tracked even when the finger leaves
     * the track.
     */
    private boolean mIsTouching;

    private boolean isPumpDevice;


    public PumpCircleControl2(Context context) {
        super(context);
        initViews(context);
    }

    public PumpCircleControl2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public PumpCircleControl2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View rootView = inflate(context, R.layout.view_pump_slider_control, null);
        addView(rootView);

        mSliderContainer = rootView.findViewById(R.id.slider_container);
        mSlider = rootView.findViewById(R.id.slider_id);
        mSliderBK = rootView.findViewById(R.id.slider_bk_progress);
    }
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The bounds are recomputed on the first layout or on any change, and then the stored
        // progress is reapplied to the new size.
        if(mSliderRect == null || changed) {
            int sLeft = mSliderContainer.getLeft();
            int sTop = mSliderContainer.getTop();
            int sWidth = mSliderContainer.getWidth();
            int sHeight = mSliderContainer.getHeight();
            mSliderRect = new Rect(sLeft, sTop, sLeft + sWidth, sTop + sHeight);
            updateUI();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        float x = ev.getX();
        float y = ev.getY();

        if(!isInRect(x, y) && !mIsTouching) {
            // Touches that start outside the track are not consumed, so they pass to views behind.
            return false;
        }

        mIsTouching = true;

        if(action == MotionEvent.ACTION_DOWN) {
            ALog.d("touch", "action down");
            handleTouch(x, y);
        }
        else if(action == MotionEvent.ACTION_MOVE) {
            ALog.d("touch", "action move");
            handleTouch(x, y);
        }
        else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            ALog.d("touch", "action up");
            // Cleared before the last handleTouch so the release position is still reported, but
            // the next touch must start inside the track.
            mIsTouching = false;
            handleTouch(x, y);
        }

        return true;
    }

    private void handleTouch(float x, float y) {
        ALog.d("touch x", "" + x);
        ALog.d("touch y", "" + y);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mSlider.getLayoutParams();
        int halfSliderHeight = (int)(lp.height * 0.5);
        int sliderHeight = lp.height;
        // The thumb's centre follows the finger. For example, with a track top of 100, a height of
        // 400 and a thumb of 40, y = 300 gives (300 − 100 − 20) / 360 = 0.5.
        float newProgress = (y - mSliderRect.top - halfSliderHeight) / (mSliderRect.height() - sliderHeight);
        // The value is clamped to 0–1 and then inverted, so dragging up raises the progress and a
        // finger above the track gives 1.
        newProgress = 1 - Math.min(1, Math.max(0, newProgress));
        setProgress(newProgress);

        if(this.progressChangedListener != null) {
            this.progressChangedListener.updateProgress(newProgress);
        }
    }

    private boolean isInRect(float x, float y) {
        return (x >= mSliderRect.left && x <= mSliderRect.right) && (y >= mSliderRect.top && y <= mSliderRect.bottom);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        updateUI();
    }

    private void updateUI() {
        if(mSliderRect != null) {
            int top = mSliderRect.height();
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mSlider.getLayoutParams();
            int maxSpace = top - lp.height;

            // The thumb sits lower as progress falls. For example, progress 0.5 with 360 px of
            // travel gives a top margin of 180.
            int marginTop = (int)((1 - progress) * maxSpace);
            lp.topMargin = marginTop;
            mSlider.setLayoutParams(lp);

            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams)mSliderBK.getLayoutParams();
            // The fill runs from the thumb's centre to the bottom. In the same example it is 180 +
            // 20 = 200 px tall with a top margin of 400 − 200 = 200.
            int progressHeight = (int)(progress * maxSpace) + (int)(lp.height * 0.5);
            int progressMarginTop = top - progressHeight;
            lp1.topMargin = progressMarginTop;
            lp1.height = progressHeight;
            mSliderBK.setLayoutParams(lp1);
        }
    }
}
