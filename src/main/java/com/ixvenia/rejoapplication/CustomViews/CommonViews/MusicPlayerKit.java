/*
 * Provides a music player panel that inflates a male or default layout depending on SettingManager
 * and routes all its button clicks through onClick. Play, pause and slider seeks go to the
 * MusicPlayerManager singleton. playSong and bindSong register this view as that manager's
 * listener, and the manager then calls back updatePlayProgress, updatePlayPauseButton and
 * updateCurrentSong to refresh the labels, icons and progress. The loop mode is read from the
 * "setting" preferences and cycled by its button. Each cycle saves the new mode and copies it to
 * the manager. The switch button animates the panel between a collapsed and a full state, tracked
 * in mIsFullShow. Previous and next are handed to menuSelectedListener.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixvenia.rejoapplication.DataModels.Song;
import com.ixvenia.rejoapplication.Interfaces.MenuSelectedListener;
import com.ixvenia.rejoapplication.Interfaces.MusicLoopListener;
import com.ixvenia.rejoapplication.Interfaces.SliderValueChangeListener;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.Dimen;
import com.ixvenia.rejoapplication.Tools.MusicPlayerManager;
import com.ixvenia.rejoapplication.Tools.RejoEnum.MusicLoop;
import com.ixvenia.rejoapplication.Tools.TimeUtil;

import java.io.IOException;
import java.util.List;

public class MusicPlayerKit extends FrameLayout implements View.OnClickListener, View.OnTouchListener,
        MusicPlayerManager.MusicPlayerManagerListener{
    private boolean mIsFullShow;
    private TextView nameTextView;
    private TextView singerTextView;
    private ImageView thumbImageView;
    private MusicSlider mPlayerSlider;
    private View mProgressBar;
    private ImageView playPauseButton;
    private ImageView controlPlayPauseButton;
    private ImageView preButton;
    private ImageView nextButton;
    private ImageView switchButton;
    private TextView mCurrentTime;
    private TextView mTotalTime;

    private View loopBtn;
    private ImageView loopLogo1;
    private ImageView loopLogo2;
    private ImageView loopLogo3;
    private TextView loopTV;

    /**
     * Last positive duration in milliseconds seen by updatePlayProgress. It converts slider
     * fractions into seek positions and stays 0 until the first progress report.
     */
    private int mDuration;

    private boolean isMaleDevice;

    /**
     * Height in dp used for the expanded translation target; the collapsed target uses 100 dp.
     */
    public static final int kKitHeight = 250;

    private MusicLoop musicLoop;

    public MusicLoopListener musicLoopListener;

    public MenuSelectedListener menuSelectedListener;

    public MusicPlayerKit(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public MusicPlayerKit(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MusicPlayerKit(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {

        View view;
        isMaleDevice = SettingManager.IsMaleDevice();
        if (isMaleDevice) {
            view = View.inflate(context, R.layout.view_music_player_kit_male, null);
        } else {
            view = View.inflate(context, R.layout.view_music_player_kit, null);
        }

        addView(view);
        // The root listener returns true, so touches on empty parts of the panel are consumed
        // instead of reaching views behind it.
        view.setOnTouchListener(this);

        nameTextView = view.findViewById(R.id.music_name);
        singerTextView = view.findViewById(R.id.music_singer);
        thumbImageView = view.findViewById(R.id.music_thumb);

        mProgressBar = view.findViewById(R.id.progress_bar);
        mPlayerSlider = view.findViewById(R.id.player_slider);

        playPauseButton = view.findViewById(R.id.player_play_pause);
        switchButton = view.findViewById(R.id.player_switch);

        mCurrentTime = view.findViewById(R.id.time_start);
        mTotalTime = view.findViewById(R.id.time_end);

        controlPlayPauseButton = view.findViewById(R.id.control_play_pause);
        preButton = view.findViewById(R.id.control_pre);
        nextButton = view.findViewById(R.id.control_next);

        playPauseButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        controlPlayPauseButton.setOnClickListener(this);
        preButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        loopLogo1 = view.findViewById(R.id.loop_logo1);
        loopLogo2 = view.findViewById(R.id.loop_logo2);
        loopLogo3 = view.findViewById(R.id.loop_logo3);
        loopTV = view.findViewById(R.id.loop_title);

        loopBtn = view.findViewById(R.id.loop_btn);
        loopBtn.setOnClickListener(this);

        MusicPlayerKit weakSelf = this;
        // User drags on the slider come back as fractions and go to playerUpdateProgress to seek.
        mPlayerSlider.setValueChangeListener(new SliderValueChangeListener() {
            @Override
            public void updateProgress(float v, boolean b) {
                weakSelf.playerUpdateProgress(v, b);
            }
        });

        musicLoop = getMusicLoop();

        updateLoopUI();


    }

    private MusicLoop getMusicLoop() {
        SharedPreferences preferences = getContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Falls back to code 0 when no mode has been saved yet.
        int mode = preferences.getInt("loop_mode", 0);
        return MusicLoop.getMusicLoopByCode(mode);
    }

    /**
     * Updates the field and icons, writes the code synchronously with commit, then pushes the mode
     * to the manager so the next track choice follows it.
     */
    private void setMusicLoop(int code) {
        musicLoop = MusicLoop.getMusicLoopByCode(code);
        updateLoopUI();

        SharedPreferences preferences = getContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("loop_mode", code);
        editor.commit();

        MusicPlayerManager.getInstance().musicLoop = musicLoop;
    }

    /**
     * Shows exactly one of the three loop icons with its title. A mode matching none of the three
     * leaves the icons unchanged and clears the title.
     */
    private void updateLoopUI() {
        String title = "";
        if (musicLoop == MusicLoop.MusicLoopDan) {
            loopLogo1.setVisibility(VISIBLE);
            loopLogo2.setVisibility(GONE);
            loopLogo3.setVisibility(GONE);
            title = getContext().getString(R.string.single_play);
        } else if (musicLoop == MusicLoop.MusicLoopShun) {
            loopLogo1.setVisibility(GONE);
            loopLogo2.setVisibility(VISIBLE);
            loopLogo3.setVisibility(GONE);
            title = getContext().getString(R.string.shunxu_plan);
        } else if (musicLoop == MusicLoop.MusicLoopRandom) {
            loopLogo1.setVisibility(GONE);
            loopLogo2.setVisibility(GONE);
            loopLogo3.setVisibility(VISIBLE);
            title = getContext().getString(R.string.random_plan);
        }
        loopTV.setText(title);
    }

    /**
     * Hands the manager this view as listener, plus the loop mode and list, before starting
     * playback, so its callbacks and next-track choices use the new state.
     */
    public void playSong(Song song, List<Song> songList) throws IOException {
        MusicPlayerManager.getInstance().musicLoop = musicLoop;
        MusicPlayerManager.getInstance().managerListener = this;
        MusicPlayerManager.getInstance().songList = songList;
        MusicPlayerManager.getInstance().playSong(song);

        updateUI(song);
        // Thumbnails are mipmaps numbered from 1: localThumbIndex 2 looks up "music_logo3".
        // getIdentifier returns 0 when no such resource exists.
        String logoName = String.format("music_logo%d", song.localThumbIndex+1);
        Context context = getContext();
        int identifier = context.getResources().getIdentifier(logoName, "mipmap", context.getPackageName());
        this.thumbImageView.setImageResource(identifier);
    }

    /**
     * Attaches to the manager's current session without restarting playback. Unlike playSong, it
     * reads the real playing state and position, and it shows the progress bar immediately.
     */
    public void bindSong(Song song, List<Song> songList) {
        MusicPlayerManager.getInstance().musicLoop = musicLoop;
        MusicPlayerManager.getInstance().managerListener = this;
        MusicPlayerManager.getInstance().songList = songList;

        updateUI(song);

        boolean isPlaying = MusicPlayerManager.getInstance().getIsPlaying();
        // Overrides the playing icon that updateUI forced just above.
        updatePlayPauseButton(isPlaying);

        int currentPosition = MusicPlayerManager.getInstance().getCurrentPosition();
        int duration = MusicPlayerManager.getInstance().getDuration();
        this.updatePlayProgress(duration, currentPosition);

        mProgressBar.setVisibility(VISIBLE);

        String logoName = String.format("music_logo%d", song.localThumbIndex+1);
        Context context = getContext();
        int identifier = context.getResources().getIdentifier(logoName, "mipmap", context.getPackageName());
        this.thumbImageView.setImageResource(identifier);
    }

    /**
     * Resets the labels for a new track, shows the playing icon and hides the progress bar.
     * updatePlayProgress shows the bar again once early progress arrives.
     */
    private void updateUI(Song song) {
        mProgressBar.setVisibility(INVISIBLE);
        nameTextView.setText(song.name);
        singerTextView.setText(song.singer);
        updatePlayPauseButton(true);
    }

    /**
     * Only switches the icons to the play state; it does not call the manager.
     */
    public void releaseAndStop() {
        updatePlayPauseButton(false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Read before any branch, so play/pause acts on the state at the moment of the tap.
        boolean isPlaying = MusicPlayerManager.getInstance().getIsPlaying();
        if (id == R.id.player_switch) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) this.getLayoutParams();
            int bottomToBottom = layoutParams.bottomToBottom;
            if (mIsFullShow) {
                // Both targets are offsets from bottomToBottom, 150 dp apart. Expanding runs
                // translationY from frontY to originY, collapsing runs the reverse, and the switch
                // icon turns 180 degrees at the same time.
                int originY = bottomToBottom - Dimen.dpToPixel(kKitHeight);
                int frontY = bottomToBottom - Dimen.dpToPixel(100);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(250);
                ObjectAnimator animator = ObjectAnimator.ofFloat(switchButton, "rotation", 180.0F, 0.0F);
                // With three evenly spaced values and the last two equal, the move finishes about
                // two thirds into the 250 ms and then holds.
                ObjectAnimator moveAnimator = ObjectAnimator.ofFloat(this, "translationY", originY, frontY, frontY);
                animatorSet.playTogether(animator, moveAnimator);
                animatorSet.start();

                mIsFullShow = false;

                playPauseButton.setVisibility(VISIBLE);
                mProgressBar.setVisibility(VISIBLE);
            } else {
                int originY = bottomToBottom - Dimen.dpToPixel(kKitHeight);
                int frontY = bottomToBottom - Dimen.dpToPixel(100);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(250);
                ObjectAnimator animator = ObjectAnimator.ofFloat(switchButton, "rotation", 0.0F, 180.0F);
                ObjectAnimator moveAnimator = ObjectAnimator.ofFloat(this, "translationY", frontY, originY, originY);
                animatorSet.playTogether(animator, moveAnimator);
                animatorSet.start();

                mIsFullShow = true;

                // The expanded panel hides the small play button and progress bar and refreshes
                // the large control icon.
                playPauseButton.setVisibility(INVISIBLE);
                mProgressBar.setVisibility(INVISIBLE);
                updatePlayPauseButton(isPlaying);

            }
        } else if (id == R.id.player_play_pause || id == R.id.control_play_pause) {
            // The icon changes before the manager call, so the button reflects the tapped state
            // right away.
            if (isPlaying) {
                updatePlayPauseButton(false);
                MusicPlayerManager.getInstance().pause();
            } else {
                updatePlayPauseButton(true);
                MusicPlayerManager.getInstance().play();
            }
        } else if (id == R.id.control_pre) {
            if (menuSelectedListener != null) {
                // Passes the clicked view id, not a list position, so the listener tells previous
                // from next by id.
                menuSelectedListener.menuClickAtIndex(id);
            }

        } else if (id == R.id.control_next) {
            if (menuSelectedListener != null) {
                menuSelectedListener.menuClickAtIndex(id);
            }
        } else if (id == R.id.loop_btn) {
            changeLoopMode();
        }
    }

    /**
     * Cycles single, then sequential, then random, then back to single. An unrecognised mode is
     * saved again unchanged.
     */
    private void changeLoopMode() {
        if (musicLoop == MusicLoop.MusicLoopDan) {
            musicLoop = MusicLoop.MusicLoopShun;
        } else if (musicLoop == MusicLoop.MusicLoopShun) {
            musicLoop = MusicLoop.MusicLoopRandom;
        } else if (musicLoop == MusicLoop.MusicLoopRandom) {
            musicLoop = MusicLoop.MusicLoopDan;
        }
        setMusicLoop(musicLoop.getCode());
        updateLoopUI();
    }

    /**
     * Both values are in milliseconds, and reports with a non-positive duration are ignored.
     */
    @Override
    public void updatePlayProgress(int duration, int progress) {
        if (duration > 0) {
            float value = (float) progress / duration;
            int length = Dimen.screenWidth();
            // Bar width is the screen width times the played fraction: on a 1080 px screen, 30000
            // of 120000 ms gives 0.25 and 270 px.
            length = (int)(length * value);
            // A width of 0 means MATCH_CONSTRAINT in ConstraintLayout, so the bar is kept at least
            // 1 px wide.
            length = Math.max(length, 1);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mProgressBar.getLayoutParams();
            layoutParams.width = length;
            mProgressBar.setLayoutParams(layoutParams);

            mPlayerSlider.setProgress(value);

            // Shows the bar again, after updateUI hid it, only while early progress (0.1% to 1%)
            // arrives in the collapsed state.
            if (value > 0.001 && value < 0.01 && mIsFullShow == false) {
                mProgressBar.setVisibility(VISIBLE);
            }

            // The times are whole seconds, truncated, before formatting: 30000 and 120000 ms
            // become 30 and 120.
            int time2 = progress / 1000;
            int duration2 = duration / 1000;
            String timeStr = TimeUtil.timeStringByDuration(time2);
            String durationStr = TimeUtil.timeStringByDuration(duration2);
            mCurrentTime.setText(timeStr);
            mTotalTime.setText(durationStr);
            mDuration = duration;
        }
    }

    @Override
    public void updatePlayPauseButton(boolean isPlaying) {
        if (isMaleDevice) {
            if (isPlaying) {
                playPauseButton.setImageResource(R.mipmap.player_small_pause);
                controlPlayPauseButton.setImageResource(R.mipmap.male_pause_icon);
            } else {
                playPauseButton.setImageResource(R.mipmap.player_small_play);
                controlPlayPauseButton.setImageResource(R.mipmap.male_play_icon);
            }
        } else {
            if (isPlaying) {
                playPauseButton.setImageResource(R.mipmap.player_small_pause);
                controlPlayPauseButton.setImageResource(R.mipmap.model_pause);
            } else {
                playPauseButton.setImageResource(R.mipmap.player_small_play);
                controlPlayPauseButton.setImageResource(R.mipmap.model_play);
            }
        }

    }

    /**
     * Seeks only when the change comes from the user: a fraction of 0.5 with mDuration 200000
     * seeks to 100000 ms.
     */
    private void playerUpdateProgress(float value, boolean isByUser) {
        if (isByUser) {
            int iPercent = (int) (value * mDuration);
            MusicPlayerManager.getInstance().seekTo(iPercent);
        }
    }

    /**
     * Stores the fraction under "intensity" in the "system" preferences, whatever the source of
     * the change.
     */
    private void intensityUpdateProgress(float value, boolean isByUser) {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("system", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putFloat("intensity", value);
        editor.commit();
    }

    private void playFinished() {

    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        return true;
    }

    @Override
    public void updateCurrentSong(Song song) {
        updateUI(song);
        String logoName = String.format("music_logo%d", song.localThumbIndex+1);
        Context context = getContext();
        int identifier = context.getResources().getIdentifier(logoName, "mipmap", context.getPackageName());
        this.thumbImageView.setImageResource(identifier);
    }
}
