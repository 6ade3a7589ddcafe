/*
 * Shows the models stored in the local model database for one source type, and reports taps to a
 * listener while model picking is active. The list is read from the table named by
 * SystemModelsHelper through a ModelDBHelper each time setModelsType is called, and that method
 * also passes the type to the adapter. Taps arrive through CellSelectedListener from
 * MyModelListAdapter and are forwarded together with the adapter's current list and the tapped
 * index.
 */
package com.ixvenia.rejoapplication.CustomViews.ListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.Adapters.MyModelListAdapter;
import com.ixvenia.rejoapplication.DBHelper.ModelDBHelper;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.Interfaces.CellSelectedListener;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.ModelConfig;
import com.ixvenia.rejoapplication.Tools.RejoEnum;
import com.ixvenia.rejoapplication.Tools.SystemModelsHelper;

import java.util.List;

public class MyModelsListView extends FrameLayout implements CellSelectedListener {

    private RecyclerView mRecyclerView;
    private MyModelListAdapter mAdapter;
    /**
     * Optional. Taps are only reported while it is set.
     */
    public ModelsListSelectionListener selectionListener;

    public MyModelsListView(@NonNull Context context) {
        super(context);
        this.initViews(context);
    }

    public MyModelsListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context);
    }

    public MyModelsListView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initViews(context);
    }

    private void initViews(Context context) {
        View view = View.inflate(context,R.layout.list_view_my_models, null);
        this.mRecyclerView = (RecyclerView) view.findViewById(R.id.recycle_view);
        this.addView(view);

        this.mAdapter = new MyModelListAdapter(this.getContext());
        this.mAdapter.setCellSelectedListener(this);
        this.mRecyclerView.setAdapter(this.mAdapter);

        if (SettingManager.IsMaleDevice()) {
            view.setBackgroundColor(context.getColor(R.color.male_back_color));
            this.mRecyclerView.setBackgroundColor(context.getColor(R.color.male_back_color));
        }
    }

    /**
     * Runs a fresh database query on every call, so it can also be used to reload the list after
     * the stored models change.
     */
    public void setModelsType(RejoEnum.ModelSourceType modelsType) {

        Context context = this.getContext();
        String tableName = SystemModelsHelper.getModelTable_Name();
        ModelDBHelper dbHelper = new ModelDBHelper(context,tableName);
        List<ModelInfo> modelInfos = dbHelper.searchItemsByType(modelsType);
        this.mAdapter.setModelsType(modelsType);
        this.mAdapter.updateList(modelInfos);
        this.mAdapter.notifyDataSetChanged();
    }

    @Override
    public void didSelectedAtIndex(int index) {
        // Taps are ignored unless ModelConfig says models are being picked. The listener gets the
        // whole list and the index, so it can resolve the tapped model itself.
        if (ModelConfig.getInstance().isPickingModels) {

            if (this.selectionListener != null) {
                List<ModelInfo> list = this.mAdapter.getModelInfos();
                this.selectionListener.didSelectedWithModels(list,index);
            }
        }
    }

    /**
     * Implemented by callers that receive tapped models. MyPumpModelsListView uses it as well.
     */
    public interface ModelsListSelectionListener {

        void didSelectedWithModels(List<ModelInfo> list, int index);

    }

    public void modelPlayerStopForModelId(String modelId) {

        this.mAdapter.didStopPlay(modelId);
    }
}
