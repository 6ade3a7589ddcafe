/*
 * Hosts a CircleLine ring, scales it on touch and switches a Bluetooth pump on and off in step
 * with it. A press starts a slow grow toward the container's smaller side and sends the on
 * command. A release records the scale reached and falls back to the mode that was active before
 * the press. Mode 0 shrinks the ring to its base size and sends off, mode -1 stops everything, and
 * any other mode plays the ScaleInfo list from its first entry, with each entry growing or
 * shrinking the ring for its duration. A single AnimatorSet is kept in animatorSet, so each step
 * pauses or cancels the previous one before replacing it.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.animation.Animator;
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
import com.ixvenia.rejoapplication.Manager.BluetoothControl;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.CustomTimer;

import java.util.List;

public class CircleControlView extends FrameLayout implements View.OnTouchListener {
    private CircleLine circleLine;
    //0：经典模式（圆环随按压松开的变化而变化）
    private int currentMode = 0;
    /**
     * The mode that was active when the current press began; leaveTouch returns to it.
     */
    private int preMode = 0;

    //松开时circleline的大小
    private float leaveScaleY = 1;
    //circleLine的初始高度
    private int circleWidth;
    //经典模式时，缩放递增系数（每秒）
    private float cellScale = 0.2f;

    /**
     * The smaller of this layout's width and height, captured in onLayout; it is the size the ring
     * grows toward while pressed.
     */
    private int maxHeight;

    /**
     * The one animation currently driving circleLine's scale; each scaling step replaces it.
     */
    private AnimatorSet animatorSet;

    private int currentIndex = 0;
    private int currentState = 0;
    /**
     * Multiplier on the press, grow and shrink durations (the 1 s return in scaleMin ignores it);
     * 2 makes each of those take twice as long.
     */
    public int ratio = 1;

    private ScaleInfo currentScaleInfo;

    private List<ScaleInfo> items;

    private CustomTimer mCustomTimer;

    private boolean isControlIntensity;
    private int intensity;

    public CircleControlView(Context context) {
        super(context);
        initViews(context);
    }

    public CircleControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CircleControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int height = bottom - top;
        int width = right - left;
        // Sizes are only captured once the container has a height. super.onLayout has already laid
        // out circleLine, so its unscaled height is known here.
        if (height > 0) {
            circleWidth = circleLine.getHeight();
            maxHeight = Math.min(width, height);
        }
    }

    private void initViews(Context context) {
        // The inflated layout must contain a CircleLine with id cicle_line for the cast and the
        // calls below. Touch is listened for on the ring, not on this container.
        View mRootView = View.inflate(context, R.layout.circle_control_view, null);
        addView(mRootView);
        circleLine = (CircleLine) mRootView.findViewById(R.id.cicle_line);
        circleLine.setStartColor(context.getColor(R.color.circle_line_start_color),
                context.getColor(R.color.circle_line_end_color));
        circleLine.setOnTouchListener(this);
    }

    /**
     * 根据按下时间计算circle的大小（即总大小的0～maxHeigth）
     *
     * @param time 单位（秒）
     */
    private int getHeightByValue(float time) {
        // getHeight ignores scale transforms, so this is the ring's unscaled size. The result is
        // height plus (maxHeight - height) * time: with a 100 px ring and maxHeight 300, offset is
        // 100, and time 1 gives 100 + 200 = 300, the full maxHeight.
        int height = circleLine.getHeight();
        int offset = (int) ((maxHeight - height) * 0.5);
        return height + (int) (offset * time * 2);
    }

    /**
     * 获取最终的scaleY值
     *
     * @param time 单位（秒）
     */
    private float addScaleY(double time) {
        if (circleWidth == 0)
            return 1;
        // Both operands are ints, so the ratio is truncated before it is widened: a 250 px
        // container over a 100 px ring gives 2, not 2.5.
        float maxScale = getHeight() / circleWidth;
        // The increment is multiplied by maxScale, added to the scale left at release, and capped:
        // with maxScale 3, leaveScaleY 1 and an increment of 0.4, 1 + 0.4*3 = 2.2.
        float currentScale = (float) (leaveScaleY + time * maxScale);
        return currentScale >= maxScale ? maxScale : currentScale;
    }

    private int getCurrentHeight() {
        return circleLine.getHeight();
    }

    /**
     * 按压开始时调用
     */
    public void startTouch() {
        // Nothing happens until the ring has been laid out; with a zero height, the target scale
        // computed below would be infinite or not a number.
        if (circleLine.getHeight() == 0)
            return;
        // The previous mode is remembered so that release can resume it. A running list mode is
        // paused and discarded, which freezes the ring at its current scale, and the press then
        // takes over in mode 0.
        preMode = currentMode;
        if (currentMode != 0) {
            currentMode = 0;
            if (animatorSet != null) {
                animatorSet.pause();
                animatorSet = null;
            }
        }
        // Any remaining animation, such as a mode-0 shrink, is cancelled so that two sets never
        // drive the same properties.
        if (animatorSet != null) {
            animatorSet.cancel();
        }

        int height = getHeightByValue(1);
        // Float division, so the target is the exact ratio: 250 / 100 gives 2.5.
        float toScale = (float) height / getCurrentHeight();

        animatorSet = new AnimatorSet();
        ObjectAnimator quoxianX = ObjectAnimator.ofFloat(circleLine, "scaleX", toScale);
        ObjectAnimator quoxianY = ObjectAnimator.ofFloat(circleLine, "scaleY", toScale);
        // Single-value ObjectAnimators start from the current scale, so a press during a shrink
        // grows from where the ring is. The 8 s decelerating grow (at ratio 1) means a short press
        // only covers part of the way to maxHeight.
        animatorSet.setDuration(8000 * ratio);
        animatorSet.setInterpolator(new DecelerateInterpolator());

        animatorSet.playTogether(quoxianX, quoxianY);
        animatorSet.start();
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ALog.d("animation", "onAnimationEnd");
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // The pump is switched on and the timer restarted once the grow is running.
        open();
        startTimer();
    }

    /**
     * 按压松开时调用
     */
    public void leaveTouch() {
        // The scale reached while pressed becomes the base for later addScaleY and scaleOriginal
        // calculations.
        leaveScaleY = circleLine.getScaleY();
        selectWidthMode(preMode);
    }

    /**
     * 最小图大小
     */
    private void scaleMin() {
        // Same hand-over as in startTouch: a list mode is paused and dropped, and anything else is
        // cancelled, before the 1 s return to scale 1.
        if (currentMode != 0) {
            currentMode = 0;
            if (animatorSet != null) {
                animatorSet.pause();
                animatorSet = null;
            }
        }
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        animatorSet = new AnimatorSet();
        ObjectAnimator quoxianX = ObjectAnimator.ofFloat(circleLine, "scaleX", 1);
        ObjectAnimator quoxianY = ObjectAnimator.ofFloat(circleLine, "scaleY", 1);
        animatorSet.setDuration(1000);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.playTogether(quoxianX, quoxianY);
        animatorSet.start();
        // Resetting the base makes the next list growth count from the unscaled ring.
        leaveScaleY = 1;
        close();
    }

    /**
     * 放大
     *
     * @param time 单位（秒）
     */
    public void scaleBig(double time) {
        if (circleWidth == 0)
            return;
        // cellScale * time is this step's increase: at 0.2 per second, a 2 s item adds 0.4 before
        // addScaleY multiplies it by the size ratio. That item's animation lasts 2000 ms at ratio
        // 1.
        float currentMax = addScaleY(cellScale * time);
        float maxScale = getHeight() / circleWidth;
        float currentScale = Math.min(currentMax, maxScale);
        animatorSet = new AnimatorSet();
        ObjectAnimator quoxianX = ObjectAnimator.ofFloat(circleLine, "scaleX", currentScale);
        ObjectAnimator quoxianY = ObjectAnimator.ofFloat(circleLine, "scaleY", currentScale);
        animatorSet.setDuration((int) (time * 1000.0 * ratio));
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.playTogether(quoxianX, quoxianY);
        animatorSet.start();
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                ALog.d("animation", "onAnimationStart scaleBig");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ALog.d("animation", "onAnimationEnd");
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // Growing sends the pump-on command; scaleOriginal sends pump-off.
        open();
    }

    /**
     * 缩小
     *
     * @param time 单位（秒）
     */
    public void scaleOriginal(double time) {
        if (circleWidth == 0)
            return;
        //当前最小scale
        float currentMin = (float) (getHeight() / circleWidth - cellScale * time);
        // The target is the lower of the release scale and the size ratio minus 0.2 per second:
        // with ratio 3, a 2 s item and leaveScaleY 2.2, min(2.2, 3 - 0.4) = 2.2.
        float currentScale = Math.min(leaveScaleY, currentMin);
        animatorSet = new AnimatorSet();
        ObjectAnimator quoxianX = ObjectAnimator.ofFloat(circleLine, "scaleX", currentScale);
        ObjectAnimator quoxianY = ObjectAnimator.ofFloat(circleLine, "scaleY", currentScale);
        animatorSet.setDuration((int) (time * 1000.0 * ratio));
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.playTogether(quoxianX, quoxianY);
        animatorSet.start();
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        close();
    }

    /**
     * 选择宽度模式
     *
     * @param mode
     */
    public void selectWidthMode(int mode) {
        // Mode codes: 0 returns to the base size, -1 stops animation and timer, and any other
        // value plays the ScaleInfo list.
        currentMode = mode;
        if (currentMode == 0) {
            scaleMin();
        } else if (currentMode == -1) {
            // Pausing rather than cancelling leaves the ring at its current scale before stop
            // shrinks it.
            if (animatorSet != null) {
                animatorSet.pause();
                animatorSet = null;
            }
            stop();
        } else {
            if (animatorSet != null) {
                animatorSet.pause();
                animatorSet = null;
            }
            startMode();
        }
    }

    private void startMode() {
        // setScaleInfos must have supplied a non-empty list, because get(0) is called here without
        // a check.
        currentIndex = 0;
        startModeItem(getScaleInfos().get(0));
    }

    private void stop() {
        scaleMin();
        currentMode = 0;
        // scaleMin has already sent the pump-off command; the timer is stopped here as well.
        stopTimer();
    }

    private void startModeItem(ScaleInfo info) {
        currentScaleInfo = info;
        // An isBig of 1 grows the ring and any other value shrinks it; in both cases the timer is
        // restarted for the item.
        if (info.isBig == 1) {
            scaleBig(info.duration);
            startTimer();
            ALog.d("animation", "scaleBig");
        } else {
            scaleOriginal(info.duration);
            startTimer();
            ALog.d("animation", "scaleOriginal");
        }
    }

    private void playNextModeItem() {
        // Does nothing once the view is back in mode 0, as happens after a press or a stop.
        if (currentMode == 0){
            return;
        }
        // The index wraps to the first entry after the last: with 3 items, index 2 moves on to 0.
        int count = currentIndex + 1;
        if (count >= getScaleInfos().size()) {
            count = 0;
        }
        currentIndex = count;
        startModeItem(getScaleInfos().get(count));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // When an animation exists, both modes are set to -1, so a later release goes through stop
        // instead of restarting a list. The timer and the pump are shut down in every case.
        if (animatorSet != null) {
            currentMode = -1;
            preMode = -1;
            animatorSet.pause();
        }
        stopTimer();
        close();
    }

    public void setScaleInfos(List<ScaleInfo> items) {
        this.scaleInfos = items;
    }

    private List<ScaleInfo> scaleInfos;

    private List<ScaleInfo> getScaleInfos() {
        return this.scaleInfos;
    }

    public void restart(){
    }

    public void startTest() {
        currentState = 1;
        startTimer();
    }

    private void startTimer(){
        // Any running timer is stopped before restarting. The timer object and its callback are
        // created on first use and reused after that.
        stopTimer();
        if (mCustomTimer == null){
            mCustomTimer = new CustomTimer(50,true);
            mCustomTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer customTimer) {
                    // Callbacks from any other timer instance are ignored.
                    if (mCustomTimer == customTimer){
                        timeReach();
                    }
                }
            };
        }
        mCustomTimer.startTimer(true);
    }

    private void timeReach(){
    }

    private void stopTimer() {
        if (mCustomTimer != null){
            mCustomTimer.stopTimer();
        }
    }

    private void open() {
        // currentState records the pump command last sent, 1 for on and 0 for off. With intensity
        // control, the stored intensity is sent along with the state.
        currentState = 1;
        if (isControlIntensity){
            BluetoothControl.getInstance().sendPumpAndIntenstiy(1,intensity);
        }else {
            //打开Pwm,经典模式
            BluetoothControl.getInstance().sendBengWithState(1);
        }
    }

    private void close() {
        currentState = 0;
        if (isControlIntensity){
            BluetoothControl.getInstance().sendPumpAndIntenstiy(0,intensity);
        }else {
            //关闭Pwm,经典模式
            BluetoothControl.getInstance().sendBengWithState(0);
        }
    }

    public void setIsControlIntensity(boolean isControlIntensity) {
        this.isControlIntensity = isControlIntensity;
    }

    public void setIntensity(int intensity) {
        this.intensity = intensity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Down starts the press, and up or cancel ends it. Returning true consumes the stream, so
        // the ring keeps receiving the up or cancel that follows a down.
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            startTouch();
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            leaveTouch();
        }
        return true;
    }
}
