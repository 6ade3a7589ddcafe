/*
 * Runs one side of a one-to-one video call, either dialing out or answering an invite, and the
 * remote-control session that can run inside that call. onCreate reads the intent into a call
 * record, plays an entry animation on the ringing view and registers with the shared call object;
 * only when that animation ends does the permission check lead to dialing or to the incoming
 * prompt. Callbacks from the call SDK then drive the screen: a join or matching user-enter
 * switches to the in-call view and starts a 200 ms clock, while end, reject, busy, cancel and
 * error events show a message and close after a delay. Closing always goes through a slide-out
 * animation and then dismissActivity, which broadcasts a finish notice and finishes. Control-state
 * callbacks from the notification manager toggle the controlling flags and show either the menu or
 * the intensity panel, and intensity values are forwarded to the remote user and to a connected
 * Bluetooth device.
 */
package com.ixvenia.rejoapplication;

import android.Manifest;
import android.app.Activity;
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
import com.netease.lava.nertc.sdk.video.NERtcVideoView;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.ResponseCode;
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
import com.ixvenia.rejoapplication.NimRejo.VideoCall.RejoCallInfo;
import com.ixvenia.rejoapplication.NimRejo.VideoCall.VideoCallingView;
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
 * One instance receives calling-view button events, call SDK events, control-panel menu and
 * intensity events, and control notifications, so every handler below runs on this activity's
 * shared fields.
 */
public class NERTCVideoCallActivity extends RejoBaseActivity implements CallingListener, NERTCCallingDelegate, View.OnClickListener, MenuSelectedListener, NetcallControlListener, IntensityChangedListener {
    private static final String LOG_TAG = NERTCVideoCallActivity.class.getSimpleName();
    /**
     * Intent extra key for the account to dial; it fills callInfo.callOutUser, which serves as the
     * remote account whenever callReceived is false.
     */
    public static final String CALL_OUT_USER = "call_out_user";
    private TextView currentTimeTV;
    private TextView applyControlBtn;
    private View voiceBtn;
    private View frontbackBtn;
    private View videoToAudioBtn;
    private ImageView voiceLogo;
    /**
     * Shared call singleton; this activity adds itself as a delegate in initCall and removes
     * itself in onDestroy.
     */
    private NERTCVideoCall nertcVideoCall;
    private RejoCallInfo callInfo;
    private NERtcVideoView localVideoView;
    private NERtcVideoView remoteVideoView;
    /**
     * False while each feed renders in its own view; switchVideo flips it and swaps the two
     * renderers.
     */
    private boolean isSmallRemote;
    private CustomTimer mCustomTimer;
    /**
     * Seconds since the call connected, advanced by 0.2 on each timer tick and shown truncated to
     * whole seconds.
     */
    private float duration;
    private float recordTime = 0;
    private float currentIntensity = 0;
    private float mProgress = 0.0f;
    private TextView toaskTV;
    private ConstraintLayout mainView;
    /**
     * Set only by didConnected; the close paths use it to pick dismissCall (in-call view) over
     * dismissCalling (ringing view).
     */
    private boolean isConnected;
    /**
     * True while a control session is active; it makes the apply-control button open the end
     * dialog instead of sending a new request.
     */
    private boolean isControling;
    /**
     * True only while this side drives the intensity; sendCommandWithIntensity sends to the remote
     * user only when it is set.
     */
    private boolean isController;
    private VideoCallingView callingView;
    private ABMenuView abMenuView;
    private NetcallControlPannle controlPannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_call);
        // Turns off the system window transition, so the call-in animation on callingView is the
        // only entry effect.
        overridePendingTransition(0, 0);
        stopMusicAndModel();
        // initIntent has to run before initViews, because initViews hands callInfo to callingView
        // at once.
        initIntent();
        initViews();
        // initCall runs synchronously before onCreate returns, so nertcVideoCall is already set
        // when the entry animation ends and initViewsFinished uses it.
        initCall();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the display awake for as long as the call screen is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // localVideoView is set only once onCameraAvailable has bound it, so this re-enables and
        // re-binds local video when the screen resumes after video has started; before that the
        // block is skipped.
        if (localVideoView != null) {
            nertcVideoCall.enableLocalVideo(true);
            localVideoView = findViewById(R.id.local_video_view);
            localVideoView.setVisibility(View.VISIBLE);
            localVideoView.setOnClickListener(this);
            nertcVideoCall.setupLocalView(localVideoView);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void setAndroidNativeLightStatusBar(boolean dark) {
        // Makes the status bar transparent and lays content out behind it, whatever value dark
        // has.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    private void initViews() {
        callingView = findViewById(R.id.calling_view);
        callingView.callingListener = this;
        callingView.setCallInfo(callInfo);
        // The entry animation gates the whole call: initViewsFinished, and so dialing or the
        // permission flow, runs only from onAnimationEnd.
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.activity_call_in);
        anim.setAnimationListener(new Animation.AnimationListener() {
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
        });
        // Keeps callingView at the animation's final position after it ends instead of snapping
        // back.
        anim.setFillAfter(true);
        callingView.setAnimation(anim);
        toaskTV = findViewById(R.id.toast_tv);
        mainView = findViewById(R.id.main_view);
        // Opaque background while there is no video; onCameraAvailable makes it transparent so
        // video shows through, and didSwitchToAudio sets this color again.
        mainView.setBackgroundColor(Color.parseColor("#281D2E"));
        ImageView outBtn = findViewById(R.id.hand_out_btn);
        outBtn.setOnClickListener(this);
    }

    private void initIntent() {
        callInfo = new RejoCallInfo();
        callInfo.inventRequestId = getIntent().getStringExtra("invent_requestId");
        callInfo.inventChannelId = getIntent().getStringExtra("invent_channelId");
        callInfo.inventFromAccountId = getIntent().getStringExtra("invent_fromAccountId");
        // A missing channel-type extra falls back to the audio type value; a missing received flag
        // means false, which selects the outgoing path.
        callInfo.callType = getIntent().getIntExtra("invent_channel_type", ChannelType.AUDIO.getValue());
        callInfo.callOutUser = getIntent().getStringExtra(CALL_OUT_USER);
        callInfo.callReceived = getIntent().getBooleanExtra("invent_call_received", false);
    }

    private void initCall() {
        nertcVideoCall = NERTCVideoCall.sharedInstance();
        // 30,000 ms timeout; when it fires, the SDK calls timeOut() below, which cancels the
        // outgoing call.
        nertcVideoCall.setTimeOut(30 * 1000);
        nertcVideoCall.addDelegate(this);
        // Routes control notifications here; onDestroy clears this field only if it still points
        // at this activity.
        CustomNotificationManager.getInstance().netcallControlListener = this;
    }

    private void initViewsFinished() {
        // Three cases: camera already granted means proceed at once; a denial recorded earlier
        // means show an explanation dialog; otherwise ask the system for permissions.
        if (PermissionUtils.isGranted(Manifest.permission.CAMERA)) {
            if (!callInfo.callReceived) {
                callOut();
            } else {
                callingView.videoPrepareShow();
            }
            return;
        }
        // PermissionRecord gets the camera entry after a denial in onDenied below, so a later call
        // shows this dialog instead of the system prompt.
        if (PermissionRecord.isContainAllPermissions(this, Manifest.permission.CAMERA)) {
            AlertDialog alertDialog = new AlertDialog(this);
            alertDialog.show();
            alertDialog.setMessage(getString(R.string.Camera_permission));
            NERTCVideoCallActivity weakSelf = this;
            // Both buttons end the call, rejecting an incoming invite or canceling an outgoing
            // one; only the cancel button also opens the app's settings page.
            alertDialog.listener = new AlertDialog.AlertDialogListener() {
                @Override
                public void cancelBtnClicked() {
                    if (callInfo.callReceived) {
                        rejectCallEvent();
                    } else {
                        cancelCallEvent();
                    }
                    CommonUtil.toSelfSetting(weakSelf);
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
        } else {
            NERTCVideoCallActivity weakSelf = this;
            // Asks for the camera and microphone groups; onGranted goes on only when the granted
            // list holds exactly two entries, and does nothing for any other count.
            PermissionUtils.permission("CAMERA", "MICROPHONE")
                    .callback(new PermissionUtils.FullCallback() {
                        @Override
                        public void onGranted(List<String> permissionsGranted) {
                            if (permissionsGranted.size() == 2) {
                                if (!callInfo.callReceived) {
                                    callOut();
                                } else {
                                    callingView.videoPrepareShow();
                                }
                            }
                        }

                        @Override
                        public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                            // Records the camera denial so the next call takes the dialog branch
                            // above.
                            PermissionRecord.add(weakSelf, Manifest.permission.CAMERA);
                            if (callInfo.callReceived) {
                                weakSelf.rejectCallEvent();
                            } else {
                                weakSelf.cancelCallEvent();
                            }
                        }
                    })
                    .request();
        }
    }

    /**
     * The label stays visible until hideToast is called; it has no timeout of its own.
     */
    private void showToast(int textId) {
        toaskTV.setVisibility(View.VISIBLE);
        toaskTV.setText(textId);
    }

    private void hideToast() {
        toaskTV.setVisibility(View.INVISIBLE);
    }

    private void callOut() {
        // Dials callOutUser as the local account, converting the stored integer call type back to
        // a ChannelType.
        String userId = AccountManager.getInstance().getUserInfo(this).userId;

        ChannelType channelType = ChannelType.retrieveType(callInfo.callType);
        nertcVideoCall.call(callInfo.callOutUser, userId, channelType, new JoinChannelCallBack() {
            @Override
            public void onJoinChannel(ChannelFullInfo info) {
                ALog.d("aaa", "bb");
            }

            @Override
            public void onJoinFail(String message, int code) {
                // A failed join shows the failure label and closes the ringing screen after 2 s.
                showToast(R.string.Connect_failed);
                delayDismiss();
            }
        });
        NERtcVideoConfig videoConfig = new NERtcVideoConfig();
        // Picks the rear camera for local capture on the caller's side.
        videoConfig.frontCamera = false;
        NERtc.getInstance().setLocalVideoConfig(videoConfig);
        // Shows the preparing state right after the call request, without waiting for the join
        // callback.
        callingView.videoPrepareShow();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // super.onKeyUp is never called, so the base class's key-up handling runs for no key; back
        // returns false, while every other key reports itself consumed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return true;
    }


    /**
     * Closes the screen before a connection: slides callingView out, then hides it, stops its
     * sound, releases it and finishes.
     */
    private void dismissCalling() {
        // Drops any animation still attached to callingView, such as the entry one, before the
        // exit animation is attached.
        callingView.clearAnimation();
        hideToast();
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.activity_call_out);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The teardown runs 50 ms later on the main handler instead of inside the
                // animation callback.
                MainHandler.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        delayToDismissCalling();
                    }
                }, 50);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        anim.setFillAfter(true);
        callingView.setAnimation(anim);
    }

    private void delayToDismissCalling() {
        callingView.setVisibility(View.GONE);
        callingView.stopSound();
        callingView.release();
        dismissActivity();
    }

    /**
     * Closes the screen after a connection; it animates mainView, the in-call view, rather than
     * callingView.
     */
    private void dismissCall() {
        hideToast();
        callingView.clearAnimation();
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.activity_call_out);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                MainHandler.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        delayDismissCall();
                    }
                }, 50);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        anim.setFillAfter(true);
        mainView.setAnimation(anim);
    }

    private void delayDismissCall() {
        // callingView is not released here because didConnected already released it when the call
        // connected.
        mainView.setVisibility(View.GONE);
        callingView.stopSound();
        dismissActivity();
    }

    /**
     * 200, 408 and any code not listed end the screen right away.
     * The listed codes show the failure toast and end the call after 2 s.
     */
    private void rejectCallResponse(int code) {
        if (code == 200) {
            dismissCalling();
        } else if (code == 408) {
            dismissCalling();
        } else if (code == 10404 ||
                code == 10408 ||
                code == 10409 ||
                code == 10201 ||
                code == 10202) {
            leaveOnFailed();
        } else {
            dismissCalling();
        }
    }

    /**
     * Outgoing cancel: the close runs from the cancel result, whatever its code, and delayDismiss
     * also schedules the same close 2 s later whatever the result.
     */
    @Override
    public void cancelCallEvent() {
        showToast(R.string.Cancelled_calling);
        nertcVideoCall.cancel(new RequestCallbackWrapper<Void>() {
            @Override
            public void onResult(int code, Void result, Throwable exception) {
                dismissCalling();
            }
        });
        delayDismiss();
    }

    @Override
    public void rejectCallEvent() {
        // The reject targets the invite named by the channel, sender and request ids read from the
        // intent.
        InviteParamBuilder rejectParam = new InviteParamBuilder(callInfo.inventChannelId, callInfo.inventFromAccountId,
                callInfo.inventRequestId);
        nertcVideoCall.reject(rejectParam, new RequestCallbackWrapper<Void>() {
            @Override
            public void onResult(int code, Void result, Throwable exception) {
                rejectCallResponse(code);
            }
        });
    }

    @Override
    public void accecptCallEvent() {
        // The connecting label stays until didConnected hides it or a failure label replaces it.
        showToast(R.string.Call_is_connecting);
        String userId = AccountManager.getInstance().getUserInfo(this).userId;
        InviteParamBuilder acceptParam = new InviteParamBuilder(callInfo.inventChannelId, callInfo.inventFromAccountId,
                callInfo.inventRequestId);
        // A successful join connects the screen at once; a failed one shows the failure label and
        // closes after 2 s.
        nertcVideoCall.accept(acceptParam, userId, new JoinChannelCallBack() {
            @Override
            public void onJoinChannel(ChannelFullInfo info) {
                ALog.d("", "");
                didConnected();
            }

            @Override
            public void onJoinFail(String message, int code) {
                ALog.d("", "");
                showToast(R.string.Connect_failed);
                delayDismiss();
            }
        });
    }

    private void hangup() {
        // The in-call view closes once the hangup returns, whatever the result code.
        nertcVideoCall.hangup(new RequestCallbackWrapper<Void>() {
            @Override
            public void onResult(int code, Void result, Throwable exception) {
                dismissCall();
            }
        });
    }

    /**
     * Shows the failure label, then after 2 s closes whichever view is current and leaves the
     * channel.
     */
    private void leaveOnFailed() {
        showToast(R.string.Connect_failed);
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

    private void leave() {
        try {
            // The leave outcome is only logged; an exception thrown by the call itself is caught
            // and printed so the close path still runs.
            NERTCVideoCall.sharedInstance().leave(new RequestCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    ALog.e(LOG_TAG, "finishOnFailed leave onSuccess");
                }

                @Override
                public void onFailed(int code) {
                    ALog.e(LOG_TAG, "finishOnFailed leave onFailed code = " + code);
                }

                @Override
                public void onException(Throwable throwable) {
                    ALog.e(LOG_TAG, "finishOnFailed leave onException", throwable);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg, boolean quit) {
        ALog.d("nim", "onError");
        ALog.d("nim", "errorCode:" + errorCode);
        ALog.d("nim", "errorMsg:" + errorMsg);
        // Every SDK error leads to leaveOnFailed, whatever the value of quit.
        leaveOnFailed();
    }

    @Override
    public void onFirstVideoFrameDecoded(String userId, int width, int height) {

    }

    @Override
    public void onInvited(InvitedEvent invitedEvent) {
        ALog.d("nim", "onInvited");
    }

    /**
     * Connects when the expected account enters: your own id on an answered call, the callee on a
     * dialed one; for example, dialing account B connects on onUserEnter("B").
     */
    @Override
    public void onUserEnter(String userId) {
        ALog.d("nim", "onUserEnter");
        String myUserId = AccountManager.getInstance().getUserInfo(this).userId;
        if (callInfo.callReceived) {
            if (myUserId.equals(userId)) {
                didConnected();
            }
        } else {
            if (callInfo.callOutUser.equals(userId)) {
                didConnected();
            }
        }
    }

    @Override
    public void onUserLeave(String userId) {
        ALog.d("nim", "onUserLeave");
        String myUserId = AccountManager.getInstance().getUserInfo(this).userId;
        // Both branches close the in-call view after 2 s; only a departure by the other party
        // shows the hung-up label.
        if (!myUserId.equals(userId)) {
            showToast(R.string.Friend_has_handup_netcall);
            delayFinished();
        } else {
            delayFinished();
        }
    }

    @Override
    public void onUserDisconnect(String userId) {
        ALog.d("nim", "onUserDisconnect");

    }

    @Override
    public void onUserNetworkQuality(Entry<String, Integer>[] entries) {

    }

    @Override
    public void onCallEnd(String userId) {
        ALog.d("nim", "onCallEnd");
        String myUserId = AccountManager.getInstance().getUserInfo(this).userId;
        // The hung-up label shows only when the other party ended the call; in both branches
        // isConnected picks the in-call close over the ringing close.
        if (!myUserId.equals(userId)) {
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
    public void onRejectByUserId(String userId) {
        ALog.d("nim", "onRejectByUserId");
        showToast(R.string.Remote_user_is_cancel_calling);
        delayDismiss();
    }

    @Override
    public void onUserBusy(String userId) {
        ALog.d("nim", "onUserBusy");
        showToast(R.string.Friend_busy_to_accept_call);
        delayDismiss();
    }

    @Override
    public void onCancelByUserId(String userId) {
        ALog.d("nim", "onCancelByUserId");
        showToast(R.string.Remote_user_is_cancel_calling);
        delayDismiss();
    }

    /**
     * Acts only when video becomes available; each view is bound once thanks to its null check,
     * and the remote view is bound to getRemoteAccount() rather than the userId passed in.
     */
    @Override
    public void onCameraAvailable(String userId, boolean isVideoAvailable) {
        ALog.d("nim", "onCameraAvailable");
        if (isVideoAvailable) {
            // Clears the dark background so the video views behind the layout become visible.
            mainView.setBackgroundColor(Color.TRANSPARENT);
            String remoteAccId = getRemoteAccount();
            if (remoteVideoView == null) {
                remoteVideoView = findViewById(R.id.remote_video_view);
                remoteVideoView.setVisibility(View.VISIBLE);
                nertcVideoCall.setupRemoteView(remoteVideoView, remoteAccId);
            }
            if (localVideoView == null) {
                localVideoView = findViewById(R.id.local_video_view);
                localVideoView.setVisibility(View.VISIBLE);
                localVideoView.setOnClickListener(this);
                nertcVideoCall.setupLocalView(localVideoView);
            }
        }
    }

    @Override
    public void onAudioAvailable(String userId, boolean isAudioAvailable) {
        ALog.d("nim", "onAudioAvailable");
    }

    @Override
    public void onDisconnect(int reason) {
        ALog.d("nim", "onDisconnect");
    }

    @Override
    public void onCallTypeChange(ChannelType channelType) {
        ALog.d("nim", "onCallTypeChange");
    }

    @Override
    public void timeOut() {
        ALog.d("nim", "timeOut");
        // cancelCallEvent sets the canceled label first; the next line replaces it with the
        // no-reply label.
        cancelCallEvent();
        showToast(R.string.No_reply_please_try_again_later);
    }

    /**
     * Closes the ringing view after 2 s; used for events that happen before connection.
     */
    private void delayDismiss() {
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissCalling();
            }
        }, 2000);
    }

    /**
     * Closes the in-call view after 2 s; used for events that happen after connection.
     */
    private void delayFinished() {
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissCall();
            }
        }, 2000);
    }

    /**
     * Marks the call connected, removes the ringing view for good, wires the in-call controls,
     * shows the peer's details and starts the call clock.
     */
    private void didConnected() {
        isConnected = true;
        hideToast();
        callingView.stopSound();
        callingView.setVisibility(View.GONE);
        callingView.release();

        mainView.setVisibility(View.VISIBLE);
        int headCornerRadius = Dimen.dpToPixel(50);
        RejoImageView userHead = mainView.findViewById(R.id.user_head);
        userHead.setBorderRadius(headCornerRadius);
        TextView userName = mainView.findViewById(R.id.user_name);
        currentTimeTV = mainView.findViewById(R.id.current_time);
        applyControlBtn = mainView.findViewById(R.id.apply_control_btn);
        voiceBtn = mainView.findViewById(R.id.voice_open_close);
        voiceLogo = mainView.findViewById(R.id.voice_logo);
        frontbackBtn = mainView.findViewById(R.id.swap_front_back);
        videoToAudioBtn = mainView.findViewById(R.id.switch_audio_btn);
        applyControlBtn.setOnClickListener(this);
        voiceBtn.setOnClickListener(this);
        frontbackBtn.setOnClickListener(this);
        videoToAudioBtn.setOnClickListener(this);

        // Runs before any speaker toggle, so the icon starts out matching the current audio route.
        updateSpeakerUI();
        // Reads the peer's details from the local user cache; when it returns null, the avatar and
        // name keep their layout defaults.
        if (callInfo.callReceived) {
            String userId = callInfo.inventFromAccountId;
            NimUserInfo userInfo = NIMClient.getService(UserService.class).getUserInfo(userId);
            if (userInfo != null) {
                userHead.setThumbnailWithUrl(userInfo.getAvatar(), R.mipmap.avartar_default, 0.5f);
                userName.setText(userInfo.getName());
            }
        } else {
            String userId = callInfo.callOutUser;
            NimUserInfo userInfo = NIMClient.getService(UserService.class).getUserInfo(userId);
            if (userInfo != null) {
                userHead.setThumbnailWithUrl(userInfo.getAvatar(), R.mipmap.avartar_default, 0.5f);
                userName.setText(userInfo.getName());
            }
        }
        setupTimer();
    }


    @Override
    public void onClick(View v) {
        // Dispatches by view id; the local video view's id swaps the two feeds.
        if (v.getId() == R.id.hand_out_btn) {
            hangup();
        } else if (v.getId() == R.id.apply_control_btn) {
            String remoteUser = getRemoteAccount();
            // While a session runs, the button offers to end it; otherwise it sends a control
            // request to the peer.
            if (isControling) {
                CustomNotificationManager.getInstance().showEndDialog(remoteUser, true);
            } else {
                CustomNotificationManager.getInstance().sendNetcallControlRequest(remoteUser);
            }
        } else if (v.getId() == R.id.voice_open_close) {
            openCloseSpeaker();
        } else if (v.getId() == R.id.local_video_view) {
            switchVideo();
        } else if (v.getId() == R.id.swap_front_back) {
            swapFrontback();
        } else if (v.getId() == R.id.switch_audio_btn) {
            switchToAudio();
        }
    }

    private void setupTimer() {
        // The timer is created once, with a 200 ms period, and reused if this method runs again;
        // the identity check ignores callbacks from any other timer instance.
        if (mCustomTimer == null) {
            mCustomTimer = new CustomTimer(200, true);
            mCustomTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer customTimer) {
                    if (mCustomTimer == customTimer) {
                        timeReach();
                    }
                }
            };
        }
        mCustomTimer.startTimer(true);
    }

    private void timeReach() {
        // Example: after four ticks duration is 0.8 and shows as 0 seconds; the fifth tick brings
        // it to 1.0 and the text shows 1 second.
        duration += 0.2;
        String timeText = TimeUtil.timeStringByDuration((int) duration);
        currentTimeTV.setText(timeText);
    }

    private String getRemoteAccount() {
        // Answered calls use the inviter's account and dialed calls use the dialed account.
        if (callInfo.callReceived) {
            return callInfo.inventFromAccountId;
        } else {
            return callInfo.callOutUser;
        }
    }

    private void sendCommandWithIntensity(float value) {
        // Only the controlling side sends the intensity to the peer, so a controlled side does not
        // echo values back.
        if (isController) {
            String userId = getRemoteAccount();
            CustomNotificationManager.getInstance().sendIntensity(value, userId);

        }
        // Forward the control command to the connected device as well
        boolean isExternalConnected = CustomNotificationManager.getInstance().isSyncControl && BluetoothControl.getInstance().isDeviceConnected();
        if (isExternalConnected) {
            BluetoothControl.getInstance().sendIntensity(value);
        }

    }

    @Override
    protected void onDestroy() {
        // Stops the clock, releases both renderers and unregisters from the call object so no
        // callbacks reach a destroyed activity.
        super.onDestroy();
        if (mCustomTimer != null) {
            mCustomTimer.stopTimer();
        }
        if (remoteVideoView != null) {
            remoteVideoView.release();
        }
        if (localVideoView != null) {
            localVideoView.release();
        }
        nertcVideoCall.removeDelegate(this);
        // The listener is cleared only if it is still this instance, which leaves a newer
        // activity's registration in place.
        if (CustomNotificationManager.getInstance().netcallControlListener == this) {
            CustomNotificationManager.getInstance().netcallControlListener = null;
        }
        CustomNotificationManager.getInstance().controlDirection = RejoControlDirection.ControlDirectionNone;
        boolean isRunning = BluetoothControl.getInstance().isDeviceConnected();
        // A connected device is told to stop, so output does not continue after the screen is
        // gone.
        if (isRunning) {
            BluetoothControl.getInstance().sendStop();
        }
    }

    private void showABMenu() {
        RejoEnum.DeviceType type = SettingManager.getInstance().deviceType;
        // The menu shows only for DeviceTypeTwo; for other types this method does nothing.
        if (type == RejoEnum.DeviceType.DeviceTypeTwo) {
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

    @Override
    public void agreedControlToFriend(RejoControlState controlState) {
        // isController is not set here, so the control state alone decides whether the panel or
        // the menu appears.
        applyControlBtn.setText(getString(R.string.End_control));
        isControling = true;

        showControlPannelWithControlState(controlState);
    }

    @Override
    public void agreedControlByFriend(RejoControlState controlState) {
        applyControlBtn.setText(getString(R.string.End_control));
        isControling = true;

        // This flag can be reset at once: for ControlStateUnderControl the next call runs
        // hideControlPannel, which sets isController back to false.
        isController = true;
        showControlPannelWithControlState(controlState);
    }

    @Override
    public void endControl() {
        // Resets both flags, collapses the panel, clears the direction and stops any connected
        // device, returning the screen to the pre-control state.
        applyControlBtn.setText(getString(R.string.Apply_control));
        isControling = false;
        isController = false;

        hideControlPannel();
        CustomNotificationManager.getInstance().controlDirection = RejoControlDirection.ControlDirectionNone;

        boolean isRunning = BluetoothControl.getInstance().isDeviceConnected();
        if (isRunning) {
            BluetoothControl.getInstance().sendStop();
        }

        dismissABMenu();
    }

    @Override
    public void didSwitchToAudio(int code) {
        // Removes the loading indicator that switchToAudio showed, whatever the result.
        hideLoading();
        if (code == ResponseCode.RES_SUCCESS) {
            // On success, local capture stops, both video views and the video-only buttons are
            // hidden, and the dark background comes back.
            nertcVideoCall.enableLocalVideo(false);
            if (localVideoView != null) {
                localVideoView.setVisibility(View.GONE);
            }
            if (remoteVideoView != null) {
                remoteVideoView.setVisibility(View.GONE);
            }
            frontbackBtn.setVisibility(View.GONE);
            videoToAudioBtn.setVisibility(View.GONE);
            voiceBtn.setVisibility(View.VISIBLE);
            mainView.setBackgroundColor(Color.parseColor("#281D2E"));
        } else {
            Toast.makeText(this, R.string.Switch_audio_failed, Toast.LENGTH_LONG).show();
        }
    }

    private void showControlPannel() {
        // The panel is looked up and its listeners wired on first use only.
        if (controlPannel == null) {
            controlPannel = findViewById(R.id.netcall_control_pannel);
            controlPannel.menuSelectedListener = this;
            controlPannel.intensityChangedListener = this;
        }
        isController = true;
        controlPannel.setVisibility(View.VISIBLE);
        // Opens the panel at 440 dp, anchored to the parent's bottom edge, by rewriting mainView's
        // constraints.
        int pannelHeight = Dimen.dpToPixel(440);
        ConstraintSet set = new ConstraintSet();
        set.clone(mainView);
        set.constrainHeight(R.id.netcall_control_pannel, pannelHeight);
        set.connect(R.id.netcall_control_pannel, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
        set.applyTo(mainView);
    }

    private void hideControlPannel() {
        if (controlPannel != null) {
            // Collapsing sets the height to 0 and hides the panel; resetUI clears its controls for
            // the next session.
            int pannelHeight = Dimen.dpToPixel(0);
            ConstraintSet set = new ConstraintSet();
            set.clone(mainView);
            set.constrainHeight(R.id.netcall_control_pannel, pannelHeight);
            set.connect(R.id.netcall_control_pannel, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
            set.applyTo(mainView);
            controlPannel.setVisibility(View.GONE);
            controlPannel.resetUI();
        }
        // Cleared even when the panel was never created.
        isController = false;
    }

    @Override
    public void menuClickAtIndex(int index) {
        // The index is compared with a view id, so only the third menu icon opens the end dialog.
        if (index == R.id.menu_icon3) {
            String remoteUser = getRemoteAccount();
            CustomNotificationManager.getInstance().showEndDialog(remoteUser, true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Applies the list chosen on the models screen and its selected index, which defaults to
        // 0, only when that screen returns OK.
        if (MyModelsActivity.kMODELS_REQUEST_CODE == requestCode && resultCode == Activity.RESULT_OK) {
            List<ModelInfo> infoList = ModelConfig.getInstance().currentModelInfos;
            int currentIndex = data.getIntExtra("index", 0);
            controlPannel.setPlayList(infoList, currentIndex);
        }
    }

    private void openCloseSpeaker() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            // Toggles speakerphone and refreshes the icon; any exception from the audio service is
            // printed and the icon is left unchanged.
            if (!audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(true);
            } else {
                audioManager.setSpeakerphoneOn(false);
            }
            updateSpeakerUI();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openSpeaker() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (!audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateSpeakerUI() {
        // The icon reads the actual AudioManager state rather than a cached flag, so it follows
        // route changes made outside this screen.
        boolean isOpen = isSpeakerOpen();
        if (isOpen) {
            voiceLogo.setImageResource(R.mipmap.voice_open);
        } else {
            voiceLogo.setImageResource(R.mipmap.voice_close);
        }
    }

    private boolean isSpeakerOpen() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (!audioManager.isSpeakerphoneOn()) {
            return false;
        } else {
            return true;
        }
    }

    private void switchVideo() {
        String remoteAccId = getRemoteAccount();
        // Swaps the feeds between the two views; for example, the first tap from the starting
        // state renders the local stream in remoteVideoView and the remote stream in
        // localVideoView.
        if (isSmallRemote) {
            isSmallRemote = false;
            nertcVideoCall.setupLocalView(localVideoView);
            nertcVideoCall.setupRemoteView(remoteVideoView, remoteAccId);
        } else {
            isSmallRemote = true;
            nertcVideoCall.setupLocalView(remoteVideoView);
            nertcVideoCall.setupRemoteView(localVideoView, remoteAccId);
        }
    }

    private void swapFrontback() {
        nertcVideoCall.switchCamera();
    }

    private void switchToAudio() {
        String remoteUser = getRemoteAccount();
        // Only sends the request and shows loading; the view changes happen later in
        // didSwitchToAudio.
        CustomNotificationManager.getInstance().switchToAudioRequest(remoteUser);
        showLoading(getString(R.string.Please_waitting));
    }

    @Override
    public void updateIntensity(float value) {
        sendCommandWithIntensity(value);
    }

    @Override
    public void stopCommand() {
        // Stopping is sent as an intensity of 0 along the same remote and device paths.
        sendCommandWithIntensity(0);
    }

    private void dismissActivity() {
        // Broadcasts the finish notice before finishing so local receivers learn the call screen
        // has closed.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("kMediaFinishedNotification"));
        finish();
    }

    private void showControlPannelWithControlState(RejoControlState controlState) {
        // Under control shows the menu and collapses the panel; controlling the other side does
        // the reverse; any other state resets the button, clears the direction and reports that
        // the request failed.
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
            Toast.makeText(this, getString(R.string.Failed_to_apply_for_control), Toast.LENGTH_LONG).show();
        }
    }

}
