/*
 * Draws a pulsing gradient shape, either a ring-like bubble (type 1) or a rounded column (type 2),
 * and animates its vertical scale in an endless grow and shrink loop. onLayout picks the scale
 * pivot for the chosen shape, onDraw dispatches to the matching draw method, and both shapes use
 * the colors passed to setStartColor. startAnim begins the loop after a random delay, then
 * startBigAnim and startSmallAnim start each other from their end callbacks until stopAnim raises
 * isCancelled and cancels the current set. Only scaleY is animated, so the drawn width never
 * changes.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.CommonUtil;
import com.ixvenia.rejoapplication.Tools.Dimen;

public class CiclePumpLine extends View {
    Paint mPaint;

    private int colorId;
    private int shadowId;

    private int startColor;
    private int endColor;

    private AnimatorSet animatorSet;

    //每次加大时，比原来放大的倍数
    private final float kScaleSize = 1.2f;

    private int originalHeight;

    public CiclePumpLine(Context context) {
        super(context);
        initViews();
    }

    public CiclePumpLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CiclePumpLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public CiclePumpLine(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    //1：气泡，2：柱形
    private int shapeType;

    /**
     * Colors are resolved once here; colorId later fills the inner oval of the bubble.
     */
    private void initViews(){
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        colorId = getContext().getColor(R.color.male_back_color);
        shadowId = getContext().getColor(R.color.shadow_color);
    }

    /**
     * Any value other than 1 or 2 makes onDraw draw nothing. Only a redraw is requested, so the
     * pivot set in onLayout keeps following the type that was in effect at the last size-changing
     * layout.
     */
    public void setShapeType(int type){
        this.shapeType = type;
        invalidate();
    }

    public void setOriginalHeight(int height){
        this.originalHeight = height;
    }

    /**
     * These are color values, not resource ids; the gradient stays startColor for its first
     * quarter and then blends to endColor.
     */
    public void setStartColor(int startColor,int endColor){
        this.startColor = startColor;
        this.endColor = endColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (shapeType == 1)
            drawBubble(canvas);
        else if (shapeType == 2){
            drawColumn(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The pivot is only recomputed when the bounds change. A column scales from its bottom
        // edge so it grows upward, while a bubble scales about its middle so it grows evenly up
        // and down.
        if (changed){
            int idHeight = bottom - top;
            if (shapeType == 2)
                setPivotY(idHeight);
            else
                setPivotY(idHeight/2);
        }
    }

    private void drawBubble(Canvas canvas){

        // The offset is 10% of the height: for a 100 px view, (100*1.2 - 100)*0.5 = 10, so the
        // oval spans y 10 to 90. Scaled by kScaleSize about the centre, that 80 px oval becomes 96
        // px (y 2 to 98) and still fits inside the view.
        int vetiOffset = (int) ((getHeight()*kScaleSize - getHeight())*0.5);

        int curriWidth = getWidth();
        int curriHeight = getHeight() - vetiOffset;
        ALog.d("height",""+curriHeight);
        float positions[] = {0.25f,1.0f};
        int colors[] = {startColor,endColor};
        LinearGradient lg = new LinearGradient(0,vetiOffset,curriWidth,curriHeight, colors, positions,Shader.TileMode.MIRROR);
        RectF ovalRect = new RectF(0,vetiOffset,curriWidth,curriHeight);
        mPaint.setShader(lg);
        canvas.drawOval(ovalRect,mPaint);

        // The inner oval is inset by 20% of the width and of the shortened height, which leaves a
        // band of gradient around it.
        int horiInset = (int) (getWidth() * 0.2);
        int vetiInset = (int) (curriHeight * 0.2);

        RectF ovalRect1 = new RectF(horiInset,
                vetiInset + vetiOffset,
                curriWidth - horiInset,
                curriHeight - vetiInset);

        // Both gradient colors are colorId, so this shader paints a solid fill.
        lg =  new LinearGradient(horiInset,vetiInset,curriWidth - horiInset,curriHeight-vetiInset, colorId,colorId,Shader.TileMode.MIRROR);
        mPaint.setShader(lg);
        canvas.drawOval(ovalRect1,mPaint);
    }

    private void drawColumn(Canvas canvas){
        int vetiOffset = (int) ((getHeight()*kScaleSize - getHeight())*0.5);
        // 4 dp is trimmed from each side. The column starts vetiOffset below the top but runs down
        // to the bottom edge, where its pivot sits.
        int cellWidth = Dimen.dpToPixel(4);
        int curriWidth = getWidth() - cellWidth;
        int curriHeight = getHeight();
        float positions[] = {0.25f,1.0f};
        int colors[] = {startColor,endColor};
        LinearGradient lg = new LinearGradient(cellWidth,vetiOffset,curriWidth,curriHeight, colors, positions,Shader.TileMode.MIRROR);
        // A corner radius of half the view width rounds both ends of the column.
        int circleRadius = getWidth()/2;
        RectF ovalRect = new RectF(cellWidth,vetiOffset,curriWidth,curriHeight);
        mPaint.setShader(lg);
        canvas.drawRoundRect(ovalRect,circleRadius,circleRadius,mPaint);
    }

    /**
     * The value comes from CommonUtil.getRandomNumber with bounds 0 and 1000, and setStartDelay
     * uses it as milliseconds.
     */
    private long getDelay(){
        return CommonUtil.getRandomNumber(0,1000);
    }

    public void startAnim(){
        // A loop that is already running, including one still waiting out its start delay, is left
        // alone, so repeated calls do not stack loops.
        if (animatorSet != null && animatorSet.isStarted())
            return;
        long delay = getDelay();
        ALog.d("random","delay:" + delay);
        // The flag is cleared before the first step; otherwise a previous stopAnim would end the
        // new loop immediately.
        isCancelled = false;
        startBigAnim(delay);
    }

    private boolean isCancelled;

    private void startBigAnim(long time){
        if (isCancelled)
            return;
        // The animation runs from the current scale rather than from 1, so a restarted loop
        // continues from wherever the view was left.
        float curriScaleY = getScaleY();
        animatorSet = new AnimatorSet();
        // Each half of the pulse lasts 800 ms. Only the first grow waits for the random delay;
        // later grows are passed 0.
        animatorSet.setDuration(800);
        animatorSet.setStartDelay(time);

        //放大
        ObjectAnimator quoxianBig = ObjectAnimator.ofFloat(this,"scaleY",curriScaleY,kScaleSize);

        animatorSet.playTogether(quoxianBig);
        animatorSet.start();
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Chaining to the shrink step from the end callback is what keeps the loop going.
                startSmallAnim();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    private void startSmallAnim(){
        if (isCancelled)
            return;
        float curriScaleY = getScaleY();
        animatorSet = new AnimatorSet();
        animatorSet.setDuration(800);
        //缩小
        ObjectAnimator quoxianBig = ObjectAnimator.ofFloat(this,"scaleY",curriScaleY,1.0f);

        animatorSet.playTogether(quoxianBig);
        animatorSet.start();
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The end of the shrink restarts the grow with no delay, closing the cycle 1.0 →
                // 1.2 → 1.0.
                startBigAnim(0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    public void stopAnim(){
        // The flag is set before cancel because cancelling an AnimatorSet also delivers
        // onAnimationEnd, which would otherwise start the next step. Removing the listeners
        // afterwards drops that chain as well.
        isCancelled = true;
        if (animatorSet != null){
            animatorSet.cancel();
            animatorSet.removeAllListeners();
        }
    }
}
