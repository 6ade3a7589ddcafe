/*
 * Configures ItemTouchHelper for vertical drag-to-reorder and a leftward swipe that slides a row's
 * content open by scrolling it, instead of moving the whole row. Drag and swipe events are passed
 * on as adapter positions to the ItemTouchHelperAdapter given in the constructor. During a swipe
 * onChildDraw scrolls the item view up to the limit from getSlideLimitation and sets mIsMoving,
 * and clearView scrolls it back when the gesture ends.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ItemTouchHelperCallback  extends ItemTouchHelper.Callback{

    /**
     * Set while a swipe scroll is applied and cleared in clearView, so the scroll reset runs once
     * per swipe.
     */
    private Boolean mIsMoving = false;

    public interface ItemTouchHelperAdapter {
        //数据交换
        void onItemMove(int fromPosition, int toPosition);

        //数据删除
        void onItemDissmiss(int position);
    }

    private ItemTouchHelperAdapter mAdapter;

    public ItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder) {

        //拖动方向为上下，侧滑方向为左
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int deleteFlags = ItemTouchHelper.LEFT;
        return makeMovementFlags(dragFlags, deleteFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

        // Positions are passed as they stand before any move; returning false tells
        // ItemTouchHelper that this ViewHolder was not moved to the target position.
        mAdapter.onItemMove(viewHolder.getAdapterPosition(),target.getAdapterPosition());
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

        // Swipe is reported as dismissal of that position; the direction argument is ignored
        // because LEFT is the only swipe direction enabled.
        mAdapter.onItemDissmiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if(mIsMoving){
            mIsMoving = false;
            viewHolder.itemView.setScrollX(0); //拖动到最极限以后，手指放开，自动回到原来的位置
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
            int slideLimitation = getSlideLimitation(viewHolder);
            // The scroll amount is |dX| capped at the limit: dX -300 with a 200 limit scrolls 200,
            // and a limit of 0 keeps the content still.
            int x = (int) Math.min(Math.abs(dX), slideLimitation);
            viewHolder.itemView.scrollTo(x, 0);//滚动
            mIsMoving = true; //记录滚动状态
        }else {

            // Drag and idle states keep the default translation drawing.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

    }

    public int getSlideLimitation(RecyclerView.ViewHolder viewHolder){ //极限距离
        ViewGroup viewGroup = (ViewGroup) viewHolder.itemView;
        if(viewGroup.getChildCount() > 0){
            View child = viewGroup.getChildAt(1); //拿到item上的第二个child
            if(child != null){
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                if(lp != null){
                    return lp.width; //第二个child的宽度
                }
            }
        }
        // 0 when no second child with layout params is found, so a swipe then produces no scroll.
        return 0;
    }


}
