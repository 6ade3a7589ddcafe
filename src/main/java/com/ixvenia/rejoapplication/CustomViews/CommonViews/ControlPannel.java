/*
 * Vertical slider panel whose header, menu icons and play controls change with the current menu
 * state and device type. initViews picks the male or default layout and sends every button click
 * to menuSelectedListener as the clicked view's id. onLayout records the slider track rectangle,
 * and touches inside it become a progress value from 0 at the bottom to 1 at the top, passed to
 * progressChangedListener. setProgress and updateUI place the thumb and fill from that value, and
 * nothing is drawn until the first layout has set the track rectangle. setMenuIndex stores the
 * menu state that drives the header and the highlighted icons, and that also makes any touch in
 * Playing send a cancel click.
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

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.Interfaces.MenuSelectedListener;
import com.ixvenia.rejoapplication.Interfaces.ProgressChangedListener;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.RejoEnum;
import com.ixvenia.rejoapplication.Tools.TimeUtil;

public class ControlPannel extends FrameLayout implements View.OnClickListener{
    private RelativeLayout mSliderContainer;
    private ImageView mSlider;
    private View mSliderBK;
    private ImageView mMenuButton1;
    private ImageView mMenuButton2;
    private ImageView mMenuButton3;
    private ImageView mMenuButton4;
    private TextView mTextView4;

    private View mPlayBtn;
    private View mPauseBtn;
    private View mPreBtn;
    private View mNextBtn;
    private View shakeBtn;
    private View guideBtn;
    private View remoteBtn;

    private TextView mActionTitle;
    private TextView mTime;
    private TextView mCancelBtn;
    private TextView mSaveBtn;

    public ProgressChangedListener progressChangedListener;
    public MenuSelectedListener menuSelectedListener;
    public float progress;



    /**
     * Slider track bounds, taken from the container's position in its parent; null until the first
     * layout.
     */
    private Rect mSliderRect;
    /**
     * True from the first touch inside the track until up or cancel, so a drag that leaves the
     * track keeps updating.
     */
    private boolean mIsTouching = false;
    private RejoEnum.MenuIndex mMenuIndex = RejoEnum.MenuIndex.MenuIndex_None;


    private boolean isMaleDevice;
    private boolean isPumpDevice;


    public ControlPannel(Context context) {
        super(context);
        initViews(context);
    }

    public ControlPannel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ControlPannel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * isMaleDevice is set before updatePlayLoopModeButton runs, so the loop-mode icon uses the
     * right variant.
     */
    private void initViews(Context context){
        View view = null;
        if(SettingManager.IsMaleDevice()){
            isMaleDevice = true;
            view = View.inflate(context, R.layout.control_pannel_male,null);
        }else{
            view = View.inflate(context, R.layout.control_pannel,null);
        }
        mSliderContainer =(RelativeLayout)view.findViewById(R.id.slider_container);
        mSlider =(ImageView)view.findViewById(R.id.slider_id);
        mSliderBK = view.findViewById(R.id.slider_bk_progress);
        mMenuButton1 = (ImageView)view.findViewById(R.id.menu_icon1);
        mMenuButton2 = (ImageView)view.findViewById(R.id.menu_icon2);
        mMenuButton3 = (ImageView)view.findViewById(R.id.menu_icon3);
        mMenuButton4 = (ImageView)view.findViewById(R.id.menu_icon4);
        mMenuButton1.setOnClickListener(this);
        mMenuButton2.setOnClickListener(this);
        mMenuButton3.setOnClickListener(this);
        mMenuButton4.setOnClickListener(this);
        mTextView4 = (TextView)view.findViewById(R.id.menu_title4);
        mActionTitle = (TextView)view.findViewById(R.id.control_action_title);
        mTime = (TextView)view.findViewById(R.id.control_action_time);
        mCancelBtn = (TextView)view.findViewById(R.id.control_action_cancel);
        mSaveBtn = (TextView)view.findViewById(R.id.control_action_save);
        mPlayBtn = view.findViewById(R.id.play_btn);
        mPauseBtn = view.findViewById(R.id.pause_btn);
        mPreBtn = view.findViewById(R.id.play_pre_btn);
        mNextBtn = view.findViewById(R.id.play_next_btn);

        mPlayBtn.setOnClickListener(this);
        mPauseBtn.setOnClickListener(this);
        mPreBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);

        shakeBtn = view.findViewById(R.id.shake_btn);
        guideBtn = view.findViewById(R.id.guide_btn);
        remoteBtn = view.findViewById(R.id.remote_btn);
        shakeBtn.setOnClickListener(this);
        guideBtn.setOnClickListener(this);
        remoteBtn.setOnClickListener(this);

        mCancelBtn.setOnClickListener(this);
        mSaveBtn.setOnClickListener(this);

        SharedPreferences spf = context.getSharedPreferences("system",Context.MODE_PRIVATE);
        // The saved loop mode is read from the "system" preferences, with 0 used when none is
        // stored.
        int loopMode = spf.getInt("loopMode",0);
        updatePlayLoopModeButton(loopMode);


        addView(view);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Rebuilt on the first layout or when this panel's bounds change, then the thumb is placed
        // for the current progress.
        if(mSliderRect == null || changed){
            int x = mSliderContainer.getLeft();
            int y = mSliderContainer.getTop();
            int width = mSliderContainer.getWidth();
            int height = mSliderContainer.getHeight();
            mSliderRect = new Rect(x, y, x+width, y + height);
            updateUI();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a mode is playing, any touch acts as a cancel click and is not consumed, so no
        // slider change happens.
        if(mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Playing){
            if(menuSelectedListener != null){
                menuSelectedListener.menuClickAtIndex(R.id.control_action_cancel);
            }
            return false;
        }
        int action = event.getActionMasked();

        float x = event.getX();
        float y = event.getY();

        // A gesture that starts outside the track is ignored, but a running drag continues outside
        // it.
        if(!isInRect(x,y) && !mIsTouching){
            return false;
        }
        mIsTouching = true;

        if(action == MotionEvent.ACTION_DOWN){
            ALog.d("touch", "action down");
            handleTouch(x,y);
        }else if(action == MotionEvent.ACTION_MOVE) {
            ALog.d("touch", "action move");
            handleTouch(x,y);
        }else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            ALog.d("touch", "action up");
            // The flag is cleared before the last update, so the final position is still reported.
            mIsTouching = false;
            handleTouch(x,y);
        }
        return true;
    }

    private boolean isInRect(float x, float y){
        return x >= mSliderRect.left && x <= mSliderRect.right
                && y >= mSliderRect.top && y <= mSliderRect.bottom;
    }

    /**
     * The finger is aimed at the thumb's centre and the travel is the track height minus the thumb
     * height, clamped and inverted. With track 500, thumb 100 and a touch 150 px below the top,
     * (150 - 50) / 400 = 0.25 gives progress 0.75.
     */
    private void handleTouch(float x, float y){
        ALog.d("touch x",x + "");
        ALog.d("touch y",y + "");
        float _y = y - mSliderRect.top;
        RelativeLayout.LayoutParams sliderParams = (RelativeLayout.LayoutParams)mSlider.getLayoutParams();
        int sliderH = sliderParams.height;
        float delta = _y - (int)(sliderH*0.5);
        float normalizeY = 1 - Math.min(1,Math.max(0,delta / (mSliderRect.height() - sliderH)));
        // Only touch changes reach progressChangedListener; a direct call to setProgress does not
        // notify it.
        this.setProgress(normalizeY);
        if(progressChangedListener != null){
            progressChangedListener.updateProgress(normalizeY);
        }
    }


    public void setProgress(float progress){
        this.progress = progress;
        updateUI();
    }

    /**
     * With travel 400 and progress 0.75, the thumb's top margin is 100 and the fill is 300 + 50 =
     * 350 high at margin 150, so the fill runs from the thumb's centre to the bottom.
     */
    private void updateUI(){
        if(mSliderRect == null){
            return;
        }
        RelativeLayout.LayoutParams sliderParams = (RelativeLayout.LayoutParams)mSlider.getLayoutParams();
        int sliderH = sliderParams.height;
        float sliderMax = mSliderRect.height() - sliderH;
        sliderParams.topMargin = (int)(sliderMax*(1-this.progress));
        mSlider.setLayoutParams(sliderParams);

        RelativeLayout.LayoutParams sliderBKParams = (RelativeLayout.LayoutParams)mSliderBK.getLayoutParams();
        int bkH = (int)(sliderMax*this.progress) + (int)(sliderH*0.5);
        sliderBKParams.topMargin = mSliderRect.height() - bkH;
        sliderBKParams.height = bkH;
        mSliderBK.setLayoutParams(sliderBKParams);
    }

    @Override
    public void onClick(View view) {
        // Menu icons, play controls and header buttons all reach the listener by view id, and the
        // listener tells them apart.
        int itemId = view.getId();
        if(menuSelectedListener != null){
            menuSelectedListener.menuClickAtIndex(itemId);
        }
    }


    /**
     * Baozou highlights the second icon and Playing highlights the third; None and Recording show
     * the default icons, using the male images on male devices.
     */
    public void setMenuIndex(RejoEnum.MenuIndex index){
        mMenuIndex = index;
        int btnImg1 = R.mipmap.control_menu2;
        int btnImg2 = R.mipmap.control_menu3;

        if(isMaleDevice) {
            btnImg1 = R.mipmap.control_menu2_male;
            btnImg2 = R.mipmap.control_menu3_male;
        }

        if(index != RejoEnum.MenuIndex.MenuIndex_None && index != RejoEnum.MenuIndex.MenuIndex_Recording){
            if(index == RejoEnum.MenuIndex.MenuIndex_Baozou){
                if(isMaleDevice){
                    btnImg1 = R.mipmap.baozou_sel_male;
                }else {
                    btnImg1 = R.mipmap.baozou_sel;
                }

            }
            else if(index == RejoEnum.MenuIndex.MenuIndex_Playing) {
                if (isMaleDevice) {
                    btnImg2 = R.mipmap.frequence_sel_male;
                } else {
                    btnImg2 = R.mipmap.frequence_sel;
                }
            }
        }
        mMenuButton2.setImageResource(btnImg1);
        mMenuButton3.setImageResource(btnImg2);
        setupHeader();
    }

    private void setupHeader(){
        // All header views are hidden first, so each state only lists what it shows.
        mActionTitle.setVisibility(GONE);
        mTime.setVisibility(GONE);
        mCancelBtn.setVisibility(GONE);
        mSaveBtn.setVisibility(GONE);
        // Play and pause visibility change only when isPumpDevice is false.
        if(mMenuIndex == RejoEnum.MenuIndex.MenuIndex_None){//正常
            if(!isPumpDevice) {
                mPlayBtn.setVisibility(VISIBLE);
                mPauseBtn.setVisibility(INVISIBLE);
            }
        }else if(mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Recording){//正在录制
            mActionTitle.setVisibility(VISIBLE);
            mTime.setVisibility(VISIBLE);
            mCancelBtn.setVisibility(VISIBLE);
            mSaveBtn.setVisibility(VISIBLE);
            mActionTitle.setText(R.string.is_recording_model);
            // Starting a recording resets the shown time to 00:00.
            mTime.setText("00:00");
            if(!isPumpDevice) {
                mPlayBtn.setVisibility(VISIBLE);
                mPauseBtn.setVisibility(INVISIBLE);
            }
        }else if(mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Baozou){//爆凑
            mActionTitle.setVisibility(VISIBLE);
            mCancelBtn.setVisibility(VISIBLE);
            mActionTitle.setText(R.string.baozou_going);
            if(!isPumpDevice) {
                mPlayBtn.setVisibility(VISIBLE);
                mPauseBtn.setVisibility(INVISIBLE);
            }
        }
        else if(mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Playing) {//自定义模式
            mActionTitle.setVisibility(VISIBLE);
            mCancelBtn.setVisibility(VISIBLE);
            mTime.setVisibility(VISIBLE);
            mActionTitle.setText(R.string.is_playing_model);
            if(!isPumpDevice) {
                // Playing shows the pause button, and the other states show play.
                mPlayBtn.setVisibility(INVISIBLE);
                mPauseBtn.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Uses the time label to show the model name and makes it visible in any state.
     */
    public void setModelName(String name){
        mTime.setVisibility(VISIBLE);
        mTime.setText(name);
    }

    public void updateRecordTime(int duration){
        String time = TimeUtil.timeStringByDuration(duration);
        mTime.setText(time);
    }

    /**
     * The value is compared with each PlayLoopMode code; a value that matches none leaves the icon
     * and text unchanged.
     */
    public void updatePlayLoopModeButton(int loopMode){
        if(loopMode == RejoEnum.PlayLoopMode.PlayLoopModeSingle.getCode()){
            if(isMaleDevice){
                mMenuButton4.setImageResource(R.mipmap.danqu_bo_male);
            }else {
                mMenuButton4.setImageResource(R.mipmap.danqu_bo);
            }
            mTextView4.setText(R.string.single_play);
        }else if(loopMode == RejoEnum.PlayLoopMode.PlayLoopModeShunxu.getCode()){
            if(isMaleDevice){
                mMenuButton4.setImageResource(R.mipmap.shuxu_male);
            }else {
                mMenuButton4.setImageResource(R.mipmap.shuxu);
            }
            mTextView4.setText(R.string.shunxu_plan);
        }else if(loopMode == RejoEnum.PlayLoopMode.PlayLoopModeSuiji.getCode()){
            if(isMaleDevice){
                mMenuButton4.setImageResource(R.mipmap.control_menu4_male);
            }else {
                mMenuButton4.setImageResource(R.mipmap.control_menu4);
            }
            mTextView4.setText(R.string.random_plan);
        }
    }

    /**
     * Only switches which of play and pause is visible; on pump devices neither is changed.
     */
    public void updateIsPlaying(boolean isPlaying){
        if(isPlaying){
            if(!isPumpDevice) {
                mPlayBtn.setVisibility(INVISIBLE);
                mPauseBtn.setVisibility(VISIBLE);
            }
        }else{
            if(!isPumpDevice) {
                mPlayBtn.setVisibility(VISIBLE);
                mPauseBtn.setVisibility(INVISIBLE);
            }
        }
    }
}
