/*
 * Playback control bar with play/pause and full-screen buttons, a RejoSlider and a time label. It
 * does not change playback itself: clicks and slider drags go to videoControllerListener. The
 * owner reports state back through setDuration, setCurrentPosition, setIsPlaying and
 * changeToFullScreen. Times arrive in milliseconds and are kept in whole seconds. The bar is shown
 * or hidden by fading the inflated root's alpha, and a CustomTimer started with 3000 toggles it
 * again after each show or setDuration call.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.Interfaces.SliderValueChangeListener;
import com.ixvenia.rejoapplication.Interfaces.VideoControllerListener;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.CustomTimer;
import com.ixvenia.rejoapplication.Tools.TimeUtil;

public class VideoController extends FrameLayout implements View.OnClickListener, SliderValueChangeListener {

    public VideoControllerListener videoControllerListener;

    private ImageView playIV, pauseIV, shrinkIV, enlargeIV;
    private View fullBtn, playPauseBtn;
    private View rootView;
    private RejoSlider slider;
    private TextView timeTV;
    private String durationStr;

    /**
     * Highest buffering percent passed on so far; updateProgress only ever raises it.
     */
    private int percent;
    /**
     * Whole seconds; it stays 0 until setDuration, which keeps setCurrentPosition from moving the
     * slider.
     */
    private int duration;
    private int currentPosition = 0;

    private Boolean isPlaying = false;
    private Boolean isFullScreen = false;
    /**
     * Starts false, so the first toggle fades the bar out.
     */
    private Boolean isHidden = false;

    private CustomTimer customTimer;

    public VideoController(Context context) {
        super(context);
        initViews(context);
    }

    public VideoController(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews(context);
    }

    public VideoController(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = View.inflate(context, R.layout.video_controller, null);
        addView(view);

        rootView = view;
        slider = view.findViewById(R.id.slider);
        playPauseBtn = view.findViewById(R.id.play_pause_btn);
        playIV = view.findViewById(R.id.play_btn);
        pauseIV = view.findViewById(R.id.pause_btn);
        fullBtn = view.findViewById(R.id.screen_full_btn);
        enlargeIV = view.findViewById(R.id.enlarge_btn);
        shrinkIV = view.findViewById(R.id.shrink_btn);
        timeTV = view.findViewById(R.id.time_tv);

        playPauseBtn.setOnClickListener(this);
        fullBtn.setOnClickListener(this);
        slider.setValueChangeListener(this);

        slider.setBackColor(context.getDrawable(R.drawable.shape_slider_bk_video), context.getDrawable(R.drawable.shape_slider_highlight_video));
    }

    public void setDuration(int duration) {
        // Integer division truncates, for example 125700 ms becomes 125 s.
        this.duration = duration / 1000;
        durationStr = TimeUtil.timeStringByDuration(this.duration);

        String currentStr = TimeUtil.timeStringByDuration(currentPosition);

        // The label shows the duration first and then the current position.
        String timeStr = String.format("%s / %s", durationStr, currentStr);
        timeTV.setText(timeStr);

        delayToHide();
    }

    public void setCurrentPosition(int position) {
        this.currentPosition = position / 1000;

        String currentStr = TimeUtil.timeStringByDuration(currentPosition);
        String timeStr = String.format("%s / %s", durationStr, currentStr);

        if (this.duration > 0) {
            // For example, 30 s of 120 s gives a slider progress of 0.25.
            float progress = currentPosition * 1.f / this.duration;
            slider.setProgress(progress);

            ALog.d("progress", progress+"");
        }
        timeTV.setText(timeStr);
    }

    public void setIsPlaying(boolean isPlaying) {
        // The stored flag decides which listener callback a play/pause click fires.
        this.isPlaying = isPlaying;
        // play/pause button
        if (isPlaying) {
            pauseIV.setVisibility(INVISIBLE);
            playIV.setVisibility(VISIBLE);
        } else {
            pauseIV.setVisibility(VISIBLE);
            playIV.setVisibility(INVISIBLE);
        }
    }

    public void playEnd() {
        slider.setProgress(0f);
        setCurrentPosition(0);
    }

    public void changeToFullScreen(boolean isFullScreen) {
        // The owner must call this for the state to change; a button click only requests it.
        this.isFullScreen = isFullScreen;
        if (isFullScreen) {
            enlargeIV.setVisibility(INVISIBLE);   // 进入全屏，放大的按钮需要隐藏
            shrinkIV.setVisibility(VISIBLE);
        } else {
            enlargeIV.setVisibility(VISIBLE);
            shrinkIV.setVisibility(INVISIBLE);
        }
    }
    @Override
    public void onClick(View v) {
        if (v.getId() == playPauseBtn.getId()) { // 暂停或者播放按钮
            if (isPlaying) {
                if (videoControllerListener!=null) videoControllerListener.pauseBtnClick();
            } else {
                if (videoControllerListener!=null) videoControllerListener.playBtnClick();
            }
        } else if (v.getId() == fullBtn.getId()) {   // 全屏
            // The requested state is the opposite of the current one; isFullScreen is updated only
            // when changeToFullScreen is called back.
            boolean isFull = !isFullScreen;
            if (videoControllerListener!=null) videoControllerListener.fullBtnClick(isFull);
        }
    }

    @Override
    public void updateProgress(float progress, boolean flag) {
        // When flag is set the fraction is turned into milliseconds, for example 120 s at 0.5
        // seeks to 60000.
        if (flag) {
            if (videoControllerListener!=null) videoControllerListener.jumpToPosition((int)(duration * 1000 * progress));
        }
        int percentValue = (int) (progress * 100);
        // Any slider value above the recorded percent also raises the buffered mark.
        if (percentValue > this.percent) {
            setBufferingPercent(percentValue);
        }
    }

    /**
     * Each call flips the state, so the timer firing while the bar is hidden shows it again rather
     * than hiding it.
     */
    public void autoShowController() {
        if (isHidden) {
            isHidden = false;
            show();
        } else {
            isHidden = true;
            hide();
        }
    }

    private void show() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(rootView, "alpha", 1f);
        animator.setDuration(200);
        animator.start();

        // Only showing restarts the timer, so a shown bar toggles back after the timer fires;
        // hiding leaves it hidden.
        delayToHide();
    }

    private void hide() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(rootView, "alpha", 0f);
        animator.setDuration(200);
        animator.start();
    }

    private void delayToHide() {
        startTimer();
    }

    private void startTimer() {
        // Stopping first means repeated calls restart one countdown instead of running several.
        stopTimer();

        // The timer is created once and reused for every later restart.
        if (customTimer==null) {
            customTimer = new CustomTimer(3000,false);
            customTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    timeReach();
                }
            };
        }

        customTimer.startTimer(true);
    }

    private void stopTimer() {
        if (customTimer!=null) {
            customTimer.stopTimer();
        }
    }

    private void timeReach() {
        autoShowController();
    }

    /**
     * Unlike updateProgress, this stores the value without comparing, so it can lower the buffered
     * mark.
     */
    public void setBufferingPercent(int percentValue) {
        if (slider != null) {
            slider.setBufferingPercent(percentValue);
        }
        percent = percentValue;
    }
}
