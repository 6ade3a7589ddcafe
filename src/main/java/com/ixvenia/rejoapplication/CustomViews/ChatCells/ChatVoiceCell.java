/*
 * Shows a voice message and animates it while the shared AudioPlayer plays it. updateMessage
 * parses the attachment into a NimAudioInfo keyed by the message uuid and direction, shows the
 * duration, and starts or stops the animation from the player's current audio id. A
 * local-broadcast receiver for play events starts or stops the animation when an event's audio id
 * matches. A click toggles playback and takes audio focus, and a focus loss stops this audio. A
 * 500 ms CustomTimer cycles three frames, in opposite orders for incoming and outgoing messages.
 */
package com.ixvenia.rejoapplication.CustomViews.ChatCells;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.DataModels.NimAudioInfo;
import com.ixvenia.rejoapplication.Interfaces.AudioManagerListener;
import com.ixvenia.rejoapplication.Manager.RejoAudioManager;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.AudioPlayer;
import com.ixvenia.rejoapplication.Tools.CustomTimer;
import com.ixvenia.rejoapplication.Tools.TimeUtil;

/**
 *   消息界面语音显示View
 */

public class ChatVoiceCell extends ConstraintLayout implements View.OnClickListener, AudioManagerListener {
    /**
     * Replaced on every bind; its audioId is the message uuid, which the player and the play
     * events use to match this cell.
     */
    private NimAudioInfo audioInfo;
    /**
     * Current frame number from 1 to 3; startTimer sets its starting value from the message
     * direction.
     */
    private int animatedIndex = 0;
    private CustomTimer mCustomTimer;
    //ui
    private TextView textView;
    private ImageView imageView;
    private View msgContainer;
    /**
     * Non-null exactly while the receiver is registered; addNotifications uses it to avoid
     * registering twice, and removeNotifications clears both fields.
     */
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;

    public ChatVoiceCell(Context context) {
        super(context);
        initViews(context);
    }

    public ChatVoiceCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ChatVoiceCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * The receiver is registered at construction, so the cell hears play events before any click.
     * stopAnimation removes it again, and a click or startAnimation re-adds it.
     */
    private void initViews(Context context) {
        addNotifications();
    }

    /**
     * Child views are looked up once and cached; the click listener goes on the message container
     * rather than on the whole cell.
     */
    public void updateMessage(IMMessage message) {
        // get view
        if (textView == null) {
            textView = findViewById(R.id.chat_content_text);
        }
        if (imageView == null) {
            imageView = findViewById(R.id.voice_animated_iv);
        }
        if (msgContainer == null) {
            msgContainer = findViewById(R.id.msg_container);
            msgContainer.setOnClickListener(this);
        }
        // attachment
        MsgAttachment attachment = message.getAttachment();
        String audioInfoString = attachment.toJson(false);
        // audioId and direction are set after parsing, so they always come from the message
        // itself.
        this.audioInfo = new NimAudioInfo(audioInfoString);
        this.audioInfo.audioId = message.getUuid();
        this.audioInfo.directionEnum = message.getDirect();
        // ui
        String durationString = TimeUtil.getAudioDurationString(audioInfo.duration);
        textView.setText(durationString);

        // Binding decides the animation from the player's current audio id, so a reused cell
        // animates only if its new message is the one playing.
        if (AudioPlayer.getInstance().isPlayingForAudioId(this.audioInfo.audioId)) {
            this.startAnimation();
        } else {
            this.stopAnimation();
        }
    }

    /**
     * Shows the resting frame: frame 3 for incoming and frame 1 for outgoing, the same values
     * startTimer starts from; a message with neither direction keeps its current image.
     */
    private void resetUI() {
        if (this.audioInfo.directionEnum == MsgDirectionEnum.In) {
            String imageName = String.format("receiver_voice%d", 3);
            Context context = this.getContext();
            int resId = context.getResources().getIdentifier(imageName, "mipmap", context.getPackageName());
            imageView.setImageResource(resId);
        } else {
            if (this.audioInfo.directionEnum == MsgDirectionEnum.Out) {
                String imageName = String.format("sender_voice%d", 1);
                Context context = this.getContext();
                int resId = context.getResources().getIdentifier(imageName, "mipmap", context.getPackageName());
                imageView.setImageResource(resId);
            }
        }
    }

    // public
    public NimAudioInfo getAudioInfo() {
        return this.audioInfo;
    }

    public void startAnimation() {
        // A rebind may have dropped the receiver; the stop event must be heard.
        addNotifications();
        this.startTimer();
    }

    /**
     * Stopping also unregisters the receiver, so later events for this audio are missed until the
     * next click or startAnimation registers it again.
     */
    public void stopAnimation() {
        this.stopTimer();
        removeNotifications();
    }

    // private
    private void startTimer() {
        // The counter starts on the resting frame, so the first tick moves off it: incoming goes 3
        // then 1, outgoing 1 then 3. The timer is built once with a 500 ms period and restarted on
        // later starts.
        if (this.audioInfo.directionEnum == MsgDirectionEnum.In) {
            this.animatedIndex = 3;
        } else {
            this.animatedIndex = 1;
        }

        if (mCustomTimer == null) {
            mCustomTimer = new CustomTimer(500, true);
            mCustomTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    if (mCustomTimer == timer) {
                        timeReach();
                    }
                }
            };
        }
        mCustomTimer.startTimer(true);
    }

    /**
     * The resting frame is put back through resetUI even when no timer was ever created.
     */
    private void stopTimer() {
        if (mCustomTimer != null) {
            mCustomTimer.stopTimer();
        }
        //UI
        this.resetUI();
    }

    /**
     * Incoming frames cycle 3, 1, 2, 3 and outgoing frames cycle 1, 3, 2, 1; each image is looked
     * up by name in the app package's mipmap resources.
     */
    private void timeReach() {
        if (this.audioInfo.directionEnum == MsgDirectionEnum.In) {
            if (animatedIndex == 3) {
                animatedIndex = 1;
            } else if (animatedIndex == 1) {
                animatedIndex = 2;
            } else if (animatedIndex == 2) {
                animatedIndex = 3;
            }
            String imageName = String.format("receiver_voice%d", this.animatedIndex);
            Context context = this.getContext();
            int resId = context.getResources().getIdentifier(imageName, "mipmap", context.getPackageName());
            imageView.setImageResource(resId);
        } else {
            if (animatedIndex == 1) {
                animatedIndex = 3;
            } else if (animatedIndex == 3) {
                animatedIndex = 2;
            } else if (animatedIndex == 2) {
                animatedIndex = 1;
            }
            String imageName = String.format("sender_voice%d", this.animatedIndex);
            Context context = this.getContext();
            int resId = context.getResources().getIdentifier(imageName, "mipmap", context.getPackageName());
            imageView.setImageResource(resId);
        }
    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();
        // Detaching stops the timer, restores the resting frame and drops the receiver.
        stopAnimation();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attached again without a rebind: the animation picks up while its audio still plays.
        if (audioInfo != null && AudioPlayer.getInstance().isPlayingForAudioId(audioInfo.audioId)) {
            startAnimation();
        }
    }

    // notifications
    private void addNotifications() {
        // Returns early while already registered, so repeated clicks and starts keep a single
        // receiver.
        if (this.localBroadcastManager != null) {
            return;
        }
        this.localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        IntentFilter filter = new IntentFilter("kPlayAudioEventNotification");
        filter.addAction("kPlayAudioEventNotification");
        ChatVoiceCell weakSelf = this;
        this.broadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                ALog.d("aa", "bb");
                String action = intent.getAction();
                String audioId = intent.getStringExtra("audioId");
                // An event without an eventType extra reads as 0, which receiveActionWithEventType
                // treats as a stop.
                int eventType = intent.getIntExtra("eventType", 0);
                if (action.equals("kPlayAudioEventNotification")) {
                    weakSelf.receiveActionWithEventType(eventType, audioId);
                }
            }
        };
        this.localBroadcastManager.registerReceiver(this.broadcastReceiver, filter);
    }

    private void removeNotifications() {
        if (this.localBroadcastManager == null) {
            return;
        }
        this.localBroadcastManager.unregisterReceiver(this.broadcastReceiver);
        this.localBroadcastManager = null;
        this.broadcastReceiver = null;
    }

    private void receiveActionWithEventType(int eventType, String audioId) {
        // Events for other audio ids are ignored. Type 0 stops the animation and every other type
        // starts it; a stop here also unregisters the receiver through stopAnimation.
        if (audioId.equals(this.audioInfo.audioId)) {
            if (eventType == 0) {
                this.stopAnimation();
            } else {
                this.startAnimation();
            }
        }
    }

    /// click event
    @Override
    public void onClick(View v) {
        // The receiver is registered before toggling, so this cell hears the play events for its
        // own audio.
        this.addNotifications();
        NimAudioInfo targetInfo = this.audioInfo;
        AudioPlayer player = AudioPlayer.getInstance();
        // A click while this audio plays stops it. Otherwise this audio starts, focus is requested
        // and this cell becomes the focus listener, replacing any earlier cell.
        if (player.isPlayingForAudioId(targetInfo.audioId)) {
            player.stop();
        } else {
            player.startPlayAudio(getContext(), targetInfo);
            RejoAudioManager.getInstance().requestAudioFocus();
            RejoAudioManager.getInstance().audioManagerListener = this;
        }
    }

    /// audio listener
    public void audioFocusChange(int focusChange) {
        // -1 and -2 match AudioManager's AUDIOFOCUS_LOSS and AUDIOFOCUS_LOSS_TRANSIENT; on either
        // one, this audio is stopped only if the player is still on it, and every other focus
        // change is ignored.
        if (-1 == focusChange || -2 == focusChange) {
            // 音频焦点被打断，停止播放
            NimAudioInfo targetInfo = this.audioInfo;
            AudioPlayer player = AudioPlayer.getInstance();
            if (player.isPlayingForAudioId(targetInfo.audioId)) {
                player.stop();
            }
        }
    }
}
