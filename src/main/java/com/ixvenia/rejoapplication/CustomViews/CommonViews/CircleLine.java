/*
 * Draws a ring: an oval filling the view, shaded with a diagonal gradient between the two colors
 * given to setStartColor, covered by a solid inner oval in tag_bk_color that is inset 15 dp on
 * every side.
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

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.Dimen;

public class CircleLine extends View {

    Paint mPaint;

    private int colorId;
    private int startColor;
    private int endColor;

    public CircleLine(Context context) {
        super(context);
        initViews();
    }

    public CircleLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CircleLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public CircleLine(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews(){
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        colorId = getContext().getColor(R.color.tag_bk_color);
    }

    /**
     * These are color values, not resource ids. The gradient runs from the top-left to the
     * bottom-right corner, stays startColor for its first quarter and reaches endColor at the far
     * corner.
     */
    public void setStartColor(int startColor,int endColor){
        this.startColor = startColor;
        this.endColor = endColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int curriWidth = getWidth();
        int curriHeight = getHeight();
        ALog.d("height","" + curriHeight);
        float positions[] = {0.25f,1.0f};
        int colors[] = {startColor,endColor};
        LinearGradient lg = new LinearGradient(0,0,curriWidth,curriHeight, colors, positions,Shader.TileMode.MIRROR);
        RectF ovalRect = new RectF(0,0,curriWidth,curriHeight);
        mPaint.setShader(lg);
        canvas.drawOval(ovalRect,mPaint);

        // The inset is a fixed dp value, not a share of the size, so the ring stays 15 dp thick at
        // any laid-out size.
        int inset = Dimen.dpToPixel(15);
        ALog.d("height","" + (curriHeight - inset));
        RectF ovalRect1 = new RectF(inset,
                inset,
                curriWidth -inset,
                curriHeight -inset);
        // Using colorId for both ends makes the inner oval a solid fill that covers the centre of
        // the gradient.
        lg =  new LinearGradient(inset,inset,curriWidth-inset,curriHeight-inset, colorId,colorId,Shader.TileMode.MIRROR);
        mPaint.setShader(lg);
        canvas.drawOval(ovalRect1,mPaint);
    }
}
