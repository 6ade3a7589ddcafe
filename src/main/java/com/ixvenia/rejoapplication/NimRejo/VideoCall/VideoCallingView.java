/*
 * Full-screen view for a ringing video call, working like the audio calling view but with a camera
 * preview. setCallInfo fills in the other party, picks the buttons and starts the ring, and taps
 * go to callingListener. videoPrepareShow later reveals the preview by making the black background
 * transparent. release stops the preview and drops it, which also cancels the effect of a pending
 * reveal.
 */
package com.ixvenia.rejoapplication.NimRejo.VideoCall;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;
import com.ixvenia.rejoapplication.CustomViews.Extentions.RejoImageView;
import com.ixvenia.rejoapplication.Interfaces.CallingListener;
import com.ixvenia.rejoapplication.NimRejo.VideoCall.VideoPreview.CameraSurfaceView;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.CallSound;
import com.ixvenia.rejoapplication.Tools.Dimen;
import com.ixvenia.rejoapplication.Tools.MainHandler;

//视频呼叫类
public class VideoCallingView extends FrameLayout implements View.OnClickListener {

    /**
     * Kept so delayToShow can clear the black background set on it.
     */
    private View rootView;
    private RejoImageView userHeadIV; //用户头像
    private TextView userNameTV; //用户名字

    private View btnGroup; //按钮组
    private View cancelBtn; //取消按钮
    private View rejectButton; //拒绝按钮
    private View acceptBtn; //接受按钮

    private TextView callingTitleTV; //呼叫标题

    private RejoCallInfo callInfo; //呼叫信息
    private CallSound callSound; //声音
    public CallingListener callingListener; //呼叫事件监听
    /**
     * Camera preview from the layout; release sets it to null, and delayToShow checks for that.
     */
    private CameraSurfaceView surfaceView;

    public VideoCallingView(Context context) {
        super(context);
        this.initViews(context);
    }

    public VideoCallingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context);
    }

    public VideoCallingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initViews(context);
    }

    //初始化界面
    private void initViews(Context context){
        View rootView = View.inflate(context, R.layout.view_video_calling,null);
        this.addView(rootView);
        this.rootView = rootView;
        // The black goes on the inflated root rather than on this view, because delayToShow later
        // clears exactly this background.
        rootView.setBackgroundColor(Color.BLACK);

        int userHeadWH = Dimen.dpToPixel(40.0f);
        //找到视图
        this.userHeadIV = rootView.findViewById(R.id.user_head);
        // The border radius equals the 40 dp head size in pixels.
        this.userHeadIV.setBorderRadius(userHeadWH);

        this.userNameTV = rootView.findViewById(R.id.user_name);
        this.btnGroup = rootView.findViewById(R.id.btn_group);

        this.rejectButton = rootView.findViewById(R.id.reject_button);
        this.cancelBtn = rootView.findViewById(R.id.cancel_button);
        this.acceptBtn = rootView.findViewById(R.id.accept_button);

        this.rejectButton.setOnClickListener(this);
        this.cancelBtn.setOnClickListener(this);
        this.acceptBtn.setOnClickListener(this);

        this.callingTitleTV = rootView.findViewById(R.id.calling_title);

        //摄像头预览
        this.surfaceView = rootView.findViewById(R.id.surfaceView);
    }

    /**
     * 从外界设置CallInfo展示来电信息
     */
    public void setCallInfo(RejoCallInfo callInfo){
        this.callInfo = callInfo;
        // The CallSound is created here, so stopSound needs setCallInfo to have run first.
        this.callSound = new CallSound(this.getContext());
        // Incoming call: show the caller from inventFromAccountId and ring; the layout's buttons
        // stay as they are.
        if(this.callInfo.callReceived){
            String fromAccid = callInfo.inventFromAccountId;
            NimUserInfo userInfo = NIMClient.getService(UserService.class).getUserInfo(fromAccid);
            this.callSound.playReceiverRing();
            // Without user info, the avatar and name keep the layout's defaults.
            if(userInfo != null){
                this.userHeadIV.setThumbnailWithUrl(userInfo.getAvatar(),R.mipmap.avartar_default,0.5f);
                this.userNameTV.setText(userInfo.getName());
            }
        }else{
            // Outgoing call: show the callee, set the waiting title, replace the button group with
            // the cancel button and play the sender ring.
            String toAccid = callInfo.callOutUser;
            NimUserInfo userInfo = NIMClient.getService(UserService.class).getUserInfo(toAccid);
            if(userInfo != null){
                this.userHeadIV.setThumbnailWithUrl(userInfo.getAvatar(),R.mipmap.avartar_default,0.5f);
                this.userNameTV.setText(userInfo.getName());
            }
            this.callingTitleTV.setText(this.getContext().getString(R.string.Watting_for_answer));

            this.btnGroup.setVisibility(GONE);
            this.cancelBtn.setVisibility(VISIBLE);
            this.callSound.playSenderRing();
        }
    }

    //各种点击事件处理
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.cancel_button){
            if(this.callingListener != null){
                // Disabling the tapped button before notifying stops a second tap from repeating
                // the event; with no listener set, the tap is ignored and the button stays
                // enabled.
                this.cancelBtn.setClickable(false);
                this.callingListener.cancelCallEvent();
            }
        }else if(view.getId() == R.id.reject_button){
            if(this.callingListener != null){
                this.rejectButton.setClickable(false);
                this.callingListener.rejectCallEvent();
            }
        }else if(view.getId() == R.id.accept_button){
            if(this.callingListener != null){
                this.acceptBtn.setClickable(false);
                this.callingListener.accecptCallEvent();
            }
        }
    }

    /**
     * 设置按钮是否可用
     */
    public void makeButtonClickable(boolean clickable){
        // Switches all three buttons together, for example to re-enable them once the listener has
        // handled a tap.
        this.cancelBtn.setClickable(clickable);
        this.rejectButton.setClickable(clickable);
        this.acceptBtn.setClickable(clickable);
    }

    /**
     * 界面显示
     */
    public void videoPrepareShow() {
        // Runs delayToShow 50 ms later through MainHandler instead of at once.
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                delayToShow();
            }
        }, 50L);
    }

    private void delayToShow(){
        // release may run during the 50 ms wait; the null check then leaves the view untouched.
        if(this.surfaceView == null){
            return;
        }
        this.rootView.setBackgroundColor(Color.TRANSPARENT);
        this.surfaceView.setVisibility(VISIBLE);
    }

    /**
     * 停止声音播放
     */
    public void stopSound(){
        this.callSound.stop();
    }

    /**
     * 释放
     */
    public void release(){
        // The order is: stop the preview, detach it, then clear the field so a pending delayToShow
        // returns early.
        this.surfaceView.stop();
        this.removeView(this.surfaceView);
        this.surfaceView = null;
    }
}
