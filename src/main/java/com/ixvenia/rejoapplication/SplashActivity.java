/*
 * Acts as the launch screen and decides which screen comes next. First it loads the saved
 * male/female device choice into SettingManager. After three seconds it routes the user by login
 * state. A logged-in user goes to MainActivity, or sees the device-choice layout inside this same
 * activity if no choice is saved yet. A user who is not logged in goes to LoginActivity if they
 * have logged in before, and to the terms page otherwise. After routing, it listens for a local
 * broadcast that brings the device-choice layout back.
 */
package com.ixvenia.rejoapplication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvenia.rejoapplication.Manager.AccountManager;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.Tools.LanguageHelper;
import com.ixvenia.rejoapplication.Tools.MainHandler;

public class SplashActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the delayed routing, because showMainActivity reads HasChooseSexy from
        // SettingManager.
        setupSexyConfig();

        setGoogleNotch();

        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Not when the user left the splash within those 3 seconds.
                if (!isFinishing()) {
                    showMainActivity();
                }
            }
        }, 3000);
    }

    /**
     * From Android P on, lets the window extend into a display cutout on the short edges, then
     * applies full-screen flags.
     */
    private void setGoogleNotch() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        setAndroidNativeLightStatusBar();
    }

    protected void setAndroidNativeLightStatusBar() {
        View decor = this.getWindow().getDecorView();
        // Immersive sticky hides the navigation bar. It shows again briefly on a swipe from the
        // edge and then hides itself.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }





    private void showMainActivity() {
        if (AccountManager.getInstance().isUserLogin(this)) {
            if (SettingManager.HasChooseSexy()) {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
            } else {
                // No new activity is started here. The splash swaps its own content to the choice
                // layout and wires up its buttons.
                setContentView(R.layout.activity_sexy_choose);
                initViews();
            }

        } else {
            if (SettingManager.getInstance().getHasUserLogined()) {
                Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(SplashActivity.this, TermWebViewActivity.class);
                intent.putExtra("webUrl", "https://app-host.example/rejo-api/common/agreement/index.html");
                intent.putExtra("title", getString(R.string.Terms_of_user_about));
                startActivity(intent);
            }

        }

        // Runs on every routing path, so the receiver exists only after the three-second delay has
        // run once.
        addNotifications();
    }

    private void initViews() {

        View maleBtn = findViewById(R.id.male_btn);
        View femaleBtn = findViewById(R.id.female_btn);
        maleBtn.setOnClickListener(this);
        femaleBtn.setOnClickListener(this);

        TextView maleTitleView = findViewById(R.id.male_title);
        TextView femaleTitleView = findViewById(R.id.female_title);
        String currentLang = LanguageHelper.getLanguageLocal(this).toLowerCase();

        // Only an "en" language code gets English labels. Every other language gets the Chinese
        // labels.
        if (currentLang.equals("en")) {
            maleTitleView.setText("Male");
            femaleTitleView.setText("Female");
        } else {
            maleTitleView.setText("男用");
            femaleTitleView.setText("女用");
        }

    }

    private void saveSexyConfig(boolean hasChoosed, boolean isMale) {


        // The same "sexy-config" file and keys are read by setupSexyConfig on the next launch.
        SharedPreferences preferences = this.getSharedPreferences("sexy-config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("hasChooseSexy", hasChoosed);
        editor.putBoolean("isMaleDevice", isMale);
        // 提交修改
        editor.commit();
        // Mirrors the stored values in SettingManager so that they take effect in this session
        // without reading the preferences again.
        SettingManager.setHasChooseSexy(hasChoosed);
        SettingManager.setIsMaleDevice(isMale);
    }

    private void setupSexyConfig() {

        SharedPreferences preferences = this.getSharedPreferences("sexy-config", Context.MODE_PRIVATE);

        boolean hasChosedSexy = preferences.getBoolean("hasChooseSexy", false);
        boolean isMaleDevice = preferences.getBoolean("isMaleDevice", false);

        SettingManager.setHasChooseSexy(hasChosedSexy);
        SettingManager.setIsMaleDevice(isMaleDevice);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.male_btn) {

            saveSexyConfig(true, true);
        } else if (v.getId() == R.id.female_btn) {
            saveSexyConfig(true, false);
        }

        // Reached for either button. Only the male and female buttons are given this listener.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    //添加监听
    LocalBroadcastManager localBroadcastManager;
    BroadcastReceiver broadcastReceiver;

    /**
     * The receiver redraws the device-choice layout whenever another screen sends
     * "kBackSexyNotification" through LocalBroadcastManager.
     */
    private void addNotifications() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter dynamic_filter = new IntentFilter();
        dynamic_filter.addAction("kBackSexyNotification");  //添加动态广播的Action
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("kBackSexyNotification")) {
                    SplashActivity.this.setContentView(R.layout.activity_sexy_choose);
                    SplashActivity.this.initViews();
                }
            }
        };
        localBroadcastManager.registerReceiver(broadcastReceiver, dynamic_filter);
    }

    //删除监听
    private void removeNotifications() {
        // The manager is still null if the activity is destroyed before the delayed routing runs.
        // In that case there is nothing to unregister.
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeNotifications();
    }
}
