/*
 * A ScrollView that reports every scroll offset change to one optional listener and never
 * intercepts touch events from its children.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/***
 * comment: 可监听滚动状态的scrollview
 *
 */
public class VObservableScrollView extends ScrollView {

    private float xDistance, yDistance, xLast, yLast;

    private OnScollChangedListener onScollChangedListener = null;

    public VObservableScrollView(Context context) {
        super(context);
    }

    public VObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VObservableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScollChangedListener(OnScollChangedListener onScollChangedListener) {
        this.onScollChangedListener = onScollChangedListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false never takes a gesture away from a child, so scrolling happens only when
        // no child consumes the touch.
        return false;

    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScollChangedListener != null) {
            // The listener gets the new and previous offsets: scrolling 30 pixels down from the
            // top gives t 30 and oldt 0.
            onScollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }


    public interface OnScollChangedListener {
        void onScrollChanged(VObservableScrollView observableScrollView, int l, int t, int oldl, int oldt);
    }


}
