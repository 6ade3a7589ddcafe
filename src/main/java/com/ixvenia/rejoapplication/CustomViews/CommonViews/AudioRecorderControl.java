/*
 * A recorder control panel with play and pause, level down and up, and shake, guide and remote
 * buttons, all forwarded by view id to menuSelectedListener. At inflation it chooses a male or
 * default layout from SettingManager. For DeviceTypeTwo it also reveals an ABMenuView and
 * re-chains the button group below it, with tighter margins on screens 1920 pixels tall or less.
 * updatePlaying and updateLevel are driven by the owner, and updateLevel's text format depends on
 * which layout was inflated.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.Interfaces.MenuSelectedListener;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.Dimen;
import com.ixvenia.rejoapplication.Tools.RejoEnum;

public class AudioRecorderControl extends FrameLayout implements View.OnClickListener {

    public MenuSelectedListener menuSelectedListener;
    private View mPlayBtn, mPauseBtn, remoteBtn, guideBtn, shakeBtn;
    private TextView levelTV;
    /**
     * Cached at inflation so updateLevel formats text for the layout actually inflated, even if
     * the setting changes later.
     */
    private boolean isMaleDevice;

    public AudioRecorderControl(@NonNull Context context) {
        super(context);
        this.initViews(context);
    }

    public AudioRecorderControl(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context);
    }

    public AudioRecorderControl(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initViews(context);
    }

    private void initViews(Context context) {
        View rootView;
        // Both layouts have to provide every id read below, because each result is used directly.
        isMaleDevice = SettingManager.IsMaleDevice();
        if (isMaleDevice) {
            rootView = View.inflate(context, R.layout.view_recorder_control_male, null);
            this.addView(rootView);
        } else {
            rootView = View.inflate(context, R.layout.view_recorder_control, null);
            this.addView(rootView);
        }
        mPlayBtn = rootView.findViewById(R.id.play_btn_ll);
        mPauseBtn = rootView.findViewById(R.id.pause_btn_ll);
        View levelSub = rootView.findViewById(R.id.level_sub_ll);
        View levelAdd = rootView.findViewById(R.id.level_add_ll);

        mPlayBtn.setOnClickListener(this);
        mPauseBtn.setOnClickListener(this);
        levelSub.setOnClickListener(this);
        levelAdd.setOnClickListener(this);

        shakeBtn = rootView.findViewById(R.id.shake_btn);
        guideBtn = rootView.findViewById(R.id.guide_btn);
        remoteBtn = rootView.findViewById(R.id.remote_btn);
        shakeBtn.setOnClickListener(this);
        guideBtn.setOnClickListener(this);
        remoteBtn.setOnClickListener(this);

        levelTV = rootView.findViewById(R.id.current_level);

        ViewGroup btn_groups = rootView.findViewById(R.id.btn_groups);
        // The button group's params are fetched before the device-type branch and written back
        // only inside it, so other device types keep the layout's own constraints.
        ConstraintLayout.LayoutParams btnGroupsParams = (ConstraintLayout.LayoutParams)btn_groups.getLayoutParams();

        //change layouts for menu
        RejoEnum.DeviceType deviceType = SettingManager.getInstance().deviceType;
        // For DeviceTypeTwo the ab_menu is made visible and btn_groups is anchored beneath it;
        // other device types leave the menu as the layout defines it.
        if (deviceType == RejoEnum.DeviceType.DeviceTypeTwo) {
            ABMenuView abMenuView = rootView.findViewById(R.id.ab_menu);
            abMenuView.setVisibility(VISIBLE);

            int topMargin = Dimen.dpToPixel(30);
            int screenHeight = Dimen.screenHeight();
            // Screens 1920 pixels tall or less, including exactly 1920, shrink the gap from 30dp
            // to 20dp for the logo, the play button, the menu and the button group alike.
            if (screenHeight <= 1920){
                View logoView = rootView.findViewById(R.id.audio_logo);
                ConstraintLayout.LayoutParams logoParams = (ConstraintLayout.LayoutParams)logoView.getLayoutParams();
                logoParams.topMargin = Dimen.dpToPixel(20);
                logoView.setLayoutParams(logoParams);
                topMargin = Dimen.dpToPixel(20);

                ConstraintLayout.LayoutParams playParams = (ConstraintLayout.LayoutParams)mPlayBtn.getLayoutParams();
                playParams.topMargin = topMargin;
                mPlayBtn.setLayoutParams(playParams);

                ConstraintLayout.LayoutParams menuParams = (ConstraintLayout.LayoutParams)abMenuView.getLayoutParams();
                menuParams.topMargin = topMargin;
                abMenuView.setLayoutParams(menuParams);
            }

            // Re-anchors the button group's top to the menu's bottom, using 30dp or the reduced
            // 20dp chosen above.
            btnGroupsParams.topToBottom = abMenuView.getId();
            btnGroupsParams.topMargin = topMargin;
            btn_groups.setLayoutParams(btnGroupsParams);
            ALog.d("screenHeight", screenHeight + "");

        }

        if (isMaleDevice){
            ImageView addBtn = rootView.findViewById(R.id.add_btn);
            ImageView subBtn = rootView.findViewById(R.id.sub_btn);
            // 0xFFFFFFFF is opaque white, tinting the level buttons for the male layout.
            addBtn.setColorFilter(0xFFFFFFFF);
            subBtn.setColorFilter(0xFFFFFFFF);
        }
    }

    public void updatePlaying(boolean isPlaying) {
        if (isPlaying) {
            mPlayBtn.setVisibility(View.INVISIBLE);
            mPauseBtn.setVisibility(View.VISIBLE);
        } else {
            mPlayBtn.setVisibility(View.VISIBLE);
            mPauseBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Forwards the clicked view's id for all seven buttons: play, pause, level down, level up,
     * shake, guide and remote.
     */
    @Override
    public void onClick(View v) {
        if (menuSelectedListener != null) {
            menuSelectedListener.menuClickAtIndex(v.getId());
        }
    }

    /**
     * The level shown is the given value plus 5, so 3 displays as 8. The male layout shows the
     * bare number. The default layout appends it directly to the Current_level string with no
     * separator added.
     */
    public void updateLevel(int level) {
        if (isMaleDevice){
            level += 5;
            String levelS = level + "";
            levelTV.setText(levelS);
        }else {
            String baseString = this.getContext().getString(R.string.Current_level);
            level += 5;
            String levelS = level + "";
            String total = baseString + levelS;
            levelTV.setText(total);
        }
    }
}
