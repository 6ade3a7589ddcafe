/*
 * Shows a one-to-one chat with the peer whose account arrives in the "sessionId" extra, and lets
 * the user send text, audio, images, models and alarms through the NIM MsgService. onCreate builds
 * the views, loads the newest page of history, registers observers for incoming and revoked
 * messages, adds a touch listener that closes the keyboard and a local broadcast receiver, then
 * opens a control panel if the "controlState" extra calls for one. The adapter's message list is
 * the shared state. Sending, receiving, pull-to-refresh and reloads each read that list, change it
 * and hand it back through updateMessages. Control-session state lives in the
 * CustomNotificationManager singleton, and the back key, the menu and the panel callbacks all read
 * its controlDirection; onDestroy unregisters the observers and resets that state.
 */
package com.ixvenia.rejoapplication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baoyz.widget.PullRefreshLayout;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.ResponseCode;
import com.netease.nimlib.sdk.avsignalling.constant.ChannelType;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomMessageConfig;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.sdk.msg.model.RevokeMsgNotification;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;
import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.Adapters.ConversationListAdapter;
import com.ixvenia.rejoapplication.Adapters.MySwipeRefreshLayout;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.CustomViews.ChatKeyboard.ChatArrawView;
import com.ixvenia.rejoapplication.CustomViews.ChatKeyboard.ChatControlPannel;
import com.ixvenia.rejoapplication.CustomViews.ChatKeyboard.ChatEmotionView;
import com.ixvenia.rejoapplication.CustomViews.ChatKeyboard.ChatKeyboard;
import com.ixvenia.rejoapplication.CustomViews.ChatKeyboard.ChatMenuView;
import com.ixvenia.rejoapplication.CustomViews.ChatKeyboard.HeightProvider;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.ABFloatingView;
import com.ixvenia.rejoapplication.CustomViews.Extentions.ChatLinearLayoutManager;
import com.ixvenia.rejoapplication.DataModels.AlramInfo;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.Interfaces.ChatKeyboardListener;
import com.ixvenia.rejoapplication.Interfaces.ControlInputListener;
import com.ixvenia.rejoapplication.Interfaces.ControlPannelListener;
import com.ixvenia.rejoapplication.Interfaces.MenuSelectedListener;
import com.ixvenia.rejoapplication.Manager.BluetoothControl;
import com.ixvenia.rejoapplication.Manager.CustomNotificationManager;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.NimRejo.Custom.CustomAttachment;
import com.ixvenia.rejoapplication.NimRejo.CustomNotification.RejoControlDirection;
import com.ixvenia.rejoapplication.NimRejo.CustomNotification.RejoControlState;
import com.ixvenia.rejoapplication.Tools.AudioPlayer;
import com.ixvenia.rejoapplication.Tools.Dimen;
import com.ixvenia.rejoapplication.Tools.FileUtil;
import com.ixvenia.rejoapplication.Tools.GlideEngine;
import com.ixvenia.rejoapplication.Tools.MainHandler;
import com.ixvenia.rejoapplication.Tools.ModelConfig;
import com.ixvenia.rejoapplication.Tools.ModelPlayer;
import com.ixvenia.rejoapplication.Tools.PermissionHelper;
import com.ixvenia.rejoapplication.Tools.RejoEnum;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationActivity extends RejoBaseActivity implements ChatLinearLayoutManager.OnLayoutListener, ChatKeyboardListener, MenuSelectedListener, ChatEmotionView.ChatEmotionListener, ViewTreeObserver.OnGlobalLayoutListener, ControlInputListener, ControlPannelListener {
    /**
     * Inflated root view. It is the parent given to the floating view, and the navigation bar
     * height is read through it.
     */
    private ConstraintLayout mRootConstraintLayout;
    private MySwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    /**
     * Also used by getCellWithTag to map adapter positions to on-screen views; its layout listener
     * is this activity.
     */
    ChatLinearLayoutManager linearLayoutManager;
    private ConversationListAdapter adapter;
    /**
     * Peer account read from the launching intent. It is also published as
     * CustomNotificationManager.currentAccount until onDestroy clears it.
     */
    private String sessionId;
    /**
     * Kept so removeObserver can unregister the same instance that was registered.
     */
    private Observer<List<IMMessage>> incomingMessageObserver;
    private boolean isMaleDevice;
    /**
     * Set to true by onRefresh when older messages are prepended.
     */
    private boolean isRefreshing;
    /**
     * Number of older messages prepended by the most recent pull-to-refresh; zero means nothing
     * older was found.
     */
    private int topMessagePosition;
    private ChatKeyboard chatKeyboard;
    private ChatMenuView chatMenuView;
    private ChatEmotionView chatEmotionView;
    private ChatControlPannel chatControlPannel;
    private ChatArrawView chatArrawView;
    private PermissionHelper permissionHelper;
    /**
     * Last recycler height seen by onGlobalLayout. It starts at 0, so the first layout with a real
     * height scrolls to the bottom.
     */
    private int recyclerViewHeight;
    // 是否将要展示视频
    private boolean willShowVideoCall;
    // 是否将要展示语音
    private boolean willShowAudioCall;
    // 消息撤回通知
    Observer<RevokeMsgNotification> revokeMessageObserver;

    /**
     * Assigned in addNotifications; removeNotifications checks it for null before unregistering.
     */
    LocalBroadcastManager localBroadcastManager;
    BroadcastReceiver broadcastReceiver;
    /**
     * Looked up only in showFloatingBtn for DeviceTypeTwo, so it can stay null; hideFloatingBtn
     * checks for that.
     */
    private ABFloatingView floatingView;

    /**
     * Page size for history queries; the refresh layout is also given this as its item count.
     */
    static final int kPageCount = 10;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before observeCloseKeyboard and observerRevokeMessages, because both
        // use views and the adapter that it assigns.
        super.onCreate(savedInstanceState);

        View layout = View.inflate(this, R.layout.activity_conversation, null);
        mRootConstraintLayout = (ConstraintLayout) layout;
        setContentView(mRootConstraintLayout);

        // The window does not resize for the soft keyboard. Instead HeightProvider reports the
        // keyboard height, and ChatKeyboard lays itself out from that value.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        new HeightProvider(this).init().setHeightListener(new HeightProvider.HeightListener() {
            @Override
            public void onHeightChanged(int keyboardHeight) {
                ALog.d("onHeightChanged", "" + keyboardHeight);
                // The callback reads chatKeyboard, which initViews assigns a few lines below.
                chatKeyboard.keyboardHeightChanged(keyboardHeight);
            }
        });

        initViews();
        observeReceiveMessage();
        observeCloseKeyboard();
        observerRevokeMessages();
        addNotifications();

        // A missing extra defaults to 0 before RejoControlState maps it; showControlPannel does
        // nothing unless a control direction is already set.
        RejoControlState controlState = RejoControlState.getControlState(getIntent().getIntExtra("controlState", 0));
        showControlPannel(controlState);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back closes the screen when no control session is active. During a session the end dialog
            // is shown first. All other keys are reported as handled.
            if (CustomNotificationManager.getInstance().controlDirection == RejoControlDirection.ControlDirectionNone) {
                finish();
                return true;
            }
            CustomNotificationManager.getInstance().showEndDialog(sessionId, false);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads the device flavour and the peer's profile, wires the bar, refresh layout, list,
     * keyboard and panels to this activity, and then loads the first page of history.
     */
    private void initViews() {
        isMaleDevice = SettingManager.IsMaleDevice();

        // 对方的资料
        sessionId = getIntent().getStringExtra("sessionId");
        // Returns only locally cached profile data. When the peer is not cached the title falls
        // back to the Visitor string and the settings button is not shown.
        NimUserInfo userInfo = NIMClient.getService(UserService.class).getUserInfo(sessionId);
        String showName;
        if (userInfo == null) {
            showName = getString(R.string.Visitor);
        } else {
            showName = userInfo.getName();
        }

        // Published so other parts of the app can tell which conversation is open; onDestroy sets
        // it back to null.
        CustomNotificationManager.currentAccount = sessionId;

        CustomNavigationBar barLayout = (CustomNavigationBar) findViewById(R.id.navi_bar);
        barLayout.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleDefault);
        if (userInfo != null) {
            barLayout.setRightImageResId(R.mipmap.user_setting);
        }
        barLayout.setTitle(showName);

        // Plain reference to the activity, used by the anonymous listeners below.
        ConversationActivity weakSelf = this;
        barLayout.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View view) {
                // Same rule as the back key: leave directly when no control session is active,
                // otherwise ask through the end dialog.
                if (CustomNotificationManager.getInstance().controlDirection == RejoControlDirection.ControlDirectionNone) {
                    weakSelf.finish();
                } else {
                    CustomNotificationManager.getInstance().showEndDialog(sessionId, false);
                }
            }

            @Override
            public void rightButtonClick(View view) {
                weakSelf.okButtonClick();
            }
        };

        refreshLayout = (MySwipeRefreshLayout) findViewById(R.id.swipeRefrensh);
        refreshLayout.setItemCount(kPageCount);
        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                weakSelf.onRefresh();
            }
        });
        // Load-more is left empty, so older history arrives only through the pull-down refresh.
        refreshLayout.setOnLoadListener(new MySwipeRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
            }
        });

        linearLayoutManager = new ChatLinearLayoutManager(this);
        linearLayoutManager.setOrientation(ChatLinearLayoutManager.VERTICAL);
        // Receives layoutCompleted callbacks, which this class ignores.
        linearLayoutManager.onLayoutListener = this;

        recyclerView = (RecyclerView) this.findViewById(R.id.recycle_view);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new ConversationListAdapter(this);
        // The profile may be null here, in the same case that shows the Visitor title.
        adapter.updateUserInfo(userInfo);
        recyclerView.setAdapter(adapter);

        chatKeyboard = (ChatKeyboard) findViewById(R.id.chat_keyboard);
        chatKeyboard.keyboardListener = this;

        chatMenuView = (ChatMenuView) findViewById(R.id.chat_menu_view);
        chatMenuView.menuSelectedListener = this;

        chatEmotionView = (ChatEmotionView) findViewById(R.id.chat_emotion_view);
        chatEmotionView.listener = this;

        chatArrawView = (ChatArrawView) findViewById(R.id.chat_arrow_view);

        chatControlPannel = (ChatControlPannel) findViewById(R.id.chat_control_pannel);
        chatControlPannel.pannelListener = this;
        // Registers this activity to receive control-state changes from the manager; onDestroy
        // clears it only if it still points here.
        CustomNotificationManager.getInstance().controlInputListener = this;

        // Lets onGlobalLayout see height changes of the list, such as when the keyboard or a panel
        // appears.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // Must come after the adapter is set, because loadMessages writes straight into it.
        loadMessages();

        if (isMaleDevice) {
            // 更新为男版界面
            barLayout.updateUIForMale2();
            mRootConstraintLayout.setBackgroundColor(getColor(R.color.male_back_color));
            recyclerView.setBackgroundColor(getColor(R.color.male_back_color));
        }
    }

    /**
     * Uses the newest stored message as the anchor and asks for up to kPageCount older ones. The
     * trailing true asks for ascending order, so appending the anchor keeps the list oldest-first.
     * Example: with 25 stored messages the list becomes messages 15 to 24 plus message 25, 11
     * items in all. It is also called on kMediaFinishedNotification, so any older pages added by
     * pull-to-refresh are replaced by this single page.
     */
    private void loadMessages() {
        MsgService msgService = NIMClient.getService(MsgService.class);
        IMMessage anchorMsg = msgService.queryLastMessage(sessionId, SessionTypeEnum.P2P);
        if (anchorMsg == null) {
            // An empty conversation returns here and skips the resend pass as well.
            return;
        }

        MsgTypeEnum msgType = anchorMsg.getMsgType();

        if (anchorMsg != null) {
            List<IMMessage> messages = NIMClient.getService(MsgService.class).queryMessageListExBlock(anchorMsg, QueryDirectionEnum.QUERY_OLD, kPageCount, true);
            messages.add(anchorMsg);
            // Replaces the adapter's whole list rather than appending to it.
            adapter.updateMessages(messages);
            smoothToBottom();
        }

        // Retries any message in the freshly loaded page that is marked as failed.
        tryToResendMessages();
    }

    /**
     * Uses the oldest displayed message as the anchor, fetches up to kPageCount older ones and
     * puts them in front of the current list. Example: 11 shown and 10 older found gives 21 items
     * and topMessagePosition 10.
     */
    private void onRefresh() {
        List<IMMessage> messages = getMessages();
        // Nothing is displayed yet, so the spinner is stopped and there is no anchor to query
        // from.
        if (messages == null || messages.size() == 0) {
            refreshLayout.setRefreshing(false);
            return;
        }
        IMMessage anchorMsg = messages.get(0);
        MsgService msgService = NIMClient.getService(MsgService.class);
        List<IMMessage> msgLst = msgService.queryMessageListExBlock(anchorMsg, QueryDirectionEnum.QUERY_OLD, kPageCount, true);

        isRefreshing= true;
        topMessagePosition = msgLst.size();
        msgLst.addAll(messages);

        adapter.updateMessages(msgLst);
        // The query blocks until it returns, so the spinner can be stopped right after the list is
        // replaced.
        refreshLayout.setRefreshing(false);

        // When no older messages exist the list keeps its scroll position.
        if (topMessagePosition > 0) {
            linearLayoutManager.scrollToPositionWithOffset(topMessagePosition * 3, 0);
        }

        // The resend pass now covers the whole enlarged list, including messages checked on
        // earlier passes.
        tryToResendMessages();
    }

    /**
     * Opens the peer's settings screen. A RESULT_OK from that screen closes this chat in
     * onActivityResult.
     */
    private void okButtonClick() {
        Intent intent = new Intent(this, FriendSettingActivity.class);
        intent.putExtra("account", sessionId);
        startActivityForResult(intent, FriendSettingActivity.kFriendSetting_Request_code);
    }


    /**
     * Registers for every incoming message (true means register); receiveMessages filters them by
     * session.
     */
    private void observeReceiveMessage() {
        incomingMessageObserver = new Observer<List<IMMessage>>() {
            @Override
            public void onEvent(List<IMMessage> imMessages) {
                receiveMessages(imMessages);
            }
        };
        NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(incomingMessageObserver, true);
    }

    /**
     * Appends, in delivery order, only the messages that belong to this session, then redraws and
     * scrolls to the newest one.
     */
    private void receiveMessages(List<IMMessage> imMessages) {
        List<IMMessage> msgLst = getMessages();

        for (IMMessage imMessage: imMessages) {
            if (imMessage.getSessionId().equals(this.sessionId)) {
                msgLst.add(imMessage);

                // 发送人未读消息数清零
                NIMClient.getService(MsgService.class).clearUnreadCount(imMessage.getFromAccount(), imMessage.getSessionType());
            }
        }
        // Runs even when no message matched, which just sets the same list again.
        adapter.updateMessages(msgLst);
        smoothToBottom();
    }

    /**
     * Returns the adapter's list, or an empty list when the adapter holds none. Callers add to the
     * result and pass it back through updateMessages. It returns null only when the adapter has
     * not been created yet.
     */
    private List<IMMessage> getMessages() {
        ConversationListAdapter tempAdapter = adapter;

        if (tempAdapter != null) {
            List<IMMessage> messages = tempAdapter.getMessages();

            if (messages == null) {
                messages = new ArrayList<>();
            }
            return messages;
        }
        return null;
    }

    private void observerRevokeMessages() {
        revokeMessageObserver =  new Observer<RevokeMsgNotification>() {
            @Override
            public void onEvent(RevokeMsgNotification revokeMsgNotification) {
                IMMessage iMsg = revokeMsgNotification.getMessage();
                // The adapter decides how the revoked message is shown in the list.
                adapter.receiveRevokeMessage(iMsg);
            }
        };

        NIMClient.getService(MsgServiceObserve.class).observeRevokeMessage(revokeMessageObserver, true);
    }

    /**
     * Passing false unregisters; the same observer instances that were registered must be passed
     * here.
     */
    private void removeObserver(){
        NIMClient.getService(MsgServiceObserve.class).observeRevokeMessage(revokeMessageObserver, false);
        NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(incomingMessageObserver, false);
    }

    @Override
    protected void onDestroy() {
        // Stops audio and model playback, unregisters every listener added in onCreate, and resets
        // the shared manager so that no conversation or control session is left marked as open.
        super.onDestroy();
        removeObserver();

        if (AudioPlayer.getInstance().isPlaying()) {
            AudioPlayer.getInstance().stop();
        }

        if (ModelPlayer.getInstance().isPlaying()) {
            ModelPlayer.getInstance().stop();
        }

        removeNotifications();
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        CustomNotificationManager.currentAccount = null;
        CustomNotificationManager.getInstance().controlDirection = RejoControlDirection.ControlDirectionNone;
        // Cleared only when this instance still owns the listener, so a newer chat screen that
        // registered itself is not disconnected.
        if (CustomNotificationManager.getInstance().controlInputListener == this) {
            CustomNotificationManager.getInstance().controlInputListener = null;
        }

    }

    /**
     * Jumps to the last item without animation. Example: 21 items scrolls to position 20; with one
     * item lastPosition is 0 and no scroll happens.
     */
    private void smoothToBottom() {
        int lastPosition = adapter.getItemCount() -1;
        if (lastPosition > 0) {
            recyclerView.scrollToPosition(lastPosition);
        }
    }

    /**
     * Resends, with the resend flag set, every displayed message whose status is fail. The
     * callbacks report back through sendMessageResponse in the same way as a new send.
     */
    private void tryToResendMessages() {
        List<IMMessage> messages = getMessages();
        if (messages == null) {
            return;
        }

        for (int i = 0; i < messages.size(); i++) {
            IMMessage imMessage = messages.get(i);
            MsgStatusEnum msgStatusEnum = imMessage.getStatus();
            if (msgStatusEnum != MsgStatusEnum.fail) {
                continue;
            }
            // The uuid is captured because the callbacks update the row by id, not by position.
            String messageId = imMessage.getUuid();
            // 尝试发送一次
            Map<String, Object> localExtensionMap = imMessage.getLocalExtension();
            // addBlackTipMessage sets isBlackUser in the local extension when the peer's blacklist
            // rejected a message. Messages flagged this way are not retried.
            boolean isBlack = localExtensionMap != null && (boolean)localExtensionMap.get("isBlackUser");
            if (isBlack) {
                continue;
            }
            MsgService msgService = NIMClient.getService(MsgService.class);
            msgService.sendMessage(imMessage,true).setCallback(new RequestCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    ALog.d("sendWithText", "onSuccess");
                    sendMessageResponse(messageId, MsgStatusEnum.success, 200);
                }

                @Override
                public void onFailed(int i) {
                    ALog.d("sendWithText", "onFailed");
                    sendMessageResponse(messageId, MsgStatusEnum.fail, i);
                }

                @Override
                public void onException(Throwable throwable) {
                    sendMessageResponse(messageId, MsgStatusEnum.fail, 0);
                }
            });
        }
    }

    private void observeCloseKeyboard() {
        // Any press or drag on the list closes the keyboard. Returning false lets scrolling and
        // item clicks go on as normal.
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    chatKeyboard.closeKeyboard();
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {
            }
        });
    }

    /**
     * Starts the send asynchronously, then adds the message to the list at once so it appears
     * while still sending. The status change arrives later through sendMessageResponse.
     */
    private void didSendMessage(IMMessage message) {
        final String messageId = message.getUuid();
        MsgService msgService = NIMClient.getService(MsgService.class);
        msgService.sendMessage(message,false).setCallback(new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                ALog.d("sendWithText", "onSuccess");
                sendMessageResponse(messageId, MsgStatusEnum.success, 200);
            }

            @Override
            public void onFailed(int i) {
                ALog.d("sendWithText", "onFailed");
                sendMessageResponse(messageId, MsgStatusEnum.fail, i);
            }

            @Override
            public void onException(Throwable throwable) {
                ALog.d("sendWithText", "onFailed");
                sendMessageResponse(messageId, MsgStatusEnum.fail, 0);
            }
        });

        // The adapter already exists whenever a send is possible, so the list returned here is not
        // null.
        List<IMMessage> messages = getMessages();
        messages.add(message);
        adapter.updateMessages(messages);
        smoothToBottom();
    }

    /**
     * Posts the status change to the main handler after 50 ms. That keeps adapter updates on the
     * main thread and after didSendMessage has added the row. Success passes 200 and exceptions
     * pass 0; only RES_IN_BLACK_LIST adds the rejection tip.
     */
    private void sendMessageResponse(String messageId, MsgStatusEnum status, int code) {
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.updateMessageStatus(messageId, status);
                if (code == ResponseCode.RES_IN_BLACK_LIST) {
                    addBlackTipMessage(messageId);
                }
            }
        }, 50);
    }

    /**
     * Saves a local tip message in this session saying the send was rejected. The tip is marked
     * successful and does not raise the unread count. The rejected original is then flagged so
     * tryToResendMessages skips it.
     */
    private void addBlackTipMessage(String messageId) {
        SessionTypeEnum typeEnum = SessionTypeEnum.P2P;
        IMMessage message = MessageBuilder.createTipMessage(sessionId, typeEnum);
        message.setContent(getString(R.string.Send_message_failed_because_of_reject_by_friend));
        message.setStatus(MsgStatusEnum.success);

        CustomMessageConfig config = new CustomMessageConfig();
        config.enableUnreadCount = false;
        message.setConfig(config);
        MsgService msgService = NIMClient.getService(MsgService.class);
        msgService.insertLocalMessage(message, sessionId);

        // 拉取消息
        List<String> uuids = new ArrayList<>();
        uuids.add(messageId);
        List<IMMessage> list = msgService.queryMessageListByUuidBlock(uuids);
        if (list != null && list.size() > 0) {
            IMMessage imMessage = list.get(0);
            // A fresh map replaces the message's local extension, so the original extension
            // entries are not kept.
            Map<String, Object> local = new HashMap<>();
            local.put("isBlackUser", true);
            imMessage.setLocalExtension(local);
            msgService.updateIMMessage(imMessage);
        }
    }

    @Override
    public void sendWithText(String text) {
        // Every message built here is point-to-point, addressed to the peer in sessionId.
        IMMessage message = MessageBuilder.createTextMessage(sessionId, SessionTypeEnum.P2P, text);
        didSendMessage(message);

    }

    @Override
    public void keyboardDidShow(boolean keyboardDidShow) {
        // Keeps the newest message visible above the keyboard when it opens.
        if (keyboardDidShow) {
            smoothToBottom();
        }
    }

    @Override
    public void sendWithAudio(String filePath, long fileDuration) {
        // The recorder supplies both the file and its duration; the file is wrapped as is.
        IMMessage message = MessageBuilder.createAudioMessage(sessionId, SessionTypeEnum.P2P, new File(filePath), fileDuration);
        didSendMessage(message);
    }

    /**
     * Created lazily, so each activity has one helper that collects the permission results below.
     */
    public PermissionHelper getPermissionHelper() {
        if (this.permissionHelper == null) {
            this.permissionHelper = new PermissionHelper(this);
        }
        return permissionHelper;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as from an interrupted request, is ignored.
        if (grantResults.length == 0) {
            return;
        }
        // Only the first permission's result is forwarded, together with the request code.
        int result = grantResults[0];
        getPermissionHelper().arrowWithRequestCode(requestCode, result);
    }

    /**
     * Scans the visible positions, widened by three above, for a view whose tag is a String equal
     * to tag, and returns null if none matches. Example: first visible 5, last visible 12 and 10
     * children give minIndex 2; 12 is not below 9, so maxIndex stays 12 and positions 2 to 11 are
     * checked. Positions with no laid-out view are skipped.
     */
    public View getCellWithTag(String tag) {
        int minIndex = linearLayoutManager.findFirstVisibleItemPosition();
        int maxIndex = linearLayoutManager.findLastVisibleItemPosition();
        if (minIndex >= 3) {
            minIndex -= 3;
        }

        if (maxIndex < linearLayoutManager.getChildCount() - 1) {
            maxIndex -= 1;
        }

        for (int index = minIndex; index < maxIndex; index++) {
            View view = linearLayoutManager.findViewByPosition(index);
            if (view == null) {
                continue;
            }

            Object cellTag = view.getTag();
            if (cellTag == null) {
                continue;
            } else if (!(cellTag instanceof String)) {
                continue;
            }
            String cellTagString = (String)cellTag;
            if (cellTag.equals(tag)) {
                return view;
            }
        }
        return null;
    }

    /**
     * These accessors return views that onCreate and initViews assign, so they give null if called
     * before those run.
     */
    public ConstraintLayout getRootConstraintLayout() {
        return mRootConstraintLayout;
    }

    public ChatMenuView getChatMenuView() {
        return chatMenuView;
    }

    public ChatEmotionView getChatEmotionView() {
        return chatEmotionView;
    }

    public ChatControlPannel getChatControlPannel() {
        return chatControlPannel;
    }

    public ChatArrawView getChatArrawView() {
        return chatArrawView;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void menuClickAtIndex(int index) {

        ALog.d("menuClickAtIndex", "" + index);

        if (index == R.id.chat_menu1) {
            this.chooseImages();
        } else if (index == R.id.chat_menu2) {
            if (CustomNotificationManager.getInstance().controlDirection != RejoControlDirection.ControlDirectionNone) {
                Toast.makeText(this, R.string.Is_controling, Toast.LENGTH_LONG).show();
            } else {
                ModelConfig modelConfig = ModelConfig.getInstance();
                // Set on the shared ModelConfig before the models screen opens; its result is an
                // index into currentModelInfos, read in onActivityResult.
                modelConfig.isPickingModels = true;
                Intent intent = new Intent(this, MyModelsActivity.class);
                startActivityForResult(intent, MyModelsActivity.kMODELS_REQUEST_CODE);
            }
        } else if (index == R.id.chat_menu3) {
            if (CustomNotificationManager.getInstance().controlDirection != RejoControlDirection.ControlDirectionNone) {
                Toast.makeText(this, R.string.Is_controling, Toast.LENGTH_LONG).show();
            } else {
                CustomNotificationManager.getInstance().sendControlRequest(this.sessionId, false);
            }
        } else if (index == R.id.chat_menu4) {
            if (CustomNotificationManager.getInstance().controlDirection != RejoControlDirection.ControlDirectionNone) {
                // The call is not started here; onEndControl starts it after the session has
                // ended.
                willShowVideoCall = true;
                CustomNotificationManager.getInstance().endControlRequest(this.sessionId);
            } else {
                startVideoCall();
            }
        } else if (index == R.id.chat_menu5) {
            if (CustomNotificationManager.getInstance().controlDirection != RejoControlDirection.ControlDirectionNone) {
                willShowAudioCall = true;
                CustomNotificationManager.getInstance().endControlRequest(this.sessionId);
            } else {
                startAudioCall();
            }
        } else if (index == R.id.chat_menu6) {
            if (CustomNotificationManager.getInstance().controlDirection != RejoControlDirection.ControlDirectionNone) {
                Toast.makeText(this, R.string.Is_controling, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SendAlramActivity.class);
                startActivityForResult(intent, SendAlramActivity.kAlram_Request_code);
            }
        }
    }

    @Override
    public void insertEmoji(String tag) {
        // Emoji input edits the keyboard's text field and nothing else.
        chatKeyboard.insertEmoji(tag);
    }

    @Override
    public void deleteEmoji() {
        chatKeyboard.deleteEmoji();
    }

    private void chooseImages() {
        // Opens the gallery for images only, up to nine, loaded with the Glide engine.
        PictureSelector.create(this).
                openGallery(PictureMimeType.ofImage()).
                loadImageEngine(GlideEngine.createGlideEngine()).
                maxSelectNum(9).
                forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        // An empty selection does nothing. Otherwise the handling is posted to the
                        // main handler 300 ms later.
                        if (result.size() > 0) {
                            MainHandler.getInstance().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ConversationActivity.this.chooseImageFinished(result);
                                }
                            }, 300);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Sends each selected image as its own message in selection order, using the file's real path.
     */
    private void chooseImageFinished(List<LocalMedia> imagePaths) {
        for (int i=0 ; i<imagePaths.size() ; i++) {
            LocalMedia media = imagePaths.get(i);
            File file = new File(media.getRealPath());
            sendImage(file);
        }
    }

    private void sendImage(File imageFile) {
        IMMessage message = MessageBuilder.createImageMessage(sessionId, SessionTypeEnum.P2P, imageFile, imageFile.getName());
        // Sets the push text that the peer's notification shows for an image.
        message.setPushContent(getString(R.string.Receive_image_message));
        didSendMessage(message);
    }

    /**
     * Wraps the model as a custom attachment: type 0, the model's JSON as content, and the local
     * file path built by FileUtil from its file name. The same path goes into both the
     * attachment's path and its filePath field.
     */
    private void sendModel(ModelInfo modelInfo) {
        String filePath = FileUtil.getFilePath(this, modelInfo.fileName);

        // 模型附件
        CustomAttachment attachment = new CustomAttachment();
        attachment.attachType = 0;
        attachment.content = modelInfo.toJsonString();
        attachment.setPath(filePath);
        attachment.filePath = filePath;

        IMMessage message = MessageBuilder.createCustomMessage(this.sessionId, SessionTypeEnum.P2P, getString(R.string.Receive_model_message), attachment, new CustomMessageConfig());
        didSendMessage(message);
    }

    /**
     * Same layout as sendModel, but with attachType 1 and the alarm's JSON and file.
     */
    private void sendAlram(AlramInfo alramInfo) {
        String filePath = FileUtil.getFilePath(this, alramInfo.fileName);

        // 闹钟附件
        CustomAttachment attachment = new CustomAttachment();
        attachment.attachType = 1;
        attachment.content = alramInfo.toJsonString();
        attachment.setPath(filePath);
        attachment.filePath = filePath;

        IMMessage message = MessageBuilder.createCustomMessage(this.sessionId, SessionTypeEnum.P2P, getString(R.string.Receive_alram_message), attachment, new CustomMessageConfig());
        didSendMessage(message);
    }

    /**
     * Sends a forwarded copy of message to account and shows a success or failure toast. The
     * message shown in this chat is left unchanged.
     */
    private void forwardMessage(IMMessage message, String account) {
        IMMessage forwardMessage = MessageBuilder.createForwardMessage(message, account, SessionTypeEnum.P2P);
        MsgService msgService = NIMClient.getService(MsgService.class);

        msgService.sendMessage(forwardMessage,false).setCallback(new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                ALog.d("sendWithText", "onSuccess");
                ConversationActivity.this.showSuccessWithText(ConversationActivity.this.getString(R.string.Foward_message_success));

                // After a successful forward, the latest message of the forward target's
                // conversation is deleted from local history.
                IMMessage friendMessage = msgService.queryLastMessage(account, SessionTypeEnum.P2P);
                NIMClient.getService(MsgService.class).deleteChattingHistory(friendMessage);

            }

            @Override
            public void onFailed(int i) {
                ALog.d("sendWithText", "onFailed");
                ConversationActivity.this.showFailedWithText(ConversationActivity.this.getString(R.string.Foward_message_failed));
            }

            @Override
            public void onException(Throwable throwable) {
                ALog.d("sendWithText", "onFailed");
                ConversationActivity.this.showFailedWithText(ConversationActivity.this.getString(R.string.Foward_message_failed));
            }
        });
    }


    public void startAudioCall() {
        // Opens the call screen as the calling side. The extras name the callee and the audio
        // channel type, and invent_call_received false marks the call as outgoing.
        Intent caller = new Intent(this, NERTCAudioCallActivity.class);
        caller.putExtra("call_out_user", sessionId);
        caller.putExtra("invent_channel_type", ChannelType.AUDIO.getValue());
        caller.putExtra("invent_call_received", false);
        startActivity(caller);
    }

    public void startVideoCall() {
        // Same as startAudioCall, but opens the video call screen with the video channel type.
        Intent caller = new Intent(this, NERTCVideoCallActivity.class);
        caller.putExtra("call_out_user", sessionId);
        caller.putExtra("invent_channel_type", ChannelType.VIDEO.getValue());
        caller.putExtra("invent_call_received", false);
        startActivity(caller);
    }


    @Override
    public void onGlobalLayout() {
        if (recyclerViewHeight !=  recyclerView.getHeight()) {
            recyclerViewHeight = recyclerView.getHeight();
            smoothToBottom();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (MyModelsActivity.kMODELS_REQUEST_CODE == requestCode) {
            // 从模型列表返回
            if (resultCode == RESULT_OK) {
                // The index defaults to 0 and selects from the shared list that the models screen
                // left in ModelConfig.
                int index = data.getIntExtra("index", 0);
                ModelInfo modelInfo = ModelConfig.getInstance().currentModelInfos.get(index);
                this.sendModel(modelInfo);
            }
        } else if (MyModelsActivity.kMODELS_REQUEST_CODE2 == requestCode) {
            // 从模型列表返回
            if (resultCode == RESULT_OK) {
                int index = data.getIntExtra("index", 0);
                List<ModelInfo> selectedModelInfos = ModelConfig.getInstance().currentModelInfos;
                // The second model request code fills the control panel's playlist and starts it
                // at the chosen index instead of sending a message.
                chatControlPannel.setPlayList(selectedModelInfos, index);
            }
        } else if (SendAlramActivity.kAlram_Request_code == requestCode) {
            // 发送闹钟
            if (resultCode == RESULT_OK) {
                AlramInfo alramInfo = (AlramInfo) data.getSerializableExtra("alramInfo");
                this.sendAlram(alramInfo);
            }
        } else if (FriendPickerActivity.kFriend_Request_code == requestCode) {
            // 从转发返回
            if (resultCode == RESULT_OK) {
                // This local sessionId is the forward target and hides the field of the same name.
                String sessionId = data.getStringExtra("account");
                IMMessage imMessage = (IMMessage) data.getSerializableExtra("message");
                this.forwardMessage(imMessage, sessionId);
            }
        } else if (FriendSettingActivity.kFriendSetting_Request_code == requestCode) {
            if (resultCode == RESULT_OK) {
                // The settings screen returns RESULT_OK to close this chat as well.
                finish();
            }
        }
    }

    @Override
    public void showControlInputWithControlState(RejoControlState controlDirection) {
        showControlPannel(controlDirection);

        // 停止蓝牙
        if (BluetoothControl.getInstance().isDeviceConnected()) {
            BluetoothControl.getInstance().sendStop();

            this.stopMusicAndModel();

            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("kCloseControlNotification"));
        }
    }


    @Override
    public void onEndControl() {
        // 关闭控制面板
        chatKeyboard.closeControlPannel();
        hideFloatingBtn();

        if (BluetoothControl.getInstance().isDeviceConnected()) {
            BluetoothControl.getInstance().sendStop();
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("kCloseControlNotification"));
        }

        // 打开视频/语音
        if (willShowVideoCall == true) {
            willShowVideoCall = false;
            startVideoCall();
        } else if (willShowAudioCall == true) {
            willShowAudioCall = false;
            startAudioCall();
        }
    }

    @Override
    public void closeControlPannel() {
        // Closing the panel does not end control directly; it opens the same end dialog used by
        // the back key.
        CustomNotificationManager.getInstance().showEndDialog(sessionId, false);
    }

    @Override
    public void updateIntensity(float intensity) {
        // The intensity always goes to the peer. A local device gets it too, but only in
        // sync-control mode and when connected.
        CustomNotificationManager.getInstance().sendIntensity(intensity, this.sessionId);

        if (CustomNotificationManager.getInstance().isSyncControl) {
            if (BluetoothControl.getInstance().isDeviceConnected()) {
                BluetoothControl.getInstance().sendIntensity(intensity);
            }
        }
    }

    @Override
    public void layoutCompleted() {

    }

    /**
     * Listens for kMediaFinishedNotification through LocalBroadcastManager and reloads the newest
     * page of messages when it arrives.
     */
    private void addNotifications() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter("kMediaFinishedNotification");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("kMediaFinishedNotification")) {
                    loadMessages();
                }
            }
        };
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * The null check covers the case where addNotifications never ran.
     */
    private void removeNotifications() {
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Does nothing unless the manager already has a control direction. ControlOther opens the
     * controller panel and the floating button, and UnderControl opens the receiving panel. Any
     * other state resets the direction to none and shows a failure toast.
     */
    private void showControlPannel(RejoControlState controlState) {
        if (CustomNotificationManager.getInstance().controlDirection == RejoControlDirection.ControlDirectionNone) {
            return;
        }

        if (controlState == RejoControlState.ControlStateControlOther) {
            // 控制别人
            chatKeyboard.switchToControlPannel(true);

            this.showFloatingBtn();
        } else if (controlState == RejoControlState.ControlStateUnderControl) {
            // 被对方控制
            chatKeyboard.switchToControlPannel(false);
        } else {

            CustomNotificationManager.getInstance().controlDirection = RejoControlDirection.ControlDirectionNone;
            Toast.makeText(this, this.getString(R.string.Failed_to_apply_for_control), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only in sync-control mode: on DeviceTypeTwo it shows the floating view and limits how high
     * it can move. Other device types hide the floating view if it has already been found.
     */
    private void showFloatingBtn() {
        if (CustomNotificationManager.getInstance().isSyncControl) {

            int heightNaviBar = ((ViewGroup) mRootConstraintLayout.findViewById(R.id.navi_bar)).getLayoutParams().height;


            if (SettingManager.getInstance().deviceType == RejoEnum.DeviceType.DeviceTypeTwo) {
                floatingView = (ABFloatingView) this.findViewById(R.id.floating_btn);
                floatingView.setVisibility(View.VISIBLE);
                // The first limit is the bar height plus 35 dp. Example: a 132 px bar with 35 dp
                // equal to 105 px gives 237 px.
                floatingView.setMinTop(heightNaviBar + Dimen.dpToPixel(35), Dimen.dpToPixel(15));
                floatingView.setParentLayout(mRootConstraintLayout);
            } else {
                if (floatingView != null) {
                    floatingView.setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * Nothing to hide when showFloatingBtn never found the view.
     */
    private void hideFloatingBtn() {
        if (floatingView != null) {
            floatingView.setVisibility(View.GONE);
        }
    }
}
