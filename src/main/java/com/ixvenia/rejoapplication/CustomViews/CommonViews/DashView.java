/*
 * Draws a dashed border along the view's four edges and can blink the whole view by animating its
 * alpha. startAnim resets the shared count and cancel flag, then starts a fade-out. The end of
 * each fade-out starts a fade-in, and the end of each fade-in starts the next fade-out, so each
 * step creates a new AnimatorSet and stores it in the animatorSet field. stopAnim sets the flag
 * that every step checks before it starts, then cancels the running set.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixvenia.rejoapplication.Tools.Dimen;

public class DashView extends View {

    /**
     * Stroke paint built once in initViews and reused by every onDraw; the dash pattern is 20 px
     * drawn, then 20 px skipped.
     */
    Paint mPaint;
    /**
     * Number of fade-outs finished in the current run; the chain stops once this passes 3.
     */
    private int count = 0;
    /**
     * Holds only the newest step of the chain, because each fade builds its own set; startAnim and
     * stopAnim act on this one.
     */
    private AnimatorSet animatorSet;
    private boolean isCancelled = false;
    /**
     * Length in ms of every fade, and also the delay before the first fade-out.
     */
    private final int duration = 1000;

    public DashView(Context context) {
        super(context);
        initViews();
    }

    public DashView(Context context, AttributeSet attr) {
        super(context, attr);
        initViews();
    }

    public DashView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initViews();
    }

    public DashView(Context context, AttributeSet attr, int defStyle, int defStyleRes) {
        super(context, attr, defStyle, defStyleRes);
        initViews();
    }

    private void initViews() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.parseColor("#FF68B6"));
        mPaint.setStrokeWidth(Dimen.dpToPixel(5f));
        mPaint.setPathEffect(new DashPathEffect(new float[]{20, 20}, 0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = this.getWidth();
        int h = this.getHeight();

        // Four segments, each given as start and end x/y pairs, tracing the top, right, bottom and
        // left edges in turn.
        float[] pts = {0, 0, w, 0,
                w, 0, w, h,
                w, h, 0, h,
                0, h, 0, 0
        };

        canvas.drawLines(pts, mPaint);
    }

    public void startAnim() {

        // A running step means a blink run is already under way, so a second call does not start a
        // parallel chain.
        if (animatorSet != null && animatorSet.isStarted()) {
            return;
        }

        isCancelled = false;
        count = 0;

        // The first fade-out waits one duration before it starts. The run then goes out, in, out,
        // in, out, in, out, so it takes about 8 s and leaves alpha at 0.
        startHideAnim(duration);
    }

    private void startShowAnim() {

        if (isCancelled) return;

        // Fades from the view's current alpha, so a fade-in that follows a fade-out goes from 0 to
        // 1.
        float curPos = this.getAlpha();

        animatorSet = new AnimatorSet();
        animatorSet.setDuration(duration);

        ObjectAnimator oa1 = ObjectAnimator.ofFloat(this, "alpha", curPos, 1f);
        animatorSet.playTogether(oa1);
        animatorSet.start();
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The next fade-out has no delay.
                startHideAnim(0);

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }


    private void startHideAnim(long delay) {
        if (isCancelled) return;

        float curPos = this.getAlpha();
        animatorSet = new AnimatorSet();
        animatorSet.setDuration(duration);
        animatorSet.setStartDelay(delay);

        ObjectAnimator oa1 = ObjectAnimator.ofFloat(this, "alpha", curPos, 0f);
        animatorSet.playTogether(oa1);
        animatorSet.start();
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The first three fade-outs raise count to 1, 2 and 3, and each one is followed by
                // a fade-in; the fourth raises it to 4 and ends the chain with the view
                // transparent.
                count++;
                if (count <= 3) {
                    startShowAnim();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    public void stopAnim() {
        // Set before cancel so that any end callback fired by cancelling finds the flag and starts
        // no further step.
        isCancelled = true;

        if (animatorSet != null) {
            count = 0;
            animatorSet.cancel();
            animatorSet.removeAllListeners();
        }
    }

}
