/*
 * A playback control bar that swaps its play and pause buttons and shows a formatted duration. It
 * keeps no playback state: the owner calls updatePlaying and updateRecordTime, and every click on
 * play, pause, level down or level up is forwarded to menuSelectedListener as the clicked view's
 * id.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixvenia.rejoapplication.Interfaces.MenuSelectedListener;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.TimeUtil;

public class AudioPickerControl extends FrameLayout implements View.OnClickListener {

    /**
     * Set by the owner. While it is null, clicks are ignored.
     */
    public MenuSelectedListener menuSelectedListener;
    private View mPlayBtn, mPauseBtn;
    private TextView mDurationTextView;

    public AudioPickerControl(@NonNull Context context) {
        super(context);
        this.initViews(context);
    }

    public AudioPickerControl(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context);
    }

    public AudioPickerControl(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initViews(context);
    }

    private void initViews(Context context) {
        View rootView = View.inflate(context, R.layout.view_auido_picker_control, null);
        this.addView(rootView);

        mPlayBtn = rootView.findViewById(R.id.play_btn_ll);
        mPauseBtn = rootView.findViewById(R.id.pause_btn_ll);
        View levelSub = rootView.findViewById(R.id.level_sub_ll);
        View levelAdd = rootView.findViewById(R.id.level_add_ll);

        mPlayBtn.setOnClickListener(this);
        mPauseBtn.setOnClickListener(this);
        levelSub.setOnClickListener(this);
        levelAdd.setOnClickListener(this);

        mDurationTextView = rootView.findViewById(R.id.duration_tv);
    }

    /**
     * INVISIBLE rather than GONE keeps each button's space, so the layout does not shift when the
     * two buttons swap.
     */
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
     * Formatting is left to TimeUtil.timeStringByDuration, so the duration's unit is whatever that
     * method expects.
     */
    public void updateRecordTime(int duration) {
        String timeString = TimeUtil.timeStringByDuration(duration);
        mDurationTextView.setText(timeString);
    }

    /**
     * The value passed as the index is the clicked view's resource id, not a position. The
     * listener must therefore compare it against play_btn_ll, pause_btn_ll, level_sub_ll and
     * level_add_ll.
     */
    @Override
    public void onClick(View v) {
        if (menuSelectedListener != null) {
            menuSelectedListener.menuClickAtIndex(v.getId());
        }
    }
}
