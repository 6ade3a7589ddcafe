/*
 * Lists the accounts on the chat SDK's blacklist, grouped under index keys taken from each name's
 * pinyin, and removes an account from the blacklist when it is tapped. Loading reads the blocked
 * ids, fetches their user profiles, drops duplicate accounts, builds groups and sorts them by tag
 * before handing them to the adapter. A successful removal reloads the list and sends a local
 * broadcast so other screens can update their own blacklist state.
 */
package com.ixvenia.rejoapplication;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.promeg.pinyinhelper.Pinyin;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.ResponseCode;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;
import com.ixvenia.rejoapplication.Adapters.BlacklistAdapter;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.IndexesView;
import com.ixvenia.rejoapplication.DataModels.ContactGroup;
import com.ixvenia.rejoapplication.Interfaces.UserInfoSelectListener;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class BlacklistActivity extends RejoBaseActivity implements IndexesView.OnIndexesListener, UserInfoSelectListener {
    private RecyclerView recyclerView;
    private BlacklistAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black_list);
        // The light status bar setting and the white color set the status-bar look for this white
        // screen.
        setAndroidNativeLightStatusBar(true);
        getWindow().setStatusBarColor(Color.WHITE);
        initViews();
        initDatas();
    }

    private void initViews() {
        CustomNavigationBar navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleDefault);
        navigationBar.setTitle(getString(R.string.Contact_black_list));

        final  BlacklistActivity weakSelf = this;
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View sender) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View sender) {

            }
        };
        IndexesView indexesView = findViewById(R.id.indexes_view);
        indexesView.onIndexesListener = this;
        recyclerView = findViewById(R.id.recycle_view);
        mAdapter = new BlacklistAdapter(this);
        mAdapter.selectListener = this;
        recyclerView.setAdapter(mAdapter);
    }

    private void initDatas() {
        // The loading indicator is closed on every path of loadData: the empty case, success and
        // both failure callbacks.
        showLoading(getString(R.string.Please_waitting));
        loadData();
    }

    private void loadData() {
        final List<NimUserInfo> allUserInfos = new ArrayList<>();
        // The blocked ids come back synchronously, and only the profile lookup below is
        // asynchronous.
        List<String> userIds = NIMClient.getService(FriendService.class).getBlackList();
        // With no blocked accounts, an empty group list is pushed so a reload after the last
        // removal clears the screen.
        if (userIds.size() == 0) {
            hideLoading();
            updateGroupItems(allUserInfos);
            return;
        }
        NIMClient.getService(UserService.class).
                fetchUserInfo(userIds).setCallback(new RequestCallback<List<NimUserInfo>>() {
            @Override
            public void onSuccess(List<NimUserInfo> param) {
                BlacklistActivity.this.hideLoading();
                for (int i = 0; i < param.size(); i++){
                    NimUserInfo userInfo = param.get(i);
                    // Duplicate accounts in the response are skipped; the check scans the list so
                    // far, so it is quadratic in the count.
                    if (!isContainUser(userInfo,allUserInfos)){
                        allUserInfos.add(userInfo);
                    }
                }
                updateGroupItems(allUserInfos);
            }

            @Override
            public void onFailed(int code) {
                BlacklistActivity.this.hideLoading();
                Toast.makeText(BlacklistActivity.this, R.string.Network_time_out, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onException(Throwable exception) {
                BlacklistActivity.this.hideLoading();
                Toast.makeText(BlacklistActivity.this, R.string.Network_time_out, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateGroupItems(List<NimUserInfo> userInfos) {
        List<ContactGroup> mDatas = new ArrayList<>();
        for (int i = 0; i < userInfos.size(); i++) {
            NimUserInfo item = userInfos.get(i);
            String name = item.getName();
            // Users with an empty name are left out of every group.
            if (StringUtils.isEmpty(name)) {
                continue;
            }
            // The name is converted with commas between pieces, and the first piece, upper-cased,
            // becomes the group key. A name whose split yields nothing goes under "#".
            String py = Pinyin.toPinyin(name, ",");
            String[] pyArray = StringUtils.split(py, ",");
            String key;
            if (pyArray.length > 0) {
                key = pyArray[0].toUpperCase();
            } else {
                key = "#";
            }
            // Groups are found by linear search on the tag, and users keep their fetch order
            // within a group.
            int index = indexOfGroupByKey(key, mDatas);
            if (index == -1) {
                ContactGroup group = new ContactGroup();
                group.tag = key;
                group.getItems().add(item);
                mDatas.add(group);
            } else {
                ContactGroup group = mDatas.get(index);
                group.getItems().add(item);
            }
        }
        // Groups are ordered by English collation of their tags. Users within a group are not
        // sorted.
        final Collator collator = Collator.getInstance(Locale.ENGLISH);
        Collections.sort(mDatas, new Comparator<ContactGroup>() {
            @Override
            public int compare(ContactGroup lhs, ContactGroup rhs) {
                return collator.getCollationKey(lhs.tag).compareTo(collator.getCollationKey(rhs.tag));
            }
        });
        mAdapter.updateGroupItems(mDatas);
    }

    @Override
    public void didSelectedWithText(String text) {

    }

    private int indexOfGroupByKey(String key, List<ContactGroup> groups) {
        for (int i = 0; i < groups.size(); i++) {
            ContactGroup model = groups.get(i);
            // Exact, case-sensitive match; keys are already upper-cased when built.
            if (model.tag.equals(key)) {
                return i;
            }
        }
        return -1;
    }

    private boolean isContainUser(NimUserInfo userInfo,List<NimUserInfo> userInfos){
        for (int i = 0; i < userInfos.size(); i++){
            NimUserInfo info = userInfos.get(i);
            // Accounts are compared by their account string, not by object identity.
            if (userInfo.getAccount().equals(info.getAccount())){
                return true;
            }
        }
        return false;
    }

    @Override
    public void didSelectedWithUser(NimUserInfo user) {
        final String account = user.getAccount();
        showLoading(getString(R.string.Please_waitting));
        final BlacklistActivity weakSelf = this;
        NIMClient.getService(FriendService.class)
                .removeFromBlackList(account)
                .setCallback(new RequestCallbackWrapper<Void>() {
                    @Override
                    public void onResult(int code, Void result, Throwable exception) {
                        if (code == ResponseCode.RES_SUCCESS) {
                            // Reloading both refreshes the list and closes the loading indicator
                            // that was opened above.
                            loadData();
                            LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(weakSelf);
                            // Receivers learn that the account was taken off the blacklist
                            // (isAddToBlackList false), not added to it.
                            Intent intent = new Intent("kBlacklistNotification");
                            intent.putExtra("isAddToBlackList",false);
                            intent.putExtra("account",account);
                            mgr.sendBroadcast(intent);
                        } else {
                            hideLoading();
                            Toast.makeText(weakSelf, R.string.Setting_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }
}
