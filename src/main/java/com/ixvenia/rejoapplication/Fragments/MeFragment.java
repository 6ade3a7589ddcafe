/*
 * Shows the signed-in user's own screen: name and avatar from the chat SDK's cached user info,
 * menu entries that open other activities, and a popup for publishing the user's online state.
 * onCreateView picks one of two layouts from a device setting, then initViews wires the listeners
 * and fills in the user info. Picking a state in the popup publishes an SDK event while the host
 * activity shows a loading indicator. The callback then hides it and either updates the state
 * label or shows a failure text. Returning from the profile screen reads the user info again, so
 * edits show up.
 */
package com.ixvenia.rejoapplication.Fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.event.EventSubscribeService;
import com.netease.nimlib.sdk.event.model.Event;
import com.netease.nimlib.sdk.event.model.NimOnlineStateEvent;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.CustomViews.Extentions.RejoImageView;
import com.ixvenia.rejoapplication.FeedbackActivity;
import com.ixvenia.rejoapplication.Manager.AccountManager;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.NimRejo.Event.OnlineStateCode;
import com.ixvenia.rejoapplication.NimRejo.Event.OnlineStateEventConfig;
import com.ixvenia.rejoapplication.ProfileActivity;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.RechargeActivity;
import com.ixvenia.rejoapplication.RejoBaseActivity;
import com.ixvenia.rejoapplication.SettingActivity;
import com.ixvenia.rejoapplication.Tools.NetworkUtil;
import com.ixvenia.rejoapplication.WebViewActivity;

public class MeFragment extends Fragment implements View.OnClickListener {

    private View mRootView;

    RejoImageView headImageView;
    TextView userNameTextView;
    TextView stateTextView;
    /**
     * Read once in onCreateView. It chooses the layout, the white tint and transparent bar in
     * initViews, and whether the notification entry does anything in onClick.
     */
    boolean isMaleDevice;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Must be set before initViews runs, because the tinting step there reads it and looks for
        // the down_logo view in the layout chosen here.
        isMaleDevice = SettingManager.IsMaleDevice();
        if (isMaleDevice) {
            mRootView = inflater.inflate(R.layout.fragment_me_male, container, false);
        } else {
            mRootView = inflater.inflate(R.layout.fragment_me, container, false);
        }

        initViews();
        return mRootView;
    }


    //#region === Private Methods ====

    private void initViews() {

        String title = getResources().getString(R.string.tab_item4);
        CustomNavigationBar bar = mRootView.findViewById(R.id.navi_bar);
        bar.setHiddenBarLine(true);
        bar.setHiddenLeftBarItem(View.GONE);
        bar.setTitle(title);
        // Both bar buttons get empty handlers, so taps on them do nothing on this screen.
        bar.mListener = new CustomNavigationBar.CustomNavigationBarListener(){

            @Override
            public void leftButtonClick(View view) {
            }

            @Override
            public void rightButtonClick(View view) {
            }
        };


        userNameTextView = mRootView.findViewById(R.id.user_name);

        this.headImageView = mRootView.findViewById(R.id.user_head);

        View stateButton = mRootView.findViewById(R.id.state_btn);

        View notificationItem = mRootView.findViewById(R.id.menu_notification);
        View helperItem = mRootView.findViewById(R.id.menu_helper);
        View settingItem = mRootView.findViewById(R.id.menu_setting);
        View feedbackItem = mRootView.findViewById(R.id.menu_feedback);

        stateTextView = mRootView.findViewById(R.id.user_state);

        this.headImageView.setOnClickListener(this);
        stateButton.setOnClickListener(this);
        notificationItem.setOnClickListener(this);
        helperItem.setOnClickListener(this);
        settingItem.setOnClickListener(this);
        feedbackItem.setOnClickListener(this);

        // Only the male layout gets a white logo tint and the transparent bar style. The inner
        // check repeats the outer one and always holds here.
        if (isMaleDevice) {
            ((ImageView)mRootView.findViewById(R.id.down_logo)).setColorFilter(Color.WHITE);

            if (isMaleDevice)
                bar.updateUIForTransparent();
        }

        // Runs last because updateUserUI writes into userNameTextView and headImageView, which are
        // looked up above.
        updateUserUI();
    }

    private void updateUserUI() {
        // Reads only the SDK's local cache for the logged-in account. If there is no record, the
        // name and avatar keep the layout defaults. The only other call comes from
        // onActivityResult.
        String accId = AccountManager.getInstance().getUserInfo(getContext()).userId;
        NimUserInfo userInfo = NIMClient.getService(UserService.class).getUserInfo(accId);
        if (userInfo != null) {
            userNameTextView.setText(userInfo.getName());
            String url = userInfo.getAvatar();
            int defaultHead = R.mipmap.avartar_default;
            headImageView.setThumbnailWithUrl(url, defaultHead, 0.5f);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.user_head) {
            // Request code 1000 is matched in onActivityResult, which refreshes the name and
            // avatar after the profile screen closes, whatever its result.
            startActivityForResult(new Intent(getContext(), ProfileActivity.class), 1000);
        } else if (id == R.id.state_btn) {
            showMenu(v);
        } else if (id == R.id.menu_notification) {
            // On the non-male layout this entry has a click listener but no action.
            if (isMaleDevice) {
                startActivity(new Intent(getContext(), RechargeActivity.class));
            }
        } else if (id == R.id.menu_helper) {


            // Opens a fixed web page, passed to WebViewActivity under the "webUrl" extra.
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("webUrl",  "https://mp.weixin.qq.com/s/IaIl6UzPyPnp4oLOS9KsHg");
            startActivity(intent);
        } else if (id == R.id.menu_feedback) {

            startActivity(new Intent(getContext(), FeedbackActivity.class));
        } else if (id == R.id.menu_setting) {
            startActivity(new Intent(getContext(), SettingActivity.class));
        }
    }

    private void showMenu(View v) {
        PopupMenu popup = new PopupMenu(getContext(), v);
        popup.getMenuInflater()
                .inflate(R.menu.menu_online, popup.getMenu());
        popup.getMenu();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Each item maps to one state code. The hide item publishes the Busy code, which
                // publishOnlineStateEventResponse shows with the hidden-status text.
                if (item.getItemId() == R.id.online_on) {
                    publishOnlineStateEvent(OnlineStateCode.Online.getValue());
                } else if (item.getItemId() == R.id.online_off) {
                    publishOnlineStateEvent(OnlineStateCode.Offline.getValue());
                } else if (item.getItemId() == R.id.online_hide) {
                    publishOnlineStateEvent(OnlineStateCode.Busy.getValue());
                }

                return false;
            }
        });

        popup.show();
    }

    /**
     * 7*24*60*60 = 604800, seven days counted in seconds. It is passed as the last argument of
     * buildOnlineStateEvent and ends up as the third Event constructor argument.
     */
    private static final long EVENT_EXPIRY = 7*24*60*60;

    /**
     * Assumes the host activity is a RejoBaseActivity. Any other host makes the loading and
     * failure calls throw a ClassCastException.
     */
    private RejoBaseActivity getBaseActivity() {
        return (RejoBaseActivity)getContext();
    }


    //构建自定义订阅事件
    public Event buildOnlineStateEvent(int type, int value, boolean autoLogin, boolean transientSync, long time) {
        // OnlineStateEventConfig packs type and value into the config string. autoLogin and
        // transientSync map directly onto the self-sync and online-only broadcast flags, and time
        // becomes the event's third constructor argument.
        Event event = new Event(NimOnlineStateEvent.EVENT_TYPE, 10001, time);
        event.setSyncSelfEnable(autoLogin);
        event.setBroadcastOnlineOnly(transientSync);
        event.setConfig(OnlineStateEventConfig.buildConfig(type, value));

        return event;
    }

    //发布在线状态事件
    private void publishOnlineStateEvent(final int onlineStateCode) {

        // The indicator is shown before the request. Every callback path ends in
        // publishOnlineStateEventResponse, which hides it only while the fragment is still added.
        this.getBaseActivity().showLoading(getResources().getString(R.string.Please_waitting));

        // The network type code becomes the config's type field. Passing true turns self-sync on,
        // and false leaves online-only broadcast off.
        Event event = this.buildOnlineStateEvent(this.getNetWorkTypeName(getContext()), onlineStateCode, true, false, EVENT_EXPIRY);

        // A plain reference used by the callbacks. The isAdded check in the response handler is
        // what keeps a late answer from touching a detached fragment.
        final MeFragment weakSelf = this;

        NIMClient.getService(EventSubscribeService.class)
                .publishEvent(event)
                .setCallback(new RequestCallback<Event>() {
                    @Override
                    public void onSuccess(Event response) {
                        weakSelf.publishOnlineStateEventResponse(0, onlineStateCode);
                    }

                    @Override
                    public void onFailed(int code) {
                        // Both failure paths report -1, so any SDK error code or exception ends in
                        // the same failure message.
                        weakSelf.publishOnlineStateEventResponse(-1, onlineStateCode);
                    }

                    @Override
                    public void onException(Throwable exception) {
                        weakSelf.publishOnlineStateEventResponse(-1, onlineStateCode);
                    }
                });
    }

    /**
     * Code 0 means published. Any other code shows a failure message and leaves the state text
     * unchanged. An answer that comes after the fragment left its screen is dropped.
     */
    private void publishOnlineStateEventResponse(int code, int onlineStateCode) {
        if (!isAdded()) {
            return;
        }
        this.getBaseActivity().hideLoading();
        if (code == 0) {
            if (onlineStateCode == OnlineStateCode.Online.getValue()) {
                this.stateTextView.setText(getResources().getString(R.string.NimStatus_online));
            } else if (onlineStateCode == OnlineStateCode.Offline.getValue()) {
                this.stateTextView.setText(getResources().getString(R.string.NimStatus_offline));
            } else if (onlineStateCode == OnlineStateCode.Busy.getValue()) {
                this.stateTextView.setText(getResources().getString(R.string.NimStatus_hidden));
            }
        } else {
            this.getBaseActivity().showFailedWithText(getResources().getString(R.string.update_user_failed));
        }
    }

    private void okButtonClick() {

    }

    /**
     * Returns the code from NetworkUtil unchanged. It is used only as the config type of the
     * published event.
     */
    private int getNetWorkTypeName(Context context) {

        int type = NetworkUtil.getNetworkTypeForLink(context);
        return type;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the profile request code triggers a refresh. The result code and data are ignored.
        if (requestCode == 1000) {
            this.updateUserUI();
        }
    }

    //#endregion
}
