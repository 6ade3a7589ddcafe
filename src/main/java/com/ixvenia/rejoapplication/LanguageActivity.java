/*
 * Lets the user choose between Chinese and English, with the current app locale preselected. On
 * confirm, the chosen locale is stored through LanguageHelper and the stored gender choice is
 * cleared in both preferences and SettingManager. The app is then restarted from the splash screen
 * in a fresh task, so every screen is rebuilt in the new language.
 */
package com.ixvenia.rejoapplication;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.Adapters.ItemSelectionAdapter;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.Tools.LanguageHelper;

import java.util.ArrayList;
import java.util.List;

public class LanguageActivity extends RejoBaseActivity {

    private RecyclerView recyclerView;
    private ItemSelectionAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        setAndroidNativeLightStatusBar(true);
        getWindow().setStatusBarColor(Color.WHITE);
        initViews();
    }

    private void initViews() {
        CustomNavigationBar navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setTitle(getResources().getString(R.string.Language));
        navigationBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleDefault);
        // The right bar item acts as the confirm button and leads to okButtonClick.
        navigationBar.setRightItemText(getResources().getText(R.string.ok).toString());

        final LanguageActivity weakSelf = this;
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View view) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View view) {
                weakSelf.okButtonClick();
            }
        };

        // The order of these titles fixes the meaning of the selected index: 0 is Chinese and 1 is
        // English.
        List<String> titleList = new ArrayList<>();
        titleList.add("中文");
        titleList.add("English");
        List<String> selectedItems = new ArrayList<>();
        // Any language other than "zh", checked case-insensitively, preselects English.
        if (LanguageHelper.getCurentLocal(this).getLanguage().toLowerCase().equals("zh")) {
            selectedItems.add("中文");
        } else {
            selectedItems.add("English");
        }

        recyclerView = findViewById(R.id.recycle_view);
        mAdapter = new ItemSelectionAdapter(this);
        // The selected item is matched by title text, so it must equal one of the titles above
        // exactly.
        mAdapter.updateList(titleList, selectedItems, false);
        recyclerView.setAdapter(mAdapter);

    }

    private void okButtonClick() {
        List<?> indexes = mAdapter.getSelectedIndexes();

        // The adapter's selected indexes come back as strings, so the first one is cast and
        // parsed; only that first entry is read.
        int selectedIndex = Integer.parseInt((String) indexes.get(0));
        // Index 0, the first title, picks "zh_CN"; any other index picks "en".
        if (selectedIndex == 0) {
            LanguageHelper.setLanguageLocal(this, "zh_CN");
        } else {
            LanguageHelper.setLanguageLocal(this, "en");
        }

        // Resets the stored gender choice to unchosen, with the male flag false.
        saveSexyConfig(false, false);

        // Clearing the task and starting the splash screen rebuilds all screens under the new
        // locale.
        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Stores both flags in the "sexy-config" preferences and mirrors them into SettingManager, so
     * stored and in-memory values match.
     */
    private void saveSexyConfig(boolean isChooseSexy, boolean isMale) {
        SharedPreferences settings = getSharedPreferences("sexy-config", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("hasChooseSexy", isChooseSexy);
        editor.putBoolean("isMaleDevice", isMale);
        // commit writes synchronously, so the values are on disk before the restart that follows.
        editor.commit();

        SettingManager.setHasChooseSexy(isChooseSexy);
        SettingManager.setIsMaleDevice(isMale);
    }
}
