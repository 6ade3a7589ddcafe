/*
 * Press-and-hold voice recording button. On ACTION_DOWN it opens a non-cancelable HUD dialog,
 * starts a CustomTimer and starts a MediaRecorder writing AAC audio in an MPEG-4 container to a
 * timestamped .m4a file. Each timer tick samples the recorder's amplitude to pick a level image
 * and adds 100 ms to duration. Dragging above the button switches the HUD to a cancel prompt, and
 * releasing there discards the recording. Releasing elsewhere either shows a too-short notice when
 * duration is under 1000 ms, or stops recording and passes the path and duration to listener.
 * Touches are ignored until the audio and storage permissions are granted.
 */
package com.ixvenia.rejoapplication.CustomViews.ChatKeyboard;

import android.Manifest;
import android.content.Context;
import android.media.MediaRecorder;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.blankj.utilcode.util.PermissionUtils;
import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.ConversationActivity;
import com.ixvenia.rejoapplication.Dialog.AlertDialog;
import com.ixvenia.rejoapplication.Interfaces.AudioFinishedListener;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.CommonUtil;
import com.ixvenia.rejoapplication.Tools.CustomTimer;
import com.ixvenia.rejoapplication.Tools.MainHandler;
import com.ixvenia.rejoapplication.Tools.PermissionRecord;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 语音按钮
 * */

public class ChatVoiceButton extends AppCompatTextView implements View.OnTouchListener {
    /**
     * Called only on a release below the cancel threshold with at least 1000 ms recorded, after
     * recording has stopped.
     */
    public AudioFinishedListener listener;
    private android.app.AlertDialog mDialog;
    private ImageView voiceLogo, cancelLogo, voiceLevel;
    private TextView promptTV;
    /**
     * Rebuilt on every press, because stopTimer sets it to null.
     */
    private CustomTimer mCustomTimer;
    // 音频保存路径
    private String filePath;
    // 音频时长，单位：毫秒
    private long duration;
    /**
     * Created in startRecord, and released and set to null in stopRecord. timeReach reads it only
     * while it is non-null, so duration stops growing once recording ends or fails to start.
     */
    private MediaRecorder mMediaRecorder;
    private boolean isCancelAbleState;

    public ChatVoiceButton(@NonNull Context context) {
        super(context);
        this.initViews(context);
    }

    public ChatVoiceButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context);
    }

    public ChatVoiceButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initViews(context);
    }

    private void initViews(Context context) {
        this.setOnTouchListener(this);
        // The result is discarded, but the cast throws ClassCastException unless the view's
        // context is a ConversationActivity, so the button can only live inside that activity.
        this.getConversationActivity();
    }

    private ConversationActivity getConversationActivity() {
        return (ConversationActivity) this.getContext();
    }

    // 是否显示权限申请dialog了
    private boolean isShowDialog = false;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int touch = event.getAction();
        event.getX();
        // y is relative to the button's top edge. A value below -10 means the finger is more than
        // 10 px above the button, which is the cancel zone for both the move and release checks
        // below.
        float y = event.getY();
        // Returning false here means this gesture's later events are not delivered to this view.
        // isShowDialog keeps repeated touches from starting a second permission flow before
        // checkFinished resets it.
        if (!this.hasAllPermission()) {
            if (!this.isShowDialog) {
                this.isShowDialog = true;
                this.checkPermissions();
            }
            return false;
        }
        // 按压按钮
        if (touch == MotionEvent.ACTION_DOWN) {
            // Opening the HUD also starts the timer and recorder. This matters because
            // setIsCancelAbleState relies on the HUD views found in showDialog.
            this.showDialog(this.getContext()); // 提示框
        } else if (touch == MotionEvent.ACTION_MOVE) {
            // 进入可取消状态
            if (y < -10) {
                // cancelable
                this.setIsCancelAbleState(true);
            } else {
                this.setIsCancelAbleState(false);
            }
        }
        if (touch == MotionEvent.ACTION_UP || touch == MotionEvent.ACTION_CANCEL) {
            // Cancel path: dismissDialog stops the timer and recorder, and the listener is not
            // called.
            if (y < -10) {
                // 放弃语音输入
                this.dismissDialog();
            } else {
                // 获取到语音
                if (this.duration < 1000) {
                    // 录音时间小于1s
                    voiceLogo.setVisibility(INVISIBLE);
                    // Example: a release after 7 ticks has duration 700, so this notice stays up
                    // for 1500 ms. The timer and recorder keep running until the delayed
                    // dismissDialog stops them.
                    cancelLogo.setVisibility(VISIBLE);
                    voiceLevel.setVisibility(INVISIBLE);
                    promptTV.setBackground(null);
                    cancelLogo.setImageResource(R.mipmap.message_too_short);
                    promptTV.setText(R.string.Voice_too_short);

                    MainHandler.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ChatVoiceButton.this.dismissDialog();
                        }
                    }, 1500);

                } else {
                    // Dismissing first runs stopRecord, which stops the recorder so it finishes
                    // writing the file before the listener receives its path.
                    this.dismissDialog();
                    if (this.listener != null) {
                        this.listener.didFinishedWithPath(this.filePath, this.duration);
                    }
                }

            }

        }
        return true;
    }

    // 开始录音
    private void showDialog(Context context) {
        // The button's own label and background switch to the pressed look, and dismissDialog
        // restores them.
        this.setText(R.string.Release_to_cancel);
        this.setBackground(this.getContext().getDrawable(R.drawable.shape_voice_btn_h));

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context, R.style.dialog);
        View view = View.inflate(context, R.layout.dialog_voice_hud, null);
        this.voiceLogo = view.findViewById(R.id.voice_hud_logo);
        this.cancelLogo = view.findViewById(R.id.voice_hud_cancel);
        this.voiceLevel = view.findViewById(R.id.voice_level);
        this.promptTV = view.findViewById(R.id.voice_prompt);

        builder.setView(view);
        builder.setCancelable(false);

        // show() returns the dialog, which is kept for dismissDialog. The timer and recording
        // start only after the HUD is visible.
        this.mDialog = builder.show();
        this.startTimer();
    }

    private void dismissDialog() {
        // Guarded so dismissDialog also works when no dialog was ever shown. The label reset and
        // stopTimer still run either way.
        if (this.mDialog != null) {
            this.mDialog.dismiss();
        }
        this.setText(R.string.Hold_on_talk);
        this.setBackground(this.getContext().getDrawable(R.drawable.shape_voice_btn));
        this.stopTimer();
    }

    private void setIsCancelAbleState(boolean isCancelAbleState) {
        // Toggles the HUD between the level meter and the cancel prompt. Both branches use views
        // set in showDialog, so this must follow an ACTION_DOWN.
        this.isCancelAbleState = isCancelAbleState;
        if (isCancelAbleState) {
            this.voiceLogo.setVisibility(INVISIBLE);
            this.cancelLogo.setVisibility(VISIBLE);
            this.voiceLevel.setVisibility(INVISIBLE);

            this.promptTV.setText(R.string.Handle_leave_cancel);
            this.promptTV.setBackground(this.getContext().getDrawable(R.drawable.shape_voice_cancelable));
        } else {
            this.voiceLogo.setVisibility(VISIBLE);
            this.cancelLogo.setVisibility(INVISIBLE);
            this.voiceLevel.setVisibility(VISIBLE);

            this.promptTV.setText(R.string.Swpipe_up_release);
            this.promptTV.setBackground(null);
        }
    }

    // 根据声音响度显示
    private void updateLevel(int level) {
        // Example: level 4 gives the name recording_signal004, which is looked up among mipmap
        // resources. getIdentifier returns 0 when no resource with that name exists.
        String name = String.format("recording_signal00%d", level);
        Context context = this.getContext();
        int id = context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
        this.voiceLevel.setImageResource(id);
    }

    private void startTimer() {

        if (this.mCustomTimer == null) {
            this.mCustomTimer = new CustomTimer(100, true);
            this.mCustomTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer customTimer) {
                    // Comparing identity drops ticks from a timer that stopTimer has already
                    // discarded.
                    if (ChatVoiceButton.this.mCustomTimer == customTimer) {
                        ChatVoiceButton.this.timeReach();
                    }
                }
            };
        }
        // Reset on each press so duration measures only the current recording.
        this.duration = 0l;
        this.mCustomTimer.startTimer(true);
        this.startRecord();
    }

    private void timeReach() {
        if (this.mMediaRecorder != null) {
            // 取得录音测量值（输入声音）
            double ratio = this.mMediaRecorder.getMaxAmplitude();
            // 录音分贝
            double db = 20 * Math.log10(ratio);
            // getMaxAmplitude returns the peak absolute amplitude since the previous call, from 0
            // to 32767. A value of 0 gives a db of negative infinity, which maps to level 1, and
            // 32767 gives about 90.3, which maps to level 6.
            ALog.d("db", "" + db);
            // 根据音量大小，展示不同的滑块
            int level = this.levelByDB(db);
            this.updateLevel(level);
            // Each tick counts as 100 ms, so duration is 100 times the number of ticks that saw a
            // live recorder.
            this.duration += 100;
        }
    }

    /**
     * Below 50 dB gives 1 and above 80 dB gives 6. In between, f = (db - 50) / 30 is split into
     * fifths. For example, 65 dB gives f = 0.5 and level 4, exactly 50 dB gives f = 0 and stays at
     * 1, and 80 dB gives f = 1 and level 6.
     */
    private int levelByDB(double db) {
        if (db < 50) {
            return 1;
        }

        if (db > 80) {
            return 6;
        }
        float f = (float) ((db - 50) / 30);
        f = Math.min(1, f);
        int level = 1;
        if (f > 0 && f < 0.2) {
            level = 2;
        } else if (f >= 0.2 && f < 0.4) {
            level = 3;
        } else if (f >= 0.4 && f < 0.6) {
            level = 4;
        } else if (f >= 0.6 && f < 0.8) {
            level = 5;
        } else if (f >= 0.8 && f <= 1.0) {
            level = 6;
        }

        return level;
    }

    private void stopTimer() {
        // Setting it to null makes the next startTimer build a new timer.
        if (mCustomTimer != null) {
            this.mCustomTimer.stopTimer();
            this.mCustomTimer = null;
        }
        // Stopping the timer first means no tick adds duration once the recorder is being
        // released.
        this.stopRecord();
    }

    /**
     * 开始录制
     */
    public void startRecord() {
        if (this.mMediaRecorder == null) {
            this.mMediaRecorder = new MediaRecorder();
        }

        try {
            this.filePath = this.audioPath();
            // MediaRecorder requires this order: source, then format, then encoder and output
            // file, then prepare, then start.
            this.mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); // 设置麦克风为音源
            this.mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); // 音频格式
            this.mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); // 编码格式
            this.mMediaRecorder.setOutputFile(filePath); // 保存路径
            this.mMediaRecorder.prepare(); // 准备录制
            this.mMediaRecorder.start(); // 开始录制

        } catch (IllegalStateException e) {
            ALog.d("startRecord err 1", e.getMessage());
            // On failure the recorder is released and set to null, so timeReach adds nothing and
            // the release always takes the too-short branch.
            this.stopRecord();
        } catch (IOException e) {
            ALog.d("startRecord err 2", e.getMessage());
            this.stopRecord();
        }
    }

    public void stopRecord() {
        if (this.mMediaRecorder == null) {
            return;
        }
        try {
            // stop() throws a RuntimeException when no valid audio was captured, for example on a
            // release right after start. In that case the recorder is reset and released instead,
            // so it always ends up null.
            this.mMediaRecorder.stop();
            this.mMediaRecorder.release();
            this.mMediaRecorder = null;
        } catch (RuntimeException e) {
            this.mMediaRecorder.reset();
            this.mMediaRecorder.release();
            this.mMediaRecorder = null;
        }
    }

    private String audioPath() {
        // 时间戳
        String name = DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)) + ".m4a";
        String path = "data/data/" + this.getContext().getPackageName() + "/audio/";
        // 判断文件是否存在
        File file = new File(path);
        // mkdir creates only the last directory level, so the parent directories must already
        // exist.
        if (!file.exists()) {
            file.mkdir();
        }
        path = path + name;
        return path;
    }

    private void checkPermissions() {
        Context context = this.getContext();
        // There are three outcomes: already granted, previously denied (recorded by
        // PermissionRecord.add in onDenied below), or a fresh system request.
        if (this.hasAllPermission()) {
            this.checkFinished(true);
        } else if (PermissionRecord.isContainAllPermissions(context, Manifest.permission.RECORD_AUDIO)) {
            // 录音权限被拒绝过，告诉用户要去系统设置-应用管理-手动开启
            AlertDialog alertDialog = new AlertDialog(context);
            // Both buttons end the flow with checkFinished(false). The cancel button also calls
            // CommonUtil.toSelfSetting.
            alertDialog.show();
            alertDialog.setMessage(context.getString(R.string.Audio_group_permission));
            alertDialog.listener = new AlertDialog.AlertDialogListener() {
                @Override
                public void cancelBtnClicked() {
                    ChatVoiceButton.this.checkFinished(false);
                    CommonUtil.toSelfSetting(context);
                }

                @Override
                public void confirmBtnClicked() {
                    ChatVoiceButton.this.checkFinished(false);
                }
            };

        } else {
            // 申请权限
            PermissionUtils.permission("MICROPHONE", "STORAGE")
                    .callback(new PermissionUtils.FullCallback() {
                        @Override
                        public void onGranted(List<String> permissionsGranted) {
                            if (permissionsGranted.size() == 3){
                                ChatVoiceButton.this.checkFinished(true);
                            }
                        }

                        @Override
                        public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                            // 没有所有权限, 不能发语音
                            PermissionRecord.add(context, Manifest.permission.RECORD_AUDIO);
                            // Recording the denial makes the next attempt take the
                            // explanatory-dialog branch instead of asking the system again.
                            ChatVoiceButton.this.checkFinished(false);
                        }
                    }).request();
        }
    }

    private boolean hasAllPermission() {
        // All three permissions are required, and if any one is missing, onTouch blocks recording.
        if (!PermissionUtils.isGranted(Manifest.permission.RECORD_AUDIO)) {
            return false;
        }
        if (!PermissionUtils.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return false;
        }
        if (!PermissionUtils.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return false;
        }
        return true;
    }

    private void checkFinished(boolean isAuthorised) {
        // Clearing the flag lets the next touch start the permission check again.
        this.isShowDialog = false;
    }
}
