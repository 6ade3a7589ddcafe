/*
 * Shows the settings list for one friend, whose account arrives in the "account" extra. The views
 * and the adapter are created first, and the account is then handed to the adapter, which builds
 * the rows; that order matters because initData uses the adapter that initViews creates.
 */
package com.ixvenia.rejoapplication;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.Adapters.FriendSettingAdapter;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;

public class FriendSettingActivity extends RejoBaseActivity {


    /**
     * Public request code a caller can use when starting this screen for a result.
     */
    public static final int kFriendSetting_Request_code = 10001;

    private String account;

    private RecyclerView recyclerView;
    private FriendSettingAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_setting);
        setAndroidNativeLightStatusBar(true);
        getWindow().setStatusBarColor(Color.WHITE);
        initViews();
        initData();
    }

    private void initViews() {
        CustomNavigationBar navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleDefault);
        navigationBar.setTitle(getString(R.string.Friend_setting));
        final FriendSettingActivity weakSelf = this;
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View view) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View view) {

            }
        };

        recyclerView = findViewById(R.id.recycle_view);
        // The adapter is created here, so initViews must run before initData or updateAccount
        // would hit a null adapter.
        mAdapter = new FriendSettingAdapter(this);
        recyclerView.setAdapter(mAdapter);
    }


    private void initData() {
        // A missing extra yields null, which is passed to the adapter as is.
        account = getIntent().getStringExtra("account");
        mAdapter.updateAccount(account);
    }
}
