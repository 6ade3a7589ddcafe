/*
 * Shows the server's model list requested with flag "1" as a paged list that the user can pull to
 * refresh, using the same request and paging flow as the collection and recent list views. A
 * pull-down or the first startLoadData call fetches page 1 and replaces the list. Reaching the end
 * fetches the next page and appends it, until a reply holds fewer than ten items. A serial number
 * raised by each refresh lets late load-more replies be discarded. The adapter can also stop a
 * playing model or drop a model by id on request from the caller.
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

public class ModelPopularityListView extends FrameLayout {


    /**
     * Guards startLoadData, so only its first call triggers the initial fetch.
     */
    private boolean isLoaded;
    /**
     * Set when the last reply was a short page. onLoadMore ignores scroll-end events while it is
     * true.
     */
    private boolean isLoadAll;
    /**
     * The page whose items were last applied. The next load-more requests pageNum + 1.
     */
    private int pageNum;
    /**
     * Raised by each page-1 request and captured by every request, so a load-more reply can detect
     * that a refresh overtook it.
     */
    private int refreshSerial;
    private MySwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private CommunityModelAdapter adapter;
    private ApiModel apiModel;

    public ModelPopularityListView(@NonNull Context context) {
        super(context);
        this.initViews(context);
    }

    public ModelPopularityListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context);
    }

    public ModelPopularityListView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initViews(context);
    }

    private void initViews(Context context) {
        View view = View.inflate(context,R.layout.list_refresh_tableview,null);
        this.addView(view);

        this.refreshLayout = (MySwipeRefreshLayout) view.findViewById(R.id.swipeRefrensh);
        // Kept equal to the pageSize of 10 used in loadDataAtIndex.
        this.refreshLayout.setItemCount(10);

        ModelPopularityListView weakSelf = this;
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
        // Starts the spinner by hand for the initial load, since no pull gesture triggered it.
        this.refreshLayout.setRefreshing(true);
        this.loadDataAtIndex(1);
    }

    /**
     * Casts the context to RejoBaseActivity, which throws ClassCastException for any other host.
     * It stops the activity's loading indicator and both refresh indicators.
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
        // Only this flag value separates this list's request from those of the sibling list views.
        params.put("flag","1");
        params.put("pageNum",index);
        params.put("pageSize",10);

        if (this.apiModel == null) {
            this.apiModel = new ApiModel(this.getContext());
        }
        // A refresh opens a new serial. Load-more keeps the current one.
        if (index == 1) {
            this.refreshSerial++;
        }
        final int serial = this.refreshSerial;

        ModelPopularityListView weakSelf = this;
        apiModel.getWaveList(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                // Stale load-more replies are dropped, while page-1 replies always go through. For
                // example, page 2 is sent at serial 4, the user pulls to refresh (serial 5), and
                // the page-2 reply is discarded because 4 != 5.
                if (index != 1 && serial != weakSelf.refreshSerial) {
                    return;
                }
                weakSelf.getShareModleListWithData(responseData,index);
            }
        });
    }

    public void getShareModleListWithData(ResponseData responseData, int pageNum) {

        // Indicators stop first, even for failed or empty replies. In that case the list, pageNum
        // and isLoadAll keep their previous values.
        this.resetLoading();
        if (responseData == null) {
            return;
        }

        // Unchecked cast. The reply data is taken to be the ModelInfo list for this request.
        List<ModelInfo> modelList = (List<ModelInfo>) responseData.data;
        if (modelList == null) {
            return;
        }

        List<ModelInfo> list = this.adapter.getModelInfos();
        // Updated before the merge, so pageNum moves forward even if the adapter had no list to
        // append to.
        this.pageNum = pageNum;
        if (this.pageNum == 1) {
            // Page 1 discards the old items and shows only this reply.
            list = modelList;
        }else {
            if (list != null) {
                // Appends to the adapter's list in place. When that list is null, updateList
                // receives null.
                list.addAll(modelList);
            }
        }

        this.adapter.updateList(list);

        // Fewer than 10 items signals the last page. For example, a reply of 4 items switches the
        // footer to its end state and blocks further load-more until a refresh brings back a full
        // page.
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
}
