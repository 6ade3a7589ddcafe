/*
 * Shows a screen for sending a friend request to the user passed in the intent, with a message
 * typed into the list adapter. The OK button sends the request through the messaging SDK's friend
 * service under a loading indicator; success closes every activity registered with AppManager, and
 * any failure shows the same error text. The activity registers itself on creation so that closing
 * on success also closes it.
 */
package com.ixvenia.rejoapplication;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.friend.constant.VerifyType;
import com.netease.nimlib.sdk.friend.model.AddFriendData;
import com.ixvenia.rejoapplication.Adapters.RequestFriendAdapter;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.DataModels.UserInfo;
import com.ixvenia.rejoapplication.Manager.AppManager;

import java.io.Serializable;

public class RequestFriendActivity extends RejoBaseActivity {
    RequestFriendAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_friend);
        setAndroidNativeLightStatusBar(true);
        getWindow().setStatusBarColor(Color.WHITE);
        // Registration lets finishAllActivity in okButtonClick close this screen together with the
        // others it tracks.
        AppManager.getAppManager().addActivity(this);
        initViews();
    }

    private void initViews(){
        CustomNavigationBar navigationBar = (CustomNavigationBar) findViewById(R.id.navi_bar);
        navigationBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleDefault);
        navigationBar.setRightItemText(getResources().getText(R.string.ok).toString());
        navigationBar.setTitle(getResources().getString(R.string.add_friend));
        RequestFriendActivity weakSelf = this;
        // The left button just closes this screen; the right button, labelled with the ok string,
        // sends the request.
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View button) {
                finish();
            }

            @Override
            public void rightButtonClick(View button) {
                weakSelf.okButtonClick();
            }
        };

        RecyclerView recycleView = (RecyclerView) findViewById(R.id.recycle_view);
        adapter = new RequestFriendAdapter(this);
        recycleView.setAdapter(adapter);

        // A missing "userInfo" extra yields null, which is passed to the adapter as is.
        Serializable re = getIntent().getSerializableExtra("userInfo");
        UserInfo userInfo = (UserInfo) re;
        adapter.updateUserInfo(userInfo);
    }

    /**
     * The target id comes from the adapter's user info and the message from the adapter's text,
     * both read at click time.
     */
    private void okButtonClick(){
        showLoading(getResources().getString(R.string.Please_waitting));
        VerifyType type = VerifyType.VERIFY_REQUEST;
        String message = adapter.getMessage();
        UserInfo userInfo = adapter.getUserInfo();
        AddFriendData data =new AddFriendData(userInfo.userId, type, message);
        RequestFriendActivity weakSelf = this;
        // Each outcome hides the loading indicator first; onFailed receives an error code and
        // onException a throwable, and both show the same failure string.
        NIMClient.getService(FriendService.class).addFriend(data).setCallback(new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void unused) {
                weakSelf.hideLoading();
                AppManager.getAppManager().finishAllActivity();
            }

            @Override
            public void onFailed(int i) {
                weakSelf.hideLoading();
                String tipString = getResources().getString(R.string.Add_friend_failed);
                weakSelf.showFailedWithText(tipString);
            }

            @Override
            public void onException(Throwable throwable) {
                weakSelf.hideLoading();
                String tipString = getResources().getString(R.string.Add_friend_failed);
                weakSelf.showFailedWithText(tipString);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
