/*
 * Shows a control panel with four menu icons, a header (title, time, cancel and save) and
 * previous, next and play/pause controls, and passes every click on these to a listener as the
 * clicked view's id. setMenuIndex moves the panel between the none, recording, baozou and playing
 * states: it swaps the icons on menu buttons 2 and 3, shows the playback controls only while
 * playing, rebuilds the header through setupHeader and then tells the listener. Menu button 4
 * shows the loop mode, read once from the "system" preferences at construction and changed later
 * through updatePlayLoopModeButton. updateIsPlaying keeps the play/pause icon and the shared
 * MusicBackgroundPlayer in step.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixvenia.rejoapplication.Interfaces.ProgressChangedListener;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.MusicBackgroundPlayer;
import com.ixvenia.rejoapplication.Tools.RejoEnum.MenuIndex;
import com.ixvenia.rejoapplication.Tools.RejoEnum.PlayLoopMode;
import com.ixvenia.rejoapplication.Tools.TimeUtil;

public class PumpControlPannel extends FrameLayout implements View.OnClickListener {

    public float progress;
    /**
     * Set to true when the playing state is entered and set by updateIsPlaying; nothing in this
     * class reads it.
     */
    public boolean isPlaying;
    public ProgressChangedListener progressChangedListener;
    private ImageView mMenuButton1, mMenuButton2, mMenuButton3, mMenuButton4;

    private View mPreBtn, mNextBtn, mPlayPauseBtn;
    private ImageView mPlayPauseIV;

    private boolean isPumpDevice = false;
    private boolean mIsTouching = false;

    private LinearLayout headerLayout;
    private TextView mActionTitle, mTime, mCancelBtn, mSaveBtn;

    /**
     * Public and assigned after construction; while it is null, clicks and state changes are
     * dropped without error.
     */
    public PumpControlPannelListener listener;
    /**
     * Holds the last state given to setMenuIndex; setupHeader reads this field rather than taking
     * a parameter.
     */
    private MenuIndex mMenuIndex = MenuIndex.MenuIndex_None;

    /**
     * Read once, at construction, so a later change to the setting is not picked up by an existing
     * panel.
     */
    private boolean isMaleDevice;

    public PumpControlPannel(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public PumpControlPannel(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public PumpControlPannel(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }


    private void initViews(Context context) {

        // Must be read before the loop-mode icon is set below, because every icon choice branches
        // on it.
        isMaleDevice = SettingManager.IsMaleDevice();

        View contentView = View.inflate(context, R.layout.control_pannel_pump, null);
        mMenuButton1 = contentView.findViewById(R.id.menu_icon1);
        mMenuButton2 = contentView.findViewById(R.id.menu_icon2);
        mMenuButton3 = contentView.findViewById(R.id.menu_icon3);
        mMenuButton4 = contentView.findViewById(R.id.menu_icon4);

        mMenuButton1.setOnClickListener(this);
        mMenuButton2.setOnClickListener(this);
        mMenuButton3.setOnClickListener(this);
        mMenuButton4.setOnClickListener(this);

        // 设置header view
        headerLayout = contentView.findViewById(R.id.control_header);
        mActionTitle = contentView.findViewById(R.id.control_action_title);
        mTime = contentView.findViewById(R.id.control_action_time);
        mCancelBtn = contentView.findViewById(R.id.control_action_cancel);
        mSaveBtn = contentView.findViewById(R.id.control_action_save);

        mCancelBtn.setOnClickListener(this);
        mSaveBtn.setOnClickListener(this);

        // 暂停播放相关按钮
        mPreBtn = contentView.findViewById(R.id.play_pre_btn);
        mNextBtn = contentView.findViewById(R.id.play_next_btn);
        mPlayPauseBtn = contentView.findViewById(R.id.pause_btn);
        mPlayPauseIV = contentView.findViewById(R.id.play_pause_iv);
        mPreBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);
        mPlayPauseBtn.setOnClickListener(this);

        SharedPreferences preferences = context.getSharedPreferences("system", Context.MODE_PRIVATE);
        // Defaults to 0 when the key was never stored; a code that matches none of the three modes
        // leaves button 4 with the image from the layout.
        int loopMode = preferences.getInt("loopMode", 0);
        updatePlayLoopModeButton(loopMode);

        // The inflated tree is attached only after every child has been looked up and wired.
        addView(contentView);
    }

    public void setProgress(float tempProgress) {
        this.progress = tempProgress;
    }

    @Override
    public void onClick(View v) {
        // The value sent is the view's resource id, not a position, so receivers must compare it
        // with ids such as R.id.menu_icon1 or R.id.pause_btn.
        final int index = v.getId();
        if(listener != null) {
            listener.menuClickAtIndex(index);
        }
    }

    public void setMenuIndex(MenuIndex menuIndex) {
        mMenuIndex = menuIndex;

        // Unselected icons are the defaults; only baozou replaces the first and only playing
        // replaces the second, so at most one of the two buttons ever shows a selected icon.
        int imgSrc1 = isMaleDevice ? R.mipmap.control_menu2_male : R.mipmap.control_menu2;
        int imgSrc2 = isMaleDevice ? R.mipmap.control_menu3_male : R.mipmap.control_menu3;

        if (menuIndex == MenuIndex.MenuIndex_None) {
            mPreBtn.setVisibility(INVISIBLE);
            mNextBtn.setVisibility(INVISIBLE);
            mPlayPauseBtn.setVisibility(INVISIBLE);
        }
        else if (menuIndex == MenuIndex.MenuIndex_Recording) {

            mPreBtn.setVisibility(INVISIBLE);
            mNextBtn.setVisibility(INVISIBLE);
            mPlayPauseBtn.setVisibility(INVISIBLE);
        }
        else if (menuIndex == MenuIndex.MenuIndex_Baozou) {

            imgSrc1 = isMaleDevice ? R.mipmap.baozou_sel_male : R.mipmap.baozou_sel;

            mPreBtn.setVisibility(INVISIBLE);
            mNextBtn.setVisibility(INVISIBLE);
            mPlayPauseBtn.setVisibility(INVISIBLE);
        }
        else if (menuIndex == MenuIndex.MenuIndex_Playing) {

            imgSrc2 = isMaleDevice ? R.mipmap.frequence_sel_male : R.mipmap.frequence_sel;

            mPreBtn.setVisibility(VISIBLE);
            mNextBtn.setVisibility(VISIBLE);
            mPlayPauseBtn.setVisibility(VISIBLE);

            // Only the flag changes here; the play/pause icon and the music player change only
            // through updateIsPlaying.
            isPlaying = true;
        }

        mMenuButton2.setImageResource(imgSrc1);
        mMenuButton3.setImageResource(imgSrc2);

        // setupHeader reads mMenuIndex, so the field has to be assigned at the top of this method
        // before this call.
        setupHeader();

        // The listener runs last, after icons, controls and header already show the new state.
        if(listener != null) {
            listener.menuIndexChange(menuIndex);
        }
    }

    private void setupHeader() {
        // All four header views are hidden first, so each branch only turns on what it needs and
        // the none state leaves the header empty.
        mActionTitle.setVisibility(GONE);
        mTime.setVisibility(GONE);
        mCancelBtn.setVisibility(GONE);
        mSaveBtn.setVisibility(GONE);
        if (mMenuIndex == MenuIndex.MenuIndex_None) {

        }
        else if (mMenuIndex == MenuIndex.MenuIndex_Recording) {
            headerLayout.setGravity(Gravity.CENTER);
            mActionTitle.setVisibility(VISIBLE);
            mTime.setVisibility(VISIBLE);
            mSaveBtn.setVisibility(VISIBLE);
            mCancelBtn.setVisibility(VISIBLE);

            mActionTitle.setText(R.string.is_recording_model);
            // The time starts at 00:00; updateRecordTime overwrites it as recording goes on.
            mTime.setText("00:00");
        }
        else if (mMenuIndex == MenuIndex.MenuIndex_Baozou) {
            headerLayout.setGravity(Gravity.CENTER);
            mActionTitle.setVisibility(VISIBLE);
            mCancelBtn.setVisibility(VISIBLE);

            mActionTitle.setText(R.string.baozou_going);
        }
        else if (mMenuIndex == MenuIndex.MenuIndex_Playing) {
            // In the playing state the time view is shown but gets no text here; setModelName
            // fills it.
            headerLayout.setGravity(Gravity.CENTER_VERTICAL);
            mActionTitle.setVisibility(VISIBLE);
            mTime.setVisibility(VISIBLE);

            mActionTitle.setText(R.string.is_playing_model);
        }
    }

    /**
     * Shows the time view whatever the current state is, not only while playing.
     */
    public void setModelName(String name) {
        mTime.setVisibility(VISIBLE);
        mTime.setText(name);
    }

    public void updateRecordTime(int duration) {

        String timeStr = TimeUtil.timeStringByDuration(duration);
        mTime.setText(timeStr);
    }

    public void updatePlayLoopModeButton(int loopMode) {

        // Each loop mode has a male and a default icon, chosen by the flag read at construction.
        if (loopMode == PlayLoopMode.PlayLoopModeSingle.getCode()) {

            if (isMaleDevice) {
                mMenuButton4.setImageResource(R.mipmap.danqu_bo_male);
            } else {
                mMenuButton4.setImageResource(R.mipmap.danqu_bo);
            }
        }
        else if (loopMode == PlayLoopMode.PlayLoopModeShunxu.getCode()) {

            if (isMaleDevice) {
                mMenuButton4.setImageResource(R.mipmap.shuxu_male);
            } else {
                mMenuButton4.setImageResource(R.mipmap.shuxu);
            }
        }
        else if (loopMode == PlayLoopMode.PlayLoopModeSuiji.getCode()) {

            if (isMaleDevice) {
                mMenuButton4.setImageResource(R.mipmap.control_menu4_male);
            } else {
                mMenuButton4.setImageResource(R.mipmap.control_menu4);
            }
        }
    }

    public void updateIsPlaying(boolean playing) {
        isPlaying = playing;

        if (isPlaying) {
            mPlayPauseIV.setImageResource(R.mipmap.male_pause_icon);
            // The player is a shared singleton, so this resumes or pauses playback for the whole
            // app, not only for this panel.
            MusicBackgroundPlayer.getInstance().resume();
        } else {
            mPlayPauseIV.setImageResource(R.mipmap.male_play_icon);
            MusicBackgroundPlayer.getInstance().pause();
        }
    }

    /**
     * Callback contract: menuIndexChange fires at the end of every setMenuIndex call, and
     * menuClickAtIndex receives the clicked view's resource id.
     */
    public interface PumpControlPannelListener {

        void menuIndexChange(MenuIndex menuIndex);

        void menuClickAtIndex(int index);
    }
}
