/*
 * Vertical ScrollView that reports every change of scroll offset to one listener. It also declines
 * to take over a drag whose movement so far has been more sideways than up and down. The drag
 * totals are reset on each touch down and added to on each move, so the choice rests on the whole
 * gesture and not only the last step.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class HObservableScrollView extends ScrollView {

    private OnScollChangedListener onScollChangedListener = null;

    private float yDistance;
    private float xDistance;
    private float yLast;
    private float xLast;

    public HObservableScrollView(Context context) {
        super(context);
    }

    public HObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only one listener is held: a new call replaces the old one, and null turns reporting off.
     */
    public void setOnScollChangedListener(OnScollChangedListener listener) {
        this.onScollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (onScollChangedListener != null) {
            onScollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                xDistance = yDistance = 0f;
                xLast = ev.getX();
                yLast = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float curX = ev.getX();
                final float curY = ev.getY();

                // Absolute steps are summed, so moves of (10, 3) and then (8, 2) give 18 against 5
                // and the gesture is left to the children.
                xDistance += Math.abs(curX - xLast);
                yDistance += Math.abs(curY - yLast);
                xLast = curX;
                yLast = curY;
                // mostly horizontal drags are left to the children
                if (xDistance > yDistance) {
                    return false;
                }
        }
        // Otherwise ScrollView decides in its usual way whether to intercept.
        return super.onInterceptTouchEvent(ev);
    }

    public interface OnScollChangedListener {
        public void onScrollChanged(HObservableScrollView scrollView, int x, int y, int oldx, int oldy);
    }
}
