/*
 * Draws a vertical level bar whose height follows progress, and a short second bar below it, both
 * filled with the same diagonal start-to-end gradient and 3 dp rounded corners. The bottom 25 dp
 * of the view is kept for a 5 dp gap and up to 20 dp of lower bar. setProgress and setStartColor
 * store their values and invalidate the view, and onDraw works out every size again from the
 * current view height.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.ixvenia.rejoapplication.Tools.Dimen;

public class GradientLine2 extends View {

    /**
     * Minimum height in px for either bar, so even progress 0 shows a 4 dp sliver.
     */
    final int kMinHeight = Dimen.dpToPixel(4);
    Paint mPaint;
    private int startColor;
    private int endColor;
    private float progress;


    public GradientLine2(Context context) {
        super(context);
        initViews();
    }

    public GradientLine2(Context context, AttributeSet attr) {
        super(context, attr);
        initViews();
    }

    public GradientLine2(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initViews();
    }

    public GradientLine2(Context context, AttributeSet attr, int defStyle, int defStyleRes) {
        super(context, attr, defStyle, defStyleRes);
        initViews();
    }

    private void initViews() {
        mPaint = new Paint();
    }

    public void setStartColor(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        this.invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = this.getWidth();
        int h = this.getHeight();

        int topMargin = Dimen.dpToPixel(20);
        int lineMargin = Dimen.dpToPixel(5);

        // h is now the bottom edge of the main bar, which grows upward from it.
        h = h - topMargin - lineMargin;

        // progress is a fraction of that area: 1 fills from the top of the view down to h, and any
        // result under 4 dp is raised to 4 dp.
        int totalH = Math.max((int) (h * this.progress), kMinHeight);
        int beginOffsetY = h - totalH;

        LinearGradient linearGradient = new LinearGradient(0, beginOffsetY, w, beginOffsetY + totalH, startColor, endColor, Shader.TileMode.MIRROR);
        int radius = Dimen.dpToPixel(3);
        RectF rectf = new RectF(0, beginOffsetY, w, beginOffsetY + totalH);
        mPaint.setShader(linearGradient);
        canvas.drawRoundRect(rectf, radius, radius, mPaint);

        // The lower bar starts just below the 5 dp gap.
        int deep = h + lineMargin;
        // The lower bar is 20% of the main bar, also at least 4dp and at most the 20dp left below
        // the gap. Example: view 225dp, progress 0.5 gives main bar 100..200dp and lower bar 205..225dp.
        int deepH = Math.min(Math.max((int)(totalH * 0.2), kMinHeight), topMargin);
        beginOffsetY = deep;
        linearGradient = new LinearGradient(0, beginOffsetY, w, beginOffsetY + deepH, startColor, endColor, Shader.TileMode.MIRROR);
        rectf = new RectF(0, beginOffsetY, w, beginOffsetY + deepH);
        mPaint.setShader(linearGradient);
        canvas.drawRoundRect(rectf, radius, radius, mPaint);
    }
}
