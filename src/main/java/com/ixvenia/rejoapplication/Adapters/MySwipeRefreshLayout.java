/*
 * Extends PullRefreshLayout with pull-up loading for the first ListView or RecyclerView child,
 * which is found on the first layout pass. dispatchTouchEvent records where a touch went down and
 * up. loadData calls OnLoadListener only when the list's last item is visible, no load is running,
 * the finger moved up by at least the touch slop and the last gesture counted as a move. Callers
 * must call setLoading(false) after each load before another can start; setItemCount can also hold
 * loading back until the adapter reaches a given size.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.baoyz.widget.PullRefreshLayout;

public class MySwipeRefreshLayout extends PullRefreshLayout {
    /***滑动的距离*****/
    private int mTouchSlop;
    /*****actionDown时y坐标*******/
    private int dY = 0;
    private int dX = 0;
    /*****up时坐标******/
    private int uX = 0;
    private int uY = 0;
    /***ListView对象******/
    private ListView mListView;
    /*****RecyclerView对象******/
    private RecyclerView mRecyclerView;
    /*******上拉监听接口*******/
    private OnLoadListener mOnLoadListener;
    private View mViewFooter;
    /*****是否移动了******/
    private boolean isMove = false;
    /*****是否在加载中 ******/
    private boolean isLoading = false;
    private int mItemCount = -1;//设置总条目，做比较，如果有大于，则可以滚动，小于则不可以滚动
    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public MySwipeRefreshLayout(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Children are attached only at layout time, so the lookup runs here and retries on each
        // pass until a list is found.
        if (mListView == null && mRecyclerView == null)
            getView();
    }
    private void getView() {
        if (getChildCount() > 0) {
            View listView = getListView();
            if (listView instanceof ListView) {
                mListView = (ListView) listView;
                // Replaces any scroll listener the ListView already had, since a ListView keeps
                // only one.
                mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {//滚动状态改变时

                        // Each scroll-state change checks canLoad against the last recorded
                        // gesture.
                        if (canLoad()) {
                            loadData();
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view,
                                         int firstVisibleItem, int visibleItemCount,
                                         int totalItemCount) {

                    }
                });
            } else if (listView instanceof RecyclerView) {
                mRecyclerView = (RecyclerView) listView;
                // Added, not set, so other RecyclerView scroll listeners keep working.
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (canLoad()) {
                            loadData();
                        }
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                    }
                });
            }
        }
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN://按下的时候
                dX = (int) event.getX();
                dY = (int) event.getY();
                break;
            case MotionEvent.ACTION_MOVE://移动的时候
                // isMove is cleared on every move event and set again only on a matching up event.
                isMove = false;
                if (canLoad()) {
                    loadData();
                }
                break;
            case MotionEvent.ACTION_UP://抬起的时候
                uX = (int) event.getX();
                uY = (int) event.getY();
                // A drag that ends with exactly the same x or y as it started leaves isMove false,
                // and loadData then does nothing.
                if(uX!=dX&&uY!=dY){//x轴和y轴的都有改变，表明有移动
                    isMove = true;
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * @return true才能加载数据~
     */
    private boolean canLoad() {
        return isBottom() && !isLoading && isPullUp();
    }

    /***
     * 判断是否到了最底部
     */
    private boolean isBottom() {
        boolean isbottom=false;//判断是否滑到低部
        if(mListView!=null){   //ListView滚动监听
            if(mListView.getAdapter()!=null){
                // With a total set, a shorter adapter never counts as bottom: total 20 with 15
                // items returns false, while 20 items go on to check whether position 19 is the
                // last visible one.
                if (mItemCount > 0) {//如果设置了最大条目数，那么就要做
                    if (mListView.getAdapter().getCount() < mItemCount) {//是否有加载更多的必要
                        return isbottom;//如果没有达到底部
                    }
                    if (mListView.getLastVisiblePosition() == (mListView.getAdapter().getCount() - 1)) {
                        isbottom=true;
                    }
                } else {
                    if (mListView.getLastVisiblePosition() == (mListView.getAdapter().getCount() - 1)) {
                        isbottom=true;
                    }
                }
                return isbottom;
            }

        }
        // Also reached when the ListView has no adapter yet, but mRecyclerView is null in that
        // case, so the result stays false.
        if(mRecyclerView!=null){  //RecyclerView滚动监听
            RecyclerView.Adapter adapter=mRecyclerView.getAdapter();
            if(adapter!=null){
                // Same gate as the ListView branch, so the inner count check below only repeats
                // it.
                if (mItemCount <= 0 || adapter.getItemCount() >= mItemCount) {//未设置最大条目数或已达到时才判断
                    if ( adapter.getItemCount() < mItemCount) {//是否有加载更多的必要
                        return isbottom;//如果没有达到底部
                    }

                    RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
                    if (layoutManager instanceof LinearLayoutManager) {
                        LinearLayoutManager linearManager = (LinearLayoutManager) layoutManager;
                        //获取最后一个可见的ItemPosition
                        if (linearManager.findLastVisibleItemPosition() == (adapter.getItemCount() - 1)) {
                            isbottom=true;
                        }
                    } else if (layoutManager instanceof GridLayoutManager) {
                        GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                        if (gridLayoutManager.findLastVisibleItemPosition() == (adapter.getItemCount() -1)) {
                            isbottom=true;
                        }
                    } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                        StaggeredGridLayoutManager   staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
                        int[] lastPositions = staggeredGridLayoutManager.findLastVisibleItemPositions(null);
                        // In a staggered grid, bottom is reached when any span's last visible item
                        // is the adapter's last position.
                        for (int position : lastPositions) {
                            if (position == (adapter.getItemCount() - 1)) {
                                isbottom=true;
                            }
                        }
                    }

                }
            }

        }
        return isbottom;
    }

    public void setItemCount(int count) {//设置list全部得条数
        this.mItemCount = count;
    }

    /***
     * @return true表示是上拉状态
     */
    private boolean isPullUp() {
        // Down y minus up y: down at 800 and up at 700 gives 100, which passes for any slop up to
        // 100.
        return (dY - uY) >= mTouchSlop;
    }


    /**
     * Loading is set before the callback, so canLoad rejects further triggers until the caller
     * clears it.
     */
    private void loadData() {
        if (mOnLoadListener != null && isMove) {
            setLoading(true);
            mOnLoadListener.onLoad();
        }
    }



    /***
     * 获取是否在加载中
     ***/
    public boolean getIsLoading() {
        return isLoading;
    }

    /***
     * 设置正在加载
     */
    public void setLoading(boolean loading) {
        isLoading = loading;
        // Stored y values are reset when loading ends, or on either change when the child is a
        // RecyclerView. With a ListView they are kept while loading runs.
        if (!isLoading || mListView == null) {
            uY = dY = 0;
        }
    }

    /**接口*/
    public interface OnLoadListener {
        void onLoad();
    }

    /**设置*/
    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.mOnLoadListener = onLoadListener;
    }

    /**********查找第一个ListView或RecyclerView子view */
    public View getListView() {
        View mView = null;
        int count = getChildCount();
        if (count > 0) {
            // Only direct children are checked, in order; with no match the result is null and
            // getView attaches nothing.
            for (int i = 0; i < count; i++) {
                View v = getChildAt(i);
                if (v instanceof ListView) {
                    mView = v;
                    break;
                }else if(v instanceof RecyclerView){
                    mView=v;
                    break;
                }
            }
        }
        return mView;
    }
}
