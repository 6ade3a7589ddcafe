/*
 * Shows the locally stored models of one source type, using one of two adapters chosen once at
 * construction from BluetoothControl's pump-device check. The adapter that was not chosen stays
 * null, so every method branches on isPumpDevice or null-checks the adapters. setModelsType loads
 * the list from the model database only on its first call, and updateList re-queries with the type
 * the chosen adapter last stored. While model picking is active, taps are forwarded to a
 * MyModelsListView.ModelsListSelectionListener with the adapter's list and the index.
 */
package com.ixvenia.rejoapplication.CustomViews.ListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.Adapters.MyPumpModelListAdapter;
import com.ixvenia.rejoapplication.Adapters.MyPumpModelListAdapter2;
import com.ixvenia.rejoapplication.DBHelper.ModelDBHelper;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.Interfaces.CellSelectedListener;
import com.ixvenia.rejoapplication.Manager.BluetoothControl;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.ModelConfig;
import com.ixvenia.rejoapplication.Tools.RejoEnum;
import com.ixvenia.rejoapplication.Tools.SystemModelsHelper;

import java.util.List;

public class MyPumpModelsListView extends FrameLayout implements CellSelectedListener {

    private RecyclerView mRecyclerView;
    private MyPumpModelListAdapter mAdapter;
    /**
     * Used when the device is not a pump device. Exactly one of mAdapter and mAdapter2 is non-null
     * after initViews.
     */
    private MyPumpModelListAdapter2 mAdapter2;
    public MyModelsListView.ModelsListSelectionListener selectionListener;
    /**
     * Makes setModelsType load data only once. Later reloads go through updateList.
     */
    private boolean isLoaded;
    /**
     * Read once in initViews. It decides the adapter for this view's lifetime, even if
     * BluetoothControl reports differently later.
     */
    private boolean isPumpDevice;
    private RejoEnum.ModelSourceType modelSourceType;

    public MyPumpModelsListView(@NonNull Context context) {
        super(context);
        this.initViews(context);
    }

    public MyPumpModelsListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context);
    }

    public MyPumpModelsListView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initViews(context);
    }

    private void initViews(Context context) {
        View view = View.inflate(context,R.layout.list_view_my_models, null);
        this.mRecyclerView = (RecyclerView) view.findViewById(R.id.recycle_view);
        this.addView(view);

        // The adapter choice is fixed here. A device that is connected later does not switch
        // adapters.
        this.isPumpDevice = BluetoothControl.getInstance().isPumpDevice();
        if (this.isPumpDevice) {
            this.mAdapter = new MyPumpModelListAdapter(this.getContext());
            this.mAdapter.setCellSelectedListener(this);
            this.mRecyclerView.setAdapter(this.mAdapter);
        }else {
            this.mAdapter2 = new MyPumpModelListAdapter2(this.getContext());
            this.mAdapter2.setCellSelectedListener(this);
            this.mRecyclerView.setAdapter(this.mAdapter2);
        }

        if (SettingManager.IsMaleDevice()) {
            // Male devices get a transparent background here rather than the male background color
            // used by the other list views.
            view.setBackgroundColor(context.getColor(R.color.transparentColor));
            this.mRecyclerView.setBackgroundColor(context.getColor(R.color.transparentColor));
        }
    }

    /**
     * Later calls are ignored even with a different type. Use updateList to refresh, because it
     * reuses the type already held by the adapter.
     */
    public void setModelsType(RejoEnum.ModelSourceType modelsType) {

        if (!this.isLoaded) {
            this.isLoaded = true;

            Context context = this.getContext();
            String tableName = SystemModelsHelper.getModelTable_Name();
            ModelDBHelper dbHelper = new ModelDBHelper(context,tableName);
            List<ModelInfo> modelInfos = dbHelper.searchItemsByType(modelsType);

            if (this.isPumpDevice) {
                this.mAdapter.setModelsType(modelsType);
                this.mAdapter.updateList(modelInfos);
                this.mAdapter.notifyDataSetChanged();
            } else {
                this.mAdapter2.setModelsType(modelsType);
                this.mAdapter2.updateList(modelInfos);
                this.mAdapter2.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void didSelectedAtIndex(int index) {
        // Taps count only while models are being picked and a listener is set. The list passed is
        // the adapter that is actually shown.
        if (ModelConfig.getInstance().isPickingModels) {
            if (this.selectionListener != null) {

                if (this.isPumpDevice) {
                    List<ModelInfo> list = this.mAdapter.getModelInfos();
                    this.selectionListener.didSelectedWithModels(list,index);
                }else {
                    List<ModelInfo> list = this.mAdapter2.getModelInfos();
                    this.selectionListener.didSelectedWithModels(list,index);
                }
            }
        }
    }

    public void modelPlayerStopForModelId(String modelId) {

        if (this.isPumpDevice) {
            this.mAdapter.didStopPlay(modelId);
        }else {
            this.mAdapter2.didStopPlay(modelId);
        }
    }

    public interface ModelsListSelectionListener {

        void didSelectedWithModels(List<ModelInfo> list, int index);

    }

    /**
     * Checks mAdapter first. Since initViews creates only one adapter, this resolves to the one
     * chosen at construction.
     */
    public void updateList() {
        if (this.mAdapter != null) {
            // Reuses the source type the adapter received from setModelsType, so only the data is
            // reloaded, not the category.
            RejoEnum.ModelSourceType modelsType = this.mAdapter.modelSourceType;

            String tableName = SystemModelsHelper.getModelTable_Name();
            Context context = this.getContext();
            ModelDBHelper dbHelper = new ModelDBHelper(context,tableName);
            List<ModelInfo> modelInfos = dbHelper.searchItemsByType(modelsType);
            this.mAdapter.setModelsType(modelsType);
            this.mAdapter.updateList(modelInfos);
            this.mAdapter.notifyDataSetChanged();
        } else if (this.mAdapter2 != null) {
            RejoEnum.ModelSourceType modelsType = this.mAdapter2.modelSourceType;

            String tableName = SystemModelsHelper.getModelTable_Name();
            Context context = this.getContext();
            ModelDBHelper dbHelper = new ModelDBHelper(context,tableName);
            List<ModelInfo> modelInfos = dbHelper.searchItemsByType(modelsType);
            this.mAdapter2.setModelsType(modelsType);
            this.mAdapter2.updateList(modelInfos);
            this.mAdapter2.notifyDataSetChanged();
        }
    }
}
