/*
 * Wraps a VideoView with a thumbnail, loading bar, back button and VideoController in an inflated
 * layout. A caller sets a thumbnail and a URL, and playback starts at once. When the media is
 * prepared, the view sizes itself to the video and applies the stored speed. It then either does
 * first-time setup or finishes a pending seek. While playing, a CustomTimer polls the position
 * into the controller and playbackListener. The controller calls back here for play, pause, seek
 * and full screen. When originalUrl and proxy are both set and the proxy reports the media fully
 * cached, the next play or seek switches the source to the proxy URL once.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.danikula.videocache.HttpProxyCacheServer;
import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.Interfaces.VideoControllerListener;
import com.ixvenia.rejoapplication.Interfaces.VideoPlaybackListener;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.ContextVal;
import com.ixvenia.rejoapplication.Tools.CustomTimer;

public class VMVideoView extends FrameLayout implements View.OnClickListener, VideoControllerListener {

    private VideoView videoView;
    private MediaPlayer mediaPlayer;
    private VideoController videoController;
    private ProgressBar progressBar;
    private ImageView thumbView;
    private ImageView backBtn;

    /**
     * Period passed to the polling CustomTimer; it is read only when startTimer builds a timer, so
     * a new value takes effect at the next start.
     */
    private int timeInterval1 = 50;
    private int timeInterval2 = 0;

    private CustomTimer customTimer1, customTimer2;
    public VideoPlaybackListener playbackListener;

    /**
     * Position from the previous poll, compared with the next one to tell whether playback
     * actually advanced.
     */
    private int mCurrentPosition;
    private int duration;

    private ConstraintLayout constraintLayout;

    /**
     * Stays at normal speed (1) until setSpeed is called. onPrepared applies whatever value it holds.
     */
    private float speed = 1.0f;
    /**
     * Cache handling runs only when both originalUrl and proxy are non-null; otherwise the view
     * plays whatever URL setUrl was given.
     */
    public String originalUrl;
    public HttpProxyCacheServer proxy;

    /**
     * Set when the source is switched to the proxy URL; once true, play and seek use the current
     * source and never switch again.
     */
    private boolean isLocalPlay;
    /**
     * Pending seek target for the next prepare; a value above zero makes onPrepared seek instead
     * of doing first-time setup. videoJumpPrepare and vedioEnd reset it to 0.
     */
    private int willJumpToPosition;

    public VMVideoView(Context context) {
        super(context);
        this.initViews(context);
    }

    public VMVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context);
    }

    public VMVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initViews(context);
    }

    private void initViews(Context context) {
        View view = View.inflate(context, R.layout.view_vm_video, null);
        this.addView(view);

        constraintLayout = view.findViewById(R.id.video_view_container);
        videoView = view.findViewById(R.id.video_view);
        videoView.setOnClickListener(this);
        videoController = view.findViewById(R.id.video_controller);
        videoController.videoControllerListener = this;
        videoController.setVisibility(View.INVISIBLE);
        progressBar = view.findViewById(R.id.loading_bar);
        thumbView = view.findViewById(R.id.thumb_view);

        backBtn = view.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                // The MediaPlayer is only available from this point, which is why setSpeed before
                // preparation just stores the value.
                mediaPlayer = mp;
                setVideoScare();
                PlaybackParams params = new PlaybackParams().allowDefaults();
                params.setSpeed(speed);
                mediaPlayer.setPlaybackParams(params);

                if (willJumpToPosition > 0) {
                    VMVideoView.this.videoJumpPrepare();
                }
                else {
                    VMVideoView.this.videoPrepare();
                }

            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                VMVideoView.this.vedioEnd();
            }
        });
    }

    private void setVideoScare() {
        float videoWidth = mediaPlayer.getVideoWidth();
        float videoHeight = mediaPlayer.getVideoHeight();
        ALog.d("video size", "videoWidth:" + videoWidth);
        ALog.d("video size", "videoHeight:" + videoHeight);

        // The ratio is width to height with width fixed at 1: a 1920x1080 video gives "1:0.5625",
        // so the VideoView keeps that shape at whatever width its constraints give it.
        String ratioStr = "1" + ":" + videoHeight / videoWidth;

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        constraintSet.setDimensionRatio(R.id.video_view, ratioStr);
        constraintSet.applyTo(constraintLayout);
    }

    private void setThumScare(int W, int H) {
        float videoWidth = W;
        float videoHeight = H;
        ALog.d("video size", "videoWidth:" + videoWidth);
        ALog.d("video size", "videoHeight:" + videoHeight);

        // Same ratio rule as for the video, applied to the thumbnail view from the loaded bitmap's
        // size.
        String ratioStr = "1" + ":" + videoHeight / videoWidth;

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        constraintSet.setDimensionRatio(R.id.thumb_view, ratioStr);
        constraintSet.applyTo(constraintLayout);
    }

    /**
     * Applied at once when a player exists; otherwise only stored, and the prepare callback
     * applies it.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
        if (mediaPlayer != null) {
            PlaybackParams params = new PlaybackParams();
            params.setSpeed(speed);
            mediaPlayer.setPlaybackParams(params);
        }
    }

    /**
     * Pauses playback and drops the VideoView reference.
     */
    public void resetAndStop(){
        if (this.videoView != null){
            this.videoView.pause();
            this.videoView = null;
        }
    }

    /**
     * Starts playback right away; duration, controller and loading state are only set up later, in
     * the prepare callback.
     */
    public void setUrl(String url) {
        this.videoView.setVideoPath(url);
        this.videoView.start();
    }

    public void setThumbUrl(String url) {
        // The loading bar stays up and the controller stays hidden until the first prepare calls
        // stopLoading, which also hides this thumbnail.
        this.startLoading();
        thumbView.setVisibility(View.VISIBLE);
        if (ContextVal.isValidContextForGlide(this.getContext())) {
            final ImageView imageView = this.thumbView;
            try {
            // The bitmap's own width and height size the thumbnail view once it arrives. Any
            // exception thrown while starting the load is ignored, leaving the loading bar
            // showing.
            Glide.with(this.getContext()).asBitmap().load(url).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    int W = resource.getWidth();
                    int H = resource.getHeight();
                    imageView.setImageBitmap(resource);
                    setThumScare(W, H);
                }
            });
            }
            catch (Exception e) {

            }
        }
    }

    /**
     * First-time setup after the source is ready: duration and playing state go to the controller,
     * polling starts, and the loading overlay gives way to the controls.
     */
    private void videoPrepare() {
        this.duration = videoView.getDuration();
        this.videoController.setDuration(this.duration);
        this.videoController.setIsPlaying(true);
        videoController.setVisibility(View.VISIBLE);
        this.startTimer();

        this.stopLoading();

        // With caching in use, buffering is set to 100 only when the proxy reports the whole media
        // cached and is otherwise left as it is. Without caching, it is reset to 0.
        if (this.originalUrl != null && this.proxy != null) {
            if (this.proxy.isCached(this.originalUrl)) {
                this.updateBuffering(100);
            }
            return;
        }
        else {
            updateBuffering(this.mediaPlayer, 0);
        }
    }

    /**
     * Runs instead of videoPrepare after a source switch. It skips the duration and loading-state
     * setup, and it clears the target so a later prepare does not seek again.
     */
    private void videoJumpPrepare() {
        this.videoView.seekTo(this.willJumpToPosition);
        this.willJumpToPosition = 0;
        this.startTimer();
    }

    private void updateBuffering(MediaPlayer mp, int percent) {
        ALog.d("percent", "percent:" + percent);
        if (this.videoController != null) {
            this.videoController.setBufferingPercent(percent);
        }
    }

    public void updateBuffering(int percent){
        ALog.d("percent", "percent:" + percent);
        if (this.videoController != null) {
            this.videoController.setBufferingPercent(percent);
        }
    }

    private void vedioEnd() {
        this.willJumpToPosition = 0;
        this.videoController.setIsPlaying(false);
        this.videoController.playEnd();
        this.stopTimer();

        if (this.playbackListener != null) {
            this.playbackListener.playFinished();
        }
    }

    /**
     * Only stops position polling; the video itself keeps playing.
     */
    public void stop() {
        this.stopTimer();
    }

    /**
     * Pauses the video without touching the controller or the timer. Polling continues, but it
     * reports playing as false because the position stops advancing.
     */
    public void pause() {
        videoView.pause();
    }

    public void continuePlay() {
        this.startTimer();
        videoView.start();
    }

    private void startTimer() {
        // stopTimer sets customTimer1 to null, so the null check below always holds and every
        // start builds a fresh timer with the current timeInterval1. No two timers poll at once.
        this.stopTimer();

        if (this.customTimer1 == null) {
            this.customTimer1 = new CustomTimer(this.timeInterval1, true);
            this.customTimer1.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    VMVideoView.this.timeReach1();
                }
            };
        }
        this.customTimer1.startTimer(true);


    }

    private void stopTimer() {
        if (this.customTimer1 != null) {
            this.customTimer1.stopTimer();
            this.customTimer1 = null;
        }

        if (this.customTimer2 != null) {
            this.customTimer2.stopTimer();
            this.customTimer2 = null;
        }
    }

    private void timeReach1() {
        int currentPosition = videoView.getCurrentPosition();
        boolean playing = false;
        // playing is true only if the position moved since the last poll and the VideoView says it
        // is playing. With a previous 1000 and a current 1050 it can be true; if the position
        // stays at 1000, it is false even while the VideoView reports playing.
        if (currentPosition > this.mCurrentPosition) {
            playing = videoView.isPlaying();
        }
        this.mCurrentPosition = currentPosition;
        this.videoController.setCurrentPosition(currentPosition);

        if (this.playbackListener != null) {
            this.playbackListener.updateCurrentPosition1(currentPosition, playing);
        }
    }

    private void timeReach2() {
        int currentPosition = videoView.getCurrentPosition();
        ALog.d("playback", "" + currentPosition);

        if (this.playbackListener != null) {
            this.playbackListener.updateCurrentPosition2(currentPosition);
        }
    }

    public void changeToFullScreen(boolean fullScreen) {
        this.videoController.changeToFullScreen(fullScreen);
        // The back button is visible only in full screen, where it asks the listener to leave full
        // screen.
        if  (fullScreen) {
            backBtn.setVisibility(View.VISIBLE);
        }
        else {
            backBtn.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // A tap on the video asks the controller to show itself; a tap on the back button requests
        // leaving full screen through playbackListener.
        if (v.getId() == this.videoView.getId()) {
            this.videoController.autoShowController();
        }
        else if (v.getId() == this.backBtn.getId()) {
            if (this.playbackListener != null) {
                this.playbackListener.changeToFullScreen(false);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Timers stop before the VideoView reference is cleared, so no poll runs against it
        // afterwards.
        stopTimer();
        resetAndStop();
    }

    @Override
    public void playBtnClick() {
        boolean localPlay = false;
        // A fully cached original URL is switched to the proxy once, resuming from the current
        // position. Otherwise the current source resumes.
        if (this.originalUrl != null && this.proxy != null && !this.isLocalPlay && this.proxy.isCached(this.originalUrl)) {
            localPlay = true;
            this.isLocalPlay = true;
            // The current position becomes the pending seek target. If playback is at 42000 when
            // the proxy URL is set, the prepare callback seeks the new source to 42000.
            this.willJumpToPosition = this.videoView.getCurrentPosition();
            this.playWithUrl(this.originalUrl);
        }

        if (!localPlay) {
            this.videoView.start();
        }
        // The controller and polling are updated right away, even while a switched source is still
        // preparing.
        this.videoController.setIsPlaying(true);
        this.startTimer();
    }

    @Override
    public void pauseBtnClick() {
        // Polling is left running here, unlike in vedioEnd.
        this.videoView.pause();
        this.videoController.setIsPlaying(false);

        if (this.playbackListener != null) {
            this.playbackListener.playingPause();
        }
    }

    private void playWithUrl(String originalUrl) {
        this.setUrl(proxy.getProxyUrl(originalUrl));
    }

    @Override
    public void jumpToPosition(int targetPos) {
        boolean localPlay = false;
        if (this.originalUrl != null && this.proxy != null &&  !this.isLocalPlay && this.proxy.isCached(this.originalUrl)) {
            // Polling stops while the switched source prepares; videoJumpPrepare restarts it after
            // the seek.
            this.stopTimer();
            this.willJumpToPosition = targetPos;
            this.isLocalPlay = true;
            this.playWithUrl(this.originalUrl);
            localPlay = true;
        }

        if (!localPlay) {
            // Without a switch, the seek goes straight to the current source and polling carries
            // on.
            this.videoView.seekTo(targetPos);
        }
    }

    @Override
    public void fullBtnClick(boolean fullScreen) {
        if (this.playbackListener != null) {
            this.playbackListener.changeToFullScreen(fullScreen);
        }
    }


    private void startLoading() {
        progressBar.setVisibility(View.VISIBLE);
        videoController.setVisibility(View.INVISIBLE);
    }

    private void stopLoading() {
        // Reverses startLoading and also hides the thumbnail, since the video is now showing.
        progressBar.setVisibility(View.GONE);
        videoController.setVisibility(View.VISIBLE);
        thumbView.setVisibility(View.GONE);
    }

    public void setTimeIntervals(int t1, int t2) {
        // t1 becomes the polling period used from the next startTimer.
        this.timeInterval1 = t1;
        this.timeInterval2 = 0;
    }

}
