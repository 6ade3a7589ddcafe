/*
 * LinearLayoutManager for chat-style lists that adds two behaviours: a callback fired after every
 * completed layout pass, and smooth scrolling that lands the target item at the start edge rather
 * than the default nearest edge. Owners assign onLayoutListener directly, and it may stay null.
 */
package com.ixvenia.rejoapplication.CustomViews.Extentions;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

public class ChatLinearLayoutManager extends LinearLayoutManager {
    private Map<Integer, Integer> heightMap = new HashMap<>();

    /**
     * Invoked after the base class finishes its layout, so child views are already positioned when
     * it runs.
     */
    public OnLayoutListener onLayoutListener;

    public interface OnLayoutListener {
        void layoutCompleted();
    }


    public ChatLinearLayoutManager(Context context) { super(context); }
    public ChatLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
    public ChatLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        // The base call comes first so the listener observes the finished layout.
        super.onLayoutCompleted(state);
        if (onLayoutListener != null) {
            onLayoutListener.layoutCompleted();
        }
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // SNAP_TO_START on both axes aligns the target's top or left edge with the list's start
        // edge when scrolling stops, whichever direction the list had to move.
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }

            @Override
            protected int getHorizontalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

}
