/*
 * Lists incoming system messages with one entry per sender, each paired with that sender's user
 * profile, and lets the user go on to add a friend. onCreate must build the views before loading
 * data, because the data step hands its results to the adapter made in initViews. initDatas reads
 * the stored messages and passes them to getUserInfos. getUserInfos collapses them to one message
 * per sender and looks up the profiles. If every profile is available locally the list fills at
 * once; otherwise it fetches the profiles from the server behind a loading indicator. The unread
 * system-message count is then reset.
 */
package com.ixvenia.rejoapplication;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.msg.SystemMessageService;
import com.netease.nimlib.sdk.msg.model.SystemMessage;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;
import com.ixvenia.rejoapplication.Adapters.NewFriendListAdapter;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;

import java.util.ArrayList;
import java.util.List;

public class NewFriendActivity extends RejoBaseActivity {

    private NewFriendListAdapter adapter;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_friend);
        this.setAndroidNativeLightStatusBar(true);
        this.getWindow().setStatusBarColor(Color.WHITE);
        this.initViews();
        this.initDatas();

    }

    private void initViews() {
        final NewFriendActivity weakSelf = this;
        CustomNavigationBar bar = findViewById(R.id.navi_bar);
        bar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleDefault);
        // The right bar button opens AddFriendActivity through okButtonClick.
        bar.setRightImageResId(R.mipmap.music_add);
        bar.setTitle(this.getResources().getString(R.string.New_friends));
        bar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View sendor) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View sendor) {
                weakSelf.okButtonClick();
            }
        };

        RecyclerView recyclerView = findViewById(R.id.recycle_view);
        this.adapter = new NewFriendListAdapter(this);
        recyclerView.setAdapter(this.adapter);

    }

    private void initDatas() {
        // Synchronous query from offset 0 with a limit of 1000, so a larger history is cut at 1000
        // messages.
        List<SystemMessage> temps = NIMClient.getService(SystemMessageService.class).querySystemMessagesBlock(0,1000);
        this.getUserInfos(temps);
        // Runs after the messages have been handed on, so the unread count is cleared once the
        // list is being shown.
        NIMClient.getService(SystemMessageService.class).resetSystemMessageUnreadCount();
    }

    private void getUserInfos(List<SystemMessage> temps) {
        List<String> accountList = new ArrayList<>();
        List<SystemMessage> messageList = new ArrayList<>();
        // Keeps only the first message met for each sender account. For example, messages from A,
        // B and then A again give messageList [A1, B] and accountList [A, B]. Both lists stay the
        // same length and in the same order.
        for(int i=0;i<temps.size();i++){
            SystemMessage message = temps.get(i);
            boolean isContain = this.isContainUserInSystemMesaage(message,accountList);
            if(!isContain){
                messageList.add(message);
                accountList.add(message.getFromAccount());
            }
        }
        // Asks for the profiles of all collected accounts; the size check below decides whether
        // the local answer is complete.
        List<NimUserInfo> userInfoList = NIMClient.getService(UserService.class).getUserInfoList(accountList);
        // With no result, nothing reaches the adapter and no loading indicator is shown, so the
        // list stays empty.
        if(userInfoList == null)
            return;

        // For example, if 2 accounts are collected but only 1 profile comes back, the sizes differ
        // and all 2 are fetched from the server.
        if(userInfoList.size() == accountList.size()){
            this.adapter.setUserInfos(userInfoList);
            this.adapter.updateSystemMessages(messageList);
        }else {

            final NewFriendActivity weakSelf = this;
            this.showLoading(this.getResources().getString(R.string.Please_waitting));
            // Each of the three outcomes hides the loading indicator. Only success fills the
            // adapter; failure and exception just show the timeout toast.
            NIMClient.getService(UserService.class).fetchUserInfo(accountList).setCallback(new RequestCallback<List<NimUserInfo>>() {
                @Override
                public void onSuccess(List<NimUserInfo> param) {
                    weakSelf.hideLoading();
                    NewFriendActivity.this.adapter.setUserInfos(param);
                    NewFriendActivity.this.adapter.updateSystemMessages(messageList);
                }

                @Override
                public void onFailed(int code) {
                    weakSelf.hideLoading();
                    Toast.makeText(weakSelf, R.string.Network_time_out, Toast.LENGTH_SHORT).show();

                }

                @Override
                public void onException(Throwable exception) {
                    weakSelf.hideLoading();
                    Toast.makeText(weakSelf, R.string.Network_time_out, Toast.LENGTH_SHORT).show();

                }
            });
        }
    }

    private void okButtonClick(){
        Intent intent = new Intent(this,AddFriendActivity.class);
        this.startActivity(intent);
    }

    /**
     * Linear scan comparing the message's sender account with each account collected so far.
     */
    private boolean isContainUserInSystemMesaage(SystemMessage message,List<String> list){
        for(int i=0;i<list.size();i++){
            String account = list.get(i);
            if(message.getFromAccount().equals(account)){
                return true;
            }
        }
        return false;
    }

}
