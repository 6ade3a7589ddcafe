/*
 * Shows an About screen with three fixed rows and acts on each tap by the row's position.
 * initViews fills the adapter and registers this activity as its selection listener, so
 * didSelectedAtIndex receives the tapped index. Indices 0 and 1 open WebViewActivity on a policy
 * page, and index 2 starts an update check.
 */
package com.ixvenia.rejoapplication;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.Adapters.AboutAdapter;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.Interfaces.CellSelectedListener;
import com.ixvenia.rejoapplication.Tools.AppUpdateUtil;

import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends RejoBaseActivity implements CellSelectedListener {

    private RecyclerView recyclerView;
    private AboutAdapter mAdapter;
    private AppUpdateUtil appUpdateUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Light status bar icons are requested so they stay readable on the white status bar set
        // on the next line.
        setAndroidNativeLightStatusBar(true);
        getWindow().setStatusBarColor(Color.WHITE);
        initViews();
    }

    private void initViews() {
        final AboutActivity weakSelf = this;
        CustomNavigationBar navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setTitle(this.getResources().getString(R.string.About));
        navigationBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleDefault);
        // The left bar button closes the screen and the right one routes to okButtonClick.
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View navigationBar) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View navigationBar) {
                weakSelf.okButtonClick();
            }
        };
        // The order of these three strings fixes the indices handled in didSelectedAtIndex: 0 is
        // the privacy policy, 1 the terms of use and 2 the update check.
        List<String> items = new ArrayList<>();
        items.add(this.getString(R.string.Privacy_Policy_about));
        items.add(this.getString(R.string.Terms_of_user_about));
        items.add(this.getString(R.string.Check_update));
        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        mAdapter = new AboutAdapter(this);
        mAdapter.updateItems(items);
        mAdapter.cellSelectedListener = this;
        recyclerView.setAdapter(mAdapter);
    }

    private void okButtonClick() {

    }

    @Override
    public void didSelectedAtIndex(int index) {
        if (index == 0) {
            //隐私政策
            Intent intent = new Intent(this, WebViewActivity.class);
            // The page address and the screen title travel as the "webUrl" and "title" extras.
            intent.putExtra("webUrl", "https://app-service.example/rejo-api/common/privacy/index.html");
            intent.putExtra("title", getString(R.string.Privacy_Policy_about));
            startActivity(intent);
        } else if (index == 1) {
            //用户协议
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("webUrl", "https://app-service.example/rejo-api/common/agreement2/index.html");
            intent.putExtra("title", getString(R.string.Terms_of_user_about));
            startActivity(intent);
        } else if (index == 2) {
            // The update helper is created only on the first tap of row 2; later taps find it
            // non-null and start no new check while this activity lives.
            if (appUpdateUtil == null) {
                // 检查更新
                appUpdateUtil = new AppUpdateUtil(this);
                //腾讯检查更新
                appUpdateUtil.tencentUpdateCheck();
            }
        }
    }
}
