/*
 * A vertical slider and a set of playback controls packed into one panel, with every tap reported
 * to a single listener. Taps on the menu icons, transport buttons, save and close each send their
 * view id to menuSelectedListener.menuClickAtIndex. The slider maps a touch's y position to a
 * progress value from 0 (bottom) to 1 (top), then redraws the thumb and the fill bar in updateUI.
 * It also sends the value to progressChangedListener. The current MenuIndex mode and the screen
 * orientation together decide which icons, title, time and save views are shown.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.Interfaces.MenuSelectedListener;
import com.ixvenia.rejoapplication.Interfaces.ProgressChangedListener;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.Dimen;
import com.ixvenia.rejoapplication.Tools.RejoEnum;
import com.ixvenia.rejoapplication.Tools.RejoEnum.MenuIndex;
import com.ixvenia.rejoapplication.Tools.TimeUtil;

public class WebControlPannel extends FrameLayout implements View.OnClickListener {
    public ProgressChangedListener progressChangedListener;
    public float progress;
    private ConstraintLayout mConstraintLayout;
    private RelativeLayout mSliderContainer;
    private View mSliderBK;
    private ImageView mSlider;
    private ImageView mMenuButton1, mMenuButton2, mMenuButton3, mMenuButton4;
    private TextView mMenuTitle1 ,mMenuTitle2 ,mMenuTitle3 ,mMenuTitle4;
    public MenuSelectedListener menuSelectedListener;
    /**
     * The current mode; setMenuIndex sets it, and setupHeader and onTouchEvent read it.
     */
    private MenuIndex mMenuIndex = MenuIndex.MenuIndex_None;
    /**
     * The bounds of the slider container, cached on layout; it stays null until the first
     * onLayout, and updateUI does nothing while it is null.
     */
    private Rect mSliderRect;
    private View mPlayBtn, mPauseBtn, mPreBtn, mNextBtn;
    private TextView mSaveBtn;
    private TextView mTime, mActionTitle, mTextView4;
    /**
     * True from the first accepted touch until up or cancel, so a drag that leaves the slider rect
     * keeps updating progress.
     */
    private boolean mIsTouching;
    /**
     * Defaults to false, so setupHeader hides the action title until updateScreen(true) is called.
     */
    private boolean isScreenPortrait;
    private boolean isMaleDevice;

    public WebControlPannel(Context context) {
        super(context);
        initViews(context);
    }

    public WebControlPannel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public WebControlPannel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        isMaleDevice = SettingManager.IsMaleDevice();
        View view = inflate(context, R.layout.web_control_pannel, null);
        mConstraintLayout = view.findViewById(R.id.main_view);
        mSliderContainer = view.findViewById(R.id.slider_container);
        mSlider = view.findViewById(R.id.slider_id);
        mSliderBK = view.findViewById(R.id.slider_bk_progress);
        mMenuButton1 = view.findViewById(R.id.menu_icon1);
        mMenuButton2 = view.findViewById(R.id.menu_icon2);
        mMenuButton3 = view.findViewById(R.id.menu_icon3);
        mMenuButton4 = view.findViewById(R.id.menu_icon4);
        mMenuTitle1 = view.findViewById(R.id.menu_title1);
        mMenuTitle2 = view.findViewById(R.id.menu_title2);
        mMenuTitle3 = view.findViewById(R.id.menu_title3);
        mMenuTitle4 = view.findViewById(R.id.menu_title4);
        mMenuButton1.setOnClickListener(this);
        mMenuButton2.setOnClickListener(this);
        mMenuButton3.setOnClickListener(this);
        mMenuButton4.setOnClickListener(this);
        // Looks up the same id as mMenuTitle4, so both fields refer to the same TextView.
        mTextView4 = view.findViewById(R.id.menu_title4);

        mActionTitle = view.findViewById(R.id.control_action_title);
        mTime = view.findViewById(R.id.control_action_time);
        mSaveBtn = view.findViewById(R.id.control_action_save);

        mPlayBtn = view.findViewById(R.id.play_btn);
        mPauseBtn = view.findViewById(R.id.pause_btn);
        mPreBtn = view.findViewById(R.id.play_pre_btn);
        mNextBtn = view.findViewById(R.id.play_next_btn);
        mPlayBtn.setOnClickListener(this);
        mPauseBtn.setOnClickListener(this);
        mPreBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);
        mSaveBtn.setOnClickListener(this);

        view.findViewById(R.id.close_btn).setOnClickListener(this);

        // The loop mode is read from the "system" preferences with 0 as default, so the fourth
        // button shows the saved mode as soon as the panel is built.
        SharedPreferences userInfo = context.getSharedPreferences("system", 0);
        int loopMode = userInfo.getInt("loopMode", 0);
        updatePlayLoopModeButton(loopMode);

        addView(view);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The rect is rebuilt on the first layout or whenever bounds change; updateUI then places
        // the thumb for any progress set before layout.
        if (mSliderRect == null || changed) {
            int left = mSliderContainer.getLeft();
            int top = mSliderContainer.getTop();
            int width = mSliderContainer.getWidth();
            int height = mSliderContainer.getHeight();
            mSliderRect = new Rect(left, top, left + width, top + height);
            updateUI();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 如果是播放状态，先发送取消
        if (mMenuIndex == MenuIndex.MenuIndex_Playing) {
            if (menuSelectedListener != null) {
                menuSelectedListener.menuClickAtIndex(R.id.control_action_cancel);
            }
        }

        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        // A touch that starts outside the slider is not consumed, but once dragging, moves outside
        // the rect still count. isInRect needs mSliderRect, so a layout pass must come before any
        // touch.
        if (!isInRect(x, y) && !mIsTouching) {
            return false;
        }
        mIsTouching = true;
        if (action == MotionEvent.ACTION_DOWN) {
            ALog.d("touch", "action down");
            handleTouch(x , y);
        } else if (action == MotionEvent.ACTION_MOVE) {
            ALog.d("touch", "action move");
            handleTouch(x , y);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            ALog.d("touch", "action up");
            mIsTouching = false;
            handleTouch(x, y);
        }
        return true;
    }

    private void handleTouch(float x, float y) {
        ALog.d("touch x", "" +  x);
        ALog.d("touch y", "" + y);
        // The thumb height comes from its layout params, so it must be a fixed size, not a wrap or
        // match constant.
        int sliderHeight = ((RelativeLayout.LayoutParams)mSlider.getLayoutParams()).height;
        float offset = (int)(sliderHeight * 0.5);
        // The offset centres the thumb on the finger, the divisor is the travel distance, and the
        // result is clamped and flipped so the top is 1. Example: rect top 100, height 400, thumb
        // 40 gives offset 20 and travel 360. At y=300: (300-100-20)/360 = 0.5, so progress is 0.5.
        // At y=90 the ratio is negative, clamps to 0, and progress becomes 1.
        float newProgress = 1 - Math.min(1, Math.max(0, (y - mSliderRect.top - offset) / (mSliderRect.height() - sliderHeight)));
        setProgress(newProgress);
        if (progressChangedListener != null) {
            progressChangedListener.updateProgress(newProgress);
        }
    }

    private boolean isInRect(float x, float y) {
        return (x >= mSliderRect.left && x <= mSliderRect.right && y >= mSliderRect.top && y <= mSliderRect.bottom);
    }

    /**
     * Takes the value as given, without clamping; updateUI expects 0 to 1.
     */
    public void setProgress(float p) {
        progress = p;
        updateUI();
    }

    private void updateUI() {
        // 针对滑动条的y坐标
        if (mSliderRect != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSlider.getLayoutParams();
            int sliderHeight = params.height;
            // The thumb's top margin runs from 0 at progress 1 down to the full travel at progress
            // 0.
            float moveY = mSliderRect.height() - sliderHeight;
            params.topMargin = (int)(moveY * (1 - progress));
            mSlider.setLayoutParams(params);
            // 进度条从底部向上，高度随进度变化
            params = (RelativeLayout.LayoutParams) mSliderBK.getLayoutParams();
            // The fill height is the travel times progress plus half the thumb, so it reaches the
            // thumb's centre; its top margin is the rect height minus that, which pins it to the
            // bottom. Example: height 400, thumb 40, progress 0.5 gives thumb margin 180, fill
            // height 200, fill margin 200.
            int top = (int)(moveY * progress) + (int)(sliderHeight * 0.5);
            params.topMargin = mSliderRect.height() - top;
            params.height = top;
            mSliderBK.setLayoutParams(params);
        }
    }

    @Override
    public void onClick(View v) {
        // The raw view id is passed on as the index, so listeners compare it against R.id values.
        int index = v.getId();
        if (menuSelectedListener != null) {
            menuSelectedListener.menuClickAtIndex(index);
        }
    }

    public void setMenuIndex(MenuIndex menuIndex) {
        mMenuIndex = menuIndex;
        // These are the default icons for buttons 2 and 3; only Baozou and Playing replace one of
        // them with a highlighted icon.
        int res = R.mipmap.control_menu2;
        int res3 = R.mipmap.control_menu3;

        if (isMaleDevice) {
            res = R.mipmap.control_menu2_male;
            res3 = R.mipmap.control_menu3_male;
        }

        if (menuIndex == MenuIndex.MenuIndex_None || menuIndex == MenuIndex.MenuIndex_Recording) {
            res = R.mipmap.control_menu2;
            res3 = R.mipmap.control_menu3;
            if (isMaleDevice) {
                res = R.mipmap.control_menu2_male;
                res3 = R.mipmap.control_menu3_male;
            }
        } else if (menuIndex == MenuIndex.MenuIndex_Baozou) {
            res = R.mipmap.baozou_sel;
            if (isMaleDevice) {
                res = R.mipmap.baozou_sel_male;
            }
        } else if (menuIndex == MenuIndex.MenuIndex_Playing) {
            res3 = R.mipmap.frequence_sel;
            if (isMaleDevice) {
                res3 = R.mipmap.frequence_sel_male;
            }
        }
        mMenuButton2.setImageResource(res);
        mMenuButton3.setImageResource(res3);
        // The header is refreshed because its visibility depends on the new mode.
        setupHeader();
    }

    private void setupHeader() {
        // Everything is hidden first, so each mode shows only its own views.
        mActionTitle.setVisibility(GONE);
        mTime.setVisibility(GONE);
        mSaveBtn.setVisibility(GONE);

        if (mMenuIndex == MenuIndex.MenuIndex_None) {
            mPlayBtn.setVisibility(VISIBLE);
            mPauseBtn.setVisibility(INVISIBLE);
        } else  if (mMenuIndex == MenuIndex.MenuIndex_Recording) {
            mActionTitle.setVisibility(VISIBLE);
            mTime.setVisibility(VISIBLE);
            mSaveBtn.setVisibility(VISIBLE);
            mActionTitle.setText(R.string.is_recording_model);
            // Recording mode resets the time display to zero; updateRecordTime then advances it.
            mTime.setText("00:00");
            mPlayBtn.setVisibility(VISIBLE);
            mPauseBtn.setVisibility(INVISIBLE);
        } else if (mMenuIndex == MenuIndex.MenuIndex_Baozou) {
            mActionTitle.setVisibility(VISIBLE);
            mActionTitle.setText(R.string.baozou_going);
            mPlayBtn.setVisibility(VISIBLE);
            mPauseBtn.setVisibility(INVISIBLE);
        } else if (mMenuIndex == MenuIndex.MenuIndex_Playing) {
            mActionTitle.setVisibility(VISIBLE);
            mTime.setVisibility(VISIBLE);
            mActionTitle.setText(R.string.is_playing_model);
            mPlayBtn.setVisibility(INVISIBLE);
            mPauseBtn.setVisibility(VISIBLE);
        }

        // 横屏时隐藏标题
        if (!isScreenPortrait) {
            mActionTitle.setVisibility(GONE);
        }
    }

    /**
     * Shows the time view even in modes where setupHeader hid it; a later setupHeader call hides
     * it again.
     */
    public void setModelName(String name) {
        mTime.setVisibility(VISIBLE);
        mTime.setText(name);
    }

    public void updateRecordTime(int duration) {
        String time = TimeUtil.timeStringByDuration(duration);
        mTime.setText(time);
    }

    /**
     * A mode code matching none of the three loop modes leaves the icon and title unchanged.
     */
    public void updatePlayLoopModeButton(int mode) {
        if (mode == RejoEnum.PlayLoopMode.PlayLoopModeSingle.getCode()) {
            if (isMaleDevice) {
                mMenuButton4.setImageResource(R.mipmap.danqu_bo_male);
            } else {
                mMenuButton4.setImageResource(R.mipmap.danqu_bo);
            }
            mTextView4.setText(R.string.single_play);
        } else if (mode == RejoEnum.PlayLoopMode.PlayLoopModeShunxu.getCode()) {
            if (isMaleDevice) {
                mMenuButton4.setImageResource(R.mipmap.shuxu_male);
            } else {
                mMenuButton4.setImageResource(R.mipmap.shuxu);
            }
            mTextView4.setText(R.string.shunxu_plan);
        } else if (mode == RejoEnum.PlayLoopMode.PlayLoopModeSuiji.getCode()) {
            if (isMaleDevice) {
                mMenuButton4.setImageResource(R.mipmap.control_menu4_male);
            } else {
                mMenuButton4.setImageResource(R.mipmap.control_menu4);
            }
            mTextView4.setText(R.string.random_plan);
        }
    }

    /**
     * Only swaps play and pause; the mode and the header text stay as they are.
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

    public void updateScreen(boolean isPortrait) {
        // Portrait uses 70dp icons, a 100dp slider and 15sp titles; landscape uses 40dp, 60dp and
        // 12sp.
        int h = Dimen.dpToPixel(70);
        int width = Dimen.dpToPixel(100);
        int fontSize = 15;
        if (!isPortrait) {
            h = Dimen.dpToPixel(40);
            width = Dimen.dpToPixel(60);
            fontSize = 12;
        }

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)mMenuButton1.getLayoutParams();
        ConstraintSet set = new ConstraintSet();
        // The ConstraintSet starts as a copy of the current constraints, so applyTo changes only
        // the sizes set here.
        set.clone(mConstraintLayout);
        set.constrainWidth(R.id.menu_icon1, h);
        set.constrainHeight(R.id.menu_icon1, h);
        set.constrainWidth(R.id.menu_icon2, h);
        set.constrainHeight(R.id.menu_icon2, h);
        set.constrainWidth(R.id.menu_icon3, h);
        set.constrainHeight(R.id.menu_icon3, h);
        set.constrainWidth(R.id.menu_icon4, h);
        set.constrainHeight(R.id.menu_icon4, h);
        // Only the slider width changes; its height comes from the layout, and the next onLayout
        // with changed bounds rebuilds mSliderRect.
        set.constrainWidth(R.id.slider_container, width);
        set.applyTo(mConstraintLayout);

        mMenuTitle1.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) fontSize);
        mMenuTitle2.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) fontSize);
        mMenuTitle3.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) fontSize);
        mMenuTitle4.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) fontSize);

        // The orientation is stored before setupHeader, which reads it to hide the title in
        // landscape.
        isScreenPortrait = isPortrait;
        setupHeader();
    }
}
