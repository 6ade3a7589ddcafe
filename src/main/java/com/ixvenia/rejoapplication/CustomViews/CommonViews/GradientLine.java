/*
 * Fills the whole view with a rounded rectangle with 3 dp corners, painted with a linear gradient
 * that runs diagonally from the top-left corner to the bottom-right. setStartColor stores both
 * colors and invalidates the view, so the next onDraw builds a new gradient from them and from the
 * current size.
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

public class GradientLine extends View {

    Paint mPaint;

    /**
     * Both colors stay 0, which is fully transparent, until setStartColor is called, so nothing
     * visible is drawn before then.
     */
    private int startColor;
    private int endColor;


    public GradientLine(Context context) {
        super(context);
        initViews();
    }

    public GradientLine(Context context, AttributeSet attr) {
        super(context, attr);
        initViews();
    }

    public GradientLine(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initViews();
    }

    public GradientLine(Context context, AttributeSet attr, int defStyle, int defStyleRes) {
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

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = this.getWidth();
        int h = this.getHeight();

        // Built again on every draw because it depends on the current width and height; the MIRROR
        // mode only matters outside the rectangle, and the gradient spans the rectangle exactly.
        LinearGradient linearGradient = new LinearGradient(0, 0, w, h, startColor, endColor, Shader.TileMode.MIRROR);
        int radius = Dimen.dpToPixel(3);
        RectF rectf = new RectF(0, 0, w, h);
        mPaint.setShader(linearGradient);
        canvas.drawRoundRect(rectf, radius, radius, mPaint);

    }
}
