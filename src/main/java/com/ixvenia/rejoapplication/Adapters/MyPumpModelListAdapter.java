/*
 * Shows a list of pump models in a RecyclerView with one extra empty footer row, and lets each row
 * play or stop its model, delete it, rename it, share it or pick it. Every clickable view in a row
 * carries the model id as its tag, so a shared click handler finds the current index by id and
 * dispatches on the view id. Playback goes through the ModelPlayer singleton, which calls back
 * into this adapter to update the remaining time on the row in currentViewHolder and to loop the
 * model when it ends. Renames go through a NameInputDialog whose text comes back to didOutputText
 * for the row saved in selectedPosition. Sharing first uploads the model file and then shares
 * using the id returned by the upload.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.Apis.ApiCommon;
import com.ixvenia.rejoapplication.Apis.ApiModel;
import com.ixvenia.rejoapplication.Apis.ResponseData;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.CellPumpModelView;
import com.ixvenia.rejoapplication.DBHelper.ModelDBHelper;
import com.ixvenia.rejoapplication.DBHelper.ModelDataHelper;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.Dialog.NameInputDialog;
import com.ixvenia.rejoapplication.Enums.RecognizeType;
import com.ixvenia.rejoapplication.Interfaces.CellSelectedListener;
import com.ixvenia.rejoapplication.Interfaces.HttpRequestListener;
import com.ixvenia.rejoapplication.Interfaces.TextOutputListener;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.RejoBaseActivity;
import com.ixvenia.rejoapplication.Speech.SpeechRecognizeManager;
import com.ixvenia.rejoapplication.Tools.CommonUtil;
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

public class MyPumpModelListAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ModelPlayer.OnModelPlayerListener, CellPumpModelView.CellPumpModelViewListener, TextOutputListener


{
    /**
     * Row view types: the footer type is used only for the extra row after the last model.
     */
    static final int VIEW_TYPE_NORMLA = 0;
    static final int VIEW_TYPE_FOOTER = 1;

    /**
     * Stays null until updateList is called, and then holds the caller's list itself rather than a
     * copy. Its items are changed in place when rows are reordered, removed or renamed.
     */
    private List<ModelInfo> modelInfos;
    private Context mContext;

    private int currentPosition = 0;
    private int selectedPosition = 0;
    private CellSelectedListener cellSelectedListener;
    /**
     * Read when each row view is created. It decides whether that row's delete button is shown.
     */
    public RejoEnum.ModelSourceType  modelSourceType;

    /**
     * The holder most recently bound for a checked (playing) model. Player callbacks update its
     * time label and animation only when its position matches the playing model's index.
     */
    private ViewHolder currentViewHolder;
    /**
     * A row index whose cell animation should start on its next bind, or -1 for none.
     * onBindViewHolder clears it once the animation has been started.
     */
    private int pendingStartPosition = -1;
    private ApiModel apiModel;
    private ApiCommon apiCommon;
    private boolean isMaleDevice;

    /**
     * Reads the device setting once, so the male or default play and pause icons stay fixed for
     * this adapter's lifetime.
     */
    public MyPumpModelListAdapter(Context context) {
        super();
        this.mContext = context;
        this.isMaleDevice = SettingManager.IsMaleDevice();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView.ViewHolder is abstract, so the footer gets an empty anonymous subclass
        // wrapping the empty layout.
        if (viewType == VIEW_TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_empty, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_my_pump_model, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        RejoEnum.ModelSourceType modelSourceType = this.modelSourceType;
        // The delete button is only offered for created models. INVISIBLE rather than GONE keeps
        // its space, so rows keep the same layout. Holders are recycled, so this is set at
        // creation from the source type current then.
        if (modelSourceType == RejoEnum.ModelSourceType.ModelSourceTypeCreated) {
            viewHolder.deleteBtn.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.deleteBtn.setVisibility(View.INVISIBLE);
        }

        return viewHolder;
    }


    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        // Skips the footer row, whose index equals the list size, because its holder is not a
        // ViewHolder and the cast below would fail.
        if (position >= this.modelInfos.size()) {
            return;
        }

        ViewHolder viewHolder = (ViewHolder) holder;
        TextView deviceNameTextView = viewHolder.deviceNameTextView;
        TextView nameTextView = viewHolder.nameTextView;
        TextView durationTextView = viewHolder.durationTextView;
        CellPumpModelView cellModelView = viewHolder.cellModelView;
        ImageView playBtn = viewHolder.playBtn;
        ImageView deleteBtn = viewHolder.deleteBtn;
        ImageView editBtn = viewHolder.editBtn;
        View cellContainer = viewHolder.cellContainer;


        ModelInfo modelInfo = this.modelInfos.get(position);

        // Every row shows the same literal device name.
        deviceNameTextView.setText("\u8df3\u86cb");
        nameTextView.setText(modelInfo.name);

        durationTextView.setText(TimeUtil.timeStringByDuration(modelInfo.duration));

        // Intensity points are loaded once from the model's own table, named by its fileName, and
        // kept on the ModelInfo so later binds of the same row skip the database.
        if (modelInfo.allPoints == null) {
            String modelTableName = modelInfo.fileName;
            ModelDataHelper modelDataHelper = new ModelDataHelper(mContext, modelTableName);
            modelInfo.allPoints = modelDataHelper.getAllIntensities();
        }

        int shapeType = modelInfo.shapeType;
        cellModelView.setShapeType(shapeType);
        cellModelView.setIntensityies(modelInfo.allPoints);
        // Created models always use their local thumbnail path. Other models use the local path
        // when it is non-empty and otherwise fall back to the bundled resource thumbnail.
        if (modelInfo.type == RejoEnum.ModelSourceType.ModelSourceTypeCreated) {
            cellModelView.setThumbPath(modelInfo.localThumbPath);
        } else {
            if (! TextUtils.isEmpty(modelInfo.localThumbPath)) {
                cellModelView.setThumbPath(modelInfo.localThumbPath);
            }
            else {
                cellModelView.setThumbResId(modelInfo.getResThumbId());
            }
        }

        cellModelView.listener = this;

        // Records the index this holder now shows. Player callbacks compare it with the playing
        // model's index.
        viewHolder.setPosition(position);

        // play button shows pause while the model is playing
        if (modelInfo.isChecked) {
            this.currentViewHolder = viewHolder;
            if (this.pendingStartPosition == position) {
                this.pendingStartPosition = -1;
                cellModelView.startPlay();
            }
            if (this.isMaleDevice) {
                playBtn.setImageResource(R.mipmap.player_small_pause_male);
            }
            else {
                playBtn.setImageResource(R.mipmap.player_small_pause);
            }
        }
        else {
            if (this.isMaleDevice) {
                playBtn.setImageResource(R.mipmap.player_small_play_male);
            }
            else {
                playBtn.setImageResource(R.mipmap.player_small_play);
            }
        }

        // Tags carry the model id rather than the position, so clicks still resolve to the right
        // item after swaps or removals change the indices.
        playBtn.setTag(modelInfo.modelId);
        deleteBtn.setTag(modelInfo.modelId);
        editBtn.setTag(modelInfo.modelId);
        viewHolder.shareBtn.setTag(modelInfo.modelId);
        cellContainer.setTag(modelInfo.modelId);

        // One listener serves all five views. menuButtonClickAtPosition tells them apart by view
        // id.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuButtonClick(view);
            }
        };

        playBtn.setOnClickListener(clickListener);
        deleteBtn.setOnClickListener(clickListener);
        editBtn.setOnClickListener(clickListener);
        viewHolder.shareBtn.setOnClickListener(clickListener);
        cellContainer.setOnClickListener(clickListener);
    }

    @Override
    public int getItemCount() {
        // One more than the model count for the footer. For example, 3 models give 4 rows and
        // position 3 is the footer. A null list gives no rows.
        return this.modelInfos == null ? 0 : this.modelInfos.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (this.modelInfos == null)
            return VIEW_TYPE_FOOTER;
        // The position just past the last model is the footer.
        if (this.modelInfos.size() == position) {
            return VIEW_TYPE_FOOTER;
        }

        return VIEW_TYPE_NORMLA;
    }

    /**
     * Caches the row's child views. position is the index of the last bind and is adjusted by the
     * delete path.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder  {
        public TextView deviceNameTextView;
        public TextView nameTextView;
        public TextView durationTextView;
        public CellPumpModelView cellModelView;
        public ImageView playBtn;
        public ImageView deleteBtn;
        public ImageView editBtn;
        public ImageView shareBtn;
        public View cellContainer;
        public int position;

        public ViewHolder(View itemView) {
            super(itemView);
            this.deviceNameTextView = itemView.findViewById(R.id.device_name);
            this.nameTextView = itemView.findViewById(R.id.model_name);
            this.durationTextView = itemView.findViewById(R.id.model_duration);
            this.cellModelView = itemView.findViewById(R.id.model_display_view);
            this.playBtn = itemView.findViewById(R.id.play_btn);
            this.deleteBtn = itemView.findViewById(R.id.delete_btn);
            this.editBtn = itemView.findViewById(R.id.edit_btn);
            this.shareBtn = itemView.findViewById(R.id.share_btn);
            this.cellContainer = itemView.findViewById(R.id.cell_id);

        }

        public void setPosition(int position) {
            this.position = position;
        }
    }


    /**
     * ModelPlayerListener
     */
    @Override
    public void updateTime(long duration) {

        // Shows time remaining, not elapsed: the model duration minus the reported duration,
        // clamped at zero. For example, 30 and 12 display 18, and 30 and 35 display 0.
        ModelInfo modelInfo = ModelPlayer.getInstance().getModelInfo();
        int position = getIndexByModelId(modelInfo.modelId);

        // Nothing is updated when the playing model is not in this list or no checked row has been
        // bound.
        if (position == -1 || this.currentViewHolder == null) {
            return;
        }

        String timeString = TimeUtil.timeStringByDuration((int) Math.max(modelInfo.duration - duration, 0L));
        this.currentViewHolder.durationTextView.setText(timeString);
    }

    @Override
    public void updateIntensity(float value) {

    }

    @Override
    public void didPlayEnded(ModelInfo modelInfo) {
        // Starts the same model again when it ends, so playback loops until it is stopped.
        ModelPlayer.getInstance().startPlayModelInfo(this.mContext, modelInfo);
    }

    @Override
    public void onTimeReach() {
        ModelPlayer player  = ModelPlayer.getInstance();
        ModelInfo modelInfo = player.getModelInfo();
        int currentPosition = getIndexByModelId(modelInfo.modelId);
        // Only forwards the event when the current holder still shows the playing model's row.
        if (this.currentViewHolder != null && currentPosition == this.currentViewHolder.position) {
            this.currentViewHolder.cellModelView.timeReach();
        }
    }

    @Override
    public void onPumpUpdateTime(long duration) {
        ModelPlayer player  = ModelPlayer.getInstance();
        ModelInfo modelInfo = player.getModelInfo();
        int currentPosition = getIndexByModelId(modelInfo.modelId);
        if (this.currentViewHolder != null && currentPosition == this.currentViewHolder.position) {
            // The cast truncates toward zero, and the result is clamped so the label never shows a
            // negative time.
            String timeString = TimeUtil.timeStringByDuration(Math.max((int) (modelInfo.duration * 8 - duration * 0.001), 0));
            this.currentViewHolder.durationTextView.setText(timeString);
        }
    }

    /**
     * When the pump cycle ends, the row animation is stopped, the pump timer is set up again and
     * the same model is restarted. This is the same order that startPlayAtPosition uses.
     */
    @Override
    public void onPumpPlayEnd() {
        if (this.currentViewHolder != null) {
            this.currentViewHolder.cellModelView.stopPlay();
        }

        ModelPlayer player  = ModelPlayer.getInstance();
        ModelInfo modelInfo = player.getModelInfo();
        player.setupPumpTimer();
        player.startPlayModelInfo(mContext, modelInfo);
    }



    /**
     * Gives each model a random shape type between 1 and 2 from CommonUtil. The shape is therefore
     * chosen afresh whenever the list is replaced, not stored with the model.
     */
    public void updateList(List<ModelInfo> modelInfos) {

        for (int i = 0; i < modelInfos.size(); i ++) {
            int shapeType = CommonUtil.getRandomNumber(1, 2);
            modelInfos.get(i).shapeType = shapeType;
        }
        this.modelInfos = modelInfos;
        notifyDataSetChanged();
    }

    public void setCellSelectedListener(CellSelectedListener listener) {
        this.cellSelectedListener = listener;
    }

    /**
     * Linear scan that returns the first index whose model id matches, or -1 when the list is null
     * or has no match. modelId must be non-null because equals is called on it.
     */
    private int getIndexByModelId(String modelId) {
        if (this.modelInfos == null)
            return -1;

        int index = -1;
        int i = 0;
        for (i = 0; i < this.modelInfos.size(); i ++) {
            ModelInfo modelInfo = this.modelInfos.get(i);
            if (modelId.equals(modelInfo.modelId)) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Clicks whose model id is no longer in the list are ignored.
     */
    private void menuButtonClick(View button) {
        String modelId = (String) button.getTag();
        int position = getIndexByModelId(modelId);
        if (position == -1) {
            return;
        }
        int id = button.getId();
        menuButtonClickAtPosition(position, id);
    }

    private void menuButtonClickAtPosition(int position, int id) {
        ModelInfo modelInfo = this.modelInfos.get(position);
        if (id == R.id.play_btn) {
            playPauseButtonClicked(modelInfo, position);
        }
        else if (id == R.id.sort_btn) {
            // Moves the tapped model to the top by swapping it with the first item. For example,
            // tapping row 3 puts it at 0 and the old first item at 3, and only those two rows are
            // rebound. Row 0 itself does nothing.
            if (position > 0) {
                Collections.swap(this.modelInfos, position, 0);
                notifyItemChanged(0);
                notifyItemChanged(position);
            }
        }
        else if (id == R.id.delete_btn) {
            // The model is deleted from the system model table before it is removed from the list
            // and the row is animated out.
            String tableName = SystemModelsHelper.getModelTable_Name();
            ModelDBHelper modelDBHelper = new ModelDBHelper(mContext, tableName);
            modelDBHelper.deleteModel(modelInfo.modelId);

            this.modelInfos.remove(position);
            // The rows after the removed one shift up by one, so a playing holder below it keeps
            // matching its model. For example, if row 5 is playing and row 2 is deleted, it
            // becomes 4.
            if (this.currentViewHolder != null && this.currentViewHolder.position > position) {
                this.currentViewHolder.position--;
            }
            notifyItemRemoved(position);
        }
        else if (id == R.id.cell_id) {

            ModelConfig modelConfig = ModelConfig.getInstance();
            // While models are being picked, a tap on the row reports the index to the listener
            // instead of playing it.
            if (modelConfig.isPickingModels) {
                if (this.cellSelectedListener != null) {
                    cellSelectedListener.didSelectedAtIndex(position);
                }
            }
            else {
                playPauseButtonClicked(modelInfo, position);
            }
        }
        else if (id == R.id.share_btn) {
            submitModel(modelInfo);
        }
        else if (id == R.id.edit_btn) {
            // Saved so that didOutputText knows which row the dialog's text belongs to.
            this.selectedPosition = position;
            editName(modelInfo);
        }
    }

    private void playPauseButtonClicked(ModelInfo modelInfo, int position) {
        ModelPlayer modelPlayer = ModelPlayer.getInstance();
        // Registers this adapter for player callbacks before any start or stop.
        modelPlayer.modelPlayerListener = this;
        ModelInfo playerModelInfo = modelPlayer.getModelInfo();
        if (playerModelInfo == null) {
            startPlayAtPosition(position);
        }
        else {
            // Tapping the model that is already loaded unchecks it and stops the player. Tapping a
            // different model stops the old one first and then starts the new one.
            boolean result = playerModelInfo.modelId.equals(modelInfo.modelId);
            if (result) {
                modelInfo.isChecked = false;
                modelPlayer.stop();
            }
            else {
                modelPlayer.stop();
                startPlayAtPosition(position);
            }
        }
    }

    private void startPlayAtPosition(int position) {
        ModelInfo modelInfo = this.modelInfos.get(position);
        // isChecked is set before notifyItemChanged so the rebind shows the pause icon and starts
        // the animation on the row's own holder.
        modelInfo.isChecked = true;
        // Consumed in onBindViewHolder during the rebind that notifyItemChanged triggers.
        this.pendingStartPosition = position;
        notifyItemChanged(position);
        ModelPlayer player = ModelPlayer.getInstance();
        // The pump timer is set up before playback starts, matching onPumpPlayEnd.
        player.setupPumpTimer();
        player.startPlayModelInfo(mContext, modelInfo);
    }

    public void setModelsType(RejoEnum.ModelSourceType modelType) {
        this.modelSourceType = modelType;
    }


    /**
     * Lets callers outside the adapter reset a row to stopped: the animation stops on the current
     * holder, the model is unchecked and the row is rebound with the play icon. Unknown ids are
     * ignored.
     */
    public void didStopPlay(String modelId) {
        int position = getIndexByModelId(modelId);
        if (position == -1)
            return;
        if (this.currentViewHolder != null) {
            this.currentViewHolder.cellModelView.stopPlay();
        }
        modelInfos.get(position).isChecked = false;
        notifyItemChanged(position);
    }

    public List<ModelInfo> getModelInfos() {
        return modelInfos;
    }

    /**
     * These helpers cast the context, so the adapter must be built with a RejoBaseActivity or they
     * throw ClassCastException.
     */
    private void resetLoading() {
        ((RejoBaseActivity)mContext).hideLoading();
    }

    private void showLoading() {
        String text = this.mContext.getResources().getString(R.string.Loading);
        ((RejoBaseActivity)this.mContext).showLoading(text);
    }

    private void showSuccessWithText(int resourceId) {
        RejoBaseActivity baseActivity = (RejoBaseActivity) this.mContext;
        String text = baseActivity.getString(resourceId);
        baseActivity.showSuccessWithText(text);
    }
    private RejoBaseActivity getBaseActivity() {
        RejoBaseActivity baseActivity = (RejoBaseActivity) this.mContext;
        return baseActivity;
    }

    /**
     * Uploads the model file with its length and name. On success the response data, a string id,
     * is passed to share. The loading indicator is hidden here only on failure, because share
     * shows and hides its own.
     */
    private void submitModel(ModelInfo modelInfo) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("modelLength", "" + modelInfo.duration);
        parameters.put("modelName", modelInfo.name);
        String path = FileUtil.getFilePath(this.mContext, modelInfo.fileName);

        // Created on first use and reused for later uploads.
        if (this.apiCommon == null) {
            this.apiCommon = new ApiCommon(this.mContext);
        }

        getBaseActivity().showLoading(this.mContext.getString(R.string.Please_waitting));
        this.apiCommon.uploadFileWithParameter(
                path, parameters, new HttpRequestListener() {
                    @Override
                    public void responseWithData(ResponseData resData) {
                        // A null response is reported as a network timeout. A response with a
                        // non-success code shows its message only when one is present.
                        if (resData == null) {
                            resetLoading();
                            Toast.makeText(mContext, R.string.Network_time_out, Toast.LENGTH_SHORT).show();
                        }
                        else if (resData.code != ResponseData.successCode) {

                            resetLoading();
                            if (resData.message != null)
                                Toast.makeText(mContext, resData.message, Toast.LENGTH_SHORT).show();
                        } else {
                            String umid = (String) resData.data;
                            share(umid);
                        }
                    }
                });


    }

    /**
     * Shares the uploaded model by the id from the upload, marked anonymous. The loading indicator
     * is hidden as soon as any response arrives, before its result is checked.
     */
    private void share(String umid) {
        showLoading();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("content", "123456");
        parameters.put("umid", umid);
        parameters.put("isAnonymous", "1");

        if (this.apiModel == null)
            this.apiModel = new ApiModel(this.mContext);

        this.apiModel.shareModel(parameters, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData resData) {
                resetLoading();
                if (resData == null) {
                    Toast.makeText(mContext, R.string.Network_time_out, Toast.LENGTH_SHORT).show();
                }
                else if (resData.code != ResponseData.successCode) {

                    if (resData.message != null)
                        Toast.makeText(mContext, resData.message, Toast.LENGTH_SHORT).show();
                } else {
                    showSuccessWithText(R.string.Share_success);
                }
            }
        });


    }

    /**
     * The dialog starts with the current name, and its result comes back through didOutputText
     * because this adapter is set as the dialog's text listener.
     */
    private void editName(ModelInfo modelInfo) {
        NameInputDialog dialog = new NameInputDialog();
        dialog.showDialog(this.mContext);
        dialog.setCurrentText(modelInfo.name);
        dialog.textOutputListener = this;
    }

    /**
     * TextOutputListener
     */
    @Override
    public void didOutputText(String text) {
        // Updates the in-memory name and redraws the row, then saves the model to the system model
        // table. Finally it asks the speech recognizer to refresh its model group so it matches
        // the new name.
        ModelInfo modelInfo = this.modelInfos.get(this.selectedPosition);
        modelInfo.name = text;
        notifyItemChanged(this.selectedPosition);

        String modelTableName = SystemModelsHelper.getModelTable_Name();
        ModelDBHelper modelDBHelper = new ModelDBHelper(mContext, modelTableName);
        modelDBHelper.updateModel(modelInfo);

        SpeechRecognizeManager.getInstance().updateGroupItems(RecognizeType.RecognizeTypeModel.getCode());
    }
}
