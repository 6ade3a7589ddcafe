/*
 * Shows one chat message that carries a model. updateMessage reads the attachment's JSON content
 * and upload URL into a ModelInfo, fills in the name and duration, downloads the model file if it
 * is not on disk, and sets the save label from the local model table. A click toggles playback
 * through the shared ModelPlayer singleton, and the cell then takes the player's single listener
 * slot so updateTime can show the remaining time. While playing, a 200 ms CustomTimer cycles a
 * four-frame rhythm image, and a local-broadcast receiver waits for a stop notification carrying
 * this model's id. Attaching restores that state if the player is still on this model, and
 * detaching stops the timer and unregisters the receiver.
 */
package com.ixvenia.rejoapplication.CustomViews.ChatCells;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.ixvenia.rejoapplication.DBHelper.ModelDBHelper;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.NimRejo.Custom.CustomAttachment;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.CustomTimer;
import com.ixvenia.rejoapplication.Tools.FileUtil;
import com.ixvenia.rejoapplication.Tools.ModelPlayer;
import com.ixvenia.rejoapplication.Tools.SystemModelsHelper;
import com.ixvenia.rejoapplication.Tools.TimeUtil;

import java.io.File;
import java.io.IOException;

/**
 * action:
 * 1. update model when receive message
 * 2. start model playing
 */
public class ChatModelCell extends ConstraintLayout implements View.OnClickListener, ModelPlayer.OnModelPlayerListener {
    /**
     * Parsed from the current message's attachment and null until the first updateMessage, which
     * restorePlayingState and updateMessage check for.
     */
    private ModelInfo modelInfo;
    /**
     * Created lazily in checkIfSave, which updateMessage always runs before the save button gets
     * its click listener, so the save branch of onClick finds it set.
     */
    private ModelDBHelper dbHelper;
    /**
     * Frame counter for the rhythm image: -1 means no frame shown yet, so the next timeReach moves
     * it to 0 and shows frame 1; after that it stays within 0..3.
     */
    private int animatedIndex = -1;
    /**
     * Built once on the first play and reused by later plays of this cell.
     */
    private CustomTimer mCustomTimer;
    //ui
    private TextView modelNameTV;
    private ImageView playPauseBtn;
    private ImageView rythemLogo;
    private TextView durationTV;
    private View progressBar;
    private TextView saveBtn;
    /**
     * Set on the first addNotifications and then kept; removeNotifications clears only
     * broadcastReceiver, so a non-null receiver is what marks a live registration.
     */
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;
    //remote model
    private String downloadUrl;
    /**
     * Read once at construction; it picks the icon and colour set for the play, pause and save
     * states.
     */
    private boolean isMaleDevice;


    public ChatModelCell(Context context) {
        super(context);
        initViews(context);
    }

    public ChatModelCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ChatModelCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Clicks on the whole cell go to the play branch of onClick; only the save button, wired in
     * updateMessage, takes the save branch.
     */
    private void initViews(Context context) {
        isMaleDevice = SettingManager.IsMaleDevice();
        setOnClickListener(this);
    }

    /**
     * Child views are looked up on the first bind and cached, so later rebinds of this cell to
     * other messages reuse them.
     */
    public void updateMessage(IMMessage message) {
        // get views
        if (modelNameTV == null) {
            modelNameTV = findViewById(R.id.model_name);
        }
        if (playPauseBtn == null) {
            playPauseBtn = findViewById(R.id.play_pause_btn);
        }
        if (rythemLogo == null) {
            rythemLogo = findViewById(R.id.rythem);
        }
        if (durationTV == null) {
            durationTV = findViewById(R.id.duration);
        }
        if (progressBar == null) {
            progressBar = findViewById(R.id.progress_bar);
        }
        if (saveBtn == null) {
            saveBtn = findViewById(R.id.save_btn);
            if (saveBtn != null) {
                saveBtn.setOnClickListener(this);
            }
        }
        // update UI
        if (modelInfo != null) {
            // A cell rebound from an earlier model first drops that model's animation and
            // receiver, so a stop for the old id cannot reach it; restorePlayingState at the end
            // restarts both only if the new model is the one playing.
            stopAnimation();
            removeNotifications();
        }
        // The cast requires the attachment to be a CustomAttachment; uploadURL is kept for
        // downloadAttachment and content holds the model's JSON.
        CustomAttachment customAttachment = (CustomAttachment) message.getAttachment();
        downloadUrl = customAttachment.uploadURL;
        String modelInfoJson = customAttachment.content;
        modelInfo = new ModelInfo(modelInfoJson);
        // reset UI
        modelNameTV.setText(modelInfo.name);
        updatePlayingTime(modelInfo.duration);
        // Passing true starts a download when the file is missing, with the progress bar shown in
        // place of the play button.
        checkAttachment(true);
        checkIfSave();
        restorePlayingState();
    }

    /**
     * Formats a duration through TimeUtil; it gets the full duration on bind and the remaining
     * time from updateTime.
     */
    private void updatePlayingTime(int time) {
        String timeString = TimeUtil.timeStringByDuration(time);
        durationTV.setText(timeString);
    }

    /**
     * The save branch stores the model and re-runs checkIfSave to switch the label. The play
     * branch first needs the file on disk, starting a download and returning otherwise. It then
     * stops the player if it is on this model; if not, it stops any other model, starts this one,
     * takes the listener slot and starts the animation.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.save_btn) {
            /// save model
            dbHelper.insert(this.modelInfo);
            checkIfSave();
        } else {
            /// play model
            if (!this.isAttachmentDownloaded()) {
                this.downloadAttachment();
                return;
            }
            ModelPlayer player = ModelPlayer.getInstance();
            if (player.isPlayingForModelId(modelInfo.modelId)) {
                // This branch changes no UI itself; the animation ends when a stop notification
                // for this model id reaches the registered receiver, or on detach.
                ModelPlayer.getInstance().stop();
            } else {
                // The receiver is registered before play starts, so a stop notification for this
                // model id ends the animation.
                this.addNotifications();
                if (player.isPlaying()) {
                    ModelPlayer.getInstance().stop();
                }
                ModelPlayer.getInstance().startPlayModelInfo(getContext(), modelInfo);
                ModelPlayer.getInstance().modelPlayerListener = this;
                startAnimation();
            }
        }
    }

    // private
    // local timer
    private void startAnimation() {
        // timeReach is called once right away so the first rhythm frame shows without waiting 200
        // ms for the first tick; then the pause icon and playing text colour are set.
        startTimer();
        timeReach();
        // ui
        int icon;
        int textColor;
        if (isMaleDevice) {
            icon = R.mipmap.player_small_pause_male;
            textColor = R.color.white;
        } else {
            icon = R.mipmap.chat_pause;
            textColor = R.color.main_color;
        }
        playPauseBtn.setImageResource(icon);
        durationTV.setTextColor(getContext().getColor(textColor));
    }

    /**
     * Only stops the timer; the reset to the play icon and idle colours is done in stopTimer.
     */
    private void stopAnimation() {
        stopTimer();
    }

    /**
     * The counter goes back to -1 so every start begins at frame 1; the timer is created once with
     * a 200 ms period and restarted on later plays.
     */
    private void startTimer() {
        // timer
        this.animatedIndex = -1;
        if (mCustomTimer == null) {
            mCustomTimer = new CustomTimer(200, true);
            mCustomTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    // The callback advances frames only for the timer this cell currently holds.
                    if (mCustomTimer == timer) {
                        timeReach();
                    }
                }
            };
        }
        mCustomTimer.startTimer(true);
    }

    /**
     * Besides stopping the timer it restores the resting UI: play icon, default rhythm image, idle
     * text colour and counter -1. It uses playPauseBtn and rythemLogo, which exist only after
     * updateMessage, which is why onDetachedFromWindow checks playPauseBtn first.
     */
    private void stopTimer() {
        if (mCustomTimer != null) {
            mCustomTimer.stopTimer();
        }
        // ui
        int icon;
        int textColor;
        if (isMaleDevice) {
            icon = R.mipmap.player_small_play_male;
            textColor = R.color.white;
        } else {
            icon = R.mipmap.chat_play;
            textColor = R.color.tab_normal_text_color;
        }
        playPauseBtn.setImageResource(icon);
        rythemLogo.setImageResource(R.mipmap.rythem_default);
        this.animatedIndex = -1;
        durationTV.setTextColor(getContext().getColor(textColor));
    }

    /**
     * Advances the counter and wraps after 3, so frames run 1, 2, 3, 4, 1: from -1 the first call
     * gives index 0 and image name rythem1, and from 3 it goes back to 0. The image is looked up
     * by name in the app package's mipmap resources.
     */
    private void timeReach() {
        this.animatedIndex = this.animatedIndex + 1;
        if (this.animatedIndex > 3) {
            this.animatedIndex = 0;
        }
        String imageName = String.format("rythem%d", this.animatedIndex + 1);
        Context context = this.getContext();
        int resId = context.getResources().getIdentifier(imageName, "mipmap", context.getPackageName());
        rythemLogo.setImageResource(resId);

    }

    @Override
    public void onTimeReach() {

    }

    @Override
    protected void detachViewFromParent(int index) {
        // Runs only when this cell detaches one of its own children; the cell's own detach is
        // handled in onDetachedFromWindow.
        super.detachViewFromParent(index);
        stopTimer();
    }

    /**
     * Stops the frame timer only if views were bound, and always drops the stop receiver; the
     * player itself is not stopped, so onAttachedToWindow can pick the state up again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (playPauseBtn != null) {
            stopTimer();
        }
        removeNotifications();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restorePlayingState();
    }

    /**
     * Runs on bind and on attach; it needs both a model and bound views and only acts when the
     * shared player is on this model id, re-registering the receiver, taking the listener slot and
     * restarting the animation.
     */
    private void restorePlayingState() {
        ModelPlayer player = ModelPlayer.getInstance();
        if (modelInfo != null && playPauseBtn != null && player.isPlayingForModelId(modelInfo.modelId)) {
            this.addNotifications();
            // The player keeps one listener, so the last cell to claim it is the one that gets
            // time updates.
            player.modelPlayerListener = this;
            startAnimation();
        }
    }

    /// model player listener
    @Override
    public void updateIntensity(float value) {
        ModelInfo currentPlayingModelInfo = ModelPlayer.getInstance().getModelInfo();
    }

    /**
     * Ignores updates while the player is on another model. It shows the remaining time: with
     * duration 120 and currentTime 45 it shows 75, and once currentTime passes the duration it
     * stays at 0.
     */
    @Override
    public void updateTime(long currentTime) {
        if (!ModelPlayer.getInstance().isPlayingForModelId(modelInfo.modelId)) {
            return;
        }
        int playDuration = (int) currentTime;
        int leftTime = Math.max(0, modelInfo.duration - playDuration);
        updatePlayingTime(leftTime);
    }

    /**
     * Only asks the player to stop; this method changes no UI itself.
     */
    @Override
    public void didPlayEnded(ModelInfo info) {
        ModelPlayer.getInstance().stop();
    }

    // notification
    private void addNotifications() {
        // Removing first keeps at most one receiver per cell even when play is clicked again or
        // the state is restored twice.
        removeNotifications();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(getContext());

        IntentFilter filter = new IntentFilter("kModelStopPlayNotification");
        filter.addAction("kModelStopPlayNotification");
        ChatModelCell weakSelf = this;
        this.broadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Only a stop for this cell's current model id counts; modelInfo is read when the
                // broadcast arrives, so after a rebind it compares against the new model.
                if (action.equals("kModelStopPlayNotification")) {
                    if (intent.getStringExtra("modelId").equals(modelInfo.modelId)) {
                        weakSelf.stopAnimation();
                        weakSelf.removeNotifications();
                    }
                }
            }
        };
        this.localBroadcastManager.registerReceiver(this.broadcastReceiver, filter);
    }

    /**
     * Does nothing when no receiver is registered, and clearing the receiver means a second call
     * unregisters nothing.
     */
    private void removeNotifications() {
        if (this.localBroadcastManager == null || this.broadcastReceiver == null) {
            return;
        }
        this.localBroadcastManager.unregisterReceiver(this.broadcastReceiver);
        this.broadcastReceiver = null;
    }

    // attachment
    private boolean isAttachmentDownloaded() {
        // The file counts as downloaded when anything exists at the path FileUtil builds from the
        // model's file name.
        String path = FileUtil.getFilePath(getContext(), modelInfo.fileName);
        File parentFile = new File(path);
        if (parentFile.exists()) {
            return true;
        }
        return false;
    }

    private void checkAttachment(boolean needDownload) {
        // With the file present, the play button replaces the progress bar. Without it, true shows
        // the progress bar and starts a download, while false, as the download-completed callback
        // passes, leaves the UI unchanged.
        if (isAttachmentDownloaded()) {
            if (this.progressBar != null) {
                this.progressBar.setVisibility(INVISIBLE);
            }
            this.playPauseBtn.setVisibility(VISIBLE);
        } else {
            if (needDownload) {
                if (this.progressBar != null) {
                    this.progressBar.setVisibility(VISIBLE);
                }
                this.playPauseBtn.setVisibility(INVISIBLE);
                this.downloadAttachment();
            }
        }
    }

    /**
     * Opens the model table lazily, then sets the save button's label and colour from whether the
     * model id is already stored; male devices use white text in both states.
     */
    private void checkIfSave() {
        if (dbHelper == null) {
            dbHelper = new ModelDBHelper(getContext(), SystemModelsHelper.getModelTable_Name());
        }
        boolean isSave = dbHelper.isContainModel(this.modelInfo.modelId);
        if (isSave) {
            if (saveBtn != null) {
                if (isMaleDevice) {
                    saveBtn.setTextColor(getContext().getColor(R.color.white));
                } else {
                    saveBtn.setTextColor(getContext().getColor(R.color.common_light_dark_color));
                }
                saveBtn.setText(R.string.Has_save);
            }
        } else {
            if (saveBtn != null) {
                if (isMaleDevice) {
                    saveBtn.setTextColor(getContext().getColor(R.color.white));
                } else {
                    saveBtn.setTextColor(getContext().getColor(R.color.main_color));
                }
                saveBtn.setText(R.string.save);
            }
        }
    }

    /**
     * Resolves both paths canonically, following ".." segments and links, and accepts the path
     * only if it lies strictly below the parent directory of the path built from the bare file
     * name. A null file name is accepted, and an IOException while resolving rejects the path.
     */
    private boolean isInsideModelFolder(String path) {
        if (modelInfo.fileName == null) {
            return true;
        }
        try {
            String name = new File(modelInfo.fileName).getName();
            File base = new File(FileUtil.getFilePath(getContext(), name)).getCanonicalFile().getParentFile();
            File target = new File(path).getCanonicalFile();
            return base != null && target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // download
    private void downloadAttachment() {
        // Without an upload URL nothing is fetched, and a path outside the model folder is
        // refused; in both cases the progress bar stays as checkAttachment set it.
        if (this.downloadUrl == null) {
            return;
        }
        String path = FileUtil.getFilePath(getContext(), modelInfo.fileName);
        if (!isInsideModelFolder(path)) {
            return;
        }
        // The downloader is set up with this view's context on every download, before getImpl is
        // used.
        FileDownloader.setup(getContext());
        // Force re-download replaces any file already at the path. After an error the progress bar
        // is hidden and the play button shown again, so a click can retry the download.
        FileDownloader.getImpl().create(this.downloadUrl)
                .setPath(path)
                .setForceReDownload(true)
                .setListener(new FileDownloadListener() {
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    // Passing false re-checks the file and swaps the progress bar for the play
                    // button without starting another download.
                    protected void completed(BaseDownloadTask task) {
                        checkAttachment(false);
                    }

                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    protected void error(BaseDownloadTask task, Throwable e) {
                        if (progressBar != null) {
                            progressBar.setVisibility(INVISIBLE);
                        }
                        playPauseBtn.setVisibility(VISIBLE);
                    }

                    protected void warn(BaseDownloadTask task) {
                    }
                }).start();
    }
}
