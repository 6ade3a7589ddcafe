/*
 * Drives a RecyclerView of the user's saved models, with one row per ModelInfo plus one trailing
 * footer row. Each row shows either a static thumbnail of the model's intensities or, for the
 * checked row, a live CellModelView that the ModelPlayer singleton fills through the listener
 * callbacks here. Clicks are routed by the modelId stored in each button's tag. They start or stop
 * playback, move a model to the top, delete it from the database and the list, pick it, or upload
 * and share it. updateList must supply the list before rows appear, and setModelsType must be
 * called before rows are created to affect button visibility.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.Apis.ApiCommon;
import com.ixvenia.rejoapplication.Apis.ApiModel;
import com.ixvenia.rejoapplication.Apis.ResponseData;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.CellModelView;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.ThumbModelView;
import com.ixvenia.rejoapplication.DBHelper.ModelDBHelper;
import com.ixvenia.rejoapplication.DBHelper.ModelDataHelper;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.Interfaces.CellSelectedListener;
import com.ixvenia.rejoapplication.Interfaces.HttpRequestListener;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.RejoBaseActivity;
import com.ixvenia.rejoapplication.Tools.FileUtil;
import com.ixvenia.rejoapplication.Tools.ModelConfig;
import com.ixvenia.rejoapplication.Tools.ModelPlayer;
import com.ixvenia.rejoapplication.Tools.RejoEnum;
import com.ixvenia.rejoapplication.Tools.SystemModelsHelper;
import com.ixvenia.rejoapplication.Tools.TimeUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyModelListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ModelPlayer.OnModelPlayerListener{

    /**
     * Set while binding the checked row. Player callbacks draw into this holder and reset it, so
     * it follows the last bind, not the position, and is cleared when that holder is bound to an
     * unchecked row.
     */
    ViewHolder currentViewHolder;

    private List<ModelInfo> modelInfos;
    RejoEnum.ModelSourceType modelSourceType;

    private Context mContext;
    /**
     * Read once in the constructor, so it fixes both the row layout and the button tint for the
     * adapter's whole life.
     */
    private boolean isMaleDevice;
    private CellSelectedListener cellSelectedListener;

    ApiCommon apiCommon;
    ApiModel apiModel;

    /**
     * The context is also cast to RejoBaseActivity for loading and success messages, so it must be
     * that activity.
     */
    public MyModelListAdapter(Context context){
        super();
        mContext = context;
        isMaleDevice = SettingManager.IsMaleDevice();

    }

    static final int VIEW_TYPE_NORMLA = 0;
    static final int VIEW_TYPE_FOOTER = 1;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // RecyclerView.ViewHolder is abstract, so the footer uses an empty anonymous subclass
        // around the view_empty layout; it is never bound.
        if(viewType == VIEW_TYPE_FOOTER){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_empty, parent, false);
            RecyclerView.ViewHolder emptyViewHolder = new RecyclerView.ViewHolder(view) {
            };

            return emptyViewHolder;
        }

        ViewHolder holder = null;

        if (isMaleDevice) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_my_model_male, parent, false);
            holder = new ViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_my_model, parent, false);
            holder = new ViewHolder(view);
        }

        // Button visibility is decided only when a holder is created, so recycled holders keep it;
        // changing isPickingModels or the source type later does not update existing rows.
        if (ModelConfig.getInstance().isPickingModels) {
            holder.sortBtn.setVisibility(View.INVISIBLE);
            holder.deleteBtn.setVisibility(View.INVISIBLE);
            holder.shareBtn.setVisibility(View.INVISIBLE);
        }else if(modelSourceType == RejoEnum.ModelSourceType.ModelSourceTypeJindian){
            holder.sortBtn.setVisibility(View.INVISIBLE);
            holder.deleteBtn.setVisibility(View.INVISIBLE);
            holder.shareBtn.setVisibility(View.INVISIBLE);
        } else {
            holder.sortBtn.setVisibility(View.VISIBLE);
            holder.deleteBtn.setVisibility(View.VISIBLE);
            holder.shareBtn.setVisibility(View.VISIBLE);

            if (isMaleDevice) {
                holder.sortBtn.setColorFilter(Color.WHITE);
                holder.deleteBtn.setColorFilter(Color.WHITE);
                holder.shareBtn.setColorFilter(Color.WHITE);
            }
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {

        // The footer sits at position size, so this guard skips binding for it.
        if(position < modelInfos.size()) {
            final ViewHolder holder = (ViewHolder) viewHolder;
            // Every row gets the same fixed device label, whatever the model.
            holder.deviceNameTextView.setText("跳蛋");
            ModelInfo info = modelInfos.get(position);

            holder.nameTextView.setText(info.name);

            holder.durationTextView.setText(TimeUtil.timeStringByDuration(info.duration));

            // Only a checked row shows the live view and the pause icon, and it becomes the holder
            // that player callbacks draw into.
            if (info.isChecked == true) {
                holder.thumbModelView.setVisibility(View.INVISIBLE);
                holder.cellModelView.setVisibility(View.VISIBLE);
                currentViewHolder = holder;
                if (isMaleDevice) {
                    holder.playBtn.setImageResource(R.mipmap.player_small_pause_male);
                } else {
                    holder.playBtn.setImageResource(R.mipmap.player_small_pause);
                }
            } else {
                holder.thumbModelView.setVisibility(View.VISIBLE);
                holder.cellModelView.setVisibility(View.INVISIBLE);
                // A recycled holder that was the live one must be released, or callbacks would
                // draw another model's data into an unrelated row.
                if (currentViewHolder == holder) {
                    currentViewHolder = null;
                }

                String fileName = info.fileName;
                // Reads the model's file on each bind and gives the thumbnail the intensities
                // starting at index 0, with 80 as the second argument.
                ModelDataHelper modelDataHelper = new ModelDataHelper(mContext, fileName);

                List<String> intensities = modelDataHelper.getIntensitiesFromIndex(0, 80);
                holder.thumbModelView.setIntensityies(intensities);
                if (isMaleDevice) {
                    holder.playBtn.setImageResource(R.mipmap.player_small_play_male);
                } else {
                    holder.playBtn.setImageResource(R.mipmap.player_small_play);
                }
            }


            // Tags carry the modelId rather than the position, so a click finds the model's
            // current index even after swaps or deletions have shifted rows that were bound
            // earlier.
            holder.sortBtn.setTag(info.modelId);
            holder.playBtn.setTag(info.modelId);
            holder.deleteBtn.setTag(info.modelId);
            holder.shareBtn.setTag(info.modelId);
            holder.cellContainer.setTag(info.modelId);

            final MyModelListAdapter weakSelf = this;
            // A single listener serves all five views; menuButtonClickAtPosition tells them apart
            // by view id.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    weakSelf.menuButtonClick(v);
                }
            };

            holder.playBtn.setOnClickListener(clickListener);
            holder.sortBtn.setOnClickListener(clickListener);
            holder.deleteBtn.setOnClickListener(clickListener);
            holder.shareBtn.setOnClickListener(clickListener);
            holder.cellContainer.setOnClickListener(clickListener);

        }

    }

    @Override
    public int getItemCount() {
        // When the list is non-null, one extra slot is counted for the footer, e.g. 3 models give
        // 4 items. A null list gives 0 items.
        return modelInfos == null? 0: modelInfos.size()+1;
    }

    @Override
    public int getItemViewType(int position) {
        if(modelInfos == null){
            return VIEW_TYPE_FOOTER;
        }

        // The position just past the last model, e.g. 3 when there are 3 models, is the footer.
        if(modelInfos.size() == position){
            return VIEW_TYPE_FOOTER;
        }
        return VIEW_TYPE_NORMLA;
    }

    public void updateList(List<ModelInfo> modelInfos){
        this.modelInfos = modelInfos;
        this.notifyDataSetChanged();
    }

    public void setCellSelectedListener(CellSelectedListener cellSelectedListener) {
        this.cellSelectedListener = cellSelectedListener;
    }

    /************************* ModelPlayerListener *************************/

    @Override
    public void updateIntensity(float intensity) {

        // A playing model that is not in this list gives -1, and nothing is drawn.
        String modelId =  ModelPlayer.getInstance().getModelInfo().modelId;
        int index = getIndexByModelId(modelId);

        if(index != -1 && currentViewHolder != null){
            currentViewHolder.cellModelView.addValue(intensity);
        }
    }

    @Override
    public void updateTime(long time) {

        ModelInfo modelInfo =  ModelPlayer.getInstance().getModelInfo();

        int index = getIndexByModelId(modelInfo.modelId);

        if(index != -1 && currentViewHolder != null){

            // Shows the time remaining, clamped at zero: duration 60 and time 15 show 45, and time
            // 70 shows 0.
            long restTime = Math.max(modelInfo.duration-time,0);
            currentViewHolder.durationTextView.setText(TimeUtil.timeStringByDuration((int)restTime));
        }
    }

    @Override
    public void onTimeReach() {

    }

    @Override
    public void didPlayEnded(ModelInfo info) {
        // When playback ends, the same model starts again, so it loops until stopped.
        ModelPlayer.getInstance().startPlayModelInfo(mContext, info);
    }

    /*************************************************************************/

    private int getIndexByModelId(String modelId){

        // Linear scan that returns the first match, or -1 if no model has this id.
        for(int i=0; i<modelInfos.size(); i++){

            if(modelId.equals(modelInfos.get(i).modelId)){
                return i;
            }
        }

        return -1;
    }

    private void menuButtonClick(View view){

        String modelId = (String)view.getTag();
        int index = getIndexByModelId(modelId);
        // The tagged model may no longer be in the list, e.g. after a delete; the click is then
        // ignored.
        if(index == -1){
            return;
        }

        menuButtonClickAtPosition(index, view.getId());
    }

    private void menuButtonClickAtPosition(int position, int btn_id) {

        ModelInfo modelInfo = modelInfos.get(position);

        if (btn_id == R.id.play_btn) {

            this.playPauseButtonClicked(modelInfo, position);

        } else if (btn_id == R.id.sort_btn) {
            // Swaps the model with the first row rather than shifting the others: in [A, B, C],
            // sorting C gives [C, B, A]. Row 0 needs nothing.
            if (position > 0) {
                Collections.swap(modelInfos, position, 0);
                notifyItemChanged(0);
                notifyItemChanged(position);
            }
        } else if (btn_id == R.id.delete_btn) {

            // Deletes the database row first and then the in-memory entry. notifyItemRemoved
            // shifts the later rows and the footer up by one.
            ModelDBHelper modelDBHelper = new ModelDBHelper(mContext, SystemModelsHelper.getModelTable_Name());
            modelDBHelper.deleteModel(modelInfo.modelId);

            modelInfos.remove(position);
            this.notifyItemRemoved(position);
        } else if (btn_id == R.id.cell_id) {
            // In picking mode, a cell tap reports the index to the listener instead of playing.
            if(ModelConfig.getInstance().isPickingModels){
                if(this.cellSelectedListener !=null){
                    this.cellSelectedListener.didSelectedAtIndex(position);
                }
            }else{
                this.playPauseButtonClicked(modelInfo, position);
            }

        } else if (btn_id == R.id.share_btn) {
            submitModel(modelInfo);
        }
    }

    private void playPauseButtonClicked(ModelInfo modelInfo, int position){

        ModelPlayer player = ModelPlayer.getInstance();
        // Registers this adapter for player callbacks on each click, so progress goes to whichever
        // adapter was used last.
        player.modelPlayerListener = this;

        ModelInfo playingModelInfo = player.getModelInfo();

        // There are three cases: nothing loaded starts this model, the same model is stopped and
        // unchecked, and a different model stops the current one before this one starts.
        if(playingModelInfo == null) {
            this.startPlayAtPosition(position);
        }else if(playingModelInfo.modelId.equals(modelInfo.modelId)){
            modelInfo.isChecked = false;
            player.stop();
        }else {
            player.stop();
            this.startPlayAtPosition(position);
        }
    }

    private void startPlayAtPosition(int position){
        ModelInfo modelInfo = modelInfos.get(position);
        modelInfo.isChecked = true;
        // The rebind is deferred to a later layout pass. So the reset below still clears the
        // holder that was live before, if any, before new values arrive.
        notifyItemChanged(position);

        if(currentViewHolder != null){
            currentViewHolder.cellModelView.resetValues();
        }

        ModelPlayer.getInstance().startPlayModelInfo(mContext, modelInfo);

    }

    public void setModelsType(RejoEnum.ModelSourceType sourceType){
        modelSourceType = sourceType;
    }

    /**
     * Called from outside when playback stops. It clears the live drawing and unchecks the row,
     * and the rebind swaps it back to a thumbnail. Ids not in this list are ignored.
     */
    public void didStopPlay(String modelId){
        ModelInfo modelInfo = null;
        int index = getIndexByModelId(modelId);
        if(index != -1){
            if(currentViewHolder != null){
                currentViewHolder.cellModelView.resetValues();
            }
            modelInfo = modelInfos.get(index);
            modelInfo.isChecked = false;
            notifyItemChanged(index);
        }
    }

    public List<ModelInfo> getModelInfos(){
        return this.modelInfos;
    }

    private void resetLoading(){
        RejoBaseActivity baseActivity = (RejoBaseActivity)mContext;
        baseActivity.hideLoading();
    }

    private void showLoading(){
        RejoBaseActivity baseActivity = (RejoBaseActivity)mContext;
        baseActivity.showLoading(mContext.getResources().getString(R.string.Loading));
    }

    private void showSuccessWithText(int stringID){
        RejoBaseActivity baseActivity = (RejoBaseActivity)mContext;
        baseActivity.showSuccessWithText(baseActivity.getString(stringID));
    }

    private RejoBaseActivity getBaseActivity(){
        return (RejoBaseActivity)mContext;
    }

    private void submitModel(ModelInfo info){

        Map<String, String> params = new HashMap<>();
        // The duration is sent as its decimal string, e.g. 90 becomes "90".
        params.put("modelLength", info.duration+"");
        params.put("modelName", info.name);

        String path = FileUtil.getFilePath(mContext, info.fileName);

        // ApiCommon is created on first share and reused afterwards.
        if(apiCommon == null){
            apiCommon = new ApiCommon(mContext);
        }

        getBaseActivity().showLoading(mContext.getString(R.string.Please_waitting));

        apiCommon.uploadFileWithParameter(path, params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData data) {


                // A null response is treated as a network timeout.
                if(data == null){
                    resetLoading();
                    Toast.makeText(mContext, R.string.Network_time_out, Toast.LENGTH_SHORT).show();

                }else if(data.code != ResponseData.successCode){
                    // On failure the loading indicator is hidden; a toast appears only when the
                    // server sent a message.
                    resetLoading();

                    if(data.message !=null){
                        Toast.makeText(mContext, data.message, Toast.LENGTH_SHORT).show();
                    }
                }else {
                    // On success the loading indicator stays up and the returned id is handed to
                    // share, which shows loading again and hides it when its own request answers.
                    String umid = (String)data.data;

                    share(umid);
                }

            }
        });
    }

    private void share(String umid){
        showLoading();

        // Shares anonymously, using the id returned by the upload and a fixed content string.
        Map<String, String> params = new HashMap<>();
        params.put("content", "123456");
        params.put("umid", umid);
        params.put("isAnonymous", "1");

        if(apiModel == null){
            apiModel = new ApiModel(mContext);
        }

        apiModel.shareModel(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData data) {

                // The loading indicator is hidden first, so every outcome below leaves it closed.
                resetLoading();

                if(data == null){

                    Toast.makeText(mContext, R.string.Network_time_out, Toast.LENGTH_SHORT).show();
                    return;
                }

                if(data.code != ResponseData.successCode){
                    if(data.message != null){
                        Toast.makeText(mContext, data.message, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                showSuccessWithText(R.string.Share_success);
            }
        });
    }

    /**
     * Caches the views of one model row. Both row layouts must provide all these ids, because
     * onCreateViewHolder and onBindViewHolder use every field without null checks.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView deviceNameTextView;
        public TextView nameTextView;
        public TextView durationTextView;
        public ThumbModelView thumbModelView;
        public CellModelView cellModelView;
        public ImageView playBtn, sortBtn, deleteBtn, shareBtn;
        public View cellContainer;

        public ViewHolder(View itemView) {
            super(itemView);

            deviceNameTextView = (TextView) itemView.findViewById(R.id.device_name);
            nameTextView = (TextView) itemView.findViewById(R.id.model_name);
            durationTextView = (TextView) itemView.findViewById(R.id.model_duration);
            thumbModelView = (ThumbModelView) itemView.findViewById(R.id.thumb_view);
            cellModelView = (CellModelView) itemView.findViewById(R.id.model_display_view);
            playBtn = (ImageView) itemView.findViewById(R.id.play_btn);
            sortBtn = (ImageView) itemView.findViewById(R.id.sort_btn);
            deleteBtn = (ImageView) itemView.findViewById(R.id.delete_btn);
            shareBtn = (ImageView) itemView.findViewById(R.id.share_btn);
            cellContainer = itemView.findViewById(R.id.cell_id);

        }
    }

}
