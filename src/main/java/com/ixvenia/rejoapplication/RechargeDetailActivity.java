/*
 * Loads recharge records page by page from the coin record endpoint into a list, with an empty
 * view shown when there are none. Each request carries type 1, its page number and a page size of
 * 10. pageNum and isLoadAll, set from the last accepted response, decide what load-more asks for
 * next. refreshSerial links a load-more response to the refresh it followed, so a page that
 * belongs to an older refresh is dropped.
 */
package com.ixvenia.rejoapplication;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.baoyz.widget.PullRefreshLayout;
import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.Adapters.MySwipeRefreshLayout;
import com.ixvenia.rejoapplication.Adapters.RechargeRecordAdapter;
import com.ixvenia.rejoapplication.Apis.ApiUserShell;
import com.ixvenia.rejoapplication.Apis.ResponseData;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.CustomViews.ViewHolders.LoadMoreViewHolder;
import com.ixvenia.rejoapplication.Interfaces.HttpRequestListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Paged list of recharge records. Pull-to-refresh reloads page 1. Load-more appends the next page
 * until the item count reaches the server total.
 */
public class RechargeDetailActivity extends RejoBaseActivity {

    private RecyclerView recyclerView;
    private RechargeRecordAdapter adapter;
    private MySwipeRefreshLayout refreshLayout;
    private View emptyPage;
    /**
     * Last page that was accepted; load-more asks for pageNum + 1.
     */
    private int pageNum;
    private boolean isLoadAll;
    /**
     * Incremented by every page-1 request.
     */
    private int refreshSerial;
    private ApiUserShell apiUserShell;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_detail);

        initViews();
        loadData();
    }

    private void initViews() {
        CustomNavigationBar naviBar = findViewById(R.id.navi_bar);
        naviBar.setTitle(getResources().getString(R.string.Recharge_details));
        naviBar.setHiddenBarLine(false);
        naviBar.updateUIForTransparent();
        naviBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View v) {
                finish();
            }

            @Override
            public void rightButtonClick(View v) {

            }
        };

        refreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swipeRefrensh);
        refreshLayout.setItemCount(10);
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                RechargeDetailActivity.this.updateData();
                ALog.d("onRefresh", "onRefresh");
            }
        });

        refreshLayout.setOnLoadListener(new MySwipeRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                RechargeDetailActivity.this.onLoadMore();
            }
        });

        recyclerView = findViewById(R.id.recycle_view);
        adapter = new RechargeRecordAdapter(this);
        recyclerView.setAdapter(adapter);

        emptyPage = findViewById(R.id.empty_page);
    }

    private void loadData(){
        // Both indicators stay shown until a response comes in; resetLoading clears them for any
        // response that is not dropped.
        refreshLayout.setRefreshing(true);
        refreshLayout.setLoading(true);
        updateData();
    }

    private void updateData() {
        loadDataAtIndex(1);
    }

    private void onLoadMore() {
        // Once isLoadAll is set, load-more does nothing until a page-1 response clears it again.
        if (!isLoadAll) {
            loadDataAtIndex(pageNum + 1);
        }
    }

    private ApiUserShell getApiUserShell() {
        if (apiUserShell == null) {
            apiUserShell = new ApiUserShell(this);
        }
        return apiUserShell;
    }

    private void resetLoading() {
        hideLoading();
        refreshLayout.setRefreshing(false);
        refreshLayout.setLoading(false);
    }

    private void loadDataAtIndex(int index) {
        Map params = new HashMap<>();
        params.put("type", 1);
        params.put("pageNum", index);
        params.put("pageSize", 10);
        // Only page-1 requests change the serial; a later page captures the value current when it
        // was requested.
        if (index == 1) {
            refreshSerial++;
        }
        final int serial = refreshSerial;
        RechargeDetailActivity weakSelf = this;
        getApiUserShell().getCoinRecord(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                // Drops a later page whose serial is stale, e.g. page 3 requested at serial 2 when
                // a refresh has since raised it to 3. Page-1 responses are never dropped.
                if (index != 1 && serial != weakSelf.refreshSerial) {
                    return;
                }
                weakSelf.resetLoading();
                if (responseData == null) {
                    Toast.makeText(weakSelf, R.string.Network_time_out, Toast.LENGTH_SHORT).show();
                } else {
                    if (responseData.code != ResponseData.successCode) {
                        if (responseData.message != null) {
                            Toast.makeText(weakSelf, responseData.message, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        weakSelf.getCoinRecordResponse(responseData.data, index, responseData.total);
                    }
                }
            }
        });
    }

    /**
     * Page 1 replaces the list and decides whether the empty view shows; later pages are appended
     * in place to the list the adapter returns.
     */
    private void getCoinRecordResponse(Object data, int index, int total) {
        if (data != null) {
            List cachedItems = adapter.getItems();
            List items = (List) data;
            if (items == null) {
                return;
            }
            this.pageNum = index;
            if (index == 1) {
                if (items.size() == 0) {
                    showEmpty();
                } else {
                    hideEmpty();
                }
                cachedItems = items;
            } else if (cachedItems != null) {
                cachedItems.addAll(items);
            }
            adapter.updateItems(cachedItems);
            int count = cachedItems.size();
            // Ends once the count reaches the total, e.g. total 25 with pages of 10 ends after counts
            // 10, 20 and 25, or when a page comes back empty.
            if (count >= total || items.size() == 0) {
                this.isLoadAll = true;
                adapter.updateLoadMoreState(LoadMoreViewHolder.LoadMoreState.LoadMoreState_End);
            } else {
                this.isLoadAll = false;
                adapter.updateLoadMoreState(LoadMoreViewHolder.LoadMoreState.LoadMoreState_Loading);
            }
        }
    }

    private void showEmpty(){
        emptyPage.setVisibility(View.VISIBLE);
    }

    private void hideEmpty() {
        emptyPage.setVisibility(View.GONE);
    }
}
