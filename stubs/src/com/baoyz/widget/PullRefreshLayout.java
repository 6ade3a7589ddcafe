// Stand-in for the unserved baoyz PullRefreshLayout (com.baoyz.widget.PullRefreshLayout): a layout
// around one scrolling child that starts a refresh when the child, scrolled to its top, is pulled
// down far enough, and then calls its OnRefreshListener. MySwipeRefreshLayout extends it.
package com.baoyz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class PullRefreshLayout extends ViewGroup {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final float DRAG_RATE = 0.5f;

    private final Indicator indicator;
    private final int triggerDistance;
    private final int maxDistance;
    private final int touchSlop;

    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean beingDragged;
    private float downY;
    private int offset;

    public PullRefreshLayout(Context context) {
        this(context, null);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        triggerDistance = (int) (64 * density);
        maxDistance = (int) (120 * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        indicator = new Indicator(context);
        indicator.setVisibility(GONE);
        addView(indicator, new LayoutParams((int) (40 * density), (int) (40 * density)));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** Shows or hides the refreshing state; the listener is called only for a user's pull. */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        beingDragged = false;
        // The content jumps straight to the trigger distance or back to zero, whereas the
        // library's layout animates it to that position.
        offset = refreshing ? triggerDistance : 0;
        indicator.progress = refreshing ? 1f : 0f;
        indicator.setVisibility(refreshing ? VISIBLE : GONE);
        indicator.invalidate();
        requestLayout();
    }

    private View getTarget() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != indicator) {
                return child;
            }
        }
        return null;
    }

    private boolean canPull() {
        View target = getTarget();
        return isEnabled() && !refreshing && target != null && !target.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged && canPull() && ev.getY() - downY > touchSlop) {
                    beingDragged = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return canPull();
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged) {
                    if (!canPull() || ev.getY() - downY <= touchSlop) {
                        return beingDragged;
                    }
                    beingDragged = true;
                }
                offset = (int) Math.max(0, Math.min(maxDistance, (ev.getY() - downY) * DRAG_RATE));
                indicator.progress = Math.min(1f, offset / (float) triggerDistance);
                indicator.setVisibility(offset > 0 ? VISIBLE : GONE);
                indicator.invalidate();
                requestLayout();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (beingDragged) {
                    beingDragged = false;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && offset >= triggerDistance) {
                        setRefreshing(true);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else {
                        setRefreshing(false);
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // A child at its top that is dragged down is pulled, so it may not switch that off.
        if (!canPull()) {
            super.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int childHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == indicator) {
                LayoutParams lp = indicator.getLayoutParams();
                indicator.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
            } else {
                child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == indicator) {
                int w = indicator.getMeasuredWidth();
                int h = indicator.getMeasuredHeight();
                int x = (r - l - w) / 2;
                int y = top + Math.max(0, (offset - h) / 2);
                indicator.layout(x, y, x + w, y + h);
            } else {
                child.layout(left, top + offset, left + child.getMeasuredWidth(), top + offset + child.getMeasuredHeight());
            }
        }
    }

    /** The pull mark above the content: an arc that fills with the pull, a full ring while refreshing. */
    private static class Indicator extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();
        float progress;

        Indicator(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.GRAY);
            paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float inset = paint.getStrokeWidth();
            oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
            canvas.drawArc(oval, -90, 360 * progress, false, paint);
        }
    }
}
