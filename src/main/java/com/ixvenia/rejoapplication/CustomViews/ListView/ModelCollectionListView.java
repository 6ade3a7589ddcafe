/*
 * Shows a paged list of collected models that the user can pull to refresh, fetched from the
 * server through ApiModel.getWaveList ten items at a time. The first load and each pull-down
 * request page 1, which replaces the adapter's list. Scrolling to the end requests pageNum + 1,
 * whose items are appended. Each refresh bumps a counter, so load-more replies that arrive after a
 * newer refresh are dropped, and a short page marks the end of the data. Callers can insert or
 * remove single items, or stop playback, through the same CommunityModelAdapter that backs the
 * RecyclerView.
 */
package com.ixvenia.rejoapplication.CustomViews.ListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.baoyz.widget.PullRefreshLayout;
import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.Adapters.CommunityModelAdapter;
import com.ixvenia.rejoapplication.Adapters.MySwipeRefreshLayout;
import com.ixvenia.rejoapplication.Apis.ApiModel;
import com.ixvenia.rejoapplication.Apis.ResponseData;
import com.ixvenia.rejoapplication.CustomViews.ViewHolders.LoadMoreViewHolder;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.Interfaces.HttpRequestListener;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.RejoBaseActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelCollectionListView extends FrameLayout {

    /**
     * Set by the first startLoadData call, so the initial fetch happens at most once for each view
     * instance.
     */
    private boolean isLoaded;
    /**
     * True once a page came back with fewer than 10 items. While it holds, onLoadMore sends no
     * request.
     */
    private boolean isLoadAll;
    /**
     * The last page number applied to the list. Load-more asks for the page after it.
     */
    private int pageNum;
    /**
     * Incremented for every page-1 request. Load-more replies compare their captured copy against
     * it to tell whether a refresh started after they were sent.
     */
    private int refreshSerial;
    private MySwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private CommunityModelAdapter adapter;
    private ApiModel apiModel;

    public ModelCollectionListView(@NonNull Context context) {
        super(context);
        this.initViews(context);
    }

    public ModelCollectionListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context);
    }

    public ModelCollectionListView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initViews(context);
    }

    private void initViews(Context context) {
        View view = View.inflate(context, R.layout.list_refresh_tableview, null);
        this.addView(view);

        this.refreshLayout = (MySwipeRefreshLayout) view.findViewById(R.id.swipeRefrensh);
        // Matches the pageSize of 10 sent with every request.
        this.refreshLayout.setItemCount(10);

        ModelCollectionListView weakSelf = this;
        this.refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                weakSelf.onRefresh();
                ALog.d("onRefresh","onRefresh");
            }
        });
        this.refreshLayout.setOnLoadListener(new MySwipeRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                weakSelf.onLoadMore();
            }
        });

        this.recyclerView = view.findViewById(R.id.recycle_view);
        this.adapter = new CommunityModelAdapter(this.getContext());
        // Marks the adapter as showing the collection list. The popularity and recent views use
        // the same adapter without this flag.
        adapter.setIsCollectionList(true);
        this.recyclerView.setAdapter(adapter);

        if (SettingManager.IsMaleDevice()) {
            view.setBackgroundColor(context.getColor(R.color.male_back_color));
            this.recyclerView.setBackgroundColor(context.getColor(R.color.male_back_color));
        }
    }

    private void onRefresh() {
        this.loadDataAtIndex(1);
    }

    private void onLoadMore() {
        if (!this.isLoadAll) {
            this.loadDataAtIndex(this.pageNum + 1);
        }
    }

    private void loadData() {
        // Shows the refresh spinner for the first load, because no pull gesture started it.
        this.refreshLayout.setRefreshing(true);
        this.loadDataAtIndex(1);
    }

    /**
     * The view's context must be a RejoBaseActivity, or the cast throws ClassCastException. This
     * stops the activity's loading indicator as well as both the pull and load-more indicators.
     */
    private void resetLoading() {
        ((RejoBaseActivity) this.getContext()).hideLoading();
        this.refreshLayout.setRefreshing(false);
        this.refreshLayout.setLoading(false);
    }

    public void startLoadData() {

        if (!this.isLoaded) {
            this.isLoaded = true;
            this.loadData();
        }
    }

    private void loadDataAtIndex(int index) {

        Map<String,Object> params = new HashMap<>();
        // The flag value is the only request parameter that differs between this view and the
        // popularity and recent list views.
        params.put("flag","3");
        params.put("pageNum",index);
        params.put("pageSize",10);

        if (this.apiModel == null) {
            this.apiModel = new ApiModel(this.getContext());
        }
        // Only a refresh bumps the serial. Load-more requests reuse the current value.
        if (index == 1) {
            this.refreshSerial++;
        }
        final int serial = this.refreshSerial;

        ModelCollectionListView weakSelf = this;
        apiModel.getWaveList(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                // Page-1 replies are always applied. A later page is dropped if a refresh began
                // after it was sent. For example, page 3 is sent with serial 2, a pull-down raises
                // the serial to 3, and the page-3 reply sees 2 != 3 and is ignored.
                if (index != 1 && serial != weakSelf.refreshSerial) {
                    return;
                }
                weakSelf.getShareModleListWithData(responseData,index);
            }
        });
    }

    public void getShareModleListWithData(ResponseData responseData, int pageNum) {

        // The spinners stop even when the request failed or the response carries no list. In that
        // case pageNum, isLoadAll and the shown items stay as they were.
        this.resetLoading();
        if (responseData == null) {
            return;
        }
        // Unchecked cast. The data field is taken to hold the ModelInfo list that getWaveList
        // delivers.
        List<ModelInfo> modelList = (List<ModelInfo>) responseData.data;
        if (modelList == null) {
            return;
        }

        List<ModelInfo> list = this.adapter.getModelInfos();
        // Recorded before the adapter's list is checked, so pageNum advances even when no items
        // end up appended.
        this.pageNum = pageNum;
        if (this.pageNum == 1) {
            // Page 1 replaces the shown list outright with the response list.
            list = modelList;
        }else {
            if (list != null) {
                // Later pages are appended in place to the adapter's own list. If the adapter has
                // no list yet, null is passed on to updateList.
                list.addAll(modelList);
            }
        }

        this.adapter.updateList(list);

        // A page shorter than pageSize means the server has nothing more. A reply of 7 items ends
        // paging, while a reply of 10 keeps the loading footer and allows another request.
        if (modelList.size() < 10) {
            this.isLoadAll = true;
            this.adapter.updateLoadMoreState(LoadMoreViewHolder.LoadMoreState.LoadMoreState_End);
        }else {
            this.isLoadAll = false;
            this.adapter.updateLoadMoreState(LoadMoreViewHolder.LoadMoreState.LoadMoreState_Loading);
        }
    }

    public void modelPlayerStopForModelId(String modelId) {

        this.adapter.didStopPlay(modelId);
    }

    public void modelCancelCollectForModelId(String modelId) {

        this.adapter.modelCancelCollectForModelId(modelId);
    }

    /**
     * Puts a newly collected model at the top with no server request. Nothing happens if the
     * adapter holds no list yet.
     */
    public void modelAddCollectModelInfo(ModelInfo modelInfo) {
        List<ModelInfo> list = this.adapter.getModelInfos();
        if (list != null) {
            list.add(0, modelInfo);
            this.adapter.updateList(list);
        }
    }
}
