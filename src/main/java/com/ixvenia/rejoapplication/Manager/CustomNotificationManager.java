/*
 * Runs a peer-to-peer remote control session over NIM custom notifications. Each message is a JSON
 * object: RejoCustomType selects control, command, netcall, voice switch or H5 control, and
 * RejoCustomOperation carries request, accept, reject, cancel or end. One shared instance
 * registers an observer in start and routes every incoming notification through
 * onReceiveCustomSystemNotification to handlers. Those handlers show RejoDialogActivity prompts,
 * reply with outgoing notifications, and update controlDirection and controlAccount. Once a
 * session is accepted, the controlling side pushes intensity values through sendIntensity, and the
 * controlled side passes them to BluetoothControl. The context must be set by start or
 * updateContext before any handler runs, because dialogs, strings and broadcasts all use it.
 */
package com.ixvenia.rejoapplication.Manager;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.ResponseCode;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomMessageConfig;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.CustomNotificationConfig;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;
import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.ControlH5Activity;
import com.ixvenia.rejoapplication.ConversationActivity;
import com.ixvenia.rejoapplication.Dialog.RejoDialogActivity;
import com.ixvenia.rejoapplication.Dialog.RejoDialogConfig;
import com.ixvenia.rejoapplication.Dialog.RejoDialogReceiver;
import com.ixvenia.rejoapplication.Interfaces.ControlInputListener;
import com.ixvenia.rejoapplication.Interfaces.NetcallControlListener;
import com.ixvenia.rejoapplication.Interfaces.NimNotificationListener;
import com.ixvenia.rejoapplication.NimRejo.CustomNotification.RejoControlDirection;
import com.ixvenia.rejoapplication.NimRejo.CustomNotification.RejoControlState;
import com.ixvenia.rejoapplication.NimRejo.CustomNotification.RejoCustomOperationType;
import com.ixvenia.rejoapplication.NimRejo.CustomNotification.RejoCustomSystemType;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.RejoBaseActivity;
import com.ixvenia.rejoapplication.Tools.MainHandler;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class CustomNotificationManager {
    /**
     * Used for string lookups, starting dialog and conversation activities, and
     * LocalBroadcastManager. It is replaced wholesale by start and updateContext.
     */
    private Context mContext;
    /**
     * Set to false by a Control notification and to true by a ControlH5 notification before
     * handleControl runs. acceptControlRequest reads it when the user taps Accept, so the most
     * recent control-type notification decides whether ControlH5Activity or ConversationActivity
     * opens.
     */
    private boolean isH5Request;
    /**
     * Set by sendControlRequest. getControlState also overwrites it: false when this side is the
     * receiver and both devices are connected, true when this side is the sender and both are
     * connected.
     */
    public boolean isSyncControl;
    /**
     * Holds the remote side's RejoCustomDevice flag from the latest control or netcall
     * notification. It defaults to false when the key is missing. The dialog callbacks and delayed
     * runnables read this field when they fire, not when the request arrived.
     */
    boolean isRemoteDeviceConnected;
    /**
     * Toggle used by sendIntensity so that only every second non-zero intensity call can go out.
     */
    private boolean isJump;
    /**
     * Last intensity actually sent by sendIntensity, used to suppress repeats. It is reset to 0
     * whenever a normal control session is accepted on either side.
     */
    private float currentIntensity;

    /**
     * Receives show-input and end events for normal control sessions. Every use is null-checked,
     * so leaving it null just drops those UI updates.
     */
    public  ControlInputListener controlInputListener;
    /**
     * Receives netcall control events and voice switch results. For netcall accepts,
     * controlDirection is only updated when this listener is non-null.
     */
    public  NetcallControlListener netcallControlListener;

    /**
     * None means no session, and a new request is then shown to the user. Sender means this side
     * controls the peer, and Receiver means this side is being controlled. Any other value makes
     * incoming requests get an automatic reject.
     */
    public RejoControlDirection controlDirection = RejoControlDirection.ControlDirectionNone;
    /**
     * Static account compared in canShowAccount. Null, or an account different from the requester,
     * lets acceptControlRequest open a new screen. A matching account routes the accept to
     * controlInputListener instead. reset clears it.
     */
    public static String currentAccount;
    /**
     * Peer of the current session. handleCommand ignores commands from any other account, and
     * accepts them from anyone while this is still null.
     */
    private String controlAccount;
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile CustomNotificationManager singleton;
    /**
     * Kept as a final field so that stop can unregister the exact observer object that start
     * registered.
     */
    private final Observer<CustomNotification> customNotificationObserver = new Observer<CustomNotification>() {
        public void onEvent(CustomNotification message) {
            onReceiveCustomSystemNotification(message);

        }
    };

    /**
     * Lazily creates the instance under a class lock, re-checking null inside the lock so two
     * racing callers cannot build two managers. After reset nulls the field, the next call builds
     * a fresh instance with default state. References already held elsewhere keep the old
     * instance.
     */
    public static CustomNotificationManager getInstance() {
        if (singleton == null) {
            synchronized (CustomNotificationManager.class) {
                if (singleton == null) {
                    singleton = new CustomNotificationManager();
                }
            }
        }
        return singleton;
    }
    // 注册/注销系统通知
    public void start(Context context) {
        mContext = context;
        // Passing true registers the observer. Every custom notification from the SDK then reaches
        // onReceiveCustomSystemNotification.
        NIMClient.getService(MsgServiceObserve.class).observeCustomNotification(customNotificationObserver, true);
    }

    public void updateContext(Context context)
    {
        mContext = context;
    }

    public void stop() {
        // Passing false unregisters the same observer object that start registered.
        NIMClient.getService(MsgServiceObserve.class).observeCustomNotification(customNotificationObserver, false);
    }

    private RejoBaseActivity getBaseActivity(){
        return (RejoBaseActivity)mContext;
    }


    //按类型分发收到的自定义系统通知
    private void onReceiveCustomSystemNotification(CustomNotification message) {

        ALog.d("CustomNotification",message.getContent());

        // The content is expected to be a JSON object. Non-JSON content, or a missing
        // RejoCustomType, throws into the catch below, and the notification is dropped with no
        // effect.
        String content = message.getContent();
        String account = message.getFromAccount();
        long time = message.getTime();

        try {
            JSONObject obj = new JSONObject(content);
            int customType = obj.getInt("RejoCustomType");
            // Control and ControlH5 share handleControl and differ only in the isH5Request flag
            // set first. Command, NetCall and SwitchVoice each have their own path. Unknown type
            // values fall through untouched.
            if (customType == RejoCustomSystemType.CustomSystemTypeControl.getValue())
            {
                isH5Request = false;
                handleControl(obj,account,time);
            }
            else if (customType == RejoCustomSystemType.CustomSystemTypeCommand.getValue())
            {
                handleCommand(obj,account);
            }
            else if (customType == RejoCustomSystemType.CustomSystemTypeNetCall.getValue())
            {
                handleNetcallControl(obj,account,time);
            }
            else if (customType == RejoCustomSystemType.CustomSystemTypeSwitchVoice.getValue())
            {
                if (netcallControlListener!= null)
                {
                    // The peer asked to switch to audio, so the listener is told with RES_SUCCESS
                    // directly. No send result is involved here, unlike switchToAudioRequest on
                    // the asking side.
                    netcallControlListener.didSwitchToAudio(ResponseCode.RES_SUCCESS);
                }
            }
            else if (customType == RejoCustomSystemType.CustomSystemTypeControlH5.getValue())
            {
                isH5Request = true;
                handleControl(obj,account,time);
            }
        }
        catch (Exception exception)
        {

        }

    }

    /**
     * Handles the request/accept/reject/cancel/end handshake for normal control. Accept, reject
     * and cancel all close any open RejoDialogActivity for this account by broadcast. Reject and
     * end also record a local tip message in the chat with the peer.
     */
    private void handleControl(JSONObject obj,String account,long time){
        // Reset first so that a notification without RejoCustomDevice counts as no remote device,
        // rather than reusing the previous message's value. A non-boolean value is swallowed by
        // the separate try, which also leaves it false.
        isRemoteDeviceConnected = false;
        try {
            if (obj.has("RejoCustomDevice"))
            {
                isRemoteDeviceConnected = obj.getBoolean("RejoCustomDevice");
            }
        }
        catch (Exception exception)
        { }
        try {
            int operationCode = obj.getInt("RejoCustomOperation");
            if (operationCode == RejoCustomOperationType.CustomOperationTypeReqeust.getValue())
            {
                // Already in a session in either direction, so the request is refused without
                // asking the user. The early return also skips saveTipMsgForOperationType.
                if (controlDirection != RejoControlDirection.ControlDirectionNone)
                {
                    // 回复忙线
                    busyRejectControlRequest(account);
                    return;
                }
                String message = replaceNameWithString(mContext.getString(R.string.Will_you_accept),account);
                RejoDialogConfig config = new RejoDialogConfig();
                config.tag = "kHandleControlRequestTag";
                config.extra = account;
                config.message = message;
                config.cancelTitle = mContext.getString(R.string.Refuse);
                config.confirmTitle = mContext.getString(R.string.Accept);

                Intent intent = new Intent(mContext, RejoDialogActivity.class);
                intent.putExtra("dialog_config", config);
                mContext.startActivity(intent);

                // Registered under the same tag as the dialog config, so the dialog's button
                // result comes back here. The cancel button rejects. The confirm button first
                // sends the kCloseControlNotification broadcast and stops the local device, then
                // accepts with this side as the receiver.
                RejoDialogReceiver.getInstance().addInterface(new RejoDialogReceiver.RejoDialogListener() {
                    @Override
                    public void didTriggerAction(String tag) {
                        if ("kHandleControlRequestTag".equals("kHandleControlRequestTag")) {
                            if (tag.equals("dialog_cancel")) {
                                rejectControlRequest(account); //拒绝对方的远程控制请求
                            } else if (tag.equals("dialog_confirm")) {
                                stopVibrate(); //点击ok后，震动器停止震动
                                acceptControlRequest(account,isRemoteDeviceConnected); //确认控制请求，自己是被控端

                            }
                        }
                    }
                }, "kHandleControlRequestTag");

            }
            else if (operationCode == RejoCustomOperationType.CustomOperationTypeAccept.getValue())
            {
                // The peer accepted this side's request. The waiting dialog from
                // showRequestDiaglog is closed by account, then this side becomes the sender.
                sendCloseDialogActivity(account);
                // The state change lands 100 ms later on the main handler. Until then,
                // controlDirection still reads None, and a new incoming request is shown rather
                // than refused as busy.
                MainHandler.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        controlDirection = RejoControlDirection.ControlDirectionSender;
                        controlAccount = account;
                        currentIntensity = 0;
                        if (controlInputListener != null)
                        {

                            // controlDirection is already Sender here, so getControlState uses the
                            // sender branch. For example, if both devices are connected it returns
                            // ControlStateControlOther and sets isSyncControl to true.
                            RejoControlState controlState = getControlState(isRemoteDeviceConnected);
                            controlInputListener.showControlInputWithControlState(controlState);
                        }

                    }
                },100);

            }
            else if (operationCode == RejoCustomOperationType.CustomOperationTypeReject.getValue())
            {
                sendCloseDialogActivity(account);
            }
            else if (operationCode == RejoCustomOperationType.CustomOperationTypeCancel.getValue())
            {
                sendCloseDialogActivity(account);
            }
            else if (operationCode == RejoCustomOperationType.CustomOperationTypeEnd.getValue())
            {

                // controlAccount is left as is, so a later session from the same peer starts from
                // that value until a new accept overwrites it.
                controlDirection = RejoControlDirection.ControlDirectionNone;
                if (controlInputListener != null)
                {
                    controlInputListener.onEndControl();
                }
            }
            // Runs for every operation that reaches this point. Only Reject and End produce a tip;
            // Request, Accept and Cancel leave the chat unchanged.
            saveTipMsgForOperationType(operationCode,account);
        }
        catch (Exception exception)
        { }

    }

    /**
     * Applies a remote intensity to the local device. With no active session, any command closes
     * the device (intensity 0) whatever value it carries. A command from an account other than
     * controlAccount is ignored.
     */
    private void handleCommand(JSONObject obj,String account){
        if (controlDirection == RejoControlDirection.ControlDirectionNone)
        {
            sendCommandWithIntensity(0);
            return;
        }
        if (controlAccount != null && !controlAccount.equals(account))
        {
            return;
        }
        try {
            double intensity = obj.getDouble("RejoCustomCommandValue");
            ALog.d("receive intensity:", "" + intensity);
            // A NaN value would fail every comparison in sendCommandWithIntensity, so it is
            // discarded. A missing or non-numeric RejoCustomCommandValue throws into the catch and
            // is also ignored.
            if (Double.isNaN(intensity))
            {
                return;
            }
            sendCommandWithIntensity((float)intensity);

        }
        catch (Exception exception)
        {

        }

    }

    /**
     * Same handshake as handleControl, but for netcall control. Results go to
     * netcallControlListener instead of controlInputListener, and no local tip message is saved
     * for reject or end.
     */
    private void handleNetcallControl(JSONObject obj,String account,long time){
        isRemoteDeviceConnected = false;
        if (obj.has("RejoCustomDevice"))
        {
            try {
                isRemoteDeviceConnected = obj.getBoolean("RejoCustomDevice");
            }
            catch (Exception exception)
            {

            }
        }
        try {
            int operationCode = obj.getInt("RejoCustomOperation");
            // An active session of either kind makes this request get the automatic reject. The
            // reject notification it sends carries the Control type, not NetCall.
            if (operationCode == RejoCustomOperationType.CustomOperationTypeReqeust.getValue())
            {
                if (controlDirection != RejoControlDirection.ControlDirectionNone)
                {
                    busyRejectControlRequest(account);
                    return;
                }
                String message = replaceNameWithString(mContext.getString(R.string.Will_you_accept),account);
                RejoDialogConfig config = new RejoDialogConfig();
                config.tag = "kHandleControlRequestTag";
                config.extra = account;
                config.message = message;
                config.cancelTitle = mContext.getString(R.string.Refuse);
                config.confirmTitle = mContext.getString(R.string.Accept);
                Intent intent = new Intent(mContext, RejoDialogActivity.class);
                intent.putExtra("dialog_config", config);
                mContext.startActivity(intent);
                RejoDialogReceiver.getInstance().addInterface(new RejoDialogReceiver.RejoDialogListener() {
                    @Override
                    public void didTriggerAction(String tag) {
                        if ("kHandleControlRequestTag".equals("kHandleControlRequestTag")) {
                            if (tag.equals("dialog_cancel")) {
                                rejectControlRequest(account); //拒绝对方的远程控制请求
                            } else if (tag.equals("dialog_confirm")) {
                                stopVibrate(); //点击ok后，震动器停止震动
                                // Accepting hands off to acceptNetcallControlRequest, which
                                // replies with a NetCall accept rather than a Control accept.
                                acceptNetcallControlRequest(account,isRemoteDeviceConnected);

                            }
                        }
                    }
                }, "kHandleControlRequestTag");
            }
            else if (operationCode == RejoCustomOperationType.CustomOperationTypeAccept.getValue())
            {
                sendCloseDialogActivity(account);
                // After 100 ms, the sender state is taken only if netcallControlListener is still
                // set at that moment. Otherwise controlDirection stays None and the accept has no
                // visible effect.
                MainHandler.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (netcallControlListener!= null)
                        {
                            controlDirection = RejoControlDirection.ControlDirectionSender;
                            controlAccount = account;
                            RejoControlState controlState = getControlState(isRemoteDeviceConnected);
                            netcallControlListener.agreedControlByFriend(controlState);
                        }

                    }
                },100);

            }
            else if (operationCode == RejoCustomOperationType.CustomOperationTypeReject.getValue())
            {
                sendCloseDialogActivity(account);
            }
            else if (operationCode == RejoCustomOperationType.CustomOperationTypeCancel.getValue())
            {
                sendCloseDialogActivity(account);
            }
            else if (operationCode == RejoCustomOperationType.CustomOperationTypeEnd.getValue())
            {
                // Only the listener is notified here. controlDirection and controlAccount keep
                // their values.
                if (netcallControlListener != null)
                {
                    netcallControlListener.endControl();
                }
            }



        }
        catch (Exception exception)
        {

        }

    }

    /**
     * Drives the local device only while one is connected; otherwise the value is dropped. Zero
     * closes the device. A pump device gets an on/off flag plus a 0–100 level, and any other
     * device gets the value clamped to 0..1.
     */
    private void sendCommandWithIntensity(float intensity){
        if (BluetoothControl.getInstance().isDeviceConnected())
        {
            if (intensity == 0)
            {
                BluetoothControl.getInstance().sendCloseDevice();
            }
            else {
                if (BluetoothControl.getInstance().isPumpDevice())
                {
                    // The fraction is scaled to a whole percentage and clamped. For example, 0.456
                    // becomes 45 and 1.3 becomes 100. A negative value clamps to 0 and takes the
                    // off branch below.
                    int currentIntensity = (int)(intensity * 100);
                    currentIntensity = Math.max(0,Math.min(100,currentIntensity));
                    if (intensity > 0) {
                        BluetoothControl.getInstance().sendPumpAndIntenstiy(1,currentIntensity);
                    } else {
                        BluetoothControl.getInstance().sendPumpAndIntenstiy(0,0);
                    }
                }
                else {
                    // Clamped to the unit range. For example, 1.3 is sent as 1.0 and -0.2 as 0.0.
                    BluetoothControl.getInstance().sendIntensity(Math.max(0f, Math.min(1f, intensity)));
                }

            }
        }

    }

    /**
     * True when no account is recorded in currentAccount or it differs from the given one.
     * acceptControlRequest uses it to decide between opening a new screen and reusing the listener
     * already attached.
     */
    private boolean canShowAccount(String account){
        if (currentAccount == null)
        {
            return true;
        }
        return !currentAccount.equals(account);
    }

    /**
     * Any RejoDialogActivity listening for kDialogCloseNotification can close itself when its
     * extra matches this account. Every outgoing or incoming answer to a request uses this to
     * dismiss the pending prompt.
     */
    private void sendCloseDialogActivity(String account){
        LocalBroadcastManager broadcastManage = LocalBroadcastManager.getInstance(mContext);
        Intent in = new Intent("kDialogCloseNotification");
        in.putExtra("extra", account);
        broadcastManage.sendBroadcast(in);
    }


    //通知用户一段时间等待用户回复
    public void sendControlRequest(final String account,boolean isSyncControl) {
        // Stored before sending. getControlState may overwrite it later once the peer accepts.
        this.isSyncControl = isSyncControl;

        SessionTypeEnum sessionType = SessionTypeEnum.P2P;

        CustomNotification notification = new CustomNotification();
        notification.setSessionId(account);
        notification.setSessionType(sessionType);
        boolean isConnected = BluetoothControl.getInstance().isDeviceConnected();
        // false means the notification is not limited to online users. A peer that is offline can
        // still receive the request later.
        notification.setSendToOnlineUserOnly(false);

        CustomNotificationConfig config = new CustomNotificationConfig();
        config.enablePush = false;
        config.enableUnreadCount = false;
        notification.setConfig(config);

        try {
            JSONObject obj = new JSONObject();
            obj.put("RejoCustomType", RejoCustomSystemType.CustomSystemTypeControl.getValue());
            obj.put("RejoCustomOperation", RejoCustomOperationType.CustomOperationTypeReqeust.getValue());
            obj.put("RejoCustomContent", "");
            // Tells the peer whether this side has a device connected. The peer stores this as
            // isRemoteDeviceConnected.
            obj.put("RejoCustomDevice", isConnected);
            notification.setContent(obj.toString());
            sendCustomNotification(notification, null);

            // The notification is sent before this dialog opens. The dialog is closed by an
            // incoming accept, reject or cancel for this account.
            showRequestDiaglog(account, RejoCustomSystemType.CustomSystemTypeControl);
        }
        catch ( Exception exception)
        { }
    }

    /**
     * Shows the waiting prompt with only a confirm button, labelled cancel. Tapping it sends a
     * Cancel of the same type, so the peer routes it to handleControl or handleNetcallControl as
     * the original request was routed.
     */
    private void showRequestDiaglog(final String account,final RejoCustomSystemType type){
        String message = replaceNameWithString(mContext.getString(R.string.Waitting_for_answer_control), account);

        RejoDialogConfig config = new RejoDialogConfig();
        config.tag = "kHandleControlRequestTag";
        config.extra = account;
        config.message = message;
        config.confirmTitle = mContext.getString(R.string.cancel);

        Intent intent = new Intent(mContext, RejoDialogActivity.class);
        intent.putExtra("dialog_config", config);
        mContext.startActivity(intent);

        RejoDialogReceiver.getInstance().addInterface(new RejoDialogReceiver.RejoDialogListener() {
            @Override
            public void didTriggerAction(String tag) {
                if ("kHandleControlRequestTag".equals("kHandleControlRequestTag")) {
                    if (tag.equals("dialog_confirm")) {
                        //取消请求
                        cancelControlReques(account,type);
                    }
                }
            }
        }, "kHandleControlRequestTag");
    }



    /**
     * Confirm ends the session with the netcall or normal end message depending on isNetcall.
     * Cancel leaves everything as it was.
     */
    public void showEndDialog(final String account,final boolean isNetcall){
        RejoDialogConfig config = new RejoDialogConfig();
        config.tag = "alert";
        config.extra = account;
        config.message = mContext.getString(R.string.Is_controling_status_do_you_want_to_cancel);
        config.cancelTitle = mContext.getString(R.string.cancel);
        config.confirmTitle = mContext.getString(R.string.ok);
        Intent intent = new Intent(mContext, RejoDialogActivity.class);
        intent.putExtra("dialog_config", config);
        mContext.startActivity(intent);
        RejoDialogReceiver.getInstance().addInterface(new RejoDialogReceiver.RejoDialogListener() {
            @Override
            public void didTriggerAction(String tag) {
                if ("alert".equals("alert")) {
                    if (tag.equals("dialog_cancel")) {

                    } else if (tag.equals("dialog_confirm")) {
                        if (isNetcall)
                        {
                            endNetcallControlRequest(account);
                        }
                        else {
                            endControlRequest(account);
                        }
                    }
                }
            }
        }, "alert");
    }

    /**
     * Unlike the other senders, push is enabled here, and delivery is not limited to online users.
     * The local waiting dialog is closed right after the send is queued, without waiting for the
     * result.
     */
    private void cancelControlReques(final String account, RejoCustomSystemType type){
        SessionTypeEnum sessionType = SessionTypeEnum.P2P;

        CustomNotification notification = new CustomNotification();
        notification.setSessionId(account);
        notification.setSessionType(sessionType);
        notification.setSendToOnlineUserOnly(false);

        CustomNotificationConfig config = new CustomNotificationConfig();
        config.enablePush = true;
        config.enableUnreadCount = false;
        config.enableUnreadCount = false;
        notification.setConfig(config);

        try {
            JSONObject obj = new JSONObject();
            obj.put("RejoCustomType", type.getValue());
            obj.put("RejoCustomOperation", RejoCustomOperationType.CustomOperationTypeCancel.getValue());
            notification.setContent(obj.toString());
            sendCustomNotification(notification, null);
            sendCloseDialogActivity(account);

        }
        catch ( Exception exception)
        { }
    }

    //同意对方的控制请求
    private void acceptControlRequest(String account,boolean isRemoteDeviceConnected){
        // Replies Accept with this side's device state and makes this side the receiver. It then
        // either opens a screen for the session or, when currentAccount already matches the
        // requester, shows the control input through controlInputListener.
        SessionTypeEnum sessionType = SessionTypeEnum.P2P;

        CustomNotification notification = new CustomNotification();
        notification.setSessionId(account);
        notification.setSessionType(sessionType);
        notification.setSendToOnlineUserOnly(true);

        CustomNotificationConfig config = new CustomNotificationConfig();
        config.enablePush = false;
        config.enableUnreadCount = false;
        notification.setConfig(config);
        boolean isConnected = BluetoothControl.getInstance().isDeviceConnected();
        try {
            JSONObject obj = new JSONObject();
            obj.put("RejoCustomType", RejoCustomSystemType.CustomSystemTypeControl.getValue());
            obj.put("RejoCustomOperation", RejoCustomOperationType.CustomOperationTypeAccept.getValue());
            obj.put("RejoCustomDevice", isConnected);
            notification.setContent(obj.toString());
            sendCustomNotification(notification, null);

            boolean canShow = canShowAccount(account);

            // Must be set before getControlState is called below. While the direction is still
            // None, getControlState returns ControlStateNone whatever the devices are.
            controlDirection = RejoControlDirection.ControlDirectionReceiver;
            controlAccount = account;
            currentIntensity = 0;

            if (canShow == true)
            {
                if (isH5Request)
                {
                    Intent intent = new Intent(mContext, ControlH5Activity.class);
                    intent.putExtra("account",account);
                    mContext.startActivity(intent);
                }
                else {
                    // For example, a remote device connected and no local device gives
                    // ControlStateControlOther. Its integer value goes to ConversationActivity
                    // together with the receiver direction and the session id.
                    RejoControlState controlState = getControlState(isRemoteDeviceConnected);
                    int state = controlState.getValue();
                    Intent intent = new Intent(mContext, ConversationActivity.class);
                    intent.putExtra("direction", RejoControlDirection.ControlDirectionReceiver.getValue());
                    intent.putExtra("sessionId", account);
                    intent.putExtra("controlState", state);
                    mContext.startActivity(intent);
                }
            }

            if (!canShow && controlInputListener != null) {
                RejoControlState controlState = getControlState(isRemoteDeviceConnected);
                controlInputListener.showControlInputWithControlState(controlState);
            }
        }
        catch ( Exception exception)
        { }
    }


    //拒绝对方的控制请求
    private void rejectControlRequest(String account){
        // Sends a Control reject that only reaches the peer if it is online. No local state
        // changes, so controlDirection stays None.
        SessionTypeEnum sessionType = SessionTypeEnum.P2P;

        CustomNotification notification = new CustomNotification();
        notification.setSessionId(account);
        notification.setSessionType(sessionType);
        notification.setSendToOnlineUserOnly(true);

        CustomNotificationConfig config = new CustomNotificationConfig();
        config.enablePush = false;
        config.enableUnreadCount = false;
        notification.setConfig(config);

        try {
            JSONObject obj = new JSONObject();
            obj.put("RejoCustomType", RejoCustomSystemType.CustomSystemTypeControl.getValue());
            obj.put("RejoCustomOperation", RejoCustomOperationType.CustomOperationTypeReject.getValue());


            notification.setContent(obj.toString());
            sendCustomNotification(notification, null);


        }
        catch ( Exception exception)
        { }
    }

    /**
     * Builds the same Control reject message as rejectControlRequest. The peer cannot tell a busy
     * refusal from a user refusal, and both show its refuse tip.
     */
    private void busyRejectControlRequest(String account){
        SessionTypeEnum sessionType = SessionTypeEnum.P2P;

        CustomNotification notification = new CustomNotification();
        notification.setSessionId(account);
        notification.setSessionType(sessionType);
        notification.setSendToOnlineUserOnly(true);

        CustomNotificationConfig config = new CustomNotificationConfig();
        config.enablePush = false;
        config.enableUnreadCount = false;
        notification.setConfig(config);

        try {
            JSONObject obj = new JSONObject();
            obj.put("RejoCustomType", RejoCustomSystemType.CustomSystemTypeControl.getValue());
            obj.put("RejoCustomOperation", RejoCustomOperationType.CustomOperationTypeReject.getValue());


            notification.setContent(obj.toString());
            sendCustomNotification(notification, null);


        }
        catch ( Exception exception)
        { }
    }

    /**
     * Tells the peer the session is over, then clears the local direction and notifies the
     * listener without waiting for the send result. The peer handles the End the same way and
     * records a tip.
     */
    public void endControlRequest(String account){
        SessionTypeEnum sessionType = SessionTypeEnum.P2P;

        CustomNotification notification = new CustomNotification();
        notification.setSessionId(account);
        notification.setSessionType(sessionType);
        notification.setSendToOnlineUserOnly(true);

        CustomNotificationConfig config = new CustomNotificationConfig();
        config.enablePush = false;
        config.enableUnreadCount = false;
        notification.setConfig(config);

        try {
            JSONObject obj = new JSONObject();
            obj.put("RejoCustomType", RejoCustomSystemType.CustomSystemTypeControl.getValue());
            obj.put("RejoCustomOperation", RejoCustomOperationType.CustomOperationTypeEnd.getValue());
            notification.setContent(obj.toString());
            sendCustomNotification(notification, null);
            controlDirection = RejoControlDirection.ControlDirectionNone;
            if (controlInputListener != null)
            {
                controlInputListener.onEndControl();
            }

        }
        catch ( Exception exception)
        { }
    }


    // 非零且未变化的强度不重发，非零强度隔一次发送一次
    public void sendIntensity(float intensity,String account) {
        boolean isSend = true;
        if (intensity == 0)
        {
            isSend = true;
        }
        else {
            // Traced from currentIntensity 0 and isJump false, the calls 0.5, 0.6, 0.7, 0.7 go out
            // as follows. 0.5 is sent and isJump becomes true. 0.6 is dropped and isJump becomes
            // false. 0.7 is sent and isJump becomes true. The second 0.7 is dropped as a repeat
            // and isJump becomes false.
            if (currentIntensity == intensity)
            {
                isSend = false;
            }

            if (isJump)
            {
                isSend = false;
                isJump = false;
            }
            else {
                isJump = true;
            }
        }
        if (isSend == false)
        {
            return;
        }
        // Only values that actually go out update currentIntensity. A dropped value such as 0.6
        // above is not remembered, so the same value can be sent on the next allowed call.
        currentIntensity = intensity;
        SessionTypeEnum sessionType = SessionTypeEnum.P2P;

        CustomNotification notification = new CustomNotification();
        notification.setSessionId(account);
        notification.setSessionType(sessionType);
        notification.setSendToOnlineUserOnly(true);

        CustomNotificationConfig config = new CustomNotificationConfig();
        config.enablePush = false;
        config.enableUnreadCount = false;
        notification.setConfig(config);

        try {
            JSONObject obj = new JSONObject();
            obj.put("RejoCustomType", RejoCustomSystemType.CustomSystemTypeCommand.getValue());
            obj.put("RejoCustomCommandValue", intensity);
            notification.setContent(obj.toString());
            sendCustomNotification(notification, null);


        }
        catch ( Exception exception)
        { }
    }

    /**
     * Sends command value 0 directly, bypassing the sendIntensity throttle and leaving
     * currentIntensity and isJump untouched. The receiving handleCommand turns 0 into a device
     * close.
     */
    public void sendStopCommand(String account) {
        SessionTypeEnum sessionType = SessionTypeEnum.P2P;

        CustomNotification notification = new CustomNotification();
        notification.setSessionId(account);
        notification.setSessionType(sessionType);
        notification.setSendToOnlineUserOnly(true);

        CustomNotificationConfig config = new CustomNotificationConfig();
        config.enablePush = false;
        config.enableUnreadCount = false;
        notification.setConfig(config);

        try {
            JSONObject obj = new JSONObject();
            obj.put("RejoCustomType", RejoCustomSystemType.CustomSystemTypeCommand.getValue());
            obj.put("RejoCustomCommandValue", 0);
            notification.setContent(obj.toString());
            sendCustomNotification(notification, null);


        }
        catch ( Exception exception)
        { }
    }


    /**
     * The netcall counterpart of acceptControlRequest. The reply is always sent, but this side
     * only becomes the receiver, and the listener only hears about it, if netcallControlListener
     * is set.
     */
    private void acceptNetcallControlRequest(String account,boolean isRemoteDeviceConnected){
        SessionTypeEnum sessionType = SessionTypeEnum.P2P;

        CustomNotification notification = new CustomNotification();
        notification.setSessionId(account);
        notification.setSessionType(sessionType);
        notification.setSendToOnlineUserOnly(true);

        CustomNotificationConfig config = new CustomNotificationConfig();
        config.enablePush = false;
        config.enableUnreadCount = false;
        notification.setConfig(config);


        try {
            boolean isConnected = BluetoothControl.getInstance().isDeviceConnected();
            JSONObject obj = new JSONObject();
            obj.put("RejoCustomType", RejoCustomSystemType.CustomSystemTypeNetCall.getValue());
            obj.put("RejoCustomOperation", RejoCustomOperationType.CustomOperationTypeAccept.getValue());
            obj.put("RejoCustomDevice", isConnected);
            notification.setContent(obj.toString());
            sendCustomNotification(notification, null);
            if (netcallControlListener != null)
            {
                controlDirection = RejoControlDirection.ControlDirectionReceiver;
                controlAccount = account;
                RejoControlState controlState = getControlState(isRemoteDeviceConnected);
                netcallControlListener.agreedControlToFriend(controlState);
            }
        }
        catch ( Exception exception)
        { }
    }


    /**
     * Like sendControlRequest, but with the NetCall type, and isSyncControl is not changed. The
     * peer handles it in handleNetcallControl, and the waiting dialog cancels with a NetCall
     * cancel.
     */
    public void sendNetcallControlRequest(String account) {
        SessionTypeEnum sessionType = SessionTypeEnum.P2P;

        CustomNotification notification = new CustomNotification();
        notification.setSessionId(account);
        notification.setSessionType(sessionType);
        notification.setSendToOnlineUserOnly(false);

        CustomNotificationConfig config = new CustomNotificationConfig();
        config.enablePush = false;
        config.enableUnreadCount = false;
        notification.setConfig(config);

        try {
            boolean isConnected = BluetoothControl.getInstance().isDeviceConnected();
            JSONObject obj = new JSONObject();
            obj.put("RejoCustomType", RejoCustomSystemType.CustomSystemTypeNetCall.getValue());
            obj.put("RejoCustomOperation", RejoCustomOperationType.CustomOperationTypeReqeust.getValue());
            obj.put("RejoCustomDevice", isConnected);
            notification.setContent(obj.toString());
            sendCustomNotification(notification, null);

            showRequestDiaglog(account, RejoCustomSystemType.CustomSystemTypeNetCall);

        }
        catch ( Exception exception)
        { }
    }


    /**
     * Sends a NetCall end and notifies the local listener. controlDirection is not reset here.
     */
    private void endNetcallControlRequest(String account){
        SessionTypeEnum sessionType = SessionTypeEnum.P2P;

        CustomNotification notification = new CustomNotification();
        notification.setSessionId(account);
        notification.setSessionType(sessionType);
        notification.setSendToOnlineUserOnly(true);

        CustomNotificationConfig config = new CustomNotificationConfig();
        config.enablePush = false;
        config.enableUnreadCount = false;
        notification.setConfig(config);

        try {
            JSONObject obj = new JSONObject();
            obj.put("RejoCustomType", RejoCustomSystemType.CustomSystemTypeNetCall.getValue());
            obj.put("RejoCustomOperation", RejoCustomOperationType.CustomOperationTypeEnd.getValue());
            notification.setContent(obj.toString());
            sendCustomNotification(notification, null);
            if (netcallControlListener!= null)
            {
                netcallControlListener.endControl();
            }
        }
        catch ( Exception exception)
        { }
    }


    /**
     * The only sender that passes a result listener. The NIM send result code reaches
     * didSwitchToAudio whether the send succeeded or failed.
     */
    public void switchToAudioRequest(String account){
        SessionTypeEnum sessionType = SessionTypeEnum.P2P;

        CustomNotification notification = new CustomNotification();
        notification.setSessionId(account);
        notification.setSessionType(sessionType);
        notification.setSendToOnlineUserOnly(true);

        CustomNotificationConfig config = new CustomNotificationConfig();
        config.enablePush = false;
        config.enableUnreadCount = false;
        notification.setConfig(config);

        try {
            JSONObject obj = new JSONObject();
            obj.put("RejoCustomType", RejoCustomSystemType.CustomSystemTypeSwitchVoice.getValue());
            notification.setContent(obj.toString());
            sendCustomNotification(notification, new NimNotificationListener() {
                @Override
                public void sendNotificationResponse(int statusCode) {
                    if (netcallControlListener != null)
                    {
                        netcallControlListener.didSwitchToAudio(statusCode);
                    }
                }
            });
        }
        catch ( Exception exception)
        { }
    }

    /**
     * Wraps the NIM send. RequestCallbackWrapper.onResult receives the response code for success,
     * failure and exception alike. That code is forwarded only when a listener was given, so
     * callers passing null ignore the outcome.
     */
    private void sendCustomNotification(CustomNotification notification,final NimNotificationListener listener) {
        MsgService service = NIMClient.getService(MsgService.class);
        service.sendCustomNotification(notification).setCallback(new RequestCallbackWrapper<Void>() {
            @Override
            public void onResult(int code, Void result, Throwable exception) {
                if (listener != null)
                {
                    listener.sendNotificationResponse(code);
                }
            }
        });
    }




    /**
     * Clears the session fields and the singleton reference. Other fields on this instance, such
     * as listeners and context, are left as they are, and the next getInstance call builds a new
     * manager.
     */
    public void reset(){
        controlDirection = RejoControlDirection.ControlDirectionNone;
        currentAccount = null;
        controlAccount = null;
        singleton = null;
    }

    /**
     * Broadcasts kCloseControlNotification locally, then sends a stop to the Bluetooth device if
     * one is connected. It runs before accepting a request.
     */
    private void stopVibrate(){
        LocalBroadcastManager broadcastManage = LocalBroadcastManager.getInstance(mContext);
        broadcastManage.sendBroadcast(new Intent("kCloseControlNotification"));

        boolean isConnected = BluetoothControl.getInstance().isDeviceConnected();
        if (isConnected) {
            BluetoothControl.getInstance().sendStop();
        }
    }

    /**
     * Replaces each occurrence of the literal text "name" in the message with the peer's display
     * name from the SDK's user info lookup. The localized Visitor string is used when no user info
     * is returned for the account.
     */
    private String replaceNameWithString(String message,String account){
        UserService userService = NIMClient.getService(UserService.class);
        NimUserInfo info = userService.getUserInfo(account);
        String str = message;
        if (info != null)
        {
            str = StringUtils.replace(message,"name", info.getName());
        }
        else {
            str = StringUtils.replace(message,"name", mContext.getString(R.string.Visitor));
        }
        return str;
    }
    /**
     * Only Reject and End leave a trace in the chat. Each produces a localized line with the
     * peer's name filled in through getTip.
     */
    private void saveTipMsgForOperationType(int operationCode, String account){
        if (operationCode == RejoCustomOperationType.CustomOperationTypeReject.getValue())
        {
            String content = getTip(mContext.getString(R.string.Friend_has_refuse_your_request_control),account);
            saveTip(content,account);
        }
        else if (operationCode == RejoCustomOperationType.CustomOperationTypeEnd.getValue())
        {
            String content = getTip(mContext.getString(R.string.Friend_has_end_control),account);
            saveTip(content,account);
        }
    }


    private String getTip(String message,String account){
        String name = getRemoteName(account);

        return StringUtils.replace(message,"name", name);

    }

    /**
     * Same lookup as replaceNameWithString, returning just the name. The Visitor string is used
     * when no user info is found.
     */
    private String getRemoteName(String account){
        UserService userService = NIMClient.getService(UserService.class);
        NimUserInfo info = userService.getUserInfo(account);
        String name;
        if (info != null) {
            name = info.getName();
        }
        else {
            name = mContext.getString(R.string.Visitor);
        }

        return name;
    }

    /**
     * Stores the tip only in the local P2P history with the account, marked successful and not
     * counted as unread. Nothing is sent to the peer.
     */
    private void saveTip(String content,String account){
        IMMessage tipMessage = MessageBuilder.createTipMessage(account, SessionTypeEnum.P2P);
        tipMessage.setContent(content);
        tipMessage.setStatus(MsgStatusEnum.success);
        CustomMessageConfig config = new CustomMessageConfig();
        config.enableUnreadCount = false;
        tipMessage.setConfig(config);

        NIMClient.getService(MsgService.class).insertLocalMessage(tipMessage, account);
    }

    /**
     * Maps the session direction plus the two device flags to a state. As receiver, the result is
     * UnderControl when the local device is connected, ControlOther when only the remote one is,
     * and None otherwise. As sender, it is ControlOther when the remote device is connected,
     * UnderControl when only the local one is, and None otherwise. With no direction, the result
     * is always None.
     */
    public RejoControlState getControlState(boolean isRemoteDeviceConnected) {
        boolean isDeviceConnected = BluetoothControl.getInstance().isDeviceConnected();
        if (controlDirection == RejoControlDirection.ControlDirectionReceiver) {//作为被控端

            if (isRemoteDeviceConnected && isDeviceConnected) {
                // Side effect when both devices are connected: the receiver marks the session as
                // not synced. The sender branch below sets isSyncControl to true in the same case.
                isSyncControl = false;
                return RejoControlState.ControlStateUnderControl;
            }
            if (isRemoteDeviceConnected) {
                return RejoControlState.ControlStateControlOther;
            }
            if (isDeviceConnected) {
                return RejoControlState.ControlStateUnderControl;
            }
            return RejoControlState.ControlStateNone;
        }
        else if (controlDirection == RejoControlDirection.ControlDirectionSender)
        {
            if (isRemoteDeviceConnected && isDeviceConnected) {
                isSyncControl = true;
                return RejoControlState.ControlStateControlOther;
            }
            if (isRemoteDeviceConnected) {
                return RejoControlState.ControlStateControlOther;
            }
            if (isDeviceConnected) {
                return RejoControlState.ControlStateUnderControl;
            }
            return RejoControlState.ControlStateNone;
        }
        return RejoControlState.ControlStateNone;
    }
}
