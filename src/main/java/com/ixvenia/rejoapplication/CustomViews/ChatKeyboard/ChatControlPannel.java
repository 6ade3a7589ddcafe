/*
 * Vertical-slider control panel that turns a touched slider position, a fixed full value, or a
 * stored sequence of model points into intensity values handed to a ControlPannelListener on each
 * CustomTimer tick. The menu state in mMenuIndex decides where each tick's value comes from and
 * which header controls show, and it should be changed through setMenuIndex so the icons and
 * header follow. Two layouts share this frame: panel 1 for the controller, inflated at
 * construction, and panel 2 otherwise, inflated on first need; setIsController switches between
 * them. Playback walks a list of models, with the loop mode kept in the "system" shared
 * preferences under "loopMode". Timers are stopped by release, which also runs on detach.
 */
package com.ixvenia.rejoapplication.CustomViews.ChatKeyboard;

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

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.ConversationActivity;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.ABChatMenuView;
import com.ixvenia.rejoapplication.DBHelper.ModelDataHelper;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.Interfaces.ControlPannelListener;
import com.ixvenia.rejoapplication.Interfaces.ProgressChangedListener;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.MyModelsActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.CommonUtil;
import com.ixvenia.rejoapplication.Tools.CustomTimer;
import com.ixvenia.rejoapplication.Tools.ModelConfig;
import com.ixvenia.rejoapplication.Tools.RejoEnum;
import com.ixvenia.rejoapplication.Tools.TimeUtil;

import java.util.List;

public class ChatControlPannel extends FrameLayout implements View.OnClickListener {
    private RelativeLayout mSliderContainer;
    private ImageView mSlider;
    private View mSliderBK;
    /**
     * Slider value from 0 (bottom) to 1 (top); handleTouch clamps it into that range, while direct
     * writes to this public field skip the UI refresh that setProgress does.
     */
    public float progress;

    private float currentIntensity;
    /**
     * Slider container bounds built from its own left/top and compared directly against this
     * view's touch coordinates; stays null until the first layout, and updateUI does nothing while
     * it is null.
     */
    private Rect mSliderRect;
    /**
     * Set once a gesture starts inside the slider so later moves outside it still drive the slider
     * until up or cancel.
     */
    private boolean mIsTouching;

    public ProgressChangedListener progressChangedListener;

    private ImageView mMenuButton1;
    private ImageView mMenuButton2;
    private ImageView mMenuButton3;
    private ImageView mMenuButton4;
    private TextView mTextView4;

    /**
     * None and Recording send the slider value, Baozou sends 1.0, and Playing reads the next
     * stored point; see getCurrentIntensity and timeReach.
     */
    private RejoEnum.MenuIndex mMenuIndex = RejoEnum.MenuIndex.MenuIndex_None;

    /**
     * True when Baozou was entered from Playing, so leaving Baozou through menu 2 or cancel
     * resumes the model at playIndex instead of going to None.
     */
    private boolean isBaozouFromModel = false;

    /**
     * Created lazily by startTimer and nulled by stopTimer; the callback compares against this
     * field so a tick from a stopped timer is ignored.
     */
    private CustomTimer mCustomTimer;

    private TextView mActionTitle;
    private TextView mTime;
    private TextView mCancelBtn;
    private TextView mSaveBtn;
    private View mPlayBtn;
    private View mPauseBtn;
    private View mPreBtn;
    private View mNextBtn;

    /**
     * Requires the hosting context to be a ConversationActivity; any other context makes the cast
     * throw when menu 1 is tapped.
     */
    private ConversationActivity getBaseActivity() {
        return ((ConversationActivity) this.getContext());
    }

    /**
     * Panel 1 exists from construction; panel 2 stays null until the panel first switches to
     * non-controller mode.
     */
    private View mRootView1;
    private View mRootView2;

    private boolean isController;
    private ABChatMenuView menuView;

    private boolean isMaleDevice;

    public ControlPannelListener pannelListener;

    public ChatControlPannel(Context context) {
        super(context);
        initViews(context);
    }
    public ChatControlPannel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }
    public ChatControlPannel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context){
        isMaleDevice = SettingManager.IsMaleDevice();

        initPannel1();
    }

    /**
     * The null check makes repeat calls a no-op. The last step restores the loop-mode icon and
     * label from the stored preference, so the button matches the saved mode before any tap.
     */
    private void initPannel1(){
        if(mRootView1 != null){
            return;
        }

        Context context = getContext();
        View rootView;
        if(isMaleDevice){
            rootView = View.inflate(context, R.layout.view_chat_control_pannel1_male, null);
        }else{
            rootView = View.inflate(context, R.layout.view_chat_control_pannel1, null);
        }
        addView(rootView);

        mRootView1 = rootView;

        mSliderContainer = rootView.findViewById(R.id.slider_container);
        mSlider = rootView.findViewById(R.id.slider_id);
        mSliderBK = rootView.findViewById(R.id.slider_bk_progress);

        mMenuButton1 = rootView.findViewById(R.id.menu_icon1);
        mMenuButton2 = rootView.findViewById(R.id.menu_icon2);
        mMenuButton3 = rootView.findViewById(R.id.menu_icon3);
        mMenuButton4 = rootView.findViewById(R.id.menu_icon4);
        mMenuButton1.setOnClickListener(this);
        mMenuButton2.setOnClickListener(this);
        mMenuButton3.setOnClickListener(this);
        mMenuButton4.setOnClickListener(this);

        mTextView4 = rootView.findViewById(R.id.menu_title4);

        mActionTitle = rootView.findViewById(R.id.control_action_title);
        mTime = rootView.findViewById(R.id.control_action_time);
        mCancelBtn = rootView.findViewById(R.id.control_action_cancel);
        mSaveBtn = rootView.findViewById(R.id.control_action_save);

        mPlayBtn = rootView.findViewById(R.id.play_btn);
        mPauseBtn = rootView.findViewById(R.id.pause_btn);
        mPreBtn = rootView.findViewById(R.id.play_pre_btn);
        mNextBtn = rootView.findViewById(R.id.play_next_btn);

        mPlayBtn.setOnClickListener(this);
        mPauseBtn.setOnClickListener(this);
        mPreBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);

        mCancelBtn.setOnClickListener(this);
        mSaveBtn.setOnClickListener(this);

        // Mode 0 is Context.MODE_PRIVATE; when the key is missing, loop mode 0 is used.
        SharedPreferences prefs = context.getSharedPreferences("system", 0 );
        int loopMode = prefs.getInt("loopMode", 0);
        updatePlayLoopModeButton(loopMode);
    }

    /**
     * A second call only reshows the existing panel 2. The AB menu is set up and its timer started
     * only for DeviceTypeTwo, and release stops that timer later.
     */
    private void initPannel2(){
        if(mRootView2 != null){
            mRootView2.setVisibility(View.VISIBLE);
            return;
        }

        Context context = getContext();
        View rootView;
        if(isMaleDevice){
            rootView = View.inflate(context, R.layout.view_chat_control_pannel2_male, null);
        }else{
            rootView = View.inflate(context, R.layout.view_chat_control_pannel2, null);
        }
        addView(rootView);

        mRootView2 = rootView;

        mMenuButton3 = rootView.findViewById(R.id.menu_icon3);
        mMenuButton3.setOnClickListener(this);
        if(SettingManager.getInstance().deviceType == RejoEnum.DeviceType.DeviceTypeTwo){
            menuView = rootView.findViewById(R.id.ab_control_menu);
            menuView.setVisibility(VISIBLE);
            menuView.startTimer();
        }
    }

    /**
     * Needs panel 1 from construction. Controller mode shows panel 1 and starts the ticks at once;
     * otherwise panel 1 goes GONE, ticks stop, and panel 2 is created or reshown.
     */
    public void setIsController(boolean isController) {
        this.isController = isController;
        if(isController){
            mRootView1.setVisibility(VISIBLE);
            if(mRootView2 != null){
                mRootView2.setVisibility(GONE);
            }

            startTimer();
        }else{
            mRootView1.setVisibility(GONE);
            stopTimer();
            initPannel2();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Rebuilt on the first layout or whenever this view's bounds change, then updateUI
        // repositions the slider for the current progress.
        if (mSliderRect == null || changed) {
            int sliderLeft = mSliderContainer.getLeft();
            int sliderTop = mSliderContainer.getTop();
            int width = mSliderContainer.getWidth();
            int height = mSliderContainer.getHeight();
            mSliderRect = new Rect(sliderLeft, sliderTop, sliderLeft + width, sliderTop + height);

            updateUI();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a model plays the slider is frozen; returning false leaves the gesture unconsumed.
        if(mMenuIndex ==RejoEnum.MenuIndex.MenuIndex_Playing){
            return false;
        }
        int action = event.getActionMasked();
        float posX = event.getX();
        float posY = event.getY();
        // Either way every other touch is consumed too, since both paths return true.
        if (isInRect(posX, posY) || mIsTouching) {
            mIsTouching = true;
            if (action == MotionEvent.ACTION_DOWN) {
                ALog.d("touch", "action down");
                handleTouch(posX, posY);
            } else if (action == MotionEvent.ACTION_MOVE) {
                ALog.d("touch", "action move");
                handleTouch(posX, posY);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                ALog.d("touch", "action up");
                // Cleared before the final handleTouch, so the release position still sets the
                // value.
                mIsTouching = false;
                handleTouch(posX, posY);
            }
            return true;
        }
        return true;
    }

    private void handleTouch(float posX, float posY) {
        ALog.d("touch x", ""+posX);
        ALog.d("touch y", ""+posY);
        RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) mSlider.getLayoutParams();
        int sliderHeight = p1.height;
        // Uses the layout-param height, so the slider needs an explicit pixel size (MATCH_PARENT
        // or WRAP_CONTENT would give -1 or -2). Example: rect top 100, height 500, slider 100,
        // touch y 350: position 350-100-50=200, range 200/400=0.5, stored value 1-0.5=0.5; y 150
        // gives 1.0 and y 600 clamps to 0.
        float position = posY - mSliderRect.top - (int)(0.5 * sliderHeight);
        float range = position / (mSliderRect.height() - sliderHeight);
        range = 1 - Math.min(1.0f, Math.max(0.0f, range));

        setProgress(range);

        if(progressChangedListener != null){
            progressChangedListener.updateProgress(range);
        }

        // Touching the slider during Baozou drops back to None, so the following ticks send the
        // slider value instead of 1.0.
        if(mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Baozou){
            mMenuIndex = RejoEnum.MenuIndex.MenuIndex_None;
            setMenuIndex(mMenuIndex);
        }
    }

    private boolean isInRect(float posX, float posY) {
        if (posX >= mSliderRect.left && posX <= mSliderRect.right
                && posY >= mSliderRect.top && posY <= mSliderRect.bottom) {
            return true;
        }
        return false;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        updateUI();
    }

    private void updateUI() {
        if (mSliderRect != null) {
            RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) mSlider.getLayoutParams();
            int sliderHeight = p1.height;
            float sliderRange = mSliderRect.height() - sliderHeight;

            // Inverse of handleTouch. With rect height 500, slider 100 and progress 0.5, topMargin
            // is 0.5*400=200; the fill is 200+50=250 high with topMargin 250, so it runs from the
            // slider's centre to the bottom.
            p1.topMargin = (int)((1 - progress) * sliderRange);
            mSlider.setLayoutParams(p1);

            RelativeLayout.LayoutParams p2 = (RelativeLayout.LayoutParams) mSliderBK.getLayoutParams();
            int height = (int)(sliderRange * progress) + (int)(0.5 * sliderHeight);
            p2.topMargin = mSliderRect.height() - height;
            p2.height = height;
            mSliderBK.setLayoutParams(p2);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.menu_icon1){
            Context context = getContext();
            //选择模型
            ModelConfig.getInstance().isPickingModels = true;
            Intent myModelsIntent = new Intent(context, MyModelsActivity.class);
            getBaseActivity().startActivityForResult(myModelsIntent, MyModelsActivity.kMODELS_REQUEST_CODE2);
        }else if(id == R.id.menu_icon2){
            //爆爆状态
            if(mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Playing){
                isBaozouFromModel = true;
                mMenuIndex = RejoEnum.MenuIndex.MenuIndex_Baozou;
                setMenuIndex(mMenuIndex);

                startTimer();
            }else if(mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Baozou){
                if(isBaozouFromModel){
                    isBaozouFromModel = false;
                    mMenuIndex = RejoEnum.MenuIndex.MenuIndex_Playing;
                    setMenuIndex(mMenuIndex);

                    // Resuming restarts the model from its first point, because playAtIndex resets
                    // playPointIndex.
                    playAtIndex(playIndex);
                }else{
                    mMenuIndex = RejoEnum.MenuIndex.MenuIndex_None;
                    setMenuIndex(mMenuIndex);

                    startTimer();
                }
            }else{
                isBaozouFromModel = false;
                mMenuIndex = RejoEnum.MenuIndex.MenuIndex_Baozou;
                setMenuIndex(mMenuIndex);

                startTimer();
            }
        }else if(id == R.id.menu_icon3){
            //关闭控制面板
            if(pannelListener != null){
                pannelListener.closeControlPannel();
            }
        }else if(id == R.id.control_action_cancel){
            //取消按钮
            if(mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Baozou){
                if(isBaozouFromModel){
                    isBaozouFromModel = false;
                    mMenuIndex = RejoEnum.MenuIndex.MenuIndex_Playing;
                    setMenuIndex(mMenuIndex);

                    playAtIndex(playIndex);
                }else{
                    mMenuIndex = RejoEnum.MenuIndex.MenuIndex_None;
                    setMenuIndex(mMenuIndex);
                }
            }else {
                mMenuIndex = RejoEnum.MenuIndex.MenuIndex_None;
                setMenuIndex(mMenuIndex);

                startTimer();
            }
        }else if(id == R.id.play_btn){
            //播放按钮
            if(mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Playing){
                startTimer();

                updateIsPlaying(true);
            }
        }else if(id == R.id.pause_btn){
            //暂停按钮
            if(mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Playing){
                // After ticks stop, a single zero is sent so the listener is not left at the last
                // played value.
                stopTimer();

                updateIsPlaying(false);

                sendCommandWithIntensity(0);
            }
        }else if(id == R.id.play_next_btn){
            //下一首按钮
            playNext();
        }else if(id == R.id.play_pre_btn){
            //上一首按钮
            playPre();
        }else if(id == R.id.menu_icon4){
            //播放模式切换
            changeLoopMode();
        }
    }

    /**
     * The default icons for buttons 1 and 2 are chosen first; Baozou swaps only button 2 and
     * Playing swaps only button 1, while None and Recording keep both defaults.
     */
    public void setMenuIndex(RejoEnum.MenuIndex index){
        this.mMenuIndex = index;
        int res1 = 0;
        int res2 = 0;

        if(isMaleDevice){
            res1 = R.mipmap.control_menu3_male;
            res2 = R.mipmap.control_menu2_male;
        }else{
            res1 = R.mipmap.control_menu3;
            res2 = R.mipmap.control_menu2;
        }
        if(index == RejoEnum.MenuIndex.MenuIndex_None||index == RejoEnum.MenuIndex.MenuIndex_Recording){
        }else if(index == RejoEnum.MenuIndex.MenuIndex_Baozou){
            if(isMaleDevice){
                res2 = R.mipmap.baozou_sel_male;
            }else{
                res2 = R.mipmap.baozou_sel;
            }
        }else if(index == RejoEnum.MenuIndex.MenuIndex_Playing){
            if(isMaleDevice){
                res1 = R.mipmap.frequence_sel_male;
            }else{
                res1 = R.mipmap.frequence_sel;
            }
        }
        mMenuButton1.setImageResource(res1);
        mMenuButton2.setImageResource(res2);

        setupHeader();
    }

    /**
     * All four header items are hidden first and each state reveals its own. Play and pause swap
     * with INVISIBLE rather than GONE, so the row keeps its space.
     */
    private void setupHeader(){
        mActionTitle.setVisibility(GONE);
        mTime.setVisibility(GONE);
        mCancelBtn.setVisibility(GONE);
        mSaveBtn.setVisibility(GONE);
        if(mMenuIndex == RejoEnum.MenuIndex.MenuIndex_None){
            mPlayBtn.setVisibility(VISIBLE);
            mPauseBtn.setVisibility(INVISIBLE);
        }else if(mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Recording){
            mActionTitle.setVisibility(VISIBLE);
            mTime.setVisibility(VISIBLE);
            mCancelBtn.setVisibility(VISIBLE);
            mSaveBtn.setVisibility(VISIBLE);
            mActionTitle.setText(R.string.is_recording_model);
            mTime.setText("00:00");
            mPlayBtn.setVisibility(VISIBLE);
            mPauseBtn.setVisibility(INVISIBLE);
        }else if(mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Baozou){
            mActionTitle.setVisibility(VISIBLE);
            mCancelBtn.setVisibility(VISIBLE);
            mActionTitle.setText(R.string.baozou_going);
            mPlayBtn.setVisibility(VISIBLE);
            mPauseBtn.setVisibility(INVISIBLE);
        }else if(mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Playing){
            mActionTitle.setVisibility(VISIBLE);
            mCancelBtn.setVisibility(VISIBLE);
            mTime.setVisibility(VISIBLE);
            mActionTitle.setText(R.string.is_playing_model);
            mPlayBtn.setVisibility(INVISIBLE);
            mPauseBtn.setVisibility(VISIBLE);
        }
    }

    public void setModelName(String modelName) {
        mTime.setVisibility(VISIBLE);
        mTime.setText(modelName);
    }

    public void updateRecordTime(int time){
        String timeString = TimeUtil.timeStringByDuration(time);
        mTime.setText(timeString);
    }

    public void updateIsPlaying(boolean isPlaying) {
        if(isPlaying){
            mPlayBtn.setVisibility(INVISIBLE);
            mPauseBtn.setVisibility(VISIBLE);
        }else{
            mPlayBtn.setVisibility(VISIBLE);
            mPauseBtn.setVisibility(INVISIBLE);
        }
    }

    /**
     * playList comes from setPlayList; playPoints holds the current model's intensity strings, and
     * playPointIndex is the next one to send.
     */
    private List<ModelInfo> playList;
    private int playIndex;
    private List<String> playPoints;
    private int playPointIndex;
    /**
     * Playing is set before the first model loads so setupHeader shows the playing header; index
     * must be valid for the list.
     */
    public void setPlayList(List<ModelInfo> modelInfos, int index) {
        setMenuIndex(RejoEnum.MenuIndex.MenuIndex_Playing);
        this.playList = modelInfos;
        this.playAtIndex(index);
        startTimer();
    }

    private List<String> getPointsByModel(ModelInfo modelInfo) {
        ModelDataHelper dataHelper = new ModelDataHelper(getContext(), modelInfo.fileName);
        // Asks for points from 0 up to Integer.MAX_VALUE, which covers every stored point of the
        // model.
        return dataHelper.getIntensitiesFromIndex(0, Integer.MAX_VALUE);
    }

    private void playAtIndex(int index) {
        // An index outside the list throws here before any state changes. Progress reset to 0
        // drops the slider to the bottom.
        ModelInfo info = playList.get(index);
        playIndex = index;
        playPointIndex = 0;
        playPoints = getPointsByModel(info);

        setModelName(info.name);
        setProgress(0);
    }

    /**
     * Runs when the current model's points are used up. In Shunxu with 3 models and playIndex 2,
     * the index becomes 3, which is not below 3, so it wraps to 0. Random mode with one model
     * simply replays it.
     */
    private void playModelFinished() {
        SharedPreferences prefs = getContext().getSharedPreferences("system", 0 );
        int loopMode = prefs.getInt("loopMode", 0);
        if (loopMode == RejoEnum.PlayLoopMode.PlayLoopModeSingle.getCode()) {
            playAtIndex(playIndex);
        } else if (loopMode == RejoEnum.PlayLoopMode.PlayLoopModeShunxu.getCode()) {
            playIndex++;
            if(playIndex<playList.size()){
                playAtIndex(playIndex);
            }else{
                playIndex = 0;
                playAtIndex(playIndex);
            }
        } else if (loopMode == RejoEnum.PlayLoopMode.PlayLoopModeSuiji.getCode()) {
            if(playList.size() == 1){
                playAtIndex(playIndex);
            }else{
                playIndex = CommonUtil.getRandomNumber(0, playList.size() - 1);
                playAtIndex(playIndex);
            }
        }
    }

    private void playPre() {
        if(mMenuIndex !=RejoEnum.MenuIndex.MenuIndex_Playing){
            return;
        }
        // Wraps backwards: from index 0 it goes to the last model.
        int index = playIndex - 1;
        if(index<0){
            index = playList.size() - 1;
        }
        playAtIndex(index);
    }

    private void playNext() {
        if(mMenuIndex !=RejoEnum.MenuIndex.MenuIndex_Playing){
            return;
        }
        int index = playIndex + 1;
        if(index>=playList.size()){
            index = 0;
        }
        playAtIndex(index);
    }

    /**
     * An existing timer is reused and started again instead of being recreated.
     */
    private void startTimer(){
        if(mCustomTimer == null){
            mCustomTimer = new CustomTimer(200, true);
            mCustomTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    if(mCustomTimer == timer){
                        timeReach();
                    }
                }
            };
        }
        mCustomTimer.startTimer(true);
    }

    /**
     * Playing returns 0 here, but timeReach handles Playing itself and does not call this in that
     * state.
     */
    private float getCurrentIntensity(){
        if(mMenuIndex == RejoEnum.MenuIndex.MenuIndex_None||mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Recording){
            return this.progress;
        }else if(mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Baozou){
            return 1.0f;
        }
        return 0;
    }

    private void timeReach(){
        float currentIntensity = 0;
        // On the tick that finds the points used up, 0 is sent and the next model loads; its first
        // point goes out on the following tick.
        if (mMenuIndex == RejoEnum.MenuIndex.MenuIndex_Playing) {
            if (playPointIndex < playPoints.size()) {
                String intensity = playPoints.get(playPointIndex);
                // Each stored point must parse as a float, or parseFloat throws
                // NumberFormatException inside the tick.
                currentIntensity = Float.parseFloat(intensity);
                playPointIndex++;
            } else {
                //播放结束
                playModelFinished();
            }
        }else{
            currentIntensity = getCurrentIntensity();
        }

        sendCommandWithIntensity(currentIntensity);
    }

    /**
     * Nulling the field makes repeat calls no-ops and lets startTimer build a fresh timer.
     */
    public void stopTimer(){
        if(mCustomTimer != null){
            mCustomTimer.stopTimer();
            mCustomTimer = null;
        }
    }

    private void sendCommandWithIntensity(float intensity){
        if(pannelListener != null){
            pannelListener.updateIntensity(intensity);
        }
    }

    /**
     * Cycles Single to Shunxu to Suiji and back to Single. A stored value matching none of them is
     * written back unchanged. commit writes synchronously before the icon updates.
     */
    private void changeLoopMode(){
        SharedPreferences prefs = getContext().getSharedPreferences("system", 0 );
        int loopMode = prefs.getInt("loopMode", 0);
        if(loopMode == RejoEnum.PlayLoopMode.PlayLoopModeSingle.getCode()){
            loopMode = RejoEnum.PlayLoopMode.PlayLoopModeShunxu.getCode();
        }else if(loopMode == RejoEnum.PlayLoopMode.PlayLoopModeShunxu.getCode()){
            loopMode = RejoEnum.PlayLoopMode.PlayLoopModeSuiji.getCode();
        }else if(loopMode == RejoEnum.PlayLoopMode.PlayLoopModeSuiji.getCode()){
            loopMode = RejoEnum.PlayLoopMode.PlayLoopModeSingle.getCode();
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("loopMode", loopMode);
        editor.commit();

        updatePlayLoopModeButton(loopMode);
    }
    private void updatePlayLoopModeButton(int loopMode) {
        if (loopMode == RejoEnum.PlayLoopMode.PlayLoopModeSingle.getCode()) {
            if(isMaleDevice){
                mMenuButton4.setImageResource(R.mipmap.danqu_bo_male);
            }else{
                mMenuButton4.setImageResource(R.mipmap.danqu_bo);
            }
            mTextView4.setText(R.string.single_play);
        } else if (loopMode == RejoEnum.PlayLoopMode.PlayLoopModeShunxu.getCode()) {
            if(isMaleDevice){
                mMenuButton4.setImageResource(R.mipmap.shuxu_male);
            }else{
                mMenuButton4.setImageResource(R.mipmap.shuxu);
            }
            mTextView4.setText(R.string.shunxu_plan);
        } else if (loopMode == RejoEnum.PlayLoopMode.PlayLoopModeSuiji.getCode()) {
            if(isMaleDevice){
                mMenuButton4.setImageResource(R.mipmap.control_menu4_male);
            }else{
                mMenuButton4.setImageResource(R.mipmap.control_menu4);
            }
            mTextView4.setText(R.string.random_plan);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Detaching stops both the tick timer and the AB menu timer, so no ticks reach the
        // listener after the view leaves the window.
        release();
    }

    public void release() {
        stopTimer();

        if(menuView != null){
            menuView.stopTimer();
        }
    }
}
