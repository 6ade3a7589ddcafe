/*
 * Shows a second control panel with four text menu buttons, a recording strip and previous, next
 * and play/pause controls, and passes every click to a listener as the clicked view's id.
 * setMenuIndex first clears the highlight left by the previous state, then applies the new one:
 * the playback controls show only while playing, the recording strip only while recording, and
 * button 2 or 3 gets the selected background for baozou or playing. In all four states the segment
 * control is hidden. Speech recognition starts on entering playing and is ended on entering any
 * other state. Loop mode appears as text on button 4, and updateIsPlaying keeps the play/pause
 * icon and the shared music player in step.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixvenia.rejoapplication.Interfaces.PumpControlPannelListener;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Speech.SpeechRecognizeManager;
import com.ixvenia.rejoapplication.Tools.MusicBackgroundPlayer;
import com.ixvenia.rejoapplication.Tools.RejoEnum.MenuIndex;
import com.ixvenia.rejoapplication.Tools.RejoEnum.PlayLoopMode;
import com.ixvenia.rejoapplication.Tools.TimeUtil;

/**
 * 虹吸器控制面板2
 */
public class PumpControlPannel2 extends FrameLayout implements View.OnClickListener {

    private View mPreBtn, mNextBtn, mPlayPauseBtn;
    private TextView menuButton1, menuButton2, menuButton3, menuButton4;
    private ImageView mPlayPauseIV;
    public PumpControlPannelListener listener;
    /**
     * The state applied last; resetSelectedButton uses it to find which segment to un-highlight,
     * so it must be read before being overwritten.
     */
    private MenuIndex mMenuIndex = MenuIndex.MenuIndex_None;
    private View segmentControl;
    /**
     * Set to true on entering playing and set by updateIsPlaying; nothing in this class reads it.
     */
    public boolean isPlaying;

    private LinearLayout recordingLL;
    private TextView recordingTV, recordingCancelBtn, recordingSaveBtn;

    public PumpControlPannel2(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public PumpControlPannel2(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public PumpControlPannel2(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {

        View contentView = View.inflate(context, R.layout.view_pump_control_pannel2, null);
        addView(contentView);

        segmentControl = contentView.findViewById(R.id.segment_control);

        // 暂停播放相关按钮
        mPreBtn = contentView.findViewById(R.id.play_pre_btn);
        mNextBtn = contentView.findViewById(R.id.play_next_btn);
        mPlayPauseBtn = contentView.findViewById(R.id.pause_btn);
        mPlayPauseIV = contentView.findViewById(R.id.play_pause_iv);

        menuButton1 = contentView.findViewById(R.id.menu_btn1);
        menuButton2 = contentView.findViewById(R.id.menu_btn2);
        menuButton3 = contentView.findViewById(R.id.menu_btn3);
        menuButton4 = contentView.findViewById(R.id.menu_btn4);

        recordingLL = contentView.findViewById(R.id.recording_control);
        recordingTV = contentView.findViewById(R.id.recording_tv);
        recordingSaveBtn = contentView.findViewById(R.id.save_recording_btn);
        recordingCancelBtn = contentView.findViewById(R.id.cancel_recording_btn);

        mPreBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);
        mPlayPauseBtn.setOnClickListener(this);
        menuButton1.setOnClickListener(this);
        menuButton2.setOnClickListener(this);
        menuButton3.setOnClickListener(this);
        menuButton4.setOnClickListener(this);
        recordingSaveBtn.setOnClickListener(this);
        recordingCancelBtn.setOnClickListener(this);

    }

    /**
     * Takes a View visibility constant such as VISIBLE or INVISIBLE and applies it to all three
     * playback controls together.
     */
    private void showControlBtns(int viewResult) {
        mPreBtn.setVisibility(viewResult);
        mNextBtn.setVisibility(viewResult);
        mPlayPauseBtn.setVisibility(viewResult);
    }

    /**
     * Only baozou and playing ever give a button the selected background, so no other state has a
     * highlight to undo.
     */
    private void resetSelectedButton() {
        if (mMenuIndex == MenuIndex.MenuIndex_Baozou) {
            menuButton2.setBackgroundResource(R.mipmap.segment_middle);
        }
        else if (mMenuIndex == MenuIndex.MenuIndex_Playing) {
            menuButton3.setBackgroundResource(R.mipmap.segment_middle);
        }
    }

    public void setMenuIndex(MenuIndex menuIndex) {
        // Runs before mMenuIndex is replaced, because it needs the old state to know which button
        // to restore.
        resetSelectedButton();

        mMenuIndex = menuIndex;
        if (menuIndex == MenuIndex.MenuIndex_None) {
            segmentControl.setVisibility(INVISIBLE);
            showControlBtns(INVISIBLE);
            recordingLL.setVisibility(INVISIBLE);

            // Speech recognition stays active only in the playing state; each of the other
            // branches ends it.
            SpeechRecognizeManager.getInstance().endSpeech();
        }
        else if (menuIndex == MenuIndex.MenuIndex_Recording) {
            segmentControl.setVisibility(INVISIBLE);
            showControlBtns(INVISIBLE);
            recordingLL.setVisibility(VISIBLE);
            // Resets the label to the recording title followed by a zero duration.
            updateRecordTime(0);

            SpeechRecognizeManager.getInstance().endSpeech();
        }
        else if (menuIndex == MenuIndex.MenuIndex_Baozou) {
            segmentControl.setVisibility(INVISIBLE);
            showControlBtns(INVISIBLE);
            menuButton2.setBackgroundResource(R.mipmap.segment_sel);
            recordingLL.setVisibility(INVISIBLE);

            SpeechRecognizeManager.getInstance().endSpeech();
        }
        else if (menuIndex == MenuIndex.MenuIndex_Playing) {
            segmentControl.setVisibility(INVISIBLE);
            menuButton3.setBackgroundResource(R.mipmap.segment_sel);
            showControlBtns(VISIBLE);
            recordingLL.setVisibility(INVISIBLE);
            // Only the flag is set; the play/pause icon and the music player change only through
            // updateIsPlaying.
            isPlaying = true;

            SpeechRecognizeManager.getInstance().startSpeech();
        }
        if (listener != null) {
            listener.menuIndexChange(menuIndex);
        }
    }

    public void updatePlayLoopModeButton(int loopMode) {

        // Nothing sets an initial mode here, so the layout's text shows until a caller invokes
        // this; a code that matches no mode leaves the text as it is.
        if (loopMode == PlayLoopMode.PlayLoopModeSingle.getCode()) {

            menuButton4.setText(R.string.single_play);
        }
        else if (loopMode == PlayLoopMode.PlayLoopModeShunxu.getCode()) {

            menuButton4.setText(R.string.shunxu_plan);
        }
        else if (loopMode == PlayLoopMode.PlayLoopModeSuiji.getCode()) {

            menuButton4.setText(R.string.random_plan);
        }
    }

    public void updateIsPlaying(boolean valid) {
        isPlaying = valid;

        if (isPlaying) {
            mPlayPauseIV.setImageResource(R.mipmap.icon_msw_suspend);
            // The player is a shared singleton, so this resumes or pauses playback for the whole
            // app.
            MusicBackgroundPlayer.getInstance().resume();
        } else {
            mPlayPauseIV.setImageResource(R.mipmap.icon_msw_play);
            MusicBackgroundPlayer.getInstance().pause();
        }
    }

    public void updateRecordTime(int duration) {

        // The title and the formatted duration are joined with no separator, so any spacing must
        // come from the string resource.
        String timeStr = getContext().getString(R.string.is_recording_model) + TimeUtil.timeStringByDuration(duration);
        recordingTV.setText(timeStr);
    }

    public MenuIndex getmMenuIndex() {
        return mMenuIndex;
    }

    @Override
    public void onClick(View v) {
        // Sends the resource id of the clicked view, so receivers compare it with ids such as
        // R.id.menu_btn1 or R.id.save_recording_btn.
        final int index = v.getId();
        if(listener != null) {
            listener.menuClickAtIndex(index);
        }
    }
}
