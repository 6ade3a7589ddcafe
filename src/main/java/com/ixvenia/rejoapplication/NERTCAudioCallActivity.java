/*
 * Runs one audio call screen for both the caller and the callee, using the intent extras to fill a
 * RejoCallInfo that every later step reads. A slide-in animation on the ringing view ends in a
 * microphone permission check, after which the caller dials while the callee waits for its own
 * accept or reject. The shared NERTCVideoCall instance reports channel events back through the
 * delegate methods, and didConnected swaps the ringing view for the main view and starts a 200 ms
 * timer that drives the call clock. Ending paths wait or animate, then dismissCalling or
 * dismissCall plays an exit animation that broadcasts kMediaFinishedNotification and finishes.
 * During a call, the apply-control button and callbacks from CustomNotificationManager switch this
 * side between controlling the other party through a panel and being controlled, with isControling
 * and isController holding that state.
 */
package com.ixvenia.rejoapplication;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.blankj.utilcode.util.PermissionUtils;
import com.netease.lava.nertc.sdk.NERtc;
import com.netease.lava.nertc.sdk.video.NERtcVideoConfig;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.avsignalling.builder.InviteParamBuilder;
import com.netease.nimlib.sdk.avsignalling.constant.ChannelType;
import com.netease.nimlib.sdk.avsignalling.event.InvitedEvent;
import com.netease.nimlib.sdk.avsignalling.model.ChannelFullInfo;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;
import com.netease.nimlib.sdk.util.Entry;
import com.netease.yunxin.kit.alog.ALog;
import com.netease.yunxin.nertc.nertcvideocall.model.JoinChannelCallBack;
import com.netease.yunxin.nertc.nertcvideocall.model.NERTCCallingDelegate;
import com.netease.yunxin.nertc.nertcvideocall.model.NERTCVideoCall;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.ABMenuView;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.NetcallControlPannle;
import com.ixvenia.rejoapplication.CustomViews.Extentions.RejoImageView;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.Dialog.AlertDialog;
import com.ixvenia.rejoapplication.Interfaces.CallingListener;
import com.ixvenia.rejoapplication.Interfaces.IntensityChangedListener;
import com.ixvenia.rejoapplication.Interfaces.MenuSelectedListener;
import com.ixvenia.rejoapplication.Interfaces.NetcallControlListener;
import com.ixvenia.rejoapplication.Manager.AccountManager;
import com.ixvenia.rejoapplication.Manager.BluetoothControl;
import com.ixvenia.rejoapplication.Manager.CustomNotificationManager;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.NimRejo.CustomNotification.RejoControlDirection;
import com.ixvenia.rejoapplication.NimRejo.CustomNotification.RejoControlState;
import com.ixvenia.rejoapplication.NimRejo.VideoCall.AudioCallingView;
import com.ixvenia.rejoapplication.NimRejo.VideoCall.RejoCallInfo;
import com.ixvenia.rejoapplication.Tools.CommonUtil;
import com.ixvenia.rejoapplication.Tools.CustomTimer;
import com.ixvenia.rejoapplication.Tools.Dimen;
import com.ixvenia.rejoapplication.Tools.MainHandler;
import com.ixvenia.rejoapplication.Tools.ModelConfig;
import com.ixvenia.rejoapplication.Tools.PermissionRecord;
import com.ixvenia.rejoapplication.Tools.RejoEnum;
import com.ixvenia.rejoapplication.Tools.TimeUtil;

import java.util.List;

/**
 * Acts as the ringing view's CallingListener, the call SDK delegate, the click handler for the
 * hang-up, apply-control and speaker buttons, and the control panel's menu and intensity listener,
 * so most methods are entry points called from outside rather than from each other.
 */
public class NERTCAudioCallActivity extends RejoBaseActivity implements CallingListener, NERTCCallingDelegate, View.OnClickListener, MenuSelectedListener,
        NetcallControlListener, IntensityChangedListener {

    private static final String LOG_TAG = "NERTCVideoCallActivity";

    /**
     * Intent extra key for the account to dial; initIntent stores it in callInfo.callOutUser,
     * which is read only on the caller side, where callReceived is false.
     */
    public static final String CALL_OUT_USER = "call_out_user";

    private NERTCVideoCall nertcVideoCall;

    /**
     * Filled once in initIntent and read everywhere afterwards; callReceived decides whether the
     * invite fields (callee) or callOutUser (caller) identify the other party.
     */
    private RejoCallInfo callInfo;

    /**
     * Set only by didConnected; leaveOnFailed and onCallEnd read it to choose between closing the
     * connected main view and closing the ringing view.
     */
    private boolean isConnected;

    /**
     * Decides what the apply-control button does: true opens the end dialog, false sends a new
     * control request.
     */
    private boolean isControling; // 是否正在遥控某个玩具

    /**
     * Gate for sending intensities to the remote account: set true only in showControlPannel and
     * cleared by hideControlPannel and endControl.
     */
    private boolean isController; // 表示自己是否是操作方

    private AudioCallingView callingView;

    private TextView currentTimeTV;

    private TextView applyControlBtn;

    private ConstraintLayout mainView;

    /**
     * Created lazily by setupTimer and reused on later connections; onDestroy stops it.
     */
    private CustomTimer mCustomTimer;

    /**
     * Elapsed call time in seconds, advanced by 0.2 on each 200 ms timer tick.
     */
    private float duration;

    private View voiceBtn;

    private ImageView voiceLogo;

    private ABMenuView abMenuView;

    private TextView toaskTV;

    private float recordTime = 0;

    private float currentIntensity = 0.0F;

    /**
     * Looked up lazily in showControlPannel, so it stays null until this side first controls the
     * other; hideControlPannel skips its layout work while it is null.
     */
    private NetcallControlPannle controlPannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_audio_call);

        overridePendingTransition(0,0);

        stopMusicAndModel();

        // initIntent must run before initViews, which hands callInfo to the ringing view.
        initIntent();

        initViews();

        // Registers the delegate before the entry animation can end, since the end of that
        // animation may place the outgoing call.
        initCall();
    }

    //生命周期方法
    @Override
    protected void onResume() {

        super.onResume();

        // Keeps the display on while the activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 透明状态栏，内容延伸到状态栏下
     *
     * @param isTextDark
     */
    @Override
    protected void setAndroidNativeLightStatusBar(boolean isTextDark) {

        // Makes the status bar transparent and lets the layout extend beneath it.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

    }


    private void initViews() {

        callingView = findViewById(R.id.calling_view);
        // The ringing view calls back into this activity through callingListener.
        callingView.callingListener = this;
        callingView.setCallInfo(callInfo);

        // The permission check and, for the caller, the outgoing call wait until this entry
        // animation ends, through initViewsFinished.
        Animation inAnimation = AnimationUtils.loadAnimation(this, R.anim.activity_call_in);
        inAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        initViewsFinished();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                }
        );
        // Keeps the ringing view at the animation's final position once it stops.
        inAnimation.setFillAfter(true);
        callingView.setAnimation(inAnimation);

        toaskTV =  findViewById(R.id.toast_tv);

        mainView = findViewById(R.id.main_view);

        // 挂断按钮
        ImageView handOutBtn =  findViewById(R.id.hand_out_btn);
        // Hang-up clicks reach onClick, which calls hangup.
        handOutBtn.setOnClickListener(this);
    }

    private void initIntent() {

        callInfo = new RejoCallInfo();
        callInfo.inventRequestId = getIntent().getStringExtra("invent_requestId");
        callInfo.inventChannelId = getIntent().getStringExtra("invent_channelId");
        callInfo.inventFromAccountId = getIntent().getStringExtra("invent_fromAccountId");
        // Defaults to the audio channel type when the extra is missing; callOut converts the int
        // back with ChannelType.retrieveType.
        callInfo.callType = getIntent().getIntExtra("invent_channel_type", ChannelType.AUDIO.getValue());
        callInfo.callOutUser = getIntent().getStringExtra(CALL_OUT_USER);
        // Defaults to false, so an intent without this extra is treated as an outgoing call.
        callInfo.callReceived = getIntent().getBooleanExtra("invent_call_received",false);
    }

    private void initCall() {

        // 网易云信接口用的实例
        nertcVideoCall = NERTCVideoCall.sharedInstance();
        // The instance is shared, so the delegate added here is removed again in onDestroy.
        nertcVideoCall.setTimeOut(30000);
        nertcVideoCall.addDelegate(this);
        // Control callbacks such as agreedControlByFriend and endControl arrive through this
        // listener; onDestroy clears it only if it still points at this activity.
        CustomNotificationManager.getInstance().netcallControlListener = this;
    }

    /**
     * Three outcomes: permission already granted, where only the caller dials; permission denied
     * before, where a dialog ends the call; and a first request through PermissionUtils, whose
     * answer decides.
     */
    private void initViewsFinished() {

        // 已有录音权限时，主叫方直接呼出
        if (PermissionUtils.isGranted(Manifest.permission.RECORD_AUDIO)) {

            // The callee does nothing here; answering goes through accecptCallEvent.
            if (!callInfo.callReceived) {

                callOut();
            }
        } else {

            // 之前已被拒绝过，就弹窗提示，引导去设置页开启
            if (PermissionRecord.isContainAllPermissions(this, Manifest.permission.RECORD_AUDIO)) {

                // Both dialog buttons end the call, rejecting it on the callee side and cancelling
                // it on the caller side; the cancel button also calls CommonUtil.toSelfSetting.
                AlertDialog dialog = new AlertDialog(this);
                dialog.show();
                dialog.setMessage(getString(R.string.Recorder_permission));
                dialog.listener = new AlertDialog.AlertDialogListener() {

                    @Override
                    public void cancelBtnClicked() {

                        if (callInfo.callReceived) {

                            rejectCallEvent();
                        } else {

                            cancelCallEvent();
                        }
                        CommonUtil.toSelfSetting(NERTCAudioCallActivity.this);
                    }

                    @Override
                    public void confirmBtnClicked() {

                        if (callInfo.callReceived) {

                            rejectCallEvent();
                        } else {

                            cancelCallEvent();
                        }
                    }

                };
                // Returning here keeps the permission request below from running once the dialog
                // is shown.
                return;
            }

            PermissionUtils.permission("MICROPHONE")
                    .callback(new PermissionUtils.FullCallback() {
                        @Override
                        public void onGranted(List<String> permissionsGranted) {
                            // Proceeds only when exactly one permission came back granted; any
                            // other size does nothing.
                            if (permissionsGranted.size() == 1) {
                                if (!callInfo.callReceived) {
                                    callOut();
                                }
                            }
                        }

                        @Override
                        public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                            // Recording the denial sends the next visit down the dialog branch
                            // above instead of requesting again.
                            PermissionRecord.add(NERTCAudioCallActivity.this, Manifest.permission.RECORD_AUDIO);
                            if (callInfo.callReceived) {

                                rejectCallEvent();
                            } else {

                                cancelCallEvent();
                            }
                        }
                    }).request();
            return;
        }
    }

    /**
     * Uses the in-layout text view toaskTV rather than a system Toast; the text stays visible
     * until hideToast runs or another showToast replaces it.
     */
    private void showToast(int textId) {

        toaskTV.setVisibility(View.VISIBLE);
        toaskTV.setText(textId);
    }

    private void hideToast() {

        toaskTV.setVisibility(View.INVISIBLE);
    }

    /**
     * Dials callOutUser as the signed-in user; a successful join only logs, and didConnected is
     * reached later through onUserEnter, while a join failure shows the failure text and closes
     * the ringing view 2000 ms later.
     */
    private void callOut() {

        String accountId = AccountManager.getInstance().getUserInfo(this).userId;
        ChannelType channelType = ChannelType.retrieveType(callInfo.callType);
        nertcVideoCall.call(callInfo.callOutUser, accountId, channelType, new JoinChannelCallBack() {
            @Override
            public void onJoinChannel(ChannelFullInfo channelInfo) {
                ALog.d("aaa","bb");
            }

            @Override
            public void onJoinFail(String channelName, int code) {
                showToast(R.string.Connect_failed);
                delayDismiss();
            }

        });
        // After the call is placed, the NERtc singleton gets a local video config with frontCamera
        // set to false.
        NERtcVideoConfig config = new NERtcVideoConfig();
        config.frontCamera = false;
        NERtc.getInstance().setLocalVideoConfig(config);
    }



    // 拦截返回键
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Super is never called, so the base Activity's key-up handling does not run; the back key
        // reports false and every other key reports true as consumed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return true;
    }

    /**
     * Closes the ringing view: any animation left on callingView is cleared, the exit animation
     * plays on it, and when it ends the ringtone stops and the activity finishes through
     * dismissActivity.
     */
    private void dismissCalling() {

        callingView.clearAnimation();

        hideToast();

        Animation outAnimation = AnimationUtils.loadAnimation(this, R.anim.activity_call_out);
        outAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        callingView.setVisibility(View.GONE);
                        callingView.stopSound();
                        dismissActivity();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                }
        );
        outAnimation.setFillAfter(true);
        callingView.setAnimation(outAnimation);

    }


    /**
     * Same sequence as dismissCalling, but the exit animation plays on the connected mainView;
     * callers use it when isConnected is true and after hangup.
     */
    private void dismissCall() {

        hideToast();

        callingView.clearAnimation();

        Animation outAnimation = AnimationUtils.loadAnimation(this, R.anim.activity_call_out);
        outAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        mainView.setVisibility(View.GONE);
                        callingView.stopSound();
                        dismissActivity();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                }
        );
        outAnimation.setFillAfter(true);
        mainView.setAnimation(outAnimation);
    }


    /**
     * Receives the result code of reject; for example, 10404 shows the failure text and 2000 ms
     * later closes the view and leaves the channel, while 200 closes the ringing view at once.
     */
    private void rejectCallResponse(int code) {

        // 200, 408 and any code not listed close the ringing view; the listed codes close through
        // leaveOnFailed.
        switch (code) {

            case 200:

                // 成功
                dismissCalling();
                break;

            case 408:

                // 超时
                dismissCalling();
                break;

            case 10201:

                leaveOnFailed();
                break;

            case 10202:

                leaveOnFailed();
                break;

            case 10404:

                leaveOnFailed();
                break;

            case 10409:

                leaveOnFailed();
                break;
            case 10408:

                leaveOnFailed();
                break;

            default:

                dismissCalling();
                break;
        }

    }

    /*
     *  取消事件：取消呼叫，并在结果返回后或延时后让视图消失
     */

    public void cancelCallEvent() {

        // Both the cancel result and the 2000 ms delayDismiss below call dismissCalling, so the
        // ringing view closes even when no result comes back; the cancel text stays on screen
        // meanwhile.
        showToast(R.string.Cancelled_calling);
        nertcVideoCall.cancel(new RequestCallbackWrapper<Void>() {
            @Override
            public void onResult(int code, Void result, Throwable exception) {

                // 无论结果如何，都让视图消失
                dismissCalling();
            }
        });
        delayDismiss();
    }

   /*
    *  拒绝事件：拒绝对方的邀请，并根据返回码处理
    */

    public void rejectCallEvent() {

        // The three invite fields from the intent identify the invitation; the result code, not an
        // exception, picks the next step in rejectCallResponse.
        InviteParamBuilder inviteParamBuilder = new InviteParamBuilder(callInfo.inventChannelId, callInfo.inventFromAccountId, callInfo.inventRequestId);
        RequestCallbackWrapper<Void> requestCallbackWrapper = new RequestCallbackWrapper<Void>() {
            @Override
            public void onResult(int code, Void result, Throwable exception) {

                rejectCallResponse(code);
            }
        };
        nertcVideoCall.reject(inviteParamBuilder, requestCallbackWrapper);

    }

    /**
     * Joins the channel as the signed-in user; success calls didConnected, failure shows the
     * failure text and closes the ringing view 2000 ms later.
     */
    @Override
    public void accecptCallEvent() {

        showToast(R.string.Call_is_connecting);
        String accountId = AccountManager.getInstance().getUserInfo(this).userId;
        InviteParamBuilder inviteParamBuilder = new InviteParamBuilder(callInfo.inventChannelId, callInfo.inventFromAccountId, callInfo.inventRequestId);
        nertcVideoCall.accept(inviteParamBuilder, accountId, new JoinChannelCallBack() {

            @Override
            public void onJoinChannel(ChannelFullInfo channelInfo) {
                ALog.d("","");
                didConnected();

            }

            @Override
            public void onJoinFail(String channelName, int code) {
                ALog.d("","");
                showToast(R.string.Connect_failed);
                delayDismiss();
            }
        });
    }

    /**
     * dismissCall runs for every result code the hang-up returns.
     */
    private void hangup() {

        nertcVideoCall.hangup(new RequestCallbackWrapper<Void>() {
            @Override
            public void onResult(int code, Void result, Throwable exception) {

                // 即使失败了，也去消失视图
                dismissCall();
            }
        });
    }


    /*
     * 失败事件：提示后延时关闭界面并离开频道
     */

    private void leaveOnFailed() {

        showToast(R.string.Connect_failed);

        // After 2000 ms the connected view (before connecting, the ringing view) starts closing
        // and the channel is left.
        MainHandler.getInstance().postDelayed(new Runnable() {

            @Override
            public void run() {

                if (isConnected) {
                    dismissCall();
                } else {
                    dismissCalling();
                }
                leave();
            }
        }, 2000);
    }

   /*
    *  离开频道
    */

    private void leave() {

        // Runs after a failure has already started closing the screen; the outcome is only logged,
        // and any exception thrown by leave is caught and printed so it does not escape the
        // delayed runnable.
        try {
            NERTCVideoCall.sharedInstance().leave(new RequestCallback<Void>() {

                @Override
                public void onSuccess(Void result) {
                    ALog.e(LOG_TAG, "finishOnFailed leave onSuccess");
                }

                @Override
                public void onFailed(int code) {
                    ALog.e(LOG_TAG, "finishOnFailed leave onFailed code = " + code);
                }

                @Override
                public void onException(Throwable exception) {
                    ALog.e(LOG_TAG, "finishOnFailed leave onException", exception);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method and onInvited, onUserLeave, onUserDisconnect, didSwitchToAudio,
     * onFirstVideoFrameDecoded, onCameraAvailable, onAudioAvailable, onDisconnect and
     * onCallTypeChange below at most log, so none of them changes the screen or the call state.
     */
    @Override
    public void onUserNetworkQuality(Entry<String, Integer>[] stats) {

    }

    /**
     * Every SDK error, whatever needFinish says, takes the 2000 ms failure path that closes the
     * screen and leaves the channel.
     */
    @Override
    public void onError(int errorCode, String errorMessage, boolean needFinish) {
        ALog.d("nim","onError");
       leaveOnFailed();
    }

    @Override
    public void onInvited(InvitedEvent invitedEvent) {
        ALog.d("nim","onInvited");
    }

    /*
     * 用户进入频道事件
     */

    @Override
    public void onUserEnter(String accountId) {
        ALog.d("nim","onUserEnter");
        // The caller connects when callOutUser's account enters, the callee when its own account
        // enters; for example, caller A dialing B ignores A's own entry and connects on B's.
        String myAccId = AccountManager.getInstance().getUserInfo(this).userId;
        if (callInfo.callReceived) {

            if (myAccId.equals(accountId)) {

                didConnected();
            }
        } else {
            if (callInfo.callOutUser.equals(accountId)) {
                didConnected();
            }
        }
    }


    /**
     * Whoever ended the call, closing waits 2000 ms: the connected view closes if isConnected,
     * otherwise the ringing view; only an end from the other account shows the hang-up text.
     */
    @Override
    public void onCallEnd(String accountId) {
        ALog.d("nim","onCallEnd");
        String myAccId = AccountManager.getInstance().getUserInfo(this).userId;
        if (!myAccId.equals(accountId)) {

            showToast(R.string.Friend_has_handup_netcall);
            if (isConnected) {
                delayFinished();
            } else {
                delayDismiss();
            }
        } else {

            if (isConnected) {

                delayFinished();
            } else {

                delayDismiss();
            }

        }
    }

    @Override
    public void onUserLeave(String account) {
        ALog.d("nim","onUserLeave");
    }


    @Override
    public void onUserDisconnect(String account) {
        ALog.d("nim","onUserDisconnect");
    }




    @Override
    public void didSwitchToAudio(int errorCode) {
    }


    /**
     * A remote reject shows the same text as a remote cancel, then the ringing view closes after
     * 2000 ms.
     */
    @Override
    public void onRejectByUserId(String account) {
        ALog.d("nim","onRejectByUserId");
        showToast(R.string.Remote_user_is_cancel_calling);
        delayDismiss();
    }

    /**
     * The busy text stays up during the 2000 ms wait before the ringing view closes.
     */
    @Override
    public void onUserBusy(String account) {
        ALog.d("nim","onUserBusy");
        showToast(R.string.Friend_busy_to_accept_call);
        delayDismiss();
    }

    /**
     * The cancel text stays up during the 2000 ms wait before the ringing view closes.
     */
    @Override
    public void onCancelByUserId(String account) {
        ALog.d("nim","onCancelByUserId");
        showToast(R.string.Remote_user_is_cancel_calling);
        delayDismiss();
    }

    @Override
    public void onFirstVideoFrameDecoded(String uid, int width, int height) {

    }

    @Override
    public void onCameraAvailable(String account, boolean isVideoAvailable) {

        ALog.d("nim","onCameraAvailable");

    }

    @Override
    public void onAudioAvailable(String account, boolean isAudioAvailable) {

        ALog.d("nim","onAudioAvailable");
    }

    @Override
    public void onDisconnect(int reason) {
        ALog.d("nim","onDisconnect");
    }

    @Override
    public void onCallTypeChange(ChannelType channelType) {

        ALog.d("nim","onCallTypeChange");

    }

    /*
     * 呼叫超时，无人应答则取消呼叫
     */

    @Override
    public void timeOut() {

        ALog.d("nim","timeOut");

        // Cancels the outgoing call after no answer. cancelCallEvent shows its own text, so the
        // no-reply text comes after it.
        cancelCallEvent();
        showToast(R.string.No_reply_please_try_again_later);

    }

    /**
     * Closes the ringing view 2000 ms later on the main handler, leaving time to read the text set
     * by showToast.
     */
    private void delayDismiss() {

        Runnable dismissRunnable = new Runnable() {

            @Override
            public void run() {

                dismissCalling();
            }
        };

        MainHandler.getInstance().postDelayed(dismissRunnable, 2000);
    }


    /**
     * Same 2000 ms delay as delayDismiss, but closes the connected main view through dismissCall.
     */
    private void delayFinished() {

        Runnable finishedRunnable = new Runnable() {

            @Override
            public void run() {

                dismissCall();
            }
        };

        MainHandler.getInstance().postDelayed(finishedRunnable, 2000);
    }


    /**
     * Switches from ringing to the connected screen: forces the earpiece, marks isConnected,
     * silences and hides the ringing view, fills the header for the other party and starts the
     * call clock.
     */
    private void didConnected() {

        // 连接成功，把扬声器关掉
        closeSpeaker();

        isConnected = true;
        hideToast();

        callingView.stopSound();
        callingView.setVisibility(View.GONE);

        mainView.setVisibility(View.VISIBLE);
        // The border radius is 50 dp converted to pixels for the current screen density.
        int thumbnailSize = Dimen.dpToPixel(50);
        RejoImageView userImageView = mainView.findViewById(R.id.user_head);
        userImageView.setBorderRadius(thumbnailSize);

        TextView userTitleTV = mainView.findViewById(R.id.user_name);
        currentTimeTV = mainView.findViewById(R.id.current_time);
        applyControlBtn = mainView.findViewById(R.id.apply_control_btn);

        voiceBtn = mainView.findViewById(R.id.voice_open_close);
        voiceLogo = mainView.findViewById(R.id.voice_logo);

        applyControlBtn.setOnClickListener(this);
        voiceBtn.setOnClickListener(this);

        // Runs after closeSpeaker above, so the icon starts in the speaker-off state.
        updateSpeakerUI();

        // 显示对方的名称和头像
        if (callInfo.callReceived) { // 自己是被叫方

            String accId = callInfo.inventFromAccountId;

            NimUserInfo userInfo = NIMClient.getService(UserService.class).getUserInfo(accId);
            // When UserService returns null for the account, the header keeps its layout defaults.
            if (userInfo != null) {
                userImageView.setThumbnailWithUrl(userInfo.getAvatar(), R.mipmap.avartar_default, 0.5f);
                userTitleTV.setText(userInfo.getName());
            }
        } else {
            String accId = callInfo.callOutUser;
            NimUserInfo userInfo = NIMClient.getService(UserService.class).getUserInfo(accId);
            if (userInfo != null) {
                userImageView.setThumbnailWithUrl(userInfo.getAvatar(), R.mipmap.avartar_default, 0.5f);
                userTitleTV.setText(userInfo.getName());
            }
        }

        setupTimer();
    }

    /**
     * The apply-control button toggles: during control it opens the end dialog, otherwise it sends
     * a control request whose answer arrives later through the NetcallControlListener callbacks.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.hand_out_btn) {

            hangup();
        } else if (v.getId() == R.id.apply_control_btn) {

            String remoteAccount = getRemoteAccount();
            if (isControling) {
                CustomNotificationManager.getInstance().showEndDialog(remoteAccount, true);
            } else {
                CustomNotificationManager.getInstance().sendNetcallControlRequest(remoteAccount);
            }
        } else if (v.getId() == R.id.voice_open_close) {
            openCloseSpeaker();
        }

    }

    private void setupTimer() {

        // 如果没有创建才创建，否则一直用同一个
        if (mCustomTimer == null) {

            mCustomTimer = new CustomTimer(200, true);
            mCustomTimer.callBack = new CustomTimer.CustomTimerCallBack() {

                @Override
                public void timerCallback(CustomTimer timer) {

                    // The identity check ignores ticks from any timer other than the one currently
                    // held in the field.
                    if (mCustomTimer == timer) {

                        timeReach();
                    }
                }
            };
        }

        // startTimer(true) runs on every connection, including when the timer already exists.
        mCustomTimer.startTimer(true);

    }

    private void timeReach() {

        // Each 200 ms tick adds 0.2 s and the float is truncated to whole seconds before
        // formatting, so about 50 ticks show ten seconds and the text changes roughly every fifth
        // tick.
        duration += 0.2;
        // 转成分秒
        String timeStr = TimeUtil.timeStringByDuration((int) duration);
        currentTimeTV.setText(timeStr);
    }

    /**
     * The other party is the inviter when this side received the call and the dialled account
     * otherwise; control requests, end dialogs and intensities all go to it.
     */
    private String getRemoteAccount() {

        String account;
        if (callInfo.callReceived) {
            account = callInfo.inventFromAccountId;
        } else {
            account = callInfo.callOutUser;
        }
        return account;
    }

    /**
     * Two independent sends: to the remote account only while isController is true, and to the
     * local Bluetooth device whenever sync control is on and a device is connected, so the local
     * device still gets 0 from stopCommand when this side is not the controller.
     */
    private void sendCommandWithIntensity(float intensity) {

        // 只有遥控者才可以发送指令
        if (isController) {
            String remoteAccout = getRemoteAccount();

            CustomNotificationManager.getInstance().sendIntensity(intensity, remoteAccout);
        }

        // 同步控制时，也发给已连接的蓝牙设备
        if (CustomNotificationManager.getInstance().isSyncControl) {

            if (BluetoothControl.getInstance().isDeviceConnected()) {
                BluetoothControl.getInstance().sendIntensity(intensity);
            }
        }
    }


    /**
     * Teardown after super: stops the clock, detaches from the shared call instance, clears the
     * control listener only when it still refers to this activity, resets the control direction
     * and stops a connected Bluetooth device.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCustomTimer != null) {
            mCustomTimer.stopTimer();
        }
        nertcVideoCall.removeDelegate(this);
        if (CustomNotificationManager.getInstance().netcallControlListener == this) {
            CustomNotificationManager.getInstance().netcallControlListener = null;
        }
        CustomNotificationManager.getInstance().controlDirection = RejoControlDirection.ControlDirectionNone;
        if (BluetoothControl.getInstance().isDeviceConnected()) {
            BluetoothControl.getInstance().sendStop();
        }
    }

    private void showABMenu() {

        // 仅 DeviceTypeTwo 类型设备有 A、B 模式
        if (SettingManager.getInstance().deviceType == RejoEnum.DeviceType.DeviceTypeTwo) {

            // Looked up once and reused; startTimer runs on every show and dismissABMenu stops it.
            if (abMenuView == null) {

                abMenuView = findViewById(R.id.ab_menu);
            }
            abMenuView.setVisibility(View.VISIBLE);
            abMenuView.startTimer();
        }
    }

    private void dismissABMenu() {

        if (abMenuView != null) {

            abMenuView.setVisibility(View.GONE);
            abMenuView.stopTimer();
        }
    }

    /********************************************************************************************
     * 遥控权限变化的回调。
     ********************************************************************************************/

    // 对方同意了控制
    @Override
    public void agreedControlByFriend(RejoControlState controlState) {

        // Both agree callbacks set the button to End_control and then let controlState decide the
        // role, so which side agreed does not itself fix who controls.
        applyControlBtn.setText(getString(R.string.End_control));
        isControling = true;
        showControlPannelWithControlState(controlState);
    }

    // 自己同意了把控制交给对方
    @Override
    public void agreedControlToFriend(RejoControlState controlState) {

        // Same steps as agreedControlByFriend; the role again comes from controlState.
        applyControlBtn.setText(getString(R.string.End_control));
        isControling = true;
        showControlPannelWithControlState(controlState);

    }

    /**
     * Undoes a control session: button text, both flags, the panel, the shared control direction,
     * a stop to any connected Bluetooth device and the A/B menu.
     */
    @Override
    public void endControl() {

        applyControlBtn.setText(getString(R.string.Apply_control));
        isControling = false;
        isController = false;

        hideControlPannel();
        CustomNotificationManager.getInstance().controlDirection = RejoControlDirection.ControlDirectionNone;

        if (BluetoothControl.getInstance().isDeviceConnected()) {
            BluetoothControl.getInstance().sendStop();
        }

        dismissABMenu();
    }

    /**
     * Shows the panel for controlling the other side: lookup and listener wiring happen once, then
     * a ConstraintSet cloned from mainView pins the panel to the bottom at 440 dp tall.
     */
    private void showControlPannel() {

        if (controlPannel == null) {

            controlPannel = findViewById(R.id.netcall_control_pannel);
            controlPannel.menuSelectedListener = this;
            controlPannel.intensityChangedListener = this;

        }
        // Setting isController here is what lets panel intensities reach the remote account.
        isController = true;
        controlPannel.setVisibility(View.VISIBLE);

        int newHeight = Dimen.dpToPixel(440);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(mainView);

        constraintSet.constrainHeight(R.id.netcall_control_pannel, newHeight);
        constraintSet.connect(R.id.netcall_control_pannel, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);

        constraintSet.applyTo(mainView);
    }

    /**
     * Collapses the panel to zero height with the same bottom constraint, hides it and resets its
     * controls; isController is cleared even when the panel was never created.
     */
    private void hideControlPannel() {

        if (controlPannel != null) {
            int newHeight = Dimen.dpToPixel(0);
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(mainView);

            constraintSet.constrainHeight(R.id.netcall_control_pannel, newHeight);
            constraintSet.connect(R.id.netcall_control_pannel, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);

            constraintSet.applyTo(mainView);

            controlPannel.setVisibility(View.GONE);
            controlPannel.resetUI();
        }
        isController = false;
    }

    /**
     * index is compared with a view id, so only the menu_icon3 item acts, opening the end-control
     * dialog for the other party.
     */
    @Override
    public void menuClickAtIndex(int index) {

        if (index == R.id.menu_icon3) {

            String remoteAccount = getRemoteAccount();
            CustomNotificationManager.getInstance().showEndDialog(remoteAccount, true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Takes the picked index from MyModelsActivity's result (0 when absent) and the current
        // model list from ModelConfig and hands both to the panel, which must already exist from
        // showControlPannel.
        if (MyModelsActivity.kMODELS_REQUEST_CODE == requestCode && resultCode == RESULT_OK) {

            List<ModelInfo> modelInfos = ModelConfig.getInstance().currentModelInfos;
            int index = data.getIntExtra("index", 0);

            controlPannel.setPlayList(modelInfos, index);

        }
    }

    // 点击操作扬声器
    private void openCloseSpeaker() {

        // Flips the speakerphone state and redraws the icon; any exception from the audio service
        // is caught and printed.
        try {

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

            boolean speaker = audioManager.isSpeakerphoneOn();

            if (!speaker) {
                audioManager.setSpeakerphoneOn(true);
            } else {
                audioManager.setSpeakerphoneOn(false);
            }

            updateSpeakerUI();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Switches the speakerphone off only if it is on; didConnected calls it so a connected call
     * starts on the earpiece.
     */
    private void closeSpeaker() {

        try {

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            boolean speaker = audioManager.isSpeakerphoneOn();
            if (speaker) {
                audioManager.setSpeakerphoneOn(false);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 根据扬声器状态更新UI
    private void updateSpeakerUI() {

        // voiceLogo is looked up in didConnected, so this must run only after connection.
        if (isSpeakerOpen()) {
            voiceLogo.setImageResource(R.mipmap.voice_open);
        } else {
            voiceLogo.setImageResource(R.mipmap.voice_close);
        }
    }


    /**
     * Reads the state straight from AudioManager, so the icon follows the system setting rather
     * than a stored flag.
     */
    private boolean isSpeakerOpen() {

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        boolean speaker = audioManager.isSpeakerphoneOn();

        if (!speaker) {

            return false;
        }

        return true;
    }

    private void dismissActivity() {

        // LocalBroadcastManager delivers only inside this app's process; finish follows right
        // after the broadcast.
        Intent intent = new Intent("kMediaFinishedNotification");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    @Override
    public void updateIntensity(float intensity) {

        // Panel intensity changes go straight to the two send paths in sendCommandWithIntensity.
        sendCommandWithIntensity(intensity);

    }

    @Override
    public void stopCommand() {

        // Stop is sent as intensity 0 over the same two paths.
        sendCommandWithIntensity(0.0f);
    }

    /**
     * Chooses the role: UnderControl shows the A/B menu and hides the panel, leaving isController
     * false, while ControlOther hides the menu and shows the panel, setting isController true; any
     * other state resets the button and direction and shows a long Toast.
     */
    private void showControlPannelWithControlState(RejoControlState controlState) {

        if (controlState == RejoControlState.ControlStateUnderControl) {

            isControling = true;
            showABMenu();
            hideControlPannel();

        } else if (controlState == RejoControlState.ControlStateControlOther) {

            isControling = true;
            dismissABMenu();
            showControlPannel();

        } else {
            isControling = false;
            applyControlBtn.setText(getString(R.string.Apply_control));
            CustomNotificationManager.getInstance().controlDirection = RejoControlDirection.ControlDirectionNone;
            Toast.makeText(this, getString(R.string.Failed_to_apply_for_control), Toast.LENGTH_LONG).show(); // 增加提示
        }
    }
}
