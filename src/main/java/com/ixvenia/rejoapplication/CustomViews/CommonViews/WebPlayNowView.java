/*
 * Drives a connected device's intensity from one repeating timer, choosing each tick's value by
 * menuIndex: the panel slider in the none and recording modes, a fixed 1.0 in Baozou mode, or a
 * picked model's stored points in playing mode. WebControlPannel reports slider moves and button
 * presses through the listener methods, which switch menuIndex and start or stop the timer. Each
 * tick, timeReach computes the value, records it when recording, and sends it through
 * BluetoothControl. Saving writes a ModelInfo row, and playback moves through playList by a loop
 * mode kept in SharedPreferences.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.DBHelper.ModelDBHelper;
import com.ixvenia.rejoapplication.DBHelper.ModelDataHelper;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.Interfaces.MenuSelectedListener;
import com.ixvenia.rejoapplication.Interfaces.ProgressChangedListener;
import com.ixvenia.rejoapplication.Interfaces.TextOutputListener;
import com.ixvenia.rejoapplication.Manager.BluetoothControl;
import com.ixvenia.rejoapplication.MyModelsActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.CommonUtil;
import com.ixvenia.rejoapplication.Tools.CustomTimer;
import com.ixvenia.rejoapplication.Tools.ModelConfig;
import com.ixvenia.rejoapplication.Tools.MusicBackgroundPlayer;
import com.ixvenia.rejoapplication.Tools.RejoEnum;
import com.ixvenia.rejoapplication.Tools.SystemModelsHelper;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Acts as the panel's listener for progress, menu and text events, so all mode changes arrive
 * through updateProgress, menuClickAtIndex and didOutputText.
 */
public class WebPlayNowView extends FrameLayout implements ProgressChangedListener, MenuSelectedListener, TextOutputListener {

    private WebControlPannel controlPannel;
    /**
     * Created once and reused; it is also handed to BluetoothControl, so the same instance is
     * stopped and restarted across mode changes.
     */
    private CustomTimer mCustomTimer;

    /**
     * Grows by 0.1 on every tick while recording, so ten ticks add one whole unit to the saved
     * duration.
     */
    private float recordTime = 0;
    private float mProgress = 0;
    /**
     * Last intensity sent to the device, compared against each new value to skip repeat sends.
     */
    private float currentIntensity = 0;

    /**
     * Current mode; every branch in timeReach and menuClickAtIndex keys off this value.
     */
    private RejoEnum.MenuIndex menuIndex = RejoEnum.MenuIndex.MenuIndex_None;

    private ModelDataHelper modelDataHelper; //if is recording
    private String recordFileName; //if is recording
    private String recordModelName; //if is recording

    // model play
    private List<ModelInfo> playList;
    private int playIndex;
    private int playPointIndex;
    private List<String> playPoints;

    /**
     * Set when Baozou interrupted model playback, so leaving Baozou resumes the model at playIndex
     * instead of returning to the none mode.
     */
    private boolean isBaozouFromModel = false;

    public WebPlayNowView(Context context) {
        super(context);
        this.initViews(context);
    }

    public WebPlayNowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context);
    }

    public WebPlayNowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initViews(context);
    }

    /**
     * Wires this view as the panel's listener before the first tick so slider and menu events are
     * never missed, then starts the timer right away in the none mode.
     */
    private void initViews(Context context) {
        View rootView = View.inflate(context, R.layout.web_playnow_view, null);
        this.addView(rootView);

        this.controlPannel = (WebControlPannel) rootView.findViewById(R.id.control_pannel);
        this.controlPannel.progressChangedListener = this;
        this.controlPannel.menuSelectedListener = this;
        this.controlPannel.setProgress(mProgress);

        //start timer
        this.setupTimer();
    }

    /**
     * The callback compares the firing timer with mCustomTimer so only the current instance drives
     * timeReach; startTimer runs on every call, which is how pause, Baozou and slider changes
     * restart ticking.
     */
    private void setupTimer() {
        if (null == mCustomTimer) {
            mCustomTimer = new CustomTimer(100, true);
            mCustomTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    if (mCustomTimer == timer) {
                        timeReach();
                    }
                }
            };
        }
        mCustomTimer.startTimer(true);

        BluetoothControl.getInstance().setControlTimer(mCustomTimer);
    }

    /**
     * Only the none, recording and Baozou modes are resolved here; playing mode returns 0 because
     * timeReach reads model points itself.
     */
    private float getCurrentIntensity() {
        float currentIntensity = 0f;

        if (menuIndex == RejoEnum.MenuIndex.MenuIndex_None || menuIndex == RejoEnum.MenuIndex.MenuIndex_Recording) {
            currentIntensity = this.mProgress;
        } else if (menuIndex == RejoEnum.MenuIndex.MenuIndex_Baozou) {
            currentIntensity = 1.0f;
        }

        return currentIntensity;
    }

    /**
     * Moving the slider ends Baozou mode so the slider value takes effect again, and restarts the
     * timer if a cancel or pause stopped it.
     */
    @Override
    public void updateProgress(float mProgress) {
        this.mProgress = mProgress;

        if (menuIndex == RejoEnum.MenuIndex.MenuIndex_Baozou) {
            menuIndex = RejoEnum.MenuIndex.MenuIndex_None;
            controlPannel.setMenuIndex(menuIndex);
        }

        if (!mCustomTimer.isScheduling) {
            setupTimer();
        }
    }

    /**
     * Runs on every timer tick: picks the value for this tick, records it, sends it if needed and
     * advances the recording clock.
     */
    private void timeReach() {
        ALog.d("playnow timer", "going");

        float currentIntensity;

        if (menuIndex == RejoEnum.MenuIndex.MenuIndex_Playing) {
            // Each tick consumes one stored point, parsed as a float; when the list runs out the
            // next model is loaded and 0 is used for this one tick.
            if (playPointIndex < playPoints.size()) {
                String pointStr = playPoints.get(playPointIndex);
                currentIntensity = Float.parseFloat(pointStr);
                playPointIndex ++;
            }
            else {
                this.playModelFinished();
                currentIntensity = 0;
            }
        }
        else {
            currentIntensity = this.getCurrentIntensity();
        }

        // Every tick is appended while recording, even repeated values, so the saved file keeps
        // one entry per tick and replays at the same pace.
        if (menuIndex == RejoEnum.MenuIndex.MenuIndex_Recording && null != modelDataHelper) {
            modelDataHelper.addIntensity(currentIntensity);
        }

        // Zero is resent every tick while it holds, but other values are sent only on change; with
        // the slider held at 0.5, only the first tick sends.
        if (this.currentIntensity != currentIntensity || currentIntensity == 0f) {
            this.currentIntensity = currentIntensity;

            this.sendCommandWithIntensity(currentIntensity);
        }

        if (menuIndex == RejoEnum.MenuIndex.MenuIndex_Recording) {
            // After 37 ticks recordTime is about 3.7, so the panel shows 3 because the cast
            // truncates.
            this.recordTime += 0.1;

            int mins = (int) (this.recordTime);
            controlPannel.updateRecordTime(mins);
        }
    }

    /**
     * Nothing is sent without a connection; pump devices get an on/off flag plus a 0 to 100
     * integer, other devices get the raw float.
     */
    private void sendCommandWithIntensity(float currentIntensity) {

        if (BluetoothControl.getInstance().isDeviceConnected()) {
            if (BluetoothControl.getInstance().isPumpDevice()) {
                // Scales and clamps, so 0.456 becomes 45 and 1.2 becomes 120, then 100.
                int intensity = Math.max(0, Math.min(100, (int) (currentIntensity * 100)));
                if (currentIntensity > 0) {
                    BluetoothControl.getInstance().sendPumpAndIntenstiy(1, intensity);
                } else {
                    BluetoothControl.getInstance().sendPumpAndIntenstiy(0, intensity);
                }
            } else {
                BluetoothControl.getInstance().sendIntensity(currentIntensity);
            }
        }
    }

    /**
     * Setting -1 ensures the next tick's value differs from the stored one, so it is sent again
     * after a resume.
     */
    private void stopVibrate() {
        if (BluetoothControl.getInstance().isDeviceConnected()) {
            currentIntensity = -1;

            BluetoothControl.getInstance().sendStop();
        }
    }

    /**
     * Stops ticking and halts the device when the view leaves the window, so no commands are sent
     * from a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        //stop timer
        if (mCustomTimer != null) {
            mCustomTimer.stopTimer();
        }
        if (BluetoothControl.getInstance().isDeviceConnected()) {
            BluetoothControl.getInstance().sendStop();
        }
    }

    @Override
    public void menuClickAtIndex(int menuIndex) {
        final Context context = this.getContext();

        // Stops both the timer and the device; ticking resumes only through a later slider move,
        // Baozou toggle, play press or model selection.
        if (menuIndex == R.id.menu_icon1) { //cancel all
            if (mCustomTimer != null) {
                mCustomTimer.stopTimer();
            }
            if (BluetoothControl.getInstance().isDeviceConnected()) {
                BluetoothControl.getInstance().sendStop();
            }
            this.menuIndex = RejoEnum.MenuIndex.MenuIndex_None;
            controlPannel.setMenuIndex(this.menuIndex);
        } else if (menuIndex == R.id.menu_icon2) { //baozou
            // Entering Baozou from playback remembers the model so a second press or cancel
            // returns to it.
            if (this.menuIndex == RejoEnum.MenuIndex.MenuIndex_Playing) {
                this.isBaozouFromModel = true;
                this.menuIndex = RejoEnum.MenuIndex.MenuIndex_Baozou;
                controlPannel.setMenuIndex(this.menuIndex);

                setupTimer();
            } else if (this.menuIndex == RejoEnum.MenuIndex.MenuIndex_Baozou) {
                if (this.isBaozouFromModel) {
                    this.isBaozouFromModel = false;
                    this.menuIndex = RejoEnum.MenuIndex.MenuIndex_Playing;
                    controlPannel.setMenuIndex(this.menuIndex);

                    // playAtIndex resets playPointIndex, so the interrupted model restarts from
                    // its first point.
                    this.playAtIndex(playIndex);
                } else {
                    this.menuIndex = RejoEnum.MenuIndex.MenuIndex_None;
                    controlPannel.setMenuIndex(this.menuIndex);

                    setupTimer();
                }
            } else {
                this.isBaozouFromModel = false;
                this.menuIndex = RejoEnum.MenuIndex.MenuIndex_Baozou;
                controlPannel.setMenuIndex(this.menuIndex);

                setupTimer();
            }
        } else if (menuIndex == R.id.menu_icon3) { // model pick
            // Assumes the view's context is an Activity; the picked models come back through that
            // activity's result and reach didSelectModel.
            Activity activity = (Activity) context;
            ModelConfig.getInstance().isPickingModels = true;
            Intent intent = new Intent(context, MyModelsActivity.class);
            activity.startActivityForResult(intent, MyModelsActivity.kMODELS_REQUEST_CODE);
        } else if (menuIndex == R.id.menu_icon4) { //play loop mode change
            this.changeLoopMode();
        } else if (menuIndex == R.id.control_action_cancel) { //cancel creating
            if (this.menuIndex == RejoEnum.MenuIndex.MenuIndex_Baozou) {
                if (this.isBaozouFromModel) {
                    this.isBaozouFromModel = false;
                    this.menuIndex = RejoEnum.MenuIndex.MenuIndex_Playing;
                    controlPannel.setMenuIndex(this.menuIndex);

                    this.playAtIndex(playIndex);
                } else {
                    this.menuIndex = RejoEnum.MenuIndex.MenuIndex_None;
                    controlPannel.setMenuIndex(this.menuIndex);
                }
            } else {
                this.menuIndex = RejoEnum.MenuIndex.MenuIndex_None;
                controlPannel.setMenuIndex(this.menuIndex);
            }
        } else if (menuIndex == R.id.control_action_save) { //save
            // The mode is cleared before saving so the next tick stops appending to the file being
            // saved.
            this.menuIndex = RejoEnum.MenuIndex.MenuIndex_None;
            this.saveModel();
            controlPannel.setMenuIndex(this.menuIndex);
        } else if (menuIndex == R.id.play_btn) { //play when pause
            if (this.menuIndex == RejoEnum.MenuIndex.MenuIndex_Playing) {
                this.setupTimer();

                controlPannel.updateIsPlaying(true);
            }
        } else if (menuIndex == R.id.pause_btn) { //pause when playing
            if (this.menuIndex == RejoEnum.MenuIndex.MenuIndex_Playing) {
                // Pausing keeps playPointIndex, so play_btn resumes from the same point.
                mCustomTimer.stopTimer();
                this.stopVibrate();

                controlPannel.updateIsPlaying(false);
            }
        } else if (menuIndex == R.id.play_next_btn) { //play next
            this.playNext();
        } else if (menuIndex == R.id.play_pre_btn) { //play pre
            this.playPre();
        } else if (menuIndex == R.id.close_btn) { //close
            hideAnimation();
        }
    }

    @Override
    public void didOutputText(String modelName) {
        this.recordTime = 0;
        this.recordFileName = UUID.randomUUID().toString() + ".db";
        this.recordModelName = modelName;

        this.modelDataHelper = new ModelDataHelper(this.getContext(), this.recordFileName);
        this.menuIndex = RejoEnum.MenuIndex.MenuIndex_Recording;
        controlPannel.setMenuIndex(menuIndex);
    }

    /**
     * Expects didOutputText to have run first, since recordFileName supplies both the model id and
     * file name.
     */
    private void saveModel() {
        if (null != modelDataHelper) {
            modelDataHelper.save();
        }

        // Strips the extension, so "abc.db" gives the id "abc".
        String modelId = recordFileName.substring(0, recordFileName.lastIndexOf("."));
        long createdTime = new Date().getTime();
        // Truncates, so 12.9 units of recording are stored as 12.
        int duration = (int) recordTime;

        ModelInfo modelInfo = new ModelInfo();
        modelInfo.name = this.recordModelName;
        modelInfo.modelId = modelId;
        modelInfo.fileName = this.recordFileName;
        modelInfo.duration = duration;
        modelInfo.creatorName = "Android";
        modelInfo.type = RejoEnum.ModelSourceType.ModelSourceTypeCreated;
        modelInfo.createdTime = createdTime;

        String table_name = SystemModelsHelper.getModelTable_Name();
        ModelDBHelper modelDBHelper = new ModelDBHelper(this.getContext(), table_name);

        modelDBHelper.insert(modelInfo);

        //the last sound
        MusicBackgroundPlayer.getInstance().stop();
    }

    /**
     * Switches to playing mode before loading the model so the next tick reads its points, and
     * restarts the timer if it was stopped.
     */
    public void didSelectModel(List<ModelInfo> modelList, int index) {
        this.playList = modelList;
        this.menuIndex = RejoEnum.MenuIndex.MenuIndex_Playing;
        controlPannel.setMenuIndex(menuIndex);

        this.playAtIndex(index);

        if (!mCustomTimer.isScheduling) {
            setupTimer();
        }
    }

    private List<String> getPointsByModel(ModelInfo mInfo) {
        String fileName = mInfo.fileName;

        ModelDataHelper modelDataHelper = new ModelDataHelper(this.getContext(), fileName);

        // Reads every stored intensity from the first index as strings, which timeReach parses one
        // per tick.
        List<String> points = modelDataHelper.getIntensitiesFromIndex(0, Integer.MAX_VALUE);
        return points;
    }

    /**
     * Loads a model's points, rewinds to its first point and resets the slider and mProgress to 0;
     * index must be valid for playList.
     */
    private void playAtIndex(int index) {
        ModelInfo mInfo = this.playList.get(index);

        this.playIndex = index;
        this.playPointIndex = 0;
        this.playPoints = this.getPointsByModel(mInfo);
        controlPannel.setModelName(mInfo.name);
        controlPannel.setProgress(0f);
        mProgress = 0f;
    }

    /**
     * Loop mode is read from the "system" preferences with default 0; if the stored code matches
     * none of the three modes, nothing is reloaded, so each later tick again finds the points used
     * up and sends 0.
     */
    private void playModelFinished() {
        SharedPreferences share = this.getContext().getSharedPreferences("system", Context.MODE_PRIVATE);
        int loopMode = share.getInt("loopMode", 0);

        if (loopMode == RejoEnum.PlayLoopMode.PlayLoopModeSingle.getCode()) {
            this.playAtIndex(playIndex);
        } else if (loopMode == RejoEnum.PlayLoopMode.PlayLoopModeShunxu.getCode()) {
            // Wraps to the first model after the last, so with three models index 2 moves to 0.
            playIndex++;

            if (playIndex < this.playList.size()) {
                this.playAtIndex(playIndex);
            } else {
                playIndex = 0;
                this.playAtIndex(playIndex);
            }
        } else if (loopMode == RejoEnum.PlayLoopMode.PlayLoopModeSuiji.getCode()) {
            // A single-model list simply replays that model instead of drawing a random index.
            if (this.playList.size() == 1) {
                this.playAtIndex(playIndex);
            } else {
                playIndex = CommonUtil.getRandomNumber(0, this.playList.size() - 1);
                this.playAtIndex(playIndex);
            }
        }

    }

    /**
     * Cycles Single, then Shunxu, then Suiji, then Single; an unrecognised code is written back
     * unchanged. commit writes synchronously, so the next playModelFinished sees the new mode.
     */
    private void changeLoopMode() {
        SharedPreferences share = this.getContext().getSharedPreferences("system", Context.MODE_PRIVATE);
        int loopMode = share.getInt("loopMode", 0);

        if (loopMode == RejoEnum.PlayLoopMode.PlayLoopModeSingle.getCode()) {
            loopMode = RejoEnum.PlayLoopMode.PlayLoopModeShunxu.getCode();
        } else if (loopMode == RejoEnum.PlayLoopMode.PlayLoopModeShunxu.getCode()) {
            loopMode = RejoEnum.PlayLoopMode.PlayLoopModeSuiji.getCode();
        } else if (loopMode == RejoEnum.PlayLoopMode.PlayLoopModeSuiji.getCode()) {
            loopMode = RejoEnum.PlayLoopMode.PlayLoopModeSingle.getCode();
        }

        SharedPreferences.Editor edit = share.edit();
        edit.putInt("loopMode", loopMode);
        edit.commit();

        controlPannel.updatePlayLoopModeButton(loopMode);
    }

    /**
     * Ignored outside playing mode; stepping back from index 0 wraps to the last model, so with
     * four models it goes to 3.
     */
    private void playPre() {
        if (menuIndex != RejoEnum.MenuIndex.MenuIndex_Playing) {
            return;
        }

        int index = playIndex - 1;
        if (index < 0) {
            index = playList.size() - 1;
        }

        this.playAtIndex(index);
    }

    /**
     * Ignored outside playing mode; stepping past the last model wraps to index 0.
     */
    private void playNext() {
        if (menuIndex != RejoEnum.MenuIndex.MenuIndex_Playing) {
            return;
        }

        int index = playIndex + 1;
        if (index >= playList.size()) {
            index = 0;
        }

        this.playAtIndex(index);
    }

    /**
     * Animates translationY to minus the view's current height over 250 ms; the target is
     * absolute, so repeated calls do not add up.
     */
    public void showAnimation() {
        int height = this.getHeight();

        AnimatorSet bouncer = new AnimatorSet();
        bouncer.setDuration(250);
        bouncer.playTogether(
                ObjectAnimator.ofFloat(this, "translationY", -height)
        );

        bouncer.start();
    }

    /**
     * Animates translationY to plus the view's height, moving it down by its own height rather
     * than removing it, so the timer keeps running.
     */
    public void hideAnimation() {
        int height = this.getHeight();

        AnimatorSet bouncer = new AnimatorSet();
        bouncer.setDuration(250);
        bouncer.playTogether(
                ObjectAnimator.ofFloat(this, "translationY", height)
        );

        bouncer.start();
    }

    public void updateScreen(boolean isVertical) {
        this.controlPannel.updateScreen(isVertical);
    }

}
