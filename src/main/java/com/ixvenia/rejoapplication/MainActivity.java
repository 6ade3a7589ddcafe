package com.ixvenia.rejoapplication;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.blankj.utilcode.util.PermissionUtils;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.event.EventSubscribeService;
import com.netease.nimlib.sdk.event.model.Event;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.friend.FriendServiceObserve;
import com.netease.nimlib.sdk.friend.model.AddFriendNotify;
import com.netease.nimlib.sdk.friend.model.FriendChangedNotify;
import com.netease.nimlib.sdk.friend.model.MuteListChangedNotify;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.SystemMessageObserver;
import com.netease.nimlib.sdk.msg.SystemMessageService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SystemMessageType;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.SystemMessage;
import com.netease.yunxin.kit.alog.ALog;
import com.tencent.bugly.crashreport.CrashReport;
import com.ixvenia.rejoapplication.Apis.ApiCommon;
import com.ixvenia.rejoapplication.Apis.ResponseData;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomTabBar;
import com.ixvenia.rejoapplication.DataModels.BTDeviceInfo;
import com.ixvenia.rejoapplication.DataModels.UserInfo;
import com.ixvenia.rejoapplication.DataModels.VersionInfo;
import com.ixvenia.rejoapplication.Dialog.AlertDialog;
import com.ixvenia.rejoapplication.Dialog.RejoDialogActivity;
import com.ixvenia.rejoapplication.Dialog.RejoDialogConfig;
import com.ixvenia.rejoapplication.Dialog.RejoDialogReceiver;
import com.ixvenia.rejoapplication.Fragments.CommunityFragment;
import com.ixvenia.rejoapplication.Fragments.HomeFragment;
import com.ixvenia.rejoapplication.Fragments.MeFragment;
import com.ixvenia.rejoapplication.Fragments.RemoteFragment;
import com.ixvenia.rejoapplication.Interfaces.HttpRequestListener;
import com.ixvenia.rejoapplication.Manager.AccountManager;
import com.ixvenia.rejoapplication.Manager.BluetoothControl;
import com.ixvenia.rejoapplication.Manager.CustomNotificationManager;
import com.ixvenia.rejoapplication.Manager.RejoAlramManager;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.NimRejo.Event.OnlineStateCode;
import com.ixvenia.rejoapplication.NimRejo.Event.OnlineStateEventConfig;
import com.ixvenia.rejoapplication.Tools.AppUpdateUtil;
import com.ixvenia.rejoapplication.Tools.CommonUtil;
import com.ixvenia.rejoapplication.Tools.MainHandler;
import com.ixvenia.rejoapplication.Tools.NetworkUtil;
import com.ixvenia.rejoapplication.Tools.PermissionRecord;
import com.ixvenia.rejoapplication.Tools.StringRegx;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class MainActivity extends RejoBaseActivity {
    static final String HOME_FRAGMENT_TAG = "home_fragment_tag";
    static final String REMOTE_FRAGMENT_TAG = "remote_fragment_tag";
    static final String COMMUNIT_FRAGMENT_TAG = "communit_fragment_tag";
    static final String ME_FRAGMENT_TAG = "me_fragment_tag";

    CustomTabBar mCustomTabBar;

    ViewGroup mFragmentContain1;
    ViewGroup mFragmentContain2;
    ViewGroup mFragmentContain3;
    ViewGroup mFragmentContain4;

    int msgUnreadNum = 0;
    int systemUnreadNum = 0;

    Observer<List<IMMessage>> incomingMessageObserver;
    Observer<SystemMessage> systemMessageObserver;
    Observer<FriendChangedNotify> friendChangedNotifyObserver;
    Observer<MuteListChangedNotify> muteListChangedNotifyObserver;
    Observer<StatusCode> logstatus;
    List<String> muteList;

    LocalBroadcastManager localBroadcastManager;
    BroadcastReceiver broadcastReceiver;

    ApiCommon apiCommon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
        initDatas();
        initNim();
        addNotifications();
        checkUpdate();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Alarms are rescheduled on every resume. initDatas gave the alarm manager this activity
        // as context in onCreate, which runs before the first resume.
        RejoAlramManager.getInstance().reScheduleAllAlram();

        updateBadgeCount();

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(HOME_FRAGMENT_TAG);
        // The home fragment normally exists here, because onCreate always selects tab 0.
        if (fragment != null) {
            ((HomeFragment)fragment).updateConnectedUI();
            ((HomeFragment)fragment).updateActivityResume();
        }
    }

    private void initViews() {
        final MainActivity weakSelf = this;
        mCustomTabBar = findViewById(R.id.tab_bar);
        mCustomTabBar.tabBarItemClickListener = new CustomTabBar.TabBarItemClickListener() {
            @Override
            public void tabItemClickAtIndex(int index) {
                weakSelf.tabBarWillChangeAtIndex(index);
            }
        };

        mFragmentContain1 = findViewById(R.id.fragment_container1);
        mFragmentContain2 = findViewById(R.id.fragment_container2);
        mFragmentContain3 = findViewById(R.id.fragment_container3);
        mFragmentContain4 = findViewById(R.id.fragment_container4);

        View line = findViewById(R.id.tab_bar_line);
        // The male-device theme drops the tab bar divider and swaps the page background.
        if (SettingManager.IsMaleDevice()) {
            line.setBackground(null);
            findViewById(R.id.main_view).setBackgroundColor(getColor(R.color.male_back_color));
        }

        // Tab 0 is shown first because it is the only tab that needs no login.
        this.tabBarWillChangeAtIndex(0);
    }

    private void initDatas() {
        RejoAlramManager.getInstance().setContext(this);
    }

    /**
     * Tabs 1 to 3 need a logged-in account, while tab 0 is always allowed. A refused tap opens
     * login without changing the selected tab or the visible container.
     */
    private void tabBarWillChangeAtIndex(int index) {
        // 没有登录
        if (index > 0 && AccountManager.getInstance().isUserLogin(this) == false) {
            gotoLogin();
            return;
        }
        mCustomTabBar.setSelectedIndex(index);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        if (index == 0) {
            Fragment fragment = manager.findFragmentByTag(HOME_FRAGMENT_TAG);
            if (fragment == null) {
                fragment = new HomeFragment();
                transaction.add(R.id.fragment_container1, fragment, HOME_FRAGMENT_TAG);
                // commitNow makes the new fragment findable by tag at once. The cast call below
                // and later findFragmentByTag lookups both depend on that.
                transaction.commitNow();
            }
            ((HomeFragment) fragment).updateActivityResume();
        } else if (index == 1) {
            Fragment fragment = manager.findFragmentByTag(REMOTE_FRAGMENT_TAG);
            if (fragment == null) {
                fragment = (Fragment) new RemoteFragment();
                transaction.add(R.id.fragment_container2, fragment, REMOTE_FRAGMENT_TAG);
                transaction.commitNow();

            }
            ((RemoteFragment)fragment).updateBadgeCount(systemUnreadNum, msgUnreadNum);
        } else if (index == 2) {
            Fragment fragment = manager.findFragmentByTag(COMMUNIT_FRAGMENT_TAG);
            if (fragment == null) {
                fragment = (Fragment) new CommunityFragment();
                transaction.add(R.id.fragment_container3, fragment, COMMUNIT_FRAGMENT_TAG);
                transaction.commitNow();
            }
        } else if (index == 3) {
            Fragment fragment = manager.findFragmentByTag(ME_FRAGMENT_TAG);
            if (fragment == null) {
                fragment = (Fragment) new MeFragment();
                transaction.add(R.id.fragment_container4, fragment, ME_FRAGMENT_TAG);
                transaction.commitNow();
            }
        }

        // Fragments are never removed. Switching tabs only toggles container visibility, so each
        // fragment keeps its state, and exactly one container is visible afterwards.
        makeAllContainerGone();
        makeViewVisibleAtIndex(index);
    }

    private RemoteFragment getRemoteFragement() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(REMOTE_FRAGMENT_TAG);
        if (fragment == null) {
            return null;
        }

        return (RemoteFragment)fragment;
    }

    private CommunityFragment getCommunityFragement() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(COMMUNIT_FRAGMENT_TAG);
        if (fragment == null) {
            return null;
        }
        return (CommunityFragment)fragment;
    }

    private void makeAllContainerGone() {
        if (mFragmentContain1.getVisibility() == View.VISIBLE) {
            mFragmentContain1.setVisibility(View.GONE);
        }
        if (mFragmentContain2.getVisibility() == View.VISIBLE) {
            mFragmentContain2.setVisibility(View.GONE);
        }
        if (mFragmentContain3.getVisibility() == View.VISIBLE) {
            mFragmentContain3.setVisibility(View.GONE);
        }
        if (mFragmentContain4.getVisibility() == View.VISIBLE) {
            mFragmentContain4.setVisibility(View.GONE);
        }
    }

    private void makeViewVisibleAtIndex(int index) {
        if (index == 0) {
            mFragmentContain1.setVisibility(View.VISIBLE);
        } else if (index == 1) {
            mFragmentContain2.setVisibility(View.VISIBLE);
        } else if (index == 2) {
            mFragmentContain3.setVisibility(View.VISIBLE);
            // viewWillShow runs on every visit to this tab. On the first visit the fragment exists
            // already because of the commitNow above.
            CommunityFragment communityFragement = getCommunityFragement();
            if (communityFragement != null) {
                communityFragement.viewWillShow();
            }
        }
        else if (index == 3) {
            mFragmentContain4.setVisibility(View.VISIBLE);
        }
    }

    private void gotoLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * The status observer is registered only if the app account is logged in when onCreate runs. A
     * later login gets no observer from here until a new MainActivity is created.
     */
    private void initNim() {
        boolean userLogined = AccountManager.getInstance().isUserLogin(this);
        if (userLogined == false) {
            return;
        }
        AuthServiceObserver service = NIMClient.getService(AuthServiceObserver.class);

        logstatus = new Observer<StatusCode>() {
            @Override
            public void onEvent(StatusCode status) {

                // An UNLOGIN status starts a login only while the "nimLogined" preference is
                // false. This class only ever writes true to it, so once a login has succeeded,
                // later UNLOGIN events here never call nimLogin again.
                if (status == StatusCode.UNLOGIN) {
                    boolean logined = getNimLogined();
                    if (logined == false) {
                        nimLogin();
                    }
                } else if (status == StatusCode.LOGINED) {
                    didNimLogined();
                } else if (status == StatusCode.KICKOUT && status.wontAutoLoginForever()){
                    kickout();
                }

                String statusDesc = status.getDesc();
                boolean canLogin = status.wontAutoLogin();
            }
        };

        service.observeOnlineStatus(logstatus, true);
    }

    private LoginInfo loginInfo() {
        boolean userLogined = AccountManager.getInstance().isUserLogin(this);
        UserInfo userInfo = AccountManager.getInstance().getUserInfo(this);
        LoginInfo info;
        if (userLogined == true) {
            // Returns null when the account is logged out. nimLogin is reached only through the
            // observer, which is registered only after the logged-in check in initNim.
            info = new LoginInfo(userInfo.userId, userInfo.token);
        } else {
            info = null;
        }
        return info;
    }

    private void nimLogin() {
        LoginInfo info = loginInfo();

        AbortableFuture<LoginInfo> loginRequest = NIMClient.getService(AuthService.class).login(info);
        loginRequest.setCallback(new RequestCallback<LoginInfo>() {
            @Override
            public void onSuccess(LoginInfo param) {
                ALog.d("nimLogin","login success");

                // Recording success keeps later UNLOGIN events from starting another login.
                saveNimLogined(true);
            }

            @Override
            public void onFailed(int code) {
                ALog.d("nimLogin","login failed");
            }

            @Override
            public void onException(Throwable exception) {
                ALog.d("nimLogin","login exception");
            }
        });
    }

    private void didNimLogined() {


        // All observers and the online event go out only after NIM reports LOGINED, because they
        // need a logged-in session.
        if (systemMessageObserver != null) {
            removeObservers();
        }
        addObserverSystemMessages();
        observeReceiveMessage();
        addObserverRelation();
        publishOnlineStateEvent();
        observeMuteListChangedNotify();

        CustomNotificationManager.getInstance().start(this);

        clearBeFriendSystemMessages();

        updateBadgeCount();

        // Fetched only after login. receiveMessages reads it, and the mute-list observer refreshes
        // it.
        muteList = NIMClient.getService(FriendService.class).getMuteList();
    }

    private void removeObservers() {
        NIMClient.getService(SystemMessageObserver.class).observeReceiveSystemMsg(systemMessageObserver, false);
        NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(incomingMessageObserver, false);
        NIMClient.getService(FriendServiceObserve.class).observeFriendChangedNotify(friendChangedNotifyObserver, false);
        NIMClient.getService(FriendServiceObserve.class).observeMuteListChangedNotify(muteListChangedNotifyObserver, false);
    }

    private void saveNimLogined(boolean logined) {
        SharedPreferences prefer = getSharedPreferences("nim", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefer.edit();
        editor.putBoolean("nimLogined", logined);
        editor.commit();
    }
    private boolean getNimLogined() {
        SharedPreferences prefer = getSharedPreferences("nim", MODE_PRIVATE);
        return prefer.getBoolean("nimLogined", false);
    }

    /**
     * The tab 1 badge is IM unread plus system unread, e.g. 3 unread messages and 2 unread system
     * messages show 5. The two fields are kept for the remote fragment's own badges.
     */
    private void updateBadgeCount() {
        msgUnreadNum = NIMClient.getService(MsgService.class).getTotalUnreadCount();
        systemUnreadNum = NIMClient.getService(SystemMessageService.class).querySystemMessageUnreadCountBlock();

        int badgeNum = msgUnreadNum + systemUnreadNum;
        mCustomTabBar.showBadgeAtIndex(1, badgeNum);

        RemoteFragment fragment = getRemoteFragement();
        if (fragment != null) {
            fragment.updateBadgeCount(systemUnreadNum, msgUnreadNum);
        }
    }

    private void addObserverSystemMessages() {
        systemMessageObserver =
                new Observer<SystemMessage>() {
                    @Override
                    public void onEvent(SystemMessage message) {
                        if (message.getType() == SystemMessageType.AddFriend) {
                            AddFriendNotify attachData = (AddFriendNotify) message.getAttachObject();

                            if (attachData != null) {
                                if (attachData.getEvent() == AddFriendNotify.Event.RECV_ADD_FRIEND_DIRECT) {
                                    // 对方直接添加你为好友
                                } else if (attachData.getEvent() == AddFriendNotify.Event.RECV_ADD_FRIEND_VERIFY_REQUEST) {
                                    // 对方请求添加好友
                                } else if (attachData.getEvent() == AddFriendNotify.Event.RECV_AGREE_ADD_FRIEND) {
                                   // 对方通过了你的好友请求

                                } else if (attachData.getEvent() == AddFriendNotify.Event.RECV_REJECT_ADD_FRIEND) {
                                   // 对方拒绝了你的好友请求
                                }
                            }
                        }

                        // Cleanup and recount run for every system message, whatever its type or
                        // event.
                        clearBeFriendSystemMessages();

                        updateBadgeCount();
                    }
                };
        NIMClient.getService(SystemMessageObserver.class).observeReceiveSystemMsg(systemMessageObserver, true);
    }

    private void addObserverRelation() {
        friendChangedNotifyObserver = new Observer<FriendChangedNotify>() {
            @Override
            public void onEvent(FriendChangedNotify friendChangedNotify) {
                clearBeFriendSystemMessages();

                updateBadgeCount();

                updateContactList(friendChangedNotify);
            }
        };

        NIMClient.getService(FriendServiceObserve.class).observeFriendChangedNotify(friendChangedNotifyObserver, true);
    }

    private void observeReceiveMessage() {
        incomingMessageObserver =
                new Observer<List<IMMessage>>() {
                    @Override
                    public void onEvent(List<IMMessage> messages) {

                        receiveMessages(messages);

                    }
                };
        NIMClient.getService(MsgServiceObserve.class).observeReceiveMessage(incomingMessageObserver, true);
    }

    private void clearBeFriendSystemMessages() {
        // Scans at most the first 1000 system messages (offset 0, limit 1000) and deletes any
        // whose sender is already a friend, so requests from existing friends stop counting toward
        // the badge. It runs after login, on every system message and on every friend change, with
        // one isMyFriend lookup per message.
        List<SystemMessage> messages = NIMClient.getService(SystemMessageService.class).querySystemMessagesBlock(0, 1000);

        for (int i = 0; i < messages.size(); ++i) {
            SystemMessage msg = messages.get(i);
            String account = msg.getFromAccount();
            boolean is = NIMClient.getService(FriendService.class).isMyFriend(account);

            if (is == true) {
                NIMClient.getService(SystemMessageService.class).deleteSystemMessage(msg.getMessageId());
            }
        }
    }

    private void updateContactList(FriendChangedNotify notify) {
        RemoteFragment fragment = getRemoteFragement();
        if (fragment != null) {
            fragment.updateContact(notify);
        }
    }

    /**
     * Messages from muted accounts have their session unread count cleared before the fragment
     * sees them, so muted chats add nothing to the badge. muteList stays null until didNimLogined
     * runs, and until then no message is treated as muted.
     */
    private void receiveMessages(List<IMMessage> messages) {
        if (muteList != null) {
            for (int i = 0; i < muteList.size(); ++i) {
                String account = muteList.get(i);
                clearupUnreadCountForAccount(account, messages);
            }
        }

        RemoteFragment fragment = getRemoteFragement();
        if (fragment != null) {
            fragment.receiveMessages(messages);
        }

        // The recount is posted to run after this callback returns, once the muted sessions above
        // have had their unread counts cleared.
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateBadgeCount();
            }
        }, 10);
    }

    private void clearupUnreadCountForAccount(String account, List<IMMessage> messages) {
        for (int i = 0; i < messages.size(); ++i) {
            IMMessage message = messages.get(i);
            // Clearing runs once per matching message, so a batch with several messages from one
            // muted account clears the same session several times.
            if (message.getSessionId().equals(account)) {
                SessionTypeEnum sessionType = message.getSessionType();
                NIMClient.getService(MsgService.class).clearUnreadCount(account, sessionType);
            }
        }
    }

    private void observeMuteListChangedNotify() {
        muteListChangedNotifyObserver = new Observer<MuteListChangedNotify>() {
            @Override
            public void onEvent(MuteListChangedNotify notify) {
                muteList = NIMClient.getService(FriendService.class).getMuteList();
                RemoteFragment fragment = getRemoteFragement();
                if (fragment != null) {
                    fragment.updateMuteListChangedNotify(notify);
                }
            }
        };

        NIMClient.getService(FriendServiceObserve.class).observeMuteListChangedNotify(muteListChangedNotifyObserver, true);
    }

    private int getNetWorkTypeName(Context context) {
        return NetworkUtil.getNetworkTypeForLink(context);
    }

    private void publishOnlineStateEvent() {
        // 60*60*24*7 = 604800, the number of seconds in a week.
        Event onlineStateEvent = OnlineStateEventConfig.buildOnlineStateEvent(this.getNetWorkTypeName(this),
                OnlineStateCode.Online.getValue(), true, false, 60*60*24*7);
        NIMClient.getService(EventSubscribeService.class).publishEvent(onlineStateEvent);
    }

    private void addNotifications() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter("kBlacklistNotification");
        filter.addAction("kTopAccountNotification");
        filter.addAction("kShareNotification");

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                RemoteFragment fragment = getRemoteFragement();

                // Only the three actions in the filter reach this receiver, so action is one of
                // them.
                if (action.equals("kBlacklistNotification")) {
                    boolean isAddToBlacklist = intent.getBooleanExtra("isAddToBlackList", false);
                    String account = intent.getStringExtra("account");
                    if (fragment != null) {
                        fragment.receiveBlacklistNotification(isAddToBlacklist, account);
                    }
                } else if (action.equals("kTopAccountNotification")) {
                    if (fragment != null) {
                        fragment.updateContactSort();
                    }
                } else if (action.equals("kShareNotification")) {
                    showShareChooser();
                }
            }
        };
        localBroadcastManager.registerReceiver(broadcastReceiver, filter);
    }

    private void removeNotifications() {
        // localBroadcastManager is set in onCreate through addNotifications.
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
        }
    }

    private void showShareChooser() {
        // Opens the chooser 500 ms after the broadcast rather than from inside onReceive.
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                delayShowShareChooser();
            }
        }, 500);
    }

    private void delayShowShareChooser() {
        // A logged-out user is sent to login instead, since the URL needs the account id.
        if (AccountManager.getInstance().isUserLogin(this) == false) {
            gotoLogin();
            return;
        }

        // The nonce is the md5 of a random UUID, so each shared URL differs.
        String nonceStr = StringRegx.md5(UUID.randomUUID().toString());
        String account = AccountManager.getInstance().getUserInfo(this).userId;
        String shareUrl = "https://app.example/api/common/index.html?account=" + account + "&nonceStr=" + nonceStr;

        String title = getString(R.string.Send_share_url);
        Uri uri = Uri.parse(shareUrl);

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        // setFlags replaces the flags added above, so only FLAG_ACTIVITY_NEW_TASK is left on the
        // intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  //添加标记

        Intent intentChooser = Intent.createChooser(intent, title);
        startActivity(intentChooser);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the local receiver, the online-status observer and the four NIM observers
        // set up in didNimLogined.
        super.onDestroy();
        removeNotifications();
        removeObservers();
        if (logstatus != null) {
            NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(logstatus, false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the user to the home screen instead of finishing this activity, so its
        // receiver and observers stay registered.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            Intent i= new Intent(Intent.ACTION_MAIN);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the dialog activity and registers a listener under "kCommonRequestTag". Only the
     * "dialog_confirm" action signs the user out.
     */
    private void kickout() {
        String title = this.getResources().getString(R.string.Your_account_has_been_logged_in_elsewhere);
        String tag = "kCommonRequestTag";

        RejoDialogConfig config = new RejoDialogConfig();
        config.tag = tag;
        config.extra = "";
        config.message = title;
        config.confirmTitle = this.getResources().getString(R.string.ok);

        Intent dialogIntent = new Intent(this, RejoDialogActivity.class);
        dialogIntent.putExtra("dialog_config", config);

        startActivity(dialogIntent);

        RejoDialogReceiver.getInstance().addInterface(new RejoDialogReceiver.RejoDialogListener() {
            @Override
            public void didTriggerAction(String extra) {
                if (tag.equals("kCommonRequestTag")) {
                    if (extra.equals("dialog_confirm")) {
                        signOut();
                    }
                }
            }
        }, tag);
    }

    /**
     * Order: NIM logout, then clear the app account, then reset notifications. Only after that
     * does a new MainActivity start, so its initNim sees the logged-out state and skips NIM setup.
     */
    private void signOut() {
        NIMClient.getService(AuthService.class).logout();
        AccountManager.getInstance().signOut(this);
        CustomNotificationManager.getInstance().reset();
        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(mainIntent);
    }


    /**
     * Granted location starts Bluetooth. A denial already recorded by PermissionRecord shows an
     * alert whose cancel button opens the app settings. Otherwise the system request runs, and a
     * denial gets recorded for next time.
     */
    private void checkPermisson() {

        boolean isOk = PermissionUtils.isGranted(Manifest.permission.ACCESS_FINE_LOCATION);


        if (isOk) {
            initBT();
        } else {
            boolean contain = PermissionRecord.isContainAllPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (contain) {
                AlertDialog alert = new AlertDialog(this);
                alert.show();
                alert.setMessage(getString(R.string.Location_permission));
                alert.listener = new AlertDialog.AlertDialogListener() {
                    @Override
                    public void confirmBtnClicked() {

                    }

                    @Override
                    public void cancelBtnClicked() {
                        CommonUtil.toSelfSetting(MainActivity.this);
                    }
                };
            } else {
                MainActivity weakSelf = this;
                PermissionUtils.permission("LOCATION").callback(new PermissionUtils.FullCallback() {
                    @Override
                    public void onGranted(List<String> granted) {
                        // Bluetooth starts only if at least one permission came back granted.
                        if (granted.size() > 0) {
                            initBT();
                        }
                    }

                    @Override
                    public void onDenied(List<String> deniedForever, List<String> denied) {
                        PermissionRecord.add(weakSelf, Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                }).request();
            }
        }
    }

    private void initBT() {
        BTDeviceInfo info = new BTDeviceInfo();
        info.deviceId = 0xff;
        info.displayName = "元气猫";
        info.localName = "GS21";

        // The device info must be set before the scan starts. The local name is also saved to
        // settings.
        BluetoothControl.getInstance().setCurrentDeviceInfo(info);

        BluetoothControl.getInstance().startScan(this);
        SettingManager.getInstance().setLocalName(info.localName);
    }

    private void setupBugly() {
        String brand = CommonUtil.getDeviceBrand();
        String model = CommonUtil.getSystemModel();
        // Brand and model joined with "_", e.g. brand "abc" and model "x1" give "abc_x1".
        String deviceId = brand + "_" + model;

        ALog.d("device","brand:" + brand);
        ALog.d("device","model:" + model);
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false);
        CrashReport.setDeviceModel(this, deviceId);
    }

    @Override
    protected void bleDidDisconnected() {
        // The disconnect alert shows 100 ms after the callback rather than inside it.
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                showDisconnectedAlert();
            }
        }, 100);
    }

    private void showDisconnectedAlert() {
        AlertDialog alert = new AlertDialog(this);
        alert.show();
        alert.setTitle(getString(R.string.bluetooth));
        // An empty cancel text leaves only the confirm button.
        alert.setCancelText("");
        alert.setConfirmText(getString(R.string.ok));
        alert.setMessage(getString(R.string.device_has_disconnected));
    }

    private void showUpdateAlert(VersionInfo versionInfo) {
        AlertDialog alert = new AlertDialog(this);
        String message = versionInfo.getUpdateContent();
        alert.show();
        final MainActivity context = this;
        alert.setCancelText(getString(R.string.cancel));
        alert.setTitle(getString(R.string.update_tip));
        alert.setConfirmText(getString(R.string.goto_update));
        alert.setMessage(message);
        alert.listener = new AlertDialog.AlertDialogListener() {
            @Override
            public void confirmBtnClicked() {
                AppUpdateUtil.gotoTencentUpdateCheck();
            }

            @Override
            public void cancelBtnClicked() {
                // 强制更新时取消即退出
                if (versionInfo.updateType == 2) {
                    CommonUtil.exitApp(context);
                }
            }
        };
    }

    // 检测新的版本,进行版本检测
    private void checkUpdate() {
        HashMap<String, String> map = new HashMap<>();

        if (this.apiCommon == null) {
            this.apiCommon = new ApiCommon(this);
        }

        this.apiCommon.getAndroidVersionInfo(map, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                // A null response or any non-success code skips the check without telling the
                // user.
                if (responseData == null || responseData.code != ResponseData.successCode) {
                    return;
                }
                checkUpdateResponse(responseData.data);
            }
        });
    }

    private void checkUpdateResponse(Object data) {
        if (data == null) {
            return;
        }
        // The data is cast to VersionInfo, so the API must deliver that type here.
        VersionInfo versionInfo = (VersionInfo)data;
        int currentVersion = CommonUtil.getVersionCode(this);

        // Only a strictly newer version code prompts, e.g. server 12 against installed 12 shows
        // nothing.
        if (versionInfo.versionCode <= currentVersion) {
            return;
        }

        // An updateType of 0 never shows the alert, even when a newer version exists.
        if (versionInfo.updateType == 0) {
            return;
        }

        this.showUpdateAlert(versionInfo);
    }
}
