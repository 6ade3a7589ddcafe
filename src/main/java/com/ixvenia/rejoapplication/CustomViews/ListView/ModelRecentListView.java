/*
 * Shows the server's model list requested with flag "2" in a RecyclerView that the user can pull
 * to refresh, in pages of ten. The first load or a pull-down fetches page 1 and replaces the shown
 * items. The load-more gesture fetches the next page and appends it until a reply is shorter than
 * a full page. A refresh serial taken at request time lets load-more replies that were overtaken
 * by a refresh be ignored. The adapter also handles per-model requests from the caller to stop
 * playback or cancel a collection.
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

public class ModelRecentListView extends FrameLayout {


    /**
     * Makes startLoadData fetch only on its first call.
     */
    private boolean isLoaded;
    /**
     * True after a reply with fewer than 10 items. It suppresses further load-more requests until
     * a page-1 reply of 10 items resets it.
     */
    private boolean isLoadAll;
    /**
     * The page last merged into the list. It is the base for the next load-more page number.
     */
    private int pageNum;
    /**
     * A counter raised for each page-1 request. Load-more callbacks check it against the value
     * they captured.
     */
    private int refreshSerial;
    private MySwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private CommunityModelAdapter adapter;
    private ApiModel apiModel;

    public ModelRecentListView(@NonNull Context context) {
        super(context);
        this.initViews(context);
    }

    public ModelRecentListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context);
    }

    public ModelRecentListView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initViews(context);
    }

    private void initViews(Context context) {
        View view = View.inflate(context,R.layout.list_refresh_tableview,null);
        this.addView(view);

        this.refreshLayout = (MySwipeRefreshLayout) view.findViewById(R.id.swipeRefrensh);
        // The same 10 as the pageSize request parameter.
        this.refreshLayout.setItemCount(10);

        ModelRecentListView weakSelf = this;
        this.refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Unlike the other two paged list views, this listener does not log the refresh.
                weakSelf.onRefresh();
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
        // The initial load sets the spinner itself, since no pull gesture triggered it.
        this.refreshLayout.setRefreshing(true);
        this.loadDataAtIndex(1);
    }

    /**
     * The host context must be a RejoBaseActivity, otherwise the cast throws ClassCastException.
     * The method hides the activity's loading indicator and both pull indicators.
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
        // The flag value is the only request parameter that separates this view from the
        // collection and popularity lists.
        params.put("flag","2");
        params.put("pageNum",index);
        params.put("pageSize",10);

        if (this.apiModel == null) {
            this.apiModel = new ApiModel(this.getContext());
        }
        // New serial only for page 1. Load-more requests share the serial of the latest refresh.
        if (index == 1) {
            this.refreshSerial++;
        }
        final int serial = this.refreshSerial;

        ModelRecentListView weakSelf = this;
        apiModel.getWaveList(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                // Page-1 replies are never filtered. Load-more replies from before the latest
                // refresh are. For example, page 4 is sent at serial 1, a refresh moves the serial
                // to 2, and the page-4 reply returns without touching the list.
                if (index != 1 && serial != weakSelf.refreshSerial) {
                    return;
                }
                weakSelf.getShareModleListWithData(responseData,index);
            }
        });
    }

    public void getShareModleListWithData(ResponseData responseData, int pageNum) {

        // Indicators stop before any checks. A failed request (null) or null data leaves the list
        // and paging state untouched.
        this.resetLoading();
        if (responseData == null) {
            return;
        }
        // Unchecked cast of the reply data to the expected ModelInfo list.
        List<ModelInfo> modelList = (List<ModelInfo>) responseData.data;
        if (modelList == null) {
            return;
        }

        List<ModelInfo> list = this.adapter.getModelInfos();
        // Stored before the merge, so pageNum advances even when no existing list was available to
        // append to.
        this.pageNum = pageNum;
        if (this.pageNum == 1) {
            // Page 1 swaps in the reply list wholesale.
            list = modelList;
        }else {
            if (list != null) {
                // Appends in place to the list the adapter already holds. If there is none,
                // updateList is handed null.
                list.addAll(modelList);
            }
        }

        this.adapter.updateList(list);

        // A short page ends paging. A reply of 9 items sets the end footer and isLoadAll, while a
        // reply of 10 keeps the loading footer.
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
