/*
 * Inflates a layout with an icon that grows while pressed, an operate button and a button shown
 * only for pump devices. Pressing the icon animates it to 1.2 times its size and calls showMax.
 * Releasing or cancelling animates it back and calls showMin. Clicks on the operate button reach
 * the listener as a mode value, and setIsPumpEnable switches that button's icon and label between
 * stop and start.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvenia.rejoapplication.Manager.BluetoothControl;
import com.ixvenia.rejoapplication.R;

public class VideoButtonsView extends FrameLayout implements View.OnTouchListener, View.OnClickListener {

    private View touchButton;
    private View operateButton;
    /**
     * Shown only when BluetoothControl reports a pump device; this is checked once, when the
     * layout is inflated.
     */
    private View jiajinBtn;
    private AnimatorSet animatorSet;
    public VideoButtonListener videoButtonListener;

    private boolean isPumpEnable = true;

    public VideoButtonsView(Context context) {
        super(context);
        initViews(context);
    }

    public VideoButtonsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public VideoButtonsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @Override
    public void onClick(View v) {
        // The operate button sends mode -1; any other view using this click listener sends mode 0.
        int mode = 0;
        if (v.getId() == this.operateButton.getId()) {
            mode = -1;
        }


        if (this.videoButtonListener != null) {
            this.videoButtonListener.selectedWithMode(mode);
        }
    }

    private void initViews(Context context) {
        View view = View.inflate(context, R.layout.view_video_buttons, null);
        this.addView(view);
        this.operateButton = view.findViewById(R.id.operate_btn);
        this.touchButton = view.findViewById(R.id.jia_icon);
        this.touchButton.setOnTouchListener(this);
        this.operateButton.setOnClickListener(this);

        this.jiajinBtn = view.findViewById(R.id.jia_btn);
        if (BluetoothControl.getInstance().isPumpDevice()) {
            this.jiajinBtn.setVisibility(View.VISIBLE);
        }
        else {
            this.jiajinBtn.setVisibility(View.GONE);
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // Only DOWN, UP and CANCEL change the scale; other actions are ignored.
        if (action == MotionEvent.ACTION_DOWN) {
            this.scaleMax();
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            this.scaleMin();
        }

        // Every event on the icon is consumed, so the UP or CANCEL that ends a press is delivered
        // here and the shrink always follows a grow.
        return true;
    }

    private void scaleMax() {
        // Any running animation is cancelled first, so a quick press and release never leaves two
        // sets animating the same scale properties.
        if (this.animatorSet != null) {
            this.animatorSet.cancel();
        }

        this.animatorSet = new AnimatorSet();
        // Both axes go from 1 to 1.2 together over 200 ms, slowing toward the end.
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(this.touchButton, "scaleX", 1f, 1.2f);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(this.touchButton, "scaleY", 1f, 1.2f);
        this.animatorSet.setDuration(200);
        this.animatorSet.setInterpolator(new DecelerateInterpolator());
        this.animatorSet.playTogether(anim1,anim2);
        this.animatorSet.start();

        if (this.videoButtonListener != null) {
            this.videoButtonListener.showMax();
        }
    }

    private void scaleMin() {
        if (this.animatorSet != null) {
            this.animatorSet.cancel();
        }

        this.animatorSet = new AnimatorSet();
        // Always animates from 1.2 back to 1 on both axes, with the same duration and easing as
        // the grow.
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(this.touchButton, "scaleX", 1.2f, 1f);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(this.touchButton, "scaleY", 1.2f, 1f);
        this.animatorSet.setDuration(200);
        this.animatorSet.setInterpolator(new DecelerateInterpolator());
        this.animatorSet.playTogether(anim1, anim2);
        this.animatorSet.start();

        if (this.videoButtonListener != null) {
            this.videoButtonListener.showMin();
        }
    }

    public void setIsPumpEnable(boolean enable) {
        this.isPumpEnable = enable;
        ImageView icon = this.operateButton.findViewById(R.id.operate_icon);
        TextView opText = this.operateButton.findViewById(R.id.operate_text);

        // true shows the Stop icon and text, and false shows Start; the label names the action a
        // click would take next.
        if (enable) {
            icon.setImageResource(R.mipmap.tingzhi_jia);
            opText.setText(this.getContext().getString(R.string.Stop));
        }
        else {
            icon.setImageResource(R.mipmap.kaishi_jia);
            opText.setText(this.getContext().getString(R.string.Start));
        }
    }



    /**
     * showMax and showMin follow the icon's press and release, and selectedWithMode carries the
     * mode chosen in onClick.
     */
    public interface VideoButtonListener {
        void showMax();
        void showMin();
        void selectedWithMode(int mode);
    }
}
