/*
 * Animates a circle child view that grows and shrinks, and switches a Bluetooth pump on while it
 * grows and off while it shrinks. A touch drives it directly: startTouch grows the circle toward
 * the full view height, and leaveTouch hands control back to the mode that was active before the
 * touch. A nonzero mode plays the ScaleInfo steps given to setScaleInfos, each either growing the
 * circle or bringing it back to the scale saved at the last leaveTouch. Every animation is kept in
 * the single animatorSet field, which startTouch, scaleMin and selectWidthMode pause or cancel
 * before building a new one. Layout has to run first, because circleWidth and maxHeight come from
 * onLayout and the scaling methods return early while the circle has no size.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.DataModels.ScaleInfo;
import com.ixvenia.rejoapplication.Manager.BluetoothControl;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.CustomTimer;

import java.util.List;

public class CirclesDisplayView extends FrameLayout {
    private CircleLine circleLine;
    private AnimatorSet animatorSet;
    /**
     * 0 means resting at minimum scale, -1 means stopped, and any other value plays the scaleInfos
     * steps.
     */
    private int currentMode = 0;
    private int maxHeight;
    private int circleWidth;
    /**
     * Mode that was active when startTouch began, restored by leaveTouch.
     */
    private int preMode = 0;
    /**
     * Scale captured when a touch ends or the circle is reset to 1; scaleBig grows from it and
     * scaleOriginal returns to it.
     */
    private float leaveScaleY = 1.0f;
    /**
     * Multiplier for the durations of startTouch, scaleBig and scaleOriginal; scaleMin always
     * takes 4000 ms.
     */
    public int ratio = 1;
    /**
     * Scale added per unit of step duration, before addScaleY multiplies it by the height-to-width
     * ratio.
     */
    private float cellScale = 0.2f;
    private int currentIndex = 0;
    /**
     * Set to 1 by open and to 0 by close, so it follows the last pump command.
     */
    private int currentState = 0;
    private boolean isControlIntensity;
    private int intensity;

    //定时器
    private CustomTimer mCustomTimer;

    //模式
    private ScaleInfo currentScaleInfo;
    private List<ScaleInfo> scaleInfos;
    private List<ScaleInfo> items;

    public CirclesDisplayView(Context context) {
        super(context);
        initViews(context);
    }


    public CirclesDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CirclesDisplayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }



    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int height = bottom - top;
        if(height > 0) {
            // Only a positive height is recorded, so a zero-height pass keeps the last useful
            // sizes.
            circleWidth = circleLine.getWidth();
            maxHeight = height ;

        }
    }

    private void initViews(Context context) {
        View view = View.inflate(context, R.layout.cicle_display_view,null);
        addView(view);
        circleLine = (CircleLine)view.findViewById(R.id.cicle_line);
        // The layout must contain a CircleLine with id cicle_line, or the cast fails.
        circleLine.setStartColor(context.getColor(R.color.circle_line_start_color), context.getColor(R.color.circle_line_end_color));
    }
    /**
     * Maps value 0..1 to a pixel height between the circle's own height and maxHeight; for example
     * maxHeight 600, minH 100 and value 1 give 100 + 250*2 = 600. Half the gap is cast to int
     * before doubling, so an odd gap loses one pixel.
     */
    private int getHeightByValue(float value) {
        int minH = circleLine.getHeight();
        int height = (int)((int)((maxHeight - minH)* 0.5) * value * 2);
        return minH + height;
    }

    /**
     * Integer division: height 650 and width 100 give scaleMax 6, not 6.5. With leaveScaleY 1 and
     * an argument of 0.4, the result is 1 + 0.4*6 = 3.4, and anything at or above scaleMax is
     * returned as scaleMax.
     */
    private float addScaleY(double duration){
        if(circleWidth == 0){
            return 1.0f;
        }
        float scaleMax = getHeight() / circleWidth;
        float addY = (float) (leaveScaleY + duration * scaleMax);
        if(addY >= scaleMax){
            return scaleMax;
        }
        return addY;
    }

    private int getCurrentHeight(){
        return circleLine.getHeight();
    }

    public void startTouch(){
        // A circle that has not been laid out has height 0 and would cause a division by zero
        // below.
        if(circleLine.getHeight() == 0){
            return;
        }
        preMode = currentMode;
        // In a playing mode the running step is paused and dropped; at rest it is cancelled by the
        // next check instead.
        if(currentMode != 0){
            currentMode =0;
            if(animatorSet != null) {
                animatorSet.pause();
                animatorSet = null;
            }
        }

        if(animatorSet != null) {
            animatorSet.cancel();
        }

        int minH = circleLine.getHeight();
        int scaleMax = getHeightByValue(1);
        // Integer division, so maxHeight 600 over a 100-pixel circle gives scale 6 and a fraction
        // is dropped.
        float maxScale = scaleMax / minH;

        animatorSet = new AnimatorSet();
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(circleLine, "scaleX", maxScale);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(circleLine, "scaleY", maxScale);
        animatorSet.setDuration(8000 * ratio);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.playTogether(animatorX, animatorY);
        animatorSet.start();
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                ALog.d("animation","onAnimationEnd");

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        // Turns the pump on while the circle grows.
        open();

        startTimer();
    }

    public void leaveTouch(){
        // Saves the reached scale so later steps continue from where the finger left the circle.
        this.leaveScaleY = circleLine.getScaleY();

        //结束后恢复上一个动画
        selectWidthMode(preMode);
    }

    /**
     * Shrinks the circle back to scale 1 over 4000 ms, resets leaveScaleY and turns the pump off.
     */
    private void scaleMin(){
        if(currentMode != 0){
            currentMode =0;
            if(animatorSet != null) {
                animatorSet.pause();
                animatorSet = null;
            }
        }
        if(animatorSet != null) {
            animatorSet.cancel();
        }
        float minScale = 1.0f;
        animatorSet = new AnimatorSet();
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(circleLine, "scaleX", minScale);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(circleLine, "scaleY", minScale);
        animatorSet.setDuration(4000);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.playTogether(animatorX, animatorY);
        animatorSet.start();
        leaveScaleY = minScale;
        close();
    }

    /**
     * Grows the circle from leaveScaleY by cellScale*duration, scaled by the height-to-width
     * ratio, and never past that ratio; the animation takes 1000*duration*ratio ms and turns the
     * pump on.
     */
    public void scaleBig(double duration){
        if(circleWidth == 0){
            return;
        }
        float scaleMax = getHeight() / circleWidth;
        float offsetScale = this.addScaleY(cellScale * duration);
        float currentScale = Math.min(offsetScale,scaleMax);


        animatorSet = new AnimatorSet();
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(circleLine, "scaleX", currentScale);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(circleLine, "scaleY", currentScale);
        animatorSet.setDuration((int)(1000 * duration * ratio));
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.playTogether(animatorX, animatorY);
        animatorSet.start();

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                ALog.d("animation","onAnimationStart scaleBig");
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                ALog.d("animation","onAnimationEnd");

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        open();
    }

    /**
     * Returns the circle to leaveScaleY, capped at scaleMax minus cellScale*duration; with
     * scaleMax 6 and duration 2 the cap is 5.6, so leaveScaleY 1 gives target 1. The pump is
     * turned off.
     */
    public void scaleOriginal(double duration){
        if(circleWidth == 0){
            return;
        }
        float scaleMax = getHeight() / circleWidth;
        float offsetScale = (float) (scaleMax - (cellScale * duration));

        float currentScale = Math.min(leaveScaleY,offsetScale);

        animatorSet = new AnimatorSet();
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(circleLine, "scaleX", currentScale);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(circleLine, "scaleY", currentScale);
        animatorSet.setDuration((int)(1000 * duration * ratio));
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.playTogether(animatorX, animatorY);
        animatorSet.start();
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        close();
    }

    public void selectWidthMode(int modeIndex){
        // Set before branching, so with mode 0 scaleMin sees 0 and cancels the animation instead
        // of pausing it.
        currentMode = modeIndex;
        if(modeIndex == 0){
            this.scaleMin();
        }else if(modeIndex == -1){
            if(animatorSet != null){
                animatorSet.pause();
                animatorSet = null;
            }
            // Mode -1 pauses the animation, shrinks the circle to rest, leaves currentMode at 0
            // and stops the timer.
            stop();
        }
        else{
            if(animatorSet != null){
                animatorSet.pause();
                animatorSet = null;
            }
            startMode();
        }

    }

    /**
     * Needs setScaleInfos called with a non-empty list, because get(0) throws otherwise.
     */
    private void startMode(){
        currentIndex = 0;
        ScaleInfo scaleInfo = scaleInfos.get(currentIndex);
        startModeItem(scaleInfo);
    }

    private void stop(){
        this.scaleMin();
        currentMode = 0;
        this.stopTimer();
    }

    /**
     * Every step restarts the timer, whether it grows or shrinks the circle.
     */
    private void startModeItem(ScaleInfo scaleInfo){
        currentScaleInfo = scaleInfo;
        if(scaleInfo.isBig == 1){
            this.scaleBig(scaleInfo.duration);
            startTimer();

            ALog.d("animation","scaleBig");
        }else{
            this.scaleOriginal(scaleInfo.duration);
            startTimer();

            ALog.d("animation","scaleOriginal");
        }
    }

    /**
     * Moves to the next step and wraps to the first after the last; at rest (mode 0) it does
     * nothing.
     */
    private void playNextModeItem(){
        if(currentMode == 0){
            return;
        }
        int next = currentIndex + 1;
        if(next >= scaleInfos.size()){
            next = 0;
        }
        currentIndex = next;
        ScaleInfo scaleInfo = scaleInfos.get(next);
        startModeItem(scaleInfo);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Marking both modes -1 makes a later leaveTouch stop the view instead of resuming a
        // pattern; the pump is always turned off.
        if(animatorSet != null){
            currentMode = -1;
            preMode = -1;
            animatorSet.pause();
        }
        stopTimer();
        close();
    }

    public void setScaleInfos(List<ScaleInfo> scales){
        this.scaleInfos = scales;
    }

    private List<ScaleInfo> getScaleInfos(){
        return this.scaleInfos;
    }

    /*----------------------定时器控制----------------------*/
    //启动定时器
    private void startTimer(){
        stopTimer();

        if (mCustomTimer == null) {
            // Created once and reused, and the callback only reacts to this same instance.
            mCustomTimer = new CustomTimer(50,true);
            mCustomTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    if(mCustomTimer == timer){
                        timeReach();
                    }
                }
            };
        }
        mCustomTimer.startTimer(true);
    }

    //停止定时器
    private void stopTimer(){
        if(mCustomTimer != null){
            mCustomTimer.stopTimer();
        }
    }

    public void restart(){
    }


    /**
     * With intensity control on, the pump command also carries the current intensity; otherwise
     * only the on state is sent.
     */
    private void open(){
        currentState = 1;
        if(isControlIntensity){
            BluetoothControl.getInstance().sendPumpAndIntenstiy(1,intensity);
        }else {
            BluetoothControl.getInstance().sendBengWithState(1);
        }
    }

    private void close(){
        currentState = 0;
        if(isControlIntensity){
            BluetoothControl.getInstance().sendPumpAndIntenstiy(0,intensity);
        }else {
            BluetoothControl.getInstance().sendBengWithState(0);
        }
    }


    private void timeReach(){
    }
    /*----------------------定时器end----------------------*/

    /*----------------------测试代码----------------------*/
    public void startTest(){
        // Marks the pump state as on and starts the timer without sending any Bluetooth command or
        // animation.
        currentState = 1;
        startTimer();
    }
    /*----------------------测试代码end----------------------*/


    public void setIsControlIntensity(boolean isControlIntense){
        this.isControlIntensity = isControlIntense;
    }

    public void setIntensity(int intensity){
        this.intensity = intensity;
    }

}
