/*
 * Feeds a RecyclerView with a list of shared models followed by one load-more footer row, and
 * routes each row's buttons to playback, download counting, collecting and sharing. A row whose
 * model file is not on the device is queued on a DBLoader that is created on first need; when the
 * loader reports a finished download, that row is rebound and shows its play button. Playback goes
 * through the ModelPlayer singleton: a play or cell click registers this adapter as its listener,
 * and the player callbacks then draw live intensity and remaining time into currentViewHolder.
 * Click handlers find their model from the modelId stored in the view's tag, so tags must be set
 * during binding. Network actions and playback start cast the context to RejoBaseActivity, so the
 * adapter must be built with that activity.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.Apis.ApiModel;
import com.ixvenia.rejoapplication.Apis.ResponseData;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.CellModelView;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.ThumbModelView;
import com.ixvenia.rejoapplication.CustomViews.ViewHolders.LoadMoreViewHolder;
import com.ixvenia.rejoapplication.DBHelper.ModelDBHelper;
import com.ixvenia.rejoapplication.DBHelper.ModelDataHelper;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.Interfaces.CellSelectedListener;
import com.ixvenia.rejoapplication.Interfaces.HttpRequestListener;
import com.ixvenia.rejoapplication.Manager.BluetoothControl;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.RejoBaseActivity;
import com.ixvenia.rejoapplication.Tools.DBLoader;
import com.ixvenia.rejoapplication.Tools.ModelPlayer;
import com.ixvenia.rejoapplication.Tools.SystemModelsHelper;
import com.ixvenia.rejoapplication.Tools.TimeUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements DBLoaderListener so finished downloads can rebind their rows. Implements
 * OnModelPlayerListener so the player can push intensity and time updates into the playing row.
 */
public class CommunityModelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  implements DBLoader.DBLoaderListener, ModelPlayer.OnModelPlayerListener {

    /**
     * Row types returned by getItemViewType: 0 for a model row and 1 for the footer, which always
     * sits at position modelInfos.size().
     */
    static final int VIEW_TYPE_NORMLA = 0;
    static final int VIEW_TYPE_FOOTER = 1;

    /**
     * Holds the caller's list as given, without a copy. Binding and the network callbacks change
     * isChecked, isMark and downloadCount on its items in place. The field is null until
     * updateList is called.
     */
    private List<ModelInfo> modelInfos;
    private CellSelectedListener cellSelectedListener;

    private Context mContext;
    /**
     * Read once in the constructor. It chooses the cell layout and the play and pause icons, so a
     * later change to the setting only shows up in a new adapter.
     */
    private boolean isMaleDevice;
    /**
     * Created by the first bind that finds a model file missing, then reused. This adapter is set
     * as its listener.
     */
    private DBLoader dbLoader;

    ViewHolder currentViewHolder;

    /**
     * Caches the views of either cell layout. Both layouts must define every id looked up here
     * with a matching view type, or a cast fails or a field is left null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView deviceNameTextView;
        public TextView creatorTextView;
        public TextView creatTimeTextView;
        public TextView durationTextView;
        public ThumbModelView thumbModelView;
        public CellModelView cellModelView;

        public View playBtnWrapper;
        public ImageView playBtn;
        public View moreBtn;
        public View downloadBtn;
        public TextView downloadCountTextView;

        public View cellContainer;

        public ProgressBar progressBar;

        public ViewHolder(View itemView) {
            super(itemView);
            deviceNameTextView = (TextView) itemView.findViewById(R.id.device_name);
            creatorTextView = (TextView) itemView.findViewById(R.id.creator);
            creatTimeTextView = (TextView) itemView.findViewById(R.id.creat_time);
            durationTextView = (TextView) itemView.findViewById(R.id.model_duration);
            thumbModelView = (ThumbModelView) itemView.findViewById(R.id.thumb_view);
            cellModelView = (CellModelView) itemView.findViewById(R.id.model_display_view);

            playBtnWrapper = itemView.findViewById(R.id.play_btn);
            playBtn = (ImageView) itemView.findViewById(R.id.play_btn_logo);
            moreBtn = itemView.findViewById(R.id.more_btn);
            downloadBtn = itemView.findViewById(R.id.download_btn);
            downloadCountTextView = (TextView) itemView.findViewById(R.id.download_count);
            cellContainer = itemView.findViewById(R.id.cell_id);

            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
        }
    }

    /**
     * Created lazily and shared by the download-count, collect and un-collect requests.
     */
    private ApiModel apiModel; // 模型的请求

    /**
     * Decides what a successful un-collect does: in a collection list the row is removed,
     * otherwise only isMark is cleared.
     */
    private boolean isCollectionList; // 是否是收藏列表
    /**
     * Drawn into the footer each time it is bound. Change it through updateLoadMoreState.
     */
    private   LoadMoreViewHolder.LoadMoreState loadMoreState = LoadMoreViewHolder.LoadMoreState.LoadMoreState_Loading; // 默认状态加载中

    public CommunityModelAdapter(Context context) {
        super();
        this.mContext = context;

        isMaleDevice = SettingManager.IsMaleDevice();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
        // The footer gets the load-more layout. Model rows get the male or the default cell
        // layout, chosen by the flag read at construction.
        if (type == VIEW_TYPE_FOOTER) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_load_more, viewGroup, false);
            LoadMoreViewHolder viewHolder = new LoadMoreViewHolder(view);
            return viewHolder;
        } else {
            if (isMaleDevice) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_community_model_male, viewGroup, false);
                ViewHolder viewHolder = new ViewHolder(view);
                return viewHolder;
            } else {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_community_model, viewGroup, false);
                ViewHolder viewHolder = new ViewHolder(view);
                return viewHolder;
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Positions below the list size are model rows. Position size is the footer, which
        // getItemCount adds as one extra item.
        if (position < modelInfos.size()) {
            ViewHolder viewHolder = (ViewHolder) holder;

            TextView deviceNameTextView = viewHolder.deviceNameTextView;
            TextView creatorTextView = viewHolder.creatorTextView;
            TextView creatTimeTextView = viewHolder.creatTimeTextView;
            TextView durationTextView = viewHolder.durationTextView;
            ThumbModelView thumbModelView = viewHolder.thumbModelView;
            CellModelView cellModelView = viewHolder.cellModelView;

            View playBtnWrapper = viewHolder.playBtnWrapper;
            ImageView playBtn = viewHolder.playBtn;
            View moreBtn = viewHolder.moreBtn;
            View downloadBtn = viewHolder.downloadBtn;
            TextView downloadCountTextView = viewHolder.downloadCountTextView;
            View cellContainer = viewHolder.cellContainer;
            ProgressBar progressBar = viewHolder.progressBar;

            ModelInfo modelInfo = modelInfos.get(position);

            // 跳蛋
            deviceNameTextView.setText("跳蛋");
            creatorTextView.setText("Wave");
            creatTimeTextView.setText(modelInfo.getCreateTimeString());
            downloadCountTextView.setText("" + modelInfo.downloadCount);
            durationTextView.setText(TimeUtil.timeStringByDuration(modelInfo.duration));

            // Pump devices hide the download button. INVISIBLE, unlike GONE, keeps its space, so
            // the row layout does not shift.
            if (BluetoothControl.getInstance().isPumpDevice()) {
                downloadBtn.setVisibility(View.INVISIBLE);
            } else {
                downloadBtn.setVisibility(View.VISIBLE);
            }

            // With the file present, the row shows its play state. Without it, the model is queued
            // for download and a spinner replaces the play button until didDownloadWithUmid
            // rebinds the row.
            boolean isModelFileExists = DBLoader.isModelFileExists(mContext, modelInfo);
            if (isModelFileExists) {
                progressBar.setVisibility(View.GONE);
                playBtn.setVisibility(View.VISIBLE);
                // A checked row is the one playing: it shows the live CellModelView and a pause
                // icon. Other rows show a static thumbnail and a play icon.
                if (modelInfo.isChecked) {
                    thumbModelView.setVisibility(View.INVISIBLE);
                    cellModelView.setVisibility(View.VISIBLE);

                    // This is the only place currentViewHolder is set. It points at the holder
                    // last bound for a checked row, and the player callbacks write their waveform
                    // and countdown into that holder until it is rebound for an unchecked row.
                    this.currentViewHolder = viewHolder;
                    if (isMaleDevice) {
                        playBtn.setImageResource(R.mipmap.player_small_pause_male);
                    } else {
                        playBtn.setImageResource(R.mipmap.player_small_pause);
                    }
                } else {
                    thumbModelView.setVisibility(View.VISIBLE);
                    cellModelView.setVisibility(View.INVISIBLE);
                    // A recycled holder that was the playing row may now show an unchecked model.
                    // Clearing the field stops player callbacks from drawing into a row that is
                    // not playing.
                    if (this.currentViewHolder == viewHolder) {
                        this.currentViewHolder = null;
                    }

                    // The thumbnail is filled from the model's own table, named by fileName.
                    // getIntensitiesFromIndex is called with 0 and 80, and its result goes to the
                    // thumbnail.
                    String modelTable = modelInfo.fileName;
                    ModelDataHelper dataHelper = new ModelDataHelper(mContext, modelTable);
                    thumbModelView.setIntensityies(dataHelper.getIntensitiesFromIndex(0, 80));

                    if (isMaleDevice) {
                        playBtn.setImageResource(R.mipmap.player_small_play_male);
                    } else {
                        playBtn.setImageResource(R.mipmap.player_small_play);
                    }
                }
            } else {
                // addTask runs on every bind of a row whose file is still missing, so scrolling
                // may queue the same model again. How repeats are handled is up to DBLoader.
                if (dbLoader == null) {
                    dbLoader = new DBLoader(mContext);
                    dbLoader.loaderListener = this;
                }
                dbLoader.addTask(modelInfo);
                progressBar.setVisibility(View.VISIBLE);
                playBtn.setVisibility(View.INVISIBLE);
            }

            // Every clickable view carries the modelId rather than the position. menuButtonClick
            // looks the index up again at click time, so a click still works after rows move.
            moreBtn.setTag(modelInfo.modelId);
            playBtnWrapper.setTag(modelInfo.modelId);
            downloadBtn.setTag(modelInfo.modelId);
            cellContainer.setTag(modelInfo.modelId);

            // A new listener is created on each bind. All four views share it, and menuButtonClick
            // tells them apart by view id.
            class OnClickListener implements View.OnClickListener {
                @Override
                public void onClick(View v) {
                    menuButtonClick(v);
                }
            }

            OnClickListener l = new OnClickListener();
            playBtnWrapper.setOnClickListener(l);
            moreBtn.setOnClickListener(l);
            downloadBtn.setOnClickListener(l);
            cellContainer.setOnClickListener(l);
        } else {
            // last one is loadmore
            LoadMoreViewHolder viewHolder = (LoadMoreViewHolder) holder;
            // The footer row draws the current loadMoreState.
            viewHolder.updateState(loadMoreState);
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives 0 items and no footer. Otherwise the count is the list size plus one,
        // so 3 models give 4 items and the footer is at position 3.
        if (modelInfos == null) {
            return 0;
        }
        return modelInfos.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Mirrors getItemCount. With 3 models, position 3 is the footer and positions 0 to 2 are
        // model rows.
        if (modelInfos == null) {
            return VIEW_TYPE_FOOTER;
        } else {
            if (modelInfos.size() == position) {
                return VIEW_TYPE_FOOTER;
            } else {
                return VIEW_TYPE_NORMLA;
            }
        }
    }

    @Override
    public void didDownloadWithUmid(String umid, String path) {
        // Rebinding the row runs the file check in onBindViewHolder again, which now finds the
        // file and swaps the spinner for the play button.
        int index = indexOfUmid(umid);
        notifyItemChanged(index);
    }

    @Override
    public void updateIntensity(float intensity) {
        // Draws only when the player's model is in this list and a checked row is bound. Each
        // value is appended to that row's waveform.
        ModelInfo modelInfo = ModelPlayer.getInstance().getModelInfo();
        if (modelInfo == null) {
            return;
        }
        String modelId = modelInfo.modelId;
        int index = getIndexByModelId(modelId);
        if (index != -1) {
            if (currentViewHolder != null) {
                CellModelView cellModelView = currentViewHolder.cellModelView;
                cellModelView.addValue(intensity);
            }
        }
    }

    @Override
    public void updateTime(long time) {
        // Shows the countdown in the playing row's duration field instead of the total length.
        ModelInfo modelInfo = ModelPlayer.getInstance().getModelInfo();
        String modelId = modelInfo.modelId;
        int index = getIndexByModelId(modelId);
        if (index != -1) {
            if (currentViewHolder != null) {
                TextView durationTextView = currentViewHolder.durationTextView;
                // Remaining time is duration minus elapsed, floored at zero. For example, duration
                // 30000 and time 12000 give 18000, while time 35000 gives 0 rather than a negative
                // value.
                int duration = (int) Math.max(modelInfo.duration - time, 0L);
                durationTextView.setText(TimeUtil.timeStringByDuration(duration));
            }
        }
    }

    @Override
    public void onTimeReach() {

    }

    @Override
    public void didPlayEnded(ModelInfo modelInfo) {
        // Playback ending restarts the same model, so it loops until it is stopped through a click
        // or didStopPlay.
        ModelPlayer.getInstance().startPlayModelInfo(mContext, modelInfo);
    }

    public void updateList(List<ModelInfo> modelInfos) {
        // The new list replaces the old reference and every row is rebound. The reference is kept,
        // so later changes the caller makes to the list show up without a refresh.
        this.modelInfos = modelInfos;
        this.notifyDataSetChanged();
    }

    public void setCellSelectedListener(CellSelectedListener listener) {
        this.cellSelectedListener = listener;
    }

    /**
     * Linear search that returns the first row whose umid matches, or -1. It needs a non-null list
     * and a non-null umid on every item.
     */
    private int indexOfUmid(String umid) {
        int index = -1;
        for (int i = 0; i < this.modelInfos.size(); i++) {
            ModelInfo modelInfo = this.modelInfos.get(i);
            if (modelInfo.umid.equals(umid)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Same search by modelId, but it returns -1 for a null list instead of throwing.
     */
    private int getIndexByModelId(String modelId) {
        int index = -1;
        if (this.modelInfos == null) {
            return index;
        }
        for (int i = 0; i < this.modelInfos.size(); i++) {
            ModelInfo modelInfo = this.modelInfos.get(i);
            if (modelId.equals(modelInfo.modelId)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * The tag set during binding gives the modelId. A row that is no longer in the list is
     * ignored. The more button opens the popup, and every other view goes to
     * menuButtonClickAtPosition.
     */
    private void menuButtonClick(View view) {
        String modelId = (String) view.getTag();
        int index = getIndexByModelId(modelId);
        if (index == -1) {
            return;
        }
        if (view.getId() == R.id.more_btn) {
            ModelInfo modelInfo = this.modelInfos.get(index);
            moreButtonClick(view, modelInfo);
        } else {
            menuButtonClickAtPosition(index, view.getId());
        }
    }

    private void menuButtonClickAtPosition(int index, int viewId) {
        ModelInfo modelInfo = this.modelInfos.get(index);
        // A play or cell tap toggles playback. With nothing playing it starts this row. Tapping
        // the playing model stops it. Tapping another model stops the current one and starts the
        // new one. The adapter becomes the player's listener first, so the callbacks reach this
        // list.
        if (viewId == R.id.play_btn || viewId == R.id.cell_id) {
            ModelPlayer modelPlayer = ModelPlayer.getInstance();
            modelPlayer.modelPlayerListener = this;

            ModelInfo playerModel = modelPlayer.getModelInfo();
            if (playerModel == null) {
                startPlayAtPosition(index);
            } else {
                if (playerModel.modelId.equals(modelInfo.modelId)) {
                    // same model click, should stop
                    modelInfo.isChecked = false;
                    modelPlayer.stop();
                } else {
                    // should play new model
                    modelPlayer.stop();
                    startPlayAtPosition(index);
                }
            }
        } else if (viewId == R.id.download_btn) {
            // The download button reports a download to the server and updates the local count.
            downloadCount(modelInfo);
        } else if (viewId == R.id.cell_id) {
            if (this.cellSelectedListener != null) {
                this.cellSelectedListener.didSelectedAtIndex(index);
            }
        }
    }

    /**
     * The activity stops any music or model playing, then the row is marked checked and scheduled
     * for rebind. notifyItemChanged only schedules the bind, so currentViewHolder still points to
     * the previous playing row at this point, and its waveform is cleared before the new model
     * starts.
     */
    private void startPlayAtPosition(int index) {
        ((RejoBaseActivity)mContext).stopMusicAndModel();

        ModelInfo modelInfo = this.modelInfos.get(index);
        modelInfo.isChecked = true;
        notifyItemChanged(index);

        if (currentViewHolder != null) {
            currentViewHolder.cellModelView.resetValues();
        }

        ModelPlayer.getInstance().startPlayModelInfo(mContext, modelInfo);
    }

    public void setIsCollectionList(boolean isCollectionList) {
        this.isCollectionList = isCollectionList;
    }

    /**
     * Public hook for when playback stops elsewhere. It clears the waveform and unchecks the
     * model. The rebind shows the thumbnail again, and during that bind currentViewHolder is
     * released.
     */
    public void didStopPlay(String modelId) {
        if (modelInfos != null && modelId != null) {
            int index = getIndexByModelId(modelId);
            if (index != -1) {
                if (currentViewHolder != null) {
                    currentViewHolder.cellModelView.resetValues();
                }
                ModelInfo modelInfo = this.modelInfos.get(index);
                modelInfo.isChecked = false;
                notifyItemChanged(index);
            }
        }
    }

    /**
     * Returns the same list instance the adapter uses, not a copy.
     */
    public List<ModelInfo> getModelInfos() {
        return modelInfos;
    }

    private void resetLoading() {
        ((RejoBaseActivity)mContext).hideLoading();
    }

    private void showLoading() {
        // Casts the context, so the adapter must be built with a RejoBaseActivity.
        RejoBaseActivity activity = (RejoBaseActivity) mContext;
        activity.showLoading(mContext.getResources().getString(R.string.Loading));
    }

    private void showSuccessWithText(int resId) {
        RejoBaseActivity activity = (RejoBaseActivity) mContext;
        activity.showSuccessWithText(activity.getString(resId));
    }

    // 添加下载次数
    private void downloadCount(final ModelInfo modelInfo) {
        // smId - 模型的服务id
        showLoading();
        // The server identifies the model by its smid under the key smId. All three network
        // actions use the same parameter.
        Map<String, String> parmeters = new HashMap<>();
        parmeters.put("smId", modelInfo.smid);
        if (apiModel == null) {
            apiModel = new ApiModel(mContext);
        }
        // In every response handler, a null response shows the time-out toast. A non-success code
        // shows the server message if there is one. Only success changes local state.
        apiModel.downLoadShareModel(parmeters, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                resetLoading();
                if (responseData == null) {
                    Toast.makeText(mContext, R.string.Network_time_out, Toast.LENGTH_SHORT).show();
                } else if (responseData.code != ResponseData.successCode) {
                    if (responseData.message != null) {
                        Toast.makeText(mContext, responseData.message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // On success the count rises by one and the row is rebound. The model is then
                    // updated in the local table named by SystemModelsHelper, or inserted if that
                    // table does not contain it yet.
                    modelInfo.downloadCount++;
                    int index = indexOfUmid(modelInfo.umid);
                    notifyItemChanged(index);

                    String table_name = SystemModelsHelper.getModelTable_Name();
                    ModelDBHelper modelDBHelper = new ModelDBHelper(mContext, table_name);
                    if (modelDBHelper.isContainModel(modelInfo.modelId)) {
                        modelDBHelper.updateModel(modelInfo);
                    } else {
                        modelDBHelper.insert(modelInfo);
                    }
                }
            }
        });
    }

    /**
     * The menu resource depends on isMark, so the popup offers un-collect for a collected model
     * and collect otherwise.
     */
    private void moreButtonClick(View view, final ModelInfo modelInfo) {
        PopupMenu popupMenu = new PopupMenu(mContext, view);
        if (modelInfo.isMark) { // 已经是收藏状态
            popupMenu.getMenuInflater().inflate(R.menu.menu_communit_model2, popupMenu.getMenu());
        } else {
            popupMenu.getMenuInflater().inflate(R.menu.menu_communit_model, popupMenu.getMenu());
        }
        popupMenu.getMenu();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.model_collect) {
                    // collect Model
                    collectModelInfo(modelInfo);
                } else if (item.getItemId() == R.id.model_cancel_collect) {
                    // cancel collection
                    cancelCollectModelInfo(modelInfo);
                } else if (item.getItemId() == R.id.model_share) {
                    // share model

                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
                    // Sharing is handed off as a local broadcast carrying the model, for whatever
                    // receiver is registered for this action.
                    Intent intent = new Intent("kPickerFriendNotification");
                    intent.putExtra("model", modelInfo);
                    localBroadcastManager.sendBroadcast(intent);
                }
                // Returning false reports the item as not consumed here.
                return false;
            }
        });
        popupMenu.show();

    }

    /**
     * On success the model is marked, its row rebound, and an add broadcast sent with both the
     * model and its id before the success hint.
     */
    private void collectModelInfo(final ModelInfo modelInfo) {
        showLoading();

        // smId - 模型的服务id
        Map<String, String> parmeters = new HashMap<>();
        parmeters.put("smId", modelInfo.smid);
        if (apiModel == null) {
            apiModel = new ApiModel(mContext);
        }
        apiModel.modelAddToCollection(parmeters, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                resetLoading();
                if (responseData == null) {
                    Toast.makeText(mContext, R.string.Network_time_out, Toast.LENGTH_SHORT).show();
                } else if (responseData.code != ResponseData.successCode) {
                    if (responseData.message != null) {
                        Toast.makeText(mContext, responseData.message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    modelInfo.isMark = true;
                    final int index = indexOfUmid(modelInfo.umid);
                    notifyItemChanged(index);

                    // send notification
                    sendAddBroadcast(modelInfo);

                    // show hint
                    showSuccessWithText(R.string.Collect_done);
                }
            }
        });
    }

    /**
     * On success in a collection list, the row is removed from the shared list and a cancel
     * broadcast is sent with the modelId. In other lists only isMark is cleared and the row is
     * rebound.
     */
    private void cancelCollectModelInfo(final ModelInfo modelInfo) {
        showLoading();

        // smId - 模型的服务id
        Map<String, String> parmeters = new HashMap<>();
        parmeters.put("smId", modelInfo.smid);
        if (apiModel == null) {
            apiModel = new ApiModel(mContext);
        }
        apiModel.modelRemoveCollection(parmeters, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                resetLoading();
                if (responseData == null) {
                    Toast.makeText(mContext, R.string.Network_time_out, Toast.LENGTH_SHORT).show();
                } else if (responseData.code != ResponseData.successCode) {
                    if (responseData.message != null) {
                        Toast.makeText(mContext, responseData.message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (isCollectionList) {
                        int index = indexOfUmid(modelInfo.umid);
                        modelInfos.remove(index);
                        notifyItemRemoved(index);
                        // send notification
                        sendCancelBroadcast(modelInfo.modelId);
                    } else {
                        modelInfo.isMark = false;
                        final int index = indexOfUmid(modelInfo.umid);
                        notifyItemChanged(index);
                    }

                    showSuccessWithText(R.string.Cancel_collect_done);
                }
            }
        });
    }

    /**
     * Local broadcast only, so receivers must be registered with LocalBroadcastManager in the same
     * process.
     */
    private void sendCancelBroadcast(String modelId) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        Intent intent = new Intent("kCancelCollectModelNotification");
        intent.putExtra("modelId", modelId);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the full model and its id, so receivers can add the model without looking it up.
     */
    private void sendAddBroadcast(ModelInfo modelInfo) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        Intent intent = new Intent("kAddCollectModelNotification");
        intent.putExtra("modelInfo", modelInfo);
        intent.putExtra("modelId", modelInfo.modelId);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Clears isMark for a model un-collected elsewhere. No rebind is requested here, so the row's
     * view changes only when it is next bound.
     */
    public void modelCancelCollectForModelId(String modelId) {
        int index = getIndexByModelId(modelId);
        if (index != -1) {
            ModelInfo modelInfo = modelInfos.get(index);
            modelInfo.isMark = false;
        }
    }

    /**
     * The footer is always the last item. For example, 5 models give 6 items and the footer at
     * index 5. With a null list the count is 0, so the method returns before storing the state.
     */
    public void updateLoadMoreState(LoadMoreViewHolder.LoadMoreState state) {
        int itemCount = getItemCount();
        if (itemCount <= 0) {
            return;
        }
        this.loadMoreState = state;
        this.notifyItemChanged(itemCount - 1);
    }
}
