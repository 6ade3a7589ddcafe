/*
 * Shows a list of pump models in a RecyclerView, with one blank footer row after the last model,
 * and drives playback through the ModelPlayer singleton. Each row's buttons carry the model id as
 * their tag, and menuButtonClick turns that id back into the current index before acting, so an
 * action follows its model even after rows are swapped or removed. A play or pause tap makes the
 * adapter the player's listener; the player's callbacks then update the remaining time and the
 * animated cell in currentViewHolder. Renaming and deleting write through ModelDBHelper, and
 * sharing uploads the model file first and then shares the id the server returns.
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
import com.ixvenia.rejoapplication.CustomViews.CommonViews.CellPumpModelView2;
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

/**
 * Serves as player listener, as listener for each row's cell view (set on every bind) and as the
 * receiver of the rename dialog's text.
 */
public class MyPumpModelListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ModelPlayer.OnModelPlayerListener, CellPumpModelView2.CellPumpModelView2Listener , TextOutputListener {
    /**
     * Row types returned by getItemViewType: 0 for a model row, 1 for the footer that follows the
     * last model.
     */
    static final int VIEW_TYPE_NORMLA = 0;
    static final int VIEW_TYPE_FOOTER = 1;
    private Context mContext;
    private List<ModelInfo> modelInfos;
    public RejoEnum.ModelSourceType modelSourceType;
    /**
     * Holder of the row that is checked for playback, or null between startPlayAtPosition and that
     * row's next bind. The player callbacks write their time and state into this holder's views.
     */
    private ViewHolder currentViewHolder;
    private int currentPosition = 0;
    private CellSelectedListener cellSelectedListener;
    private boolean isMaleDevice;
    /**
     * Index of the row whose name is being edited, saved before the dialog opens and read back in
     * didOutputText.
     */
    private int selectedPosition = 0;
    private ApiCommon apiCommon;
    private ApiModel apiModel;

    public MyPumpModelListAdapter2(Context context) {
        mContext = context;
        // Read once, so the play and pause icon set chosen here stays fixed for the adapter's
        // life.
        isMaleDevice = SettingManager.IsMaleDevice();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The footer has no fields of its own; onBindViewHolder skips it because its position
        // equals modelInfos.size().
        if (viewType == VIEW_TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_empty, parent, false);

            return new RecyclerView.ViewHolder(view) {
            };
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_my_pump_model2, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            // INVISIBLE hides the delete button but keeps its space, so row layouts stay the same
            // for every source type.
            if (modelSourceType == RejoEnum.ModelSourceType.ModelSourceTypeJindian) {
                viewHolder.deleteBtn.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.deleteBtn.setVisibility(View.VISIBLE);
            }
            return viewHolder;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Only model rows are bound; the footer at index size() falls through and does nothing.
        if (position < modelInfos.size()) {
            ViewHolder viewHolder = (ViewHolder) holder;
            TextView deviceNameTextView = viewHolder.deviceNameTextView;
            TextView nameTextView = viewHolder.nameTextView;
            TextView durationTextView = viewHolder.durationTextView;
            CellPumpModelView2 cellModelView = viewHolder.cellModelView;
            ImageView playBtn = viewHolder.playBtn;
            ImageView deleteBtn = viewHolder.deleteBtn;
            ImageView editBtn = viewHolder.editBtn;
            View cellContainer = viewHolder.cellContainer;
            ModelInfo modelInfo = modelInfos.get(position);
            deviceNameTextView.setText("跳蛋");
            nameTextView.setText(modelInfo.name);
            durationTextView.setText(TimeUtil.timeStringByDuration(modelInfo.duration));
            // Intensity points are loaded from the model's data file on the first bind and cached
            // on the ModelInfo, so later binds and recycled rows reuse them.
            if (modelInfo.allPoints == null) {
                String modelDataName = modelInfo.fileName;
                ModelDataHelper modelDataHelper = new ModelDataHelper(mContext, modelDataName);
                modelInfo.allPoints = modelDataHelper.getAllIntensities();
            }
            cellModelView.setShapeType(modelInfo.shapeType);
            cellModelView.setIntensityies(modelInfo.allPoints);
            // Created models always take the local thumbnail path; other sources use it only when
            // it is non-empty and fall back to a resource id otherwise.
            if (modelInfo.type == RejoEnum.ModelSourceType.ModelSourceTypeCreated) {
                cellModelView.setThumbPath(modelInfo.localThumbPath);
            } else {
                if (!TextUtils.isEmpty(modelInfo.localThumbPath)) {
                    cellModelView.setThumbPath(modelInfo.localThumbPath);
                } else {
                    cellModelView.setThumbResId(modelInfo.getResThumbId());
                }
            }
            cellModelView.listener = this;
            // The stored position is what onTimeReach and onPumpUpdateTime compare against the
            // playing model's index.
            viewHolder.setPosition(position);
            if (modelInfo.isChecked) {
                // startPlayAtPosition nulls currentViewHolder before asking for a rebind, so the
                // cell animation starts only on that first bind; later rebinds of the checked row
                // only take over the holder reference.
                if (currentViewHolder == null) {
                    viewHolder.cellModelView.startPlay();
                }
                currentViewHolder = viewHolder;
                if (isMaleDevice) {
                    playBtn.setImageResource(R.mipmap.player_small_pause_male);
                } else {
                    playBtn.setImageResource(R.mipmap.player_small_pause);
                }
            } else {
                if (isMaleDevice) {
                    playBtn.setImageResource(R.mipmap.player_small_play_male);
                } else {
                    playBtn.setImageResource(R.mipmap.player_small_play);
                }
            }
            // The model id, not the position, goes into the tags, so a moved or recycled holder
            // finds its current index at click time.
            playBtn.setTag(modelInfo.modelId);
            deleteBtn.setTag(modelInfo.modelId);
            editBtn.setTag(modelInfo.modelId);
            viewHolder.shareBtn.setTag(modelInfo.modelId);
            cellContainer.setTag(modelInfo.modelId);
            // One listener serves all five views; menuButtonClickAtPosition tells them apart by
            // view id.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuButtonClick(v);
                }
            };
            playBtn.setOnClickListener(clickListener);
            deleteBtn.setOnClickListener(clickListener);
            editBtn.setOnClickListener(clickListener);
            viewHolder.shareBtn.setOnClickListener(clickListener);
            cellContainer.setOnClickListener(clickListener);
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields no rows at all, not even the footer; otherwise one row is added for
        // the footer, so 3 models give 4 items.
        if (modelInfos == null) {
            return 0;
        } else {
            return modelInfos.size() + 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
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

    /**
     * Shows duration minus elapsed millis, floored at zero, on the current holder while the
     * playing model is still in the list; for duration 30000 and millis 12000 the text is
     * TimeUtil's string for 18000.
     */
    @Override
    public void updateTime(long millis) {
        ModelPlayer modelPlayer = ModelPlayer.getInstance();
        ModelInfo modelInfo = modelPlayer.getModelInfo();
        int position = getIndexByModelId(modelInfo.modelId);
        if (position != -1) {
            if (currentViewHolder != null) {
                int leftSeconds = (int) Math.max((modelInfo.duration - millis), 0);
                currentViewHolder.durationTextView.setText(TimeUtil.timeStringByDuration(leftSeconds));
            }
        }
    }

    /**
     * Starts the finished model again at once, so playback repeats until it is stopped.
     */
    @Override
    public void didPlayEnded(ModelInfo modelInfo) {
        ModelPlayer modelPlayer = ModelPlayer.getInstance();
        modelPlayer.startPlayModelInfo(mContext, modelInfo);
    }

    @Override
    public void onTimeReach() {
        ModelPlayer modelPlayer = ModelPlayer.getInstance();
        ModelInfo modelInfo = modelPlayer.getModelInfo();
        int position = getIndexByModelId(modelInfo.modelId);
        if (currentViewHolder != null) {
            // An index of -1 never equals a bound position, so a model that has left the list is
            // not forwarded.
            if (position == currentViewHolder.position) {
                currentViewHolder.cellModelView.timeReach();
            }
        }
    }


    @Override
    public void onPumpUpdateTime(long millis) {
        ModelPlayer modelPlayer = ModelPlayer.getInstance();
        ModelInfo modelInfo = modelPlayer.getModelInfo();
        int position = getIndexByModelId(modelInfo.modelId);
        if (currentViewHolder != null) {
            if (position == currentViewHolder.position) {
                // Duration times 8 minus elapsed seconds, truncated to int and clamped at zero on
                // the next line; duration 10 with millis 5000 gives 80 - 5 = 75.
                int leftSeconds = (int) (modelInfo.duration * 8 - millis * 0.001);
                currentViewHolder.durationTextView.setText(TimeUtil.timeStringByDuration(Math.max(leftSeconds, 0)));
            }
        }
    }

    /**
     * Stops the current cell's animation, then sets up a new pump timer and replays the model the
     * player still holds.
     */
    @Override
    public void onPumpPlayEnd() {
        if (currentViewHolder != null) {
            currentViewHolder.cellModelView.stopPlay();
        }
        ModelPlayer modelPlayer = ModelPlayer.getInstance();
        ModelInfo modelInfo = modelPlayer.getModelInfo();
        modelPlayer.setupPumpTimer();
        modelPlayer.startPlayModelInfo(mContext, modelInfo);
    }

    /**
     * Looks up the row's views once; position is the index last bound, shifted by deletions so
     * player callbacks can still match it.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public int position;
        public TextView deviceNameTextView;
        public TextView nameTextView;
        public TextView durationTextView;
        public CellPumpModelView2 cellModelView;
        public ImageView playBtn;
        public ImageView deleteBtn;
        public ImageView editBtn;
        public ImageView shareBtn;
        public View cellContainer;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            deviceNameTextView = itemView.findViewById(R.id.device_name);
            nameTextView = itemView.findViewById(R.id.model_name);
            durationTextView = itemView.findViewById(R.id.model_duration);
            cellModelView = itemView.findViewById(R.id.model_display_view);
            playBtn = itemView.findViewById(R.id.play_btn);
            deleteBtn = itemView.findViewById(R.id.delete_btn);
            editBtn = itemView.findViewById(R.id.edit_btn);
            shareBtn = itemView.findViewById(R.id.share_btn);
            cellContainer = itemView.findViewById(R.id.cell_id);
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    /**
     * Gives each incoming model a shape type drawn by CommonUtil.getRandomNumber(1, 2), so shapes
     * can change on every update. The caller's list is kept by reference, so later swaps, removals
     * and renames change that same list.
     */
    public void updateList(List<ModelInfo> newModelInfos) {
        for (int i = 0; i < newModelInfos.size(); i++) {
            int shapeType = CommonUtil.getRandomNumber(1, 2);
            newModelInfos.get(i).shapeType = shapeType;
        }
        this.modelInfos = newModelInfos;
        notifyDataSetChanged();
    }

    public void setCellSelectedListener(CellSelectedListener cellSelectedListener) {
        this.cellSelectedListener = cellSelectedListener;
    }

    /**
     * Linear search for the first model with this id; returns -1 when the list is null or nothing
     * matches.
     */
    private int getIndexByModelId(String tag) {
        if (modelInfos == null) {
            return -1;
        }

        int position = -1;
        for (int i = 0; i < modelInfos.size(); i++) {
            if (tag.equals(modelInfos.get(i).modelId)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * A tag whose model has left the list is ignored.
     */
    private void menuButtonClick(View button) {
        // Tags are the model id strings set in onBindViewHolder.
        int index = getIndexByModelId((String) button.getTag());
        if (index == -1) {
            return;
        }
        menuButtonClickAtPosition(index, button.getId());
    }

    private void menuButtonClickAtPosition(int position, int id) {
        ModelInfo modelInfo = modelInfos.get(position);
        if (id == R.id.play_btn) {
            playPauseButtonClicked(modelInfo, position);
        } else if (id == R.id.sort_btn) {
            // Swaps with index 0 rather than shifting: for position 3 the models at 0 and 3 change
            // places, rows 1 and 2 stay put, and only those two rows are rebound.
            if (position > 0) {
                Collections.swap(modelInfos, position, 0);
                notifyItemChanged(0);
                notifyItemChanged(position);
            }
        } else if (id == R.id.delete_btn) {
            // The model leaves the database table before the list. A playing holder below the
            // removed row has its position lowered by one, so player callbacks still match its new
            // index.
            String modelDBHelperName = SystemModelsHelper.getModelTable_Name();
            ModelDBHelper modelDBHelper = new ModelDBHelper(mContext, modelDBHelperName);
            modelDBHelper.deleteModel(modelInfo.modelId);
            modelInfos.remove(position);
            if (currentViewHolder != null && currentViewHolder.position > position) {
                currentViewHolder.position--;
            }
            notifyItemRemoved(position);
        } else if (id == R.id.cell_id) {
            // While models are being picked, a tap on the row reports its index instead of
            // toggling playback.
            if (ModelConfig.getInstance().isPickingModels) {
                if (cellSelectedListener != null) {
                    cellSelectedListener.didSelectedAtIndex(position);
                }
            } else {
                playPauseButtonClicked(modelInfo, position);
            }
        } else if (id == R.id.share_btn) {
            submitModel(modelInfo);
        } else if (id == R.id.edit_btn) {
            // Saved so the dialog's answer in didOutputText renames this row.
            selectedPosition = position;
            editName(modelInfo);
        }
    }

    /**
     * With nothing loaded in the player, this row starts. Tapping the playing model clears its
     * check and stops it; tapping another model stops the current one and starts this one. Every
     * tap also makes this adapter the player's listener.
     */
    private void playPauseButtonClicked(ModelInfo modelInfo, int position) {
        ModelPlayer modelPlayer = ModelPlayer.getInstance();
        modelPlayer.modelPlayerListener = this;
        ModelInfo currentModelInfo = modelPlayer.getModelInfo();
        if (currentModelInfo == null) {
            startPlayAtPosition(position);
        } else {
            if (currentModelInfo.modelId.equals(modelInfo.modelId)) {
                modelInfo.isChecked = false;
                modelPlayer.stop();
            } else {
                modelPlayer.stop();
                startPlayAtPosition(position);
            }
        }
    }


    /**
     * Marking the row checked makes its next bind show the pause icon, take over
     * currentViewHolder and start its cell. The pump timer is set up before playback starts, in
     * the same order as onPumpPlayEnd.
     */
    private void startPlayAtPosition(int position) {
        ModelInfo modelInfo = modelInfos.get(position);
        modelInfo.isChecked = true;
        currentViewHolder = null;
        notifyItemChanged(position);
        ModelPlayer.getInstance().setupPumpTimer();
        ModelPlayer.getInstance().startPlayModelInfo(mContext, modelInfo);
    }

    /**
     * Set this before holders are created, because onCreateViewHolder reads it once per holder to
     * show or hide delete.
     */
    public void setModelsType(RejoEnum.ModelSourceType modelsType) {
        modelSourceType = modelsType;
    }

    /**
     * Ids not in the list are ignored. For a known id, the current cell's animation stops and the
     * row is rebound unchecked, which brings back the play icon.
     */
    public void didStopPlay(String modelId) {
        int position = getIndexByModelId(modelId);
        if (position != -1) {
            if (currentViewHolder != null) {
                currentViewHolder.cellModelView.stopPlay();
            }
            ModelInfo modelInfo = modelInfos.get(position);
            modelInfo.isChecked = false;
            notifyItemChanged(position);
        }
    }

    /**
     * Returns the live list, not a copy; changes made through it reach the adapter without any
     * notify call.
     */
    public List<ModelInfo> getModelInfos() {
        return modelInfos;
    }

    /**
     * This helper and the two below cast mContext, so the adapter must be built with a
     * RejoBaseActivity or these calls throw ClassCastException.
     */
    private void resetLoading() {
        RejoBaseActivity baseActivity = (RejoBaseActivity) mContext;
        baseActivity.hideLoading();
    }

    private void showLoading() {
        RejoBaseActivity baseActivity = (RejoBaseActivity) mContext;
        baseActivity.showLoading(mContext.getResources().getString(R.string.Loading));
    }

    private void showSuccessWithText(int stringRes) {
        RejoBaseActivity baseActivity = (RejoBaseActivity) mContext;
        baseActivity.showSuccessWithText(baseActivity.getString(stringRes));
    }

    @Override
    public void updateIntensity(float intensity) {
    }

    private RejoBaseActivity getBaseActivity() {
        return (RejoBaseActivity) mContext;
    }

    /**
     * First step of sharing: uploads the model's data file with its length and name while a wait
     * indicator shows. On success the indicator stays up and share continues; a null response is
     * shown as a time-out, and an error code shows the server message.
     */
    private void submitModel(ModelInfo modelInfo) {
        Map<String, String> submitParas = new HashMap();
        submitParas.put("modelLength", modelInfo.duration + "");
        submitParas.put("modelName", modelInfo.name);
        String filePath = FileUtil.getFilePath(mContext, modelInfo.fileName);
        // Created on first share and reused afterwards.
        if (apiCommon == null) {
            apiCommon = new ApiCommon(mContext);
        }
        getBaseActivity().showLoading(mContext.getString(R.string.Please_waitting));
        apiCommon.uploadFileWithParameter(filePath, submitParas, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                if (responseData == null) {
                    resetLoading();
                    Toast.makeText(mContext, R.string.Network_time_out, Toast.LENGTH_SHORT).show();
                } else {
                    if (responseData.code == ResponseData.successCode) {
                        // The success payload is cast to String and passed on as the uploaded
                        // model's id.
                        String UMID = (String) responseData.data;
                        share(UMID);
                    } else {
                        resetLoading();
                        if (responseData.message != null) {
                            Toast.makeText(mContext, responseData.message, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Second step of sharing: shares the uploaded id with isAnonymous set to "1". The indicator is
     * hidden on every response, before the result is shown.
     */
    private void share(String umid) {
        showLoading();
        Map<String, String> shareParas = new HashMap();
        shareParas.put("content", "123456");
        shareParas.put("umid", umid);
        shareParas.put("isAnonymous", "1");
        if (apiModel == null) {
            apiModel = new ApiModel(mContext);
        }
        apiModel.shareModel(shareParas, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                resetLoading();
                if (responseData == null) {
                    Toast.makeText(mContext, R.string.Network_time_out, Toast.LENGTH_SHORT).show();
                } else {
                    if (responseData.code == ResponseData.successCode) {
                        showSuccessWithText(R.string.Share_success);
                    } else {
                        if (responseData.message != null) {
                            Toast.makeText(mContext, responseData.message, Toast.LENGTH_SHORT).show();
                        }
                    }

                }
            }
        });

    }

    /**
     * Opens the name dialog with the current name filled in; the new name comes back through
     * didOutputText.
     */
    private void editName(ModelInfo modelInfo) {
        NameInputDialog dialog = new NameInputDialog();
        dialog.showDialog(mContext);
        dialog.setCurrentText(modelInfo.name);
        dialog.textOutputListener = this;
    }

    /**
     * Renames the model at selectedPosition, rebinds its row and saves it through ModelDBHelper,
     * then asks SpeechRecognizeManager to update its model group items.
     */
    @Override
    public void didOutputText(String name) {
        ModelInfo newModelInfo = modelInfos.get(selectedPosition);
        newModelInfo.name = name;
        notifyItemChanged(selectedPosition);
        String modelDBHelperName = SystemModelsHelper.getModelTable_Name();
        ModelDBHelper modelDBHelper = new ModelDBHelper(mContext, modelDBHelperName);
        modelDBHelper.updateModel(newModelInfo);
        SpeechRecognizeManager.getInstance().updateGroupItems(RecognizeType.RecognizeTypeModel.getCode());
    }
}
