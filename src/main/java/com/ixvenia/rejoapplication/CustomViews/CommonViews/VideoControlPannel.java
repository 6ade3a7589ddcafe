/*
 * A vertical slider panel: it inflates a layout with a container, a thumb image and a fill view,
 * and records the container's bounds at layout time. Touches inside those bounds become a progress
 * value, with 1 at the top and 0 at the bottom. Each touch is stored through setProgress, which
 * places the thumb and resizes the fill in updateUI, and is then reported to
 * progressChangedListener. updateUI does nothing until the first layout sets mSliderRect, so
 * progress set before then is applied when onLayout runs.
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

import com.ixvenia.rejoapplication.Interfaces.ProgressChangedListener;
import com.ixvenia.rejoapplication.R;

public class VideoControlPannel extends FrameLayout implements View.OnClickListener {

    /**
     * Container bounds built from its left, top, width and height relative to its parent; null
     * until the first layout.
     */
    private Rect mSliderRect;
    private RelativeLayout mSliderContainer;
    private ImageView mSlider;
    private View mSliderBK;

    /**
     * Touch input clamps this to 0..1, but setProgress stores whatever value it is given.
     */
    public float progress;
    /**
     * Set by any event inside the rect, so a drag that moves outside keeps being handled until UP
     * or CANCEL.
     */
    private boolean mIsTouching;

    public ProgressChangedListener progressChangedListener;

    public VideoControlPannel(Context context) {
        super(context);
        initViews(context);
    }

    public VideoControlPannel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public VideoControlPannel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = View.inflate(context, R.layout.video_control_pannel, null);
        mSliderContainer = view.findViewById(R.id.slider_container);
        mSlider = view.findViewById(R.id.slider_id);
        mSliderBK = view.findViewById(R.id.slider_bk_progress);

        addView(view);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The bounds are rebuilt on the first layout or whenever the layout changed, and the
        // current progress is reapplied to them.
        if (mSliderRect == null || changed) {
            int l = mSliderContainer.getLeft();
            int t = mSliderContainer.getTop();
            int width = mSliderContainer.getWidth();
            int height = mSliderContainer.getHeight();
            mSliderRect = new android.graphics.Rect(l, t, l + width, t + height);
            updateUI();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        if (isInRect(x, y) || mIsTouching) {
            mIsTouching = true;
        } else {
            return false;
        }

        if (action == MotionEvent.ACTION_DOWN) {
            handleTouch(x, y);
        } else if (action == MotionEvent.ACTION_MOVE) {
            handleTouch(x, y);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // The flag is cleared before the final update, so the next gesture has to start inside
            // the rect.
            mIsTouching = false;
            handleTouch(x, y);
        }
        return true;
    }

    private void handleTouch(float x, float y) {
        // update view
        int imageHeight = ((RelativeLayout.LayoutParams) mSlider.getLayoutParams()).height;
        // The finger is aligned with the thumb's centre. For a rect 300 high and a thumb 40 high,
        // top is 20 and scale is 260; y at rect.top+150 gives pro 0.5 and progress 0.5.
        int top = (int)(0.5 * imageHeight);
        float scale = mSliderRect.height() - imageHeight;
        float pro = Math.max(0, (y - mSliderRect.top - top) / scale);
        pro = Math.min(1.0f, pro);
        float progress = 1 - pro;
        setProgress(progress);
        if (progressChangedListener != null) {
            progressChangedListener.updateProgress(progress);
        }
    }

    private boolean isInRect(float x, float y) {
        if (x < mSliderRect.left || x > mSliderRect.right) {
            return false;
        }
        if (y < mSliderRect.top || y > mSliderRect.bottom) {
            return false;
        }
        return true;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        updateUI();
    }

    private void updateUI() {
        if (mSliderRect == null) {
            return;
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mSlider.getLayoutParams();
        int sliderHeight = layoutParams.height;

        // With maxSpace 260 and progress 0.25, the thumb's top margin becomes 195.
        float maxSpace = mSliderRect.height() - sliderHeight;
        float offset = 1 - progress;
        int top = (int)(maxSpace * offset);

        layoutParams.topMargin = top;
        mSlider.setLayoutParams(layoutParams);


        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams)mSliderBK.getLayoutParams();
        // Continuing that example: 65+20=85 high with margin 215, so the fill runs from the
        // thumb's centre down to the bottom.
        int actualBKHeight = (int)(maxSpace * progress) + (int)(0.5 * sliderHeight);
        layoutParams1.topMargin = mSliderRect.height() - (actualBKHeight);
        layoutParams1.height = actualBKHeight;
        mSliderBK.setLayoutParams(layoutParams1);
    }
}
