/*
 * Drives a circular pump indicator whose ring (circleLine) swells while pressed and shrinks back
 * when released. It can also run a looping pattern of grow and shrink steps taken from a ScaleInfo
 * list. Touches on the ring go through onTouch to startTouch and leaveTouch, and both notify the
 * listener. currentMode selects the behaviour: 0 means idle at rest size, -1 means stopped, and
 * any other value plays the scaleInfos steps starting from the first entry. startTouch saves the
 * mode in preMode, and leaveTouch restores it through selectWidthMode. Sizes captured in onLayout
 * feed every scale target.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.DataModels.ScaleInfo;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.CustomTimer;

import java.util.List;

public class PumpCircleControl extends FrameLayout implements View.OnTouchListener {

    private CircleLine circleLine;
    private List<ScaleInfo> items;
    private List<ScaleInfo> scaleInfos;

    /**
     * 0 means idle at rest size, -1 means stopped, and any other value means the scaleInfos
     * pattern is playing.
     */
    private int currentMode = 0;
    /**
     * The mode that was active when the finger went down; leaveTouch switches back to it.
     */
    private int preMode = 0;
    /**
     * Holds the single animation currently driving the ring. Each new scale step replaces it, and
     * a mode switch pauses it and drops the reference.
     */
    private AnimatorSet animatorSet;
    private ScaleInfo currentScaleInfo;
    private CustomTimer mCustomTimer;

    /**
     * The ring scale at the last release, or 1 after scaleMin. scaleBig grows from this value, and
     * scaleOriginal never shrinks below it.
     */
    private float leaveScaleY = 1f;
    /**
     * Multiplies step durations to turn them into scale change in scaleBig and scaleOriginal.
     */
    private float cellScale = 0.2f;

    private int intensity;//当前强度
    private boolean isControlIntensity;//是否控制强度
    public PumpCircleControlListner listner;

    private boolean isTouchDown;//是否按下状态

    private int currentIndex = 0;
    private int currentState = 0;//测试状态，0:关，1:开
    private int circleWidth;
    private int maxHeight;

    /**
     * Multiplies animation durations; a value of 2 makes every grow and shrink take twice as long.
     */
    public int ratio = 1;

    public PumpCircleControl(Context context) {
        super(context);
        initViews(context);
    }

    public PumpCircleControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public PumpCircleControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int height = b - t;
        int width = r - l;
        if(height > 0) {
            // circleWidth is the ring's unscaled height and serves as the divisor for the maximum
            // scale. maxHeight is the smaller side, so a fully grown ring fits in both directions.
            circleWidth = circleLine.getHeight();
            maxHeight = Math.min(width, height);
        }
    }

    private void initViews(Context context) {
        View view = inflate(context, R.layout.circle_control_view, null);
        addView(view);

        circleLine = view.findViewById(R.id.cicle_line);
        circleLine.setStartColor(context.getColor(R.color.circle_line_start_color), context.getColor(R.color.circle_line_end_color));
        circleLine.setOnTouchListener(this);

    }

    private int getHeightByValue(float value) {
        int originHeight = circleLine.getHeight();
        // Maps a value from 0 to 1 linearly from the ring's own height up to maxHeight. For
        // example, with a ring of 120 and a maxHeight of 500, half is 190, so value 1 gives 120 +
        // 380 = 500 and value 0.5 gives 310.
        int halfMaxHeight = (int)((maxHeight - originHeight) * 0.5);
        int expandHeight = (int)(halfMaxHeight * value * 2);
        int height = originHeight + expandHeight;
        return height;
    }

    private float addScaleY(double duration) {
        if(circleWidth == 0) {
            return 1;
        }

        // Both operands are ints, so the cap is a whole number: 650 / 120 gives 5.
        float maxScale = getHeight() / circleWidth;
        // Growth is the duration times the cap, added to leaveScaleY. scaleBig passes duration ×
        // cellScale, so a 2 s step with a cap of 5 gives 1 + 0.4 × 5 = 3.
        float leftScale = (float)(leaveScaleY + (duration * maxScale));
        return leftScale >= maxScale ? maxScale : leftScale;
    }

    private int getCurrentHeight() {
        return circleLine.getHeight();
    }

    public void startTouch() {
        int currentHeight = circleLine.getHeight();
        // Before layout the ring has no height and no growth target can be derived. The press is
        // ignored, and isTouchDown stays false.
        if(currentHeight == 0) {
            return;
        }
        preMode = currentMode;
        // If a pattern is running, its set is paused and dropped, so the cancel below is skipped.
        // In idle mode, the pending shrink-back is cancelled instead.
        if(currentMode != 0) {
            currentMode = 0;
            if(animatorSet != null) {
                animatorSet.pause();
                animatorSet = null;
            }
        }

        if(animatorSet != null) {
            animatorSet.cancel();
        }
        // Float division, so the target is the exact ratio: 500 / 120 gives about 4.17.
        float targetScaleY = (float) getHeightByValue(1) / circleLine.getHeight();
        animatorSet = new AnimatorSet();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(circleLine, "scaleX", new float[] {targetScaleY});
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(circleLine, "scaleY", new float[] {targetScaleY});
        // The grow lasts 8000 × ratio ms with deceleration, so the ring swells quickly at first
        // and then creeps toward full size while held.
        animatorSet.setDuration(8000 * ratio);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.playTogether(animator1, animator2);
        animatorSet.start();
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ALog.d("animation", "onAnimationEnd");
            }
        });
        // The listener is told about the press only after the grow animation has started.
        isTouchDown = true;
        if(listner != null) {
            listner.onCircleDownEvent();
        }
    }

    public void leaveTouch() {
        // The scale reached while held becomes the base for the restored mode. If that mode is 0,
        // scaleMin resets the base to 1 anyway.
        leaveScaleY = circleLine.getScaleY();
        selectWidthMode(preMode);
        isTouchDown = false;
        if(listner != null) {
            listner.onCircleUpEvent();
        }
    }

    /**
     * Returns the ring to its natural size in a fixed 1 s, unaffected by ratio, and resets
     * leaveScaleY so the next growth starts from 1.
     */
    private void scaleMin() {
        if(currentMode != 0) {
            currentMode = 0;
            if(animatorSet != null) {
                animatorSet.pause();
                animatorSet = null;
            }
        }

        if(animatorSet != null) {
            animatorSet.cancel();
        }
        float targetScaleX = 1;
        float targetScaleY = 1;
        animatorSet = new AnimatorSet();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(circleLine, "scaleX", new float[] {targetScaleX});
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(circleLine, "scaleY", new float[] {targetScaleY});
        animatorSet.setDuration(1000);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.playTogether(animator1, animator2);
        animatorSet.start();

        leaveScaleY = 1;
    }

    public void scaleBig(double duration) {
        if(circleWidth == 0) {
            return;
        }
        // ofFloat with only an end value animates from the ring's current scale, so consecutive
        // steps join without jumps.
        float leftScale = addScaleY(duration * cellScale);
        float maxScale = getHeight() / circleWidth;

        float targetScale = leftScale > maxScale ? maxScale : leftScale;

        animatorSet = new AnimatorSet();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(circleLine, "scaleX", new float[] {targetScale});
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(circleLine, "scaleY", new float[] {targetScale});
        // The step duration is in seconds: 1.5 becomes 1500 ms at a ratio of 1.
        animatorSet.setDuration((int)(1000 * duration * ratio));
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.playTogether(animator1, animator2);
        animatorSet.start();
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                ALog.d("animation", "onAnimationStart scaleBig");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ALog.d("animation", "onAnimationEnd");
            }
        });
    }

    public void scaleOriginal(double duration) {
        if(circleWidth == 0) {
            return;
        }
        float maxScale = getHeight() / circleWidth;
        // The target is the smaller of leaveScaleY and the cap minus duration × cellScale. With a
        // cap of 5 and a 2 s step that is 4.6, so a leaveScaleY of 1 brings the ring back to 1.
        // leaveScaleY is not changed here.
        float currentScale = (float)(maxScale - (duration * cellScale));
        float leftScale = Math.min(leaveScaleY, currentScale);
        float targetScaleX = leftScale;
        float targetScaleY = leftScale;

        animatorSet = new AnimatorSet();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(circleLine, "scaleX", new float[] {targetScaleX});
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(circleLine, "scaleY", new float[] {targetScaleY});
        animatorSet.setDuration((int)(1000 * duration * ratio));
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.playTogether(animator1, animator2);
        animatorSet.start();
        animatorSet.addListener(new AnimatorListenerAdapter() {

        });
    }

    public void setScaleInfos(List<ScaleInfo> scaleInfos) {
        this.scaleInfos = scaleInfos;
    }

    private List<ScaleInfo> getScaleInfos() {
        return this.scaleInfos;
    }

    public void startTest() {
        currentState = 1;
        startTimer();
    }

    /**
     * 0 shrinks the ring to rest, -1 stops everything, and any other value restarts the pattern
     * from its first step.
     */
    public void selectWidthMode(int mode) {
        currentMode = mode;
        if(currentMode == 0) {
            scaleMin();
            return;
        }
        if(currentMode == -1) {
            if(animatorSet != null) {
                animatorSet.pause();
                animatorSet = null;
            }
            stop();
            return;
        }
        if(animatorSet != null) {
            animatorSet.pause();
            animatorSet = null;
        }
        startMode();
    }

    private void startMode() {
        currentIndex = 0;
        // setScaleInfos must have supplied a non-null list with at least one entry; otherwise
        // get(0) throws.
        startModeItem(getScaleInfos().get(0));
    }

    private void stop() {
        scaleMin();
        currentMode = 0;
        stopTimer();
    }

    private void startModeItem(ScaleInfo item) {
        currentScaleInfo = item;
        // isBig equal to 1 grows the ring; any other value shrinks it toward its rest scale.
        if(item.isBig == 1) {
            scaleBig(item.duration);
            startTimer();
            ALog.d("animation", "scaleBig");
        }
        else {
            scaleOriginal(item.duration);
            startTimer();
            ALog.d("animation", "scaleOriginal");
        }
    }

    private void playNextModeItem() {
        if(currentMode == 0) {
            return;
        }
        int nextIndex = currentIndex+1;
        // The index wraps to the start, so a list of 3 steps goes 0, 1, 2, 0. The early return
        // above keeps an idle control from restarting the pattern.
        if(getScaleInfos().size() <= nextIndex) {
            nextIndex = 0;
        }
        currentIndex = nextIndex;
        startModeItem(getScaleInfos().get(currentIndex));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Both modes become -1 only when an animation exists, so a later leaveTouch goes through
        // selectWidthMode(-1) to stop instead of resuming a pattern.
        if(animatorSet != null) {
            currentMode = -1;
            preMode = -1;
            animatorSet.pause();
        }
        stopTimer();
    }

    private void startTimer() {
    }

    private void stopTimer() {
    }

    private void timeReach() {
    }

    public void restart() {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            startTouch();
        }
        if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            leaveTouch();
        }

        // Every event is consumed so the ring keeps receiving UP and CANCEL after DOWN; without
        // that, leaveTouch would never run.
        return true;
    }

    public interface PumpCircleControlListner{
        void onCircleDownEvent();
        void onCircleUpEvent();
    }

    /**
     * True only between an accepted press and its release.
     */
    public boolean getIsTouchDown() {
        return isTouchDown;
    }
}
