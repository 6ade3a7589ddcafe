/*
 * Shows a vertical slider panel whose value, or the active mode, is turned into an intensity that
 * a 200 ms CustomTimer sends to intensityChangedListener on every tick. The mode in mMenuIndex
 * decides what each tick sends: the slider progress in None or Recording, 1 in Baozou, or the next
 * stored point of the current model in Playing. onClick moves between modes, and setMenuIndex then
 * redraws the icons and header for the new mode. The loop mode is kept in the "system"
 * SharedPreferences under "loopMode"; it is read at start-up, cycled by the fourth menu button,
 * and read again each time a model runs out of points. The panel can also slide down so that only
 * its arrow bar stays visible.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.CustomViews.ChatKeyboard.ChatArrawView;
import com.ixvenia.rejoapplication.DBHelper.ModelDataHelper;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.Interfaces.IntensityChangedListener;
import com.ixvenia.rejoapplication.Interfaces.MenuSelectedListener;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.MyModelsActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.RejoBaseActivity;
import com.ixvenia.rejoapplication.Tools.CommonUtil;
import com.ixvenia.rejoapplication.Tools.CustomTimer;
import com.ixvenia.rejoapplication.Tools.ModelConfig;
import com.ixvenia.rejoapplication.Tools.RejoEnum;
import com.ixvenia.rejoapplication.Tools.TimeUtil;

import java.util.List;

public class NetcallControlPannle extends FrameLayout implements View.OnClickListener {
    private boolean isMaleDevice;
    /**
     * Current mode; it decides whether touches are taken, which header widgets show, and what
     * timeReach sends.
     */
    private RejoEnum.MenuIndex mMenuIndex = RejoEnum.MenuIndex.MenuIndex_None;
    private ImageView mMenuButton1, mMenuButton2, mMenuButton3, mMenuButton4;
    private RelativeLayout mSliderContainer;
    private View mSliderBK;
    private ImageView mSlider;
    private float currentIntensity;
    // touch
    private Rect mSliderRect;
    /**
     * Set once a gesture reaches the slider rect, so a drag that moves outside the rect keeps
     * updating until up or cancel.
     */
    private boolean mIsTouching;
    // text
    private TextView mTextView4, mActionTitle, mTime, mCancelBtn, mSaveBtn;
    // buttons
    private View mPlayBtn, mPauseBtn, mNextBtn, mPreBtn;
    private ConstraintLayout controlPannel;
    private ChatArrawView chatArrawView;
    /**
     * True while the panel is expanded; showFullBtnClick flips it after starting each animation.
     */
    private boolean mIsFullShow = true;
    /**
     * True when Baozou was entered from Playing, so that cancel or a second tap on button 2
     * resumes the model at playIndex instead of going to None.
     */
    private boolean isBaozouFromModel = false;
    // playing
    private int playIndex;
    /**
     * Cursor into playPoints for the next tick; playAtIndex resets it to 0.
     */
    private int playPointIndex;
    private List<ModelInfo> playList;
    private List<String> playPoints;
    /**
     * Created lazily by setupTimer and reused afterwards; stays null until the first progress
     * change or mode change that needs ticks.
     */
    private CustomTimer mCustomTimer;
    /**
     * Slider position, with 0 at the bottom and 1 at the top; handleTouch clamps it to that range,
     * but setProgress itself does not.
     */
    public float progress;
    public MenuSelectedListener menuSelectedListener;
    public IntensityChangedListener intensityChangedListener;
    public NetcallControlPannle(Context context) {
        this(context, null);
    }

    public NetcallControlPannle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetcallControlPannle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Chooses a layout through SettingManager.IsMaleDevice; both layouts must contain every id
     * looked up here, because the results are used without null checks.
     */
    private void initViews(Context context) {
        View layoutView;
        isMaleDevice = SettingManager.IsMaleDevice();
        if (isMaleDevice) {
            layoutView = View.inflate(context, R.layout.view_netcall_control_pannel_male, null);
        } else {
            layoutView = View.inflate(context, R.layout.view_netcall_control_pannel, null);
        }
        chatArrawView = layoutView.findViewById(R.id.chat_arrow_view);
        controlPannel = layoutView.findViewById(R.id.control_pannel);
        mSliderContainer = layoutView.findViewById(R.id.slider_container);
        mSlider = layoutView.findViewById(R.id.slider_id);
        mSliderBK = layoutView.findViewById(R.id.slider_bk_progress);
        mMenuButton1 = layoutView.findViewById(R.id.menu_icon1);
        mMenuButton2 = layoutView.findViewById(R.id.menu_icon2);
        mMenuButton3 = layoutView.findViewById(R.id.menu_icon3);
        mMenuButton4 = layoutView.findViewById(R.id.menu_icon4);
        mMenuButton1.setOnClickListener(this);
        mMenuButton2.setOnClickListener(this);
        mMenuButton3.setOnClickListener(this);
        mMenuButton4.setOnClickListener(this);
        // The arrow bar's switcher button shares this listener and is told apart in onClick by its
        // id.
        chatArrawView.getSwitcherBtn().setOnClickListener(this);
        mTextView4 = layoutView.findViewById(R.id.menu_title4);
        mActionTitle = layoutView.findViewById(R.id.control_action_title);
        mTime = layoutView.findViewById(R.id.control_action_time);
        mCancelBtn = layoutView.findViewById(R.id.control_action_cancel);
        mSaveBtn = layoutView.findViewById(R.id.control_action_save);
        mPlayBtn = layoutView.findViewById(R.id.play_btn);
        mPauseBtn = layoutView.findViewById(R.id.pause_btn);
        mPreBtn = layoutView.findViewById(R.id.play_pre_btn);
        mNextBtn = layoutView.findViewById(R.id.play_next_btn);
        mPlayBtn.setOnClickListener(this);
        mPauseBtn.setOnClickListener(this);
        mPreBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);

        mCancelBtn.setOnClickListener(this);
        mSaveBtn.setOnClickListener(this);
        // The same "system" file and "loopMode" key are read in playModelFinished and written in
        // changeLoopMode; 0 is the default when nothing is stored.
        SharedPreferences setting = context.getSharedPreferences("system", Context.MODE_PRIVATE);
        int playMode = setting.getInt("loopMode", 0);
        updatePlayLoopModeButton(playMode);
        addView(layoutView);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The rect is built once and rebuilt only when the layout changes; updateUI does nothing
        // until it exists, so progress set before the first layout is drawn here.
        if (mSliderRect == null || changed) {
            int l = mSliderContainer.getLeft();
            int t = mSliderContainer.getTop();
            int r = l + mSliderContainer.getWidth();
            int b = t + mSliderContainer.getHeight();
            mSliderRect = new Rect(l, t, r, b);
            updateUI();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false while Playing lets the touch pass on, so the slider cannot override a
        // playing model.
        if (mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Playing) return false;
        int action = ev.getActionMasked();
        float touchX = ev.getX();
        float touchY = ev.getY();
        // A touch that starts outside the slider is consumed but ignored; once a drag has begun,
        // mIsTouching lets it continue beyond the rect.
        if (!isInRect(touchX, touchY) && !mIsTouching) {
            return true;
        }

        mIsTouching = true;
        if (action == MotionEvent.ACTION_DOWN) {
            ALog.d("touch", "action down");
            this.handleTouch(touchX, touchY);
        } else if (action == MotionEvent.ACTION_MOVE) {
            ALog.d("touch", "action move");
            this.handleTouch(touchX, touchY);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            ALog.d("touch", "action up");
            // The flag is cleared before the last handleTouch so the release position is still
            // applied.
            mIsTouching = false;
            this.handleTouch(touchX, touchY);
        }
        return true;
    }

    private void handleTouch(float x, float y) {
        ALog.d("touch x", "" + x);
        ALog.d("touch y", "" + y);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSlider.getLayoutParams();
        int sliderHeight = layoutParams.height;
        // Converts the finger y into a fraction of the usable travel, offset by half the slider
        // and by the arrow bar height. Example: rect top 100, height 500, slider 100, arrow bar
        // 40, y 300 gives (300-100-50-40)/400 = 0.275.
        float travel = (y - mSliderRect.top - (int)(sliderHeight * 0.5) - chatArrawView.getHeight()) / (mSliderRect.height() - sliderHeight);
        float percent = Math.min(1, Math.max(0, travel));
        // Screen y grows downward, so the fraction is inverted; the 0.275 above becomes progress
        // 0.725.
        setProgress(1 - percent);
        // Dragging the slider while in Baozou drops back to None, so the hand-set value is sent
        // from the next tick on.
        if (mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Baozou) {
            mMenuIndex = RejoEnum.MenuIndex.MenuIndex_None;
            setMenuIndex(mMenuIndex);
        }
    }

    /**
     * Edges count as inside; the rect comes from the container's position in its parent and is
     * compared with touch coordinates of this panel.
     */
    private boolean isInRect(float x, float y) {
        return x >= mSliderRect.left && x <= mSliderRect.right && y >= mSliderRect.top && y <= mSliderRect.bottom;
    }

    /**
     * Besides redrawing, any progress change makes sure the timer runs, so a slider move starts
     * sending at once.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        updateUI();
        boolean shouldSetupTimer = mCustomTimer == null || !mCustomTimer.isScheduling;
        if (shouldSetupTimer) {
            setupTimer();
        }
    }

    private void updateUI() {
        if (mSliderRect == null) return;
        // change slider y
        RelativeLayout.LayoutParams sliderParams = (RelativeLayout.LayoutParams) mSlider.getLayoutParams();
        int sliderHeight = sliderParams.height;
        float travel = mSliderRect.height() - sliderHeight;
        // Places the slider's top edge. Example: rect height 500, slider 100, so travel is 400;
        // progress 0.25 gives a top margin of 300.
        sliderParams.topMargin = (int) ((1 - progress) * travel);
        mSlider.setLayoutParams(sliderParams);
        // change background
        RelativeLayout.LayoutParams backgroundParams = (RelativeLayout.LayoutParams) mSliderBK.getLayoutParams();
        // The fill reaches from the slider's centre to the bottom; with the numbers above it is
        // 100 + 50 = 150 high and starts at margin 500 - 150 = 350. Both casts truncate.
        int bkHeight = (int) (travel * progress) + (int) (sliderHeight * 0.5);
        backgroundParams.topMargin = mSliderRect.height() - bkHeight;
        backgroundParams.height = bkHeight;
        mSliderBK.setLayoutParams(backgroundParams);
    }

    private void showFullBtnClick() {
        // Collapsing moves the panel down by its height minus the arrow bar, so only the bar stays
        // on screen; the distance is measured again at each click.
        int targetY = getHeight() - chatArrawView.getHeight();
        ImageView fullShowButton = chatArrawView.getSwitcherIV();
        if (mIsFullShow) {
            AnimatorSet hideAnimatorSet = new AnimatorSet();
            hideAnimatorSet.setDuration(250);
            hideAnimatorSet.playTogether(ObjectAnimator.ofFloat(this, "translationY", 0, targetY, targetY),
                    ObjectAnimator.ofFloat(fullShowButton, "rotation", 0.0f, 180.0f));
            hideAnimatorSet.start();
            mIsFullShow = false;
        } else {
            AnimatorSet hideAnimatorSet = new AnimatorSet();
            hideAnimatorSet.setDuration(250);
            hideAnimatorSet.playTogether(ObjectAnimator.ofFloat(this, "translationY", targetY, 0, 0),
                    ObjectAnimator.ofFloat(fullShowButton, "rotation", 180.0f, 0.0f));
            hideAnimatorSet.start();
            mIsFullShow = true;
        }
    }

    /**
     * Because setProgress starts the timer, the next tick in None sends progress 0, which becomes
     * stopCommand.
     */
    public void resetUI() {
        setProgress(0);
        mMenuIndex = RejoEnum.MenuIndex.MenuIndex_None;
        setMenuIndex(mMenuIndex);
    }

    /**
     * The panel must be created with a RejoBaseActivity context, or this cast throws when button 1
     * is clicked.
     */
    private RejoBaseActivity getBaseActivity() {
        return (RejoBaseActivity)getContext();
    }

    @Override
    public void onClick(View v) {
        int menuId = v.getId();
        if (menuId == R.id.menu_icon1) {
            Context context = this.getContext();
            // The flag is set on the shared ModelConfig before the picker opens; the result is
            // delivered to the activity's onActivityResult, not to this view.
            ModelConfig.getInstance().isPickingModels = true;
            Intent intent = new Intent(context, MyModelsActivity.class);
            getBaseActivity().startActivityForResult(intent, MyModelsActivity.kMODELS_REQUEST_CODE);
        } else if (menuId == R.id.menu_icon2) {
            // bo zou
            if (mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Playing) {
                isBaozouFromModel = true;
                mMenuIndex = RejoEnum.MenuIndex.MenuIndex_Baozou;
                setMenuIndex(mMenuIndex);
                setupTimer();
            } else {
                if (mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Baozou) {
                    if (isBaozouFromModel) {
                        isBaozouFromModel = false;
                        mMenuIndex = RejoEnum.MenuIndex.MenuIndex_Playing;
                        setMenuIndex(mMenuIndex);
                        // Resuming restarts the model from its first point, because playAtIndex
                        // resets playPointIndex.
                        playAtIndex(playIndex);
                    } else {
                        mMenuIndex = RejoEnum.MenuIndex.MenuIndex_None;
                        setMenuIndex(mMenuIndex);
                        setupTimer();
                    }
                } else {
                    isBaozouFromModel = false;
                    mMenuIndex = RejoEnum.MenuIndex.MenuIndex_Baozou;
                    setMenuIndex(mMenuIndex);
                    setupTimer();
                }
            }
        } else if (menuId == R.id.menu_icon3) {
            if (menuSelectedListener != null) {
                // Passes the view id, not a 0-based position, to the listener.
                menuSelectedListener.menuClickAtIndex(menuId);
            }
        } else if (menuId == R.id.menu_icon4) {
            changeLoopMode();
        } else if (menuId == R.id.control_action_cancel) {
            // Mirrors a second tap on button 2 but does not restart the timer; in every case
            // except Baozou from Playing, the mode returns to None and the running ticks send the
            // slider progress again.
            if (mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Baozou) {
                if (isBaozouFromModel) {
                    isBaozouFromModel = false;
                    mMenuIndex = RejoEnum.MenuIndex.MenuIndex_Playing;
                    setMenuIndex(mMenuIndex);
                    playAtIndex(playIndex);
                } else {
                    mMenuIndex = RejoEnum.MenuIndex.MenuIndex_None;
                    setMenuIndex(mMenuIndex);
                }
            } else {
                mMenuIndex = RejoEnum.MenuIndex.MenuIndex_None;
                setMenuIndex(mMenuIndex);
            }
        } else if (menuId == R.id.play_btn) {
            if (mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Playing) {
                // mCustomTimer is not null here, because entering Playing through playAtIndex
                // always calls setupTimer first.
                mCustomTimer.startTimer(true);
                updateIsPlaying(true);
            }
        } else if (menuId == R.id.pause_btn) {
            if (mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Playing) {
                mCustomTimer.stopTimer();
                updateIsPlaying(false);
                // Sends 0 right away, which becomes stopCommand, because no more ticks will follow
                // once the timer is stopped.
                sendCommandWithIntensity(0);
            }
        } else if (menuId == R.id.play_next_btn) {
            playNext();
        } else if (menuId == R.id.play_pre_btn) {
            playPre();
        } else if (menuId == chatArrawView.getSwitcherBtn().getId()) {
            showFullBtnClick();
        }
    }

    /**
     * Only swaps icons and the header; the timer and the play state are left alone, so callers
     * that set Recording or None keep the current ticks running.
     */
    public void setMenuIndex(RejoEnum.MenuIndex menuIndex) {
        mMenuIndex = menuIndex;
        int menuImg1 = isMaleDevice ? R.mipmap.control_menu3_male : R.mipmap.control_menu3;
        int menuImg2 = isMaleDevice ? R.mipmap.control_menu2_male : R.mipmap.control_menu2;
        // None and Recording keep the default images for buttons 1 and 2.
        if (mMenuIndex == RejoEnum.MenuIndex.MenuIndex_None || mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Recording) {
        } else if (mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Baozou) {
            menuImg2 = isMaleDevice ? R.mipmap.baozou_sel_male : R.mipmap.baozou_sel;
        } else if (mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Playing) {
            menuImg1 = isMaleDevice ? R.mipmap.frequence_sel_male : R.mipmap.frequence_sel;
        }
        mMenuButton1.setImageResource(menuImg1);
        mMenuButton2.setImageResource(menuImg2);
        setupHeader();
    }

    private void setupHeader() {
        // Everything in the header is hidden first, so a mode switch never leaves widgets from the
        // previous mode visible.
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
            // Resets the shown time; updateRecordTime replaces it afterwards.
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

    public void setModelName(String name) {
        // The time field doubles as the model-name label while Playing.
        mTime.setVisibility(VISIBLE);
        mTime.setText(name);
    }

    public void updateRecordTime(int time) {
        // The unit of time is whatever TimeUtil.timeStringByDuration expects.
        String timeStr = TimeUtil.timeStringByDuration(time);
        mTime.setText(timeStr);
    }

    /**
     * Changes only which of play and pause is visible; the timer is started or stopped by the
     * callers.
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
     * Switches to Playing before loading, so the header and icons already match when playAtIndex
     * sets the model name; index must be valid for playList.
     */
    public void setPlayList(List<ModelInfo> playList, int index) {
        setMenuIndex(RejoEnum.MenuIndex.MenuIndex_Playing);
        this.playList = playList;
        playAtIndex(index);
    }

    private List<String> getPointsByModel(ModelInfo modelInfo) {
        ModelDataHelper dataDbHelper = new ModelDataHelper(getContext(), modelInfo.fileName);
        // Reading from 0 to Integer.MAX_VALUE asks for the whole stored sequence; each entry is
        // later parsed with Float.parseFloat on a tick.
        return dataDbHelper.getIntensitiesFromIndex(0, Integer.MAX_VALUE);
    }

    private void playAtIndex(int index) {
        setupTimer();
        updateIsPlaying(true);
        // playList.get runs before playIndex and the cursor change, so an out-of-range index
        // throws after the timer has already been started.
        ModelInfo modelInfo = playList.get(index);
        playIndex = index;
        playPointIndex = 0;
        playPoints = getPointsByModel(modelInfo);

        setModelName(modelInfo.name);
        // Puts the slider at the bottom; the value is not sent while Playing, because timeReach
        // uses the model points instead.
        setProgress(0);
    }

    /**
     * The loop mode is read fresh here, so a change made during playback takes effect when the
     * current model ends.
     */
    private void playModelFinished() {
        SharedPreferences setting = getContext().getSharedPreferences("system", Context.MODE_PRIVATE);
        int playMode = setting.getInt("loopMode", 0);
        if (playMode == RejoEnum.PlayLoopMode.PlayLoopModeSingle.getCode()) {
            playAtIndex(playIndex);
        } else if (playMode == RejoEnum.PlayLoopMode.PlayLoopModeShunxu.getCode()) {
            // Shunxu steps forward and wraps. Example: with 3 models, index 2 becomes 3, which is
            // not below 3, so play restarts at 0.
            playIndex = playIndex + 1;
            if (playIndex < playList.size()) {
                playAtIndex(playIndex);
            } else {
                playIndex = 0;
                playAtIndex(playIndex);
            }
        } else if (playMode == RejoEnum.PlayLoopMode.PlayLoopModeSuiji.getCode()) {
            // With one model the random branch just replays it; otherwise the pick can land on the
            // current index again.
            if (playList.size() == 1) {
                playAtIndex(playIndex);
            } else {
                int randomIndex = CommonUtil.getRandomNumber(0, playList.size() - 1);
                playIndex = randomIndex;
                playAtIndex(randomIndex);
            }
        }
    }

    /**
     * Only works in Playing; stepping back from 0 wraps to the last model.
     */
    private void playPre() {
        if (mMenuIndex != RejoEnum.MenuIndex.MenuIndex_Playing) return;
        int index = playIndex - 1 < 0 ? playList.size() - 1 : playIndex - 1;
        playAtIndex(index);
    }
    private void playNext() {
        if (mMenuIndex != RejoEnum.MenuIndex.MenuIndex_Playing) return;
        // Example: with 4 models, index 3 wraps to 0.
        int index = playIndex + 1 >= playList.size() ? 0 : playIndex + 1;
        playAtIndex(index);
    }

    private void setupTimer() {
        if (mCustomTimer == null) {
            int timeInMills = 200;
            boolean fixedRated = true;
            mCustomTimer = new CustomTimer(timeInMills, fixedRated);
            mCustomTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer mCustomTimer) {
                    // Ticks from any timer other than the one now held are ignored; the parameter
                    // shadows the field, hence the qualified access.
                    if (NetcallControlPannle.this.mCustomTimer == mCustomTimer) {
                        timeReach();
                    }
                }
            };
        }
        // Runs on every call, including when the timer already exists.
        mCustomTimer.startTimer(true);
    }

    /**
     * Playing falls through to 0 here, but timeReach handles Playing before calling this.
     */
    private float getCurrentIntensity() {
        float intensity = 0;
        if (mMenuIndex == RejoEnum.MenuIndex.MenuIndex_None || mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Recording) {
            intensity = progress;
        } else if (mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Baozou) {
            intensity = 1;
        }
        return intensity;
    }

    private void timeReach() {
        float intensity = 0;
        if (mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Playing) {
            // Each tick sends one stored point, so a model of 5 points plays for about 1 s at 200
            // ms per tick.
            if (playPointIndex < playPoints.size()) {
                String pointStr = playPoints.get(playPointIndex);
                intensity = Float.parseFloat(pointStr);
                playPointIndex += 1;
            } else {
                // play finished, continue according to the loop mode
                playModelFinished();
            }
        } else {
            intensity = getCurrentIntensity();
        }
        sendCommandWithIntensity(intensity);
    }

    public void stopTimer() {
        // The timer exists only after setupTimer has run once.
        if (mCustomTimer != null) {
            mCustomTimer.stopTimer();
        }
    }

    private void sendCommandWithIntensity(float intensity) {
        if (intensityChangedListener == null) return;
        // Only an exact 0 becomes stopCommand; any other value, for example a slider progress of
        // 0.001, is sent through updateIntensity.
        if (intensity == 0) {
            if (intensityChangedListener != null) {
                intensityChangedListener.stopCommand();
            }
        } else {
            if (intensityChangedListener != null) {
                intensityChangedListener.updateIntensity(intensity);
            }
        }
    }

    private void changeLoopMode() {
        SharedPreferences setting = getContext().getSharedPreferences("system", Context.MODE_PRIVATE);
        int playMode = setting.getInt("loopMode", 0);
        int newPlayMode = playMode;
        // Cycles Single, then Shunxu, then Suiji, then Single; a stored value that matches none of
        // these is written back unchanged.
        if (playMode == RejoEnum.PlayLoopMode.PlayLoopModeSingle.getCode()) {
            newPlayMode = RejoEnum.PlayLoopMode.PlayLoopModeShunxu.getCode();
        } else if (playMode == RejoEnum.PlayLoopMode.PlayLoopModeShunxu.getCode()) {
            newPlayMode = RejoEnum.PlayLoopMode.PlayLoopModeSuiji.getCode();
        } else if (playMode == RejoEnum.PlayLoopMode.PlayLoopModeSuiji.getCode()) {
            newPlayMode = RejoEnum.PlayLoopMode.PlayLoopModeSingle.getCode();
        }
        SharedPreferences.Editor editor = setting.edit();
        editor.putInt("loopMode", newPlayMode);
        // commit writes synchronously, so playModelFinished reads the new mode on its next call.
        editor.commit();

        updatePlayLoopModeButton(newPlayMode);
    }

    private void updatePlayLoopModeButton(int playMode) {
        // A code that matches none of the three leaves the button image and text as they are.
        if (playMode == RejoEnum.PlayLoopMode.PlayLoopModeSingle.getCode()) {
            int menuImg = isMaleDevice ? R.mipmap.danqu_bo_male : R.mipmap.danqu_bo;
            mMenuButton4.setImageResource(menuImg);
            mTextView4.setText(R.string.single_play);
        } else if (playMode == RejoEnum.PlayLoopMode.PlayLoopModeShunxu.getCode()) {
            int menuImg = isMaleDevice ? R.mipmap.shuxu_male : R.mipmap.shuxu;
            mMenuButton4.setImageResource(menuImg);
            mTextView4.setText(R.string.shunxu_plan);
        } else if (playMode == RejoEnum.PlayLoopMode.PlayLoopModeSuiji.getCode()) {
            int menuImg = isMaleDevice ? R.mipmap.control_menu4_male : R.mipmap.control_menu4;
            mMenuButton4.setImageResource(menuImg);
            mTextView4.setText(R.string.random_plan);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the ticks so no more intensity commands are sent after the panel leaves the
        // window.
        release();
    }

    /**
     * Public so the host can stop the timer before detachment; the timer object is kept and can be
     * started again by setupTimer.
     */
    public void release() {
        stopTimer();
    }
}
