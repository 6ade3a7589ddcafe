/*
 * Builds a control panel with a vertical slider, menu icons, A/B engine buttons, playback buttons
 * and a status header, choosing the male or standard layout once at construction. Touches on the
 * slider become a progress value from 0 to 1, which moves the thumb and its fill and is passed to
 * progressChangedListener. Clicks on the A/B buttons change the control type held by
 * BluetoothControl and redraw those icons; every other click goes to menuSelectedListener as the
 * clicked view's id. setMenuIndex sets the mode that drives the icons and the header, and in
 * Playing mode slider touches are refused.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.Interfaces.MenuSelectedListener;
import com.ixvenia.rejoapplication.Interfaces.ProgressChangedListener;
import com.ixvenia.rejoapplication.Manager.BluetoothControl;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.RejoEnum;
import com.ixvenia.rejoapplication.Tools.TimeUtil;

public class ControlPannelTWO extends FrameLayout implements View.OnClickListener {
    private RelativeLayout mSliderContainer;
    private ImageView mSlider;
    private View mSliderBK;

    /**
     * Slider container bounds taken from getLeft/getTop in onLayout, so they are relative to the
     * container's parent, and touch coordinates are compared with them directly; null until the
     * first layout, and updateUI does nothing while it is null.
     */
    private Rect mSliderRect;
    /**
     * Set once a gesture is accepted, so later moves outside the slider still drive it; cleared on
     * up or cancel.
     */
    private boolean mIsTouching;

    /**
     * From 0 (thumb at the bottom) to 1 (thumb at the top); handleTouch clamps to this range, but
     * setProgress stores whatever it is given.
     */
    public float progress;
    private ImageView mMenuButtonA;
    private ImageView mMenuButtonB;
    private ImageView mMenuButton1;
    private ImageView mMenuButton2;
    private ImageView mMenuButton3;
    private ImageView mMenuButton4;

    private TextView mTextView4;

    private RejoEnum.MenuIndex mMenuIndex = RejoEnum.MenuIndex.MenuIndex_None;

    private View remoteBtn;
    private View shakeBtn;
    private View guideBtn;

    private TextView mActionTitle;
    private TextView mTime;
    private TextView mCancelBtn;
    private TextView mSaveBtn;

    private View mPlayBtn;
    private View mPauseBtn;
    private View mPreBtn;
    private View mNextBtn;

    /**
     * Read once in initViews; it picks the layout and every mipmap variant used later, so later
     * changes of the setting are not followed.
     */
    private boolean isMaleDevice;

    public MenuSelectedListener menuSelectedListener;
    public ProgressChangedListener progressChangedListener;

    public ControlPannelTWO(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public ControlPannelTWO(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ControlPannelTWO(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View rootView;

        isMaleDevice = SettingManager.IsMaleDevice();
        if (isMaleDevice) {
            rootView = View.inflate(context, R.layout.control_pannel_two_male, null);
        } else {
            rootView = View.inflate(context, R.layout.control_pannel_two, null);
        }

        mSliderContainer = (RelativeLayout)rootView.findViewById(R.id.slider_container);
        mSlider = (ImageView) rootView.findViewById(R.id.slider_id);
        mSliderBK = rootView.findViewById(R.id.slider_bk_progress);

        mMenuButtonA = (ImageView) rootView.findViewById(R.id.menu_icon_a);
        mMenuButtonB = (ImageView) rootView.findViewById(R.id.menu_icon_b);
        mMenuButton1 = (ImageView) rootView.findViewById(R.id.menu_icon1);
        mMenuButton2 = (ImageView) rootView.findViewById(R.id.menu_icon2);
        mMenuButton3 = (ImageView) rootView.findViewById(R.id.menu_icon3);
        mMenuButton4 = (ImageView) rootView.findViewById(R.id.menu_icon4);

        mMenuButtonA.setOnClickListener(this);
        mMenuButtonB.setOnClickListener(this);
        mMenuButton1.setOnClickListener(this);
        mMenuButton2.setOnClickListener(this);
        mMenuButton3.setOnClickListener(this);
        mMenuButton4.setOnClickListener(this);

        mTextView4 = (TextView)rootView.findViewById(R.id.menu_title4);

        mActionTitle = (TextView) rootView.findViewById(R.id.control_action_title);
        mTime = (TextView) rootView.findViewById(R.id.control_action_time);
        mCancelBtn = (TextView) rootView.findViewById(R.id.control_action_cancel);
        mSaveBtn = (TextView) rootView.findViewById(R.id.control_action_save);

        mPlayBtn = rootView.findViewById(R.id.play_btn);
        mPauseBtn = rootView.findViewById(R.id.pause_btn);
        mPreBtn = rootView.findViewById(R.id.play_pre_btn);
        mNextBtn = rootView.findViewById(R.id.play_next_btn);

        mPlayBtn.setOnClickListener(this);
        mPauseBtn.setOnClickListener(this);
        mPreBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);

        shakeBtn = rootView.findViewById(R.id.shake_btn);
        guideBtn = rootView.findViewById(R.id.guide_btn);
        remoteBtn = rootView.findViewById(R.id.remote_btn);
        shakeBtn.setOnClickListener(this);
        guideBtn.setOnClickListener(this);
        remoteBtn.setOnClickListener(this);

        mCancelBtn.setOnClickListener(this);
        mSaveBtn.setOnClickListener(this);

        // Restores the saved loop mode, or 0 when none is stored; a value matching no loop mode
        // code leaves the icon and label as inflated.
        SharedPreferences sp = context.getSharedPreferences("system",0);
        int loopMode = sp.getInt("loopMode", 0);

        updatePlayLoopModeButton(loopMode);

        addView(rootView);

        updateABUI();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Recomputed on the first layout and whenever this view's size or position changes;
        // updateUI then re-applies the stored progress, so a value set before layout takes effect
        // here.
        if (mSliderRect == null || changed) {
            int x = mSliderContainer.getLeft();
            int y = mSliderContainer.getTop();
            int w = mSliderContainer.getWidth();
            int h = mSliderContainer.getHeight();
            mSliderRect = new Rect(x, y, x + w, y + h);
            updateUI();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The slider is locked while playing: returning false leaves the touch unconsumed.
        if (mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Playing) {
            return false;
        }

        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();

        // A gesture starting outside the slider is not consumed, so its later events do not arrive
        // here; once mIsTouching is set, positions outside the slider are still handled and clamp
        // to either end.
        if (!isInRect(x, y) && !mIsTouching) {
            return false;
        }
        mIsTouching = true;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                ALog.d("touch", "action down");
                handleTouch(x, y);
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                ALog.d("touch", "action move");
                handleTouch(x, y);
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                ALog.d("touch", "action up");
                mIsTouching = false;
                handleTouch(x,y);
            }
            break;
        }

        return true;
    }

    /**
     * Needs the thumb's layout height to be a fixed pixel size and the container to be taller than
     * the thumb, since both feed the division below.
     */
    private void handleTouch(float x, float y) {
        ALog.d("touch x", ""+x);
        ALog.d("touch y", ""+y);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSlider.getLayoutParams();
        int h = lp.height;

        // Map the touch position to a progress in 0..1, the top of the slider being 1
        float d = y - mSliderRect.top - (int)(h*0.5);
        // With the rect top at 100, height 500 and thumb 100: y 150 gives (150-100-50)/400 = 0,
        // inverted to 1; y 350 gives 0.5; y 550 gives 1, inverted to 0; points beyond either end
        // clamp.
        d = d/(mSliderRect.height()-h);
        d = Math.max(0, d);
        d = Math.min(1, d);
        d = 1 - d;

        setProgress(d);

        // Called on every down, move and up, so a drag reports a stream of values, each after the
        // view has already moved.
        if (progressChangedListener != null) {
            progressChangedListener.updateProgress(d);
        }
    }

    private boolean isInRect(float x, float y) {
        return x >= mSliderRect.left && x <= mSliderRect.right && y >= mSliderRect.top && y <= mSliderRect.bottom;
    }

    /**
     * Does not notify progressChangedListener; before the first layout it only stores the value.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        updateUI();
    }

    private void updateUI() {
        if (mSliderRect != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSlider.getLayoutParams();
            int h = lp.height;
            // Thumb travel is the container height minus the thumb height; topMargin is 0 at
            // progress 1 and the full travel at 0. Example: height 500, thumb 100, progress 0.25
            // gives travel 400 and topMargin 300.
            float d = (mSliderRect.height() - h);
            int m = (int)(d * (1 - progress));
            lp.topMargin = m;
            mSlider.setLayoutParams(lp);

            RelativeLayout.LayoutParams lpBG = (RelativeLayout.LayoutParams) mSliderBK.getLayoutParams();
            // The fill runs from the bottom up to the thumb's centre: for the same example mh =
            // 100 + 50 = 150, so it starts at 500 - 150 = 350, where the thumb's centre is.
            int mh = (int)(d*progress) + (int)(h*0.5);
            lpBG.topMargin = mSliderRect.height() - mh;
            lpBG.height = mh;
            mSliderBK.setLayoutParams(lpBG);
        }
    }

    @Override
    public void onClick(View v) {
        // Routing is by view id; the playback, header, shortcut and numbered menu buttons all
        // reach the listener as their raw view id, not as an index.
        int tag = v.getId();
        if (tag == mMenuButtonA.getId()) {
            menuButtonAClick();
        } else if (tag == mMenuButtonB.getId()) {
            menuButtonBClick();
        } else {
            if (menuSelectedListener != null) {
                menuSelectedListener.menuClickAtIndex(tag);
            }
        }
    }

    /**
     * Each call resets buttons 2 and 3 to their default icons, then marks button 2 selected for
     * Baozou or button 3 for Playing; None and Recording keep both defaults.
     */
    public void setMenuIndex(@NonNull RejoEnum.MenuIndex index) {
        mMenuIndex = index;

        int m1 = R.mipmap.control_menu2;
        int m2 = R.mipmap.control_menu3;

        if (isMaleDevice) {
            m1 = R.mipmap.control_menu2_male;
            m2 = R.mipmap.control_menu3_male;
        }

        if (mMenuIndex != RejoEnum.MenuIndex.MenuIndex_None && mMenuIndex != RejoEnum.MenuIndex.MenuIndex_Recording) {
            if (mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Baozou) {
                if (isMaleDevice) {
                    m1 = R.mipmap.baozou_sel_male;
                } else {
                    m1 = R.mipmap.baozou_sel;
                }
            } else if (mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Playing) {
                if (isMaleDevice) {
                    m2 = R.mipmap.frequence_sel_male;
                } else {
                    m2 = R.mipmap.frequence_sel;
                }
            }
        }

        mMenuButton2.setImageResource(m1);
        mMenuButton3.setImageResource(m2);

        setupHeader();
    }

    private void setupHeader() {
        // Every header view is hidden first so each mode shows only its own; play and pause use
        // INVISIBLE to keep their space. A mode outside these four leaves the header hidden and
        // play/pause as they were.
        mActionTitle.setVisibility(GONE);
        mTime.setVisibility(GONE);
        mCancelBtn.setVisibility(GONE);
        mSaveBtn.setVisibility(GONE);
        if (mMenuIndex == RejoEnum.MenuIndex.MenuIndex_None) {
            mPlayBtn.setVisibility(VISIBLE);
            mPauseBtn.setVisibility(INVISIBLE);
        } else if (mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Recording) {
            mActionTitle.setVisibility(VISIBLE);
            mTime.setVisibility(VISIBLE);
            mCancelBtn.setVisibility(VISIBLE);
            mSaveBtn.setVisibility(VISIBLE);
            mActionTitle.setText(R.string.is_recording_model);
            mTime.setText("00:00");
            mPlayBtn.setVisibility(VISIBLE);
            mPauseBtn.setVisibility(INVISIBLE);
        } else if (mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Baozou) {
            mActionTitle.setVisibility(VISIBLE);
            mCancelBtn.setVisibility(VISIBLE);
            mActionTitle.setText(R.string.baozou_going);
            mPlayBtn.setVisibility(VISIBLE);
            mPauseBtn.setVisibility(INVISIBLE);
        } else if (mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Playing) {
            mActionTitle.setVisibility(VISIBLE);
            mCancelBtn.setVisibility(VISIBLE);
            mTime.setVisibility(VISIBLE);
            mActionTitle.setText(R.string.is_playing_model);
            mPlayBtn.setVisibility(INVISIBLE);
            mPauseBtn.setVisibility(VISIBLE);
        }
    }

    /**
     * Shares mTime with the record and play timers, so whichever of this and updateRecordTime runs
     * last sets the text; it also makes mTime visible in any mode.
     */
    public void setModelName(@NonNull String modelName) {
        mTime.setVisibility(VISIBLE);
        mTime.setText(modelName);
    }

    /**
     * Leaves visibility alone, so the time shows only where setupHeader or setModelName made mTime
     * visible.
     */
    public void updateRecordTime(int offsetTime) {
        String timeStr = TimeUtil.timeStringByDuration(offsetTime);
        mTime.setText(timeStr);
    }

    public void updatePlayLoopModeButton(int loopMode) {
        if (loopMode == RejoEnum.PlayLoopMode.PlayLoopModeSingle.getCode()) {
            if (isMaleDevice) {
                mMenuButton4.setImageResource(R.mipmap.danqu_bo_male);
            } else {
                mMenuButton4.setImageResource(R.mipmap.danqu_bo);
            }
            mTextView4.setText(R.string.single_play);
        } else if (loopMode == RejoEnum.PlayLoopMode.PlayLoopModeShunxu.getCode()) {
            if (isMaleDevice) {
                mMenuButton4.setImageResource(R.mipmap.shuxu_male);
            } else {
                mMenuButton4.setImageResource(R.mipmap.shuxu);
            }
            mTextView4.setText(R.string.shunxu_plan);
        } else if (loopMode == RejoEnum.PlayLoopMode.PlayLoopModeSuiji.getCode()) {
            if (isMaleDevice) {
                mMenuButton4.setImageResource(R.mipmap.control_menu4_male);
            } else {
                mMenuButton4.setImageResource(R.mipmap.control_menu4);
            }
            mTextView4.setText(R.string.random_plan);
        }
    }

    /**
     * setupHeader sets play/pause again on the next setMenuIndex, overriding this.
     */
    public void updateIsPlaying(boolean isPlaying) {
        if (isPlaying) {
            mPlayBtn.setVisibility(INVISIBLE);
            mPauseBtn.setVisibility(VISIBLE);
        } else {
            mPlayBtn.setVisibility(VISIBLE);
            mPauseBtn.setVisibility(INVISIBLE);
        }
    }

    /**
     * Toggles engine A: B alone becomes AB and AB becomes B. When A is already the only engine it
     * stays A, so one engine remains on; the type is written back and the icons redrawn in every
     * case.
     */
    private void menuButtonAClick() {
        RejoEnum.DeviceControlType controlType = BluetoothControl.getInstance().getControlType();
        if (controlType == RejoEnum.DeviceControlType.DeviceControlTypeB) {
            controlType = RejoEnum.DeviceControlType.DeviceControlTypeAB;
        } else if (controlType == RejoEnum.DeviceControlType.DeviceControlTypeAB) {
            controlType = RejoEnum.DeviceControlType.DeviceControlTypeB;
        }
        BluetoothControl.getInstance().setControlType(controlType);
        updateABUI();
    }

    /**
     * Mirror of menuButtonAClick for engine B: A becomes AB, AB becomes A, and B alone stays B.
     */
    private void menuButtonBClick() {
        RejoEnum.DeviceControlType controlType = BluetoothControl.getInstance().getControlType();
        if (controlType == RejoEnum.DeviceControlType.DeviceControlTypeA) {
            controlType = RejoEnum.DeviceControlType.DeviceControlTypeAB;
        } else if (controlType == RejoEnum.DeviceControlType.DeviceControlTypeAB) {
            controlType = RejoEnum.DeviceControlType.DeviceControlTypeA;
        }
        BluetoothControl.getInstance().setControlType(controlType);
        updateABUI();
    }

    private void updateABUI() {
        RejoEnum.DeviceControlType controlType = BluetoothControl.getInstance().getControlType();
        // Every branch overwrites these starting values; a type other than A, B or AB sets
        // resource 0, leaving both buttons without an image.
        int ar = R.mipmap.engine_a_h;
        int br = R.mipmap.engine_b_h;
        if (controlType == RejoEnum.DeviceControlType.DeviceControlTypeA) {
            ar = R.mipmap.engine_a_h;
            br = R.mipmap.engine_b_normal;
        } else if (controlType == RejoEnum.DeviceControlType.DeviceControlTypeB){
            ar = R.mipmap.engine_a_normal;
            br = R.mipmap.engine_b_h;
        } else if (controlType == RejoEnum.DeviceControlType.DeviceControlTypeAB){
            ar = R.mipmap.engine_a_h;
            br = R.mipmap.engine_b_h;
        } else {
            ar = 0;
            br = 0;
        }
        mMenuButtonA.setImageResource(ar);
        mMenuButtonB.setImageResource(br);
    }


}
