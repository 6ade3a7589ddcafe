/*
 * Builds the settings list and turns row taps into actions. The adapter is chosen once from the
 * device type and reports taps to didSelectedAtIndex. That method maps the male list's positions
 * onto the shared row numbers before opening a screen. Cancelling the account runs a chain: a
 * confirmation dialog activity, then a tag-matched reply through RejoDialogReceiver, then the
 * server request, and on success a local sign-out that restarts the app at the splash screen.
 */
package com.ixvenia.rejoapplication;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.Adapters.MaleSettingAdapter;
import com.ixvenia.rejoapplication.Adapters.SettingAdapter;
import com.ixvenia.rejoapplication.Apis.ApiUser;
import com.ixvenia.rejoapplication.Apis.ResponseData;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.DataModels.UserInfo;
import com.ixvenia.rejoapplication.Dialog.RejoDialogActivity;
import com.ixvenia.rejoapplication.Dialog.RejoDialogConfig;
import com.ixvenia.rejoapplication.Dialog.RejoDialogReceiver;
import com.ixvenia.rejoapplication.Interfaces.CellSelectedListener;
import com.ixvenia.rejoapplication.Interfaces.HttpRequestListener;
import com.ixvenia.rejoapplication.Manager.AccountManager;
import com.ixvenia.rejoapplication.Manager.CustomNotificationManager;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings, opened from the Me tab. The rows come from MaleSettingAdapter on male devices and from
 * SettingAdapter otherwise; the switches and the footer act inside the adapters, the other rows
 * open their screens here. The Log_out row cancels the account on the server, then signs out.
 */
public class SettingActivity extends RejoBaseActivity implements CellSelectedListener {

    /**
     * Set in initViews and read by didSelectedAtIndex to shift the male list's positions.
     */
    private boolean isMaleDevice;
    /**
     * Created on the first account cancellation and reused for later attempts.
     */
    private ApiUser apiUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Replaces the base class's light icons and transparent bar with dark icons on white, to
        // suit this screen's white navigation bar.
        setAndroidNativeLightStatusBar(true);
        getWindow().setStatusBarColor(Color.WHITE);
        initViews();
    }

    private void initViews() {
        CustomNavigationBar navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setTitle(getString(R.string.menu_setting));
        SettingActivity weakSelf = this;
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View sender) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View sender) {

            }
        };

        RecyclerView recyclerView = findViewById(R.id.recycle_view);
        isMaleDevice = SettingManager.getInstance().IsMaleDevice();
        // Both adapters report taps through cellSelectedListener, so row handling stays in one
        // place.
        if (isMaleDevice) {
            MaleSettingAdapter adapter = new MaleSettingAdapter(this);
            adapter.cellSelectedListener = this;
            recyclerView.setAdapter(adapter);
        } else {
            SettingAdapter adapter = new SettingAdapter(this);
            adapter.cellSelectedListener = this;
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * The male list has the speech switch at row 2, so its later rows sit one lower.
     */
    @Override
    public void didSelectedAtIndex(int position) {
        // Example: on a male device, position 3 gives row 2 and opens the language screen, and
        // position 6 gives row 5, the account cancellation. On other devices the position is used
        // as the row.
        int row = isMaleDevice && position >= 2 ? position - 1 : position;
        // The speech switch row opens nothing from here.
        if (isMaleDevice && position == 2) {
            return;
        }
        // Row 1 and any row past 5 fall through with no action.
        if (row == 0) {
            startActivity(new Intent(this, MendPasswordActivity.class));
        } else if (row == 2) {
            startActivity(new Intent(this, LanguageActivity.class));
        } else if (row == 3) {
            startActivity(new Intent(this, BlacklistActivity.class));
        } else if (row == 4) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (row == 5) {
            willVanishAccount();
        }
    }

    private void willVanishAccount() {
        final String tag = "vanishAccountTag";
        RejoDialogConfig config = new RejoDialogConfig();
        config.tag = tag;
        config.extra = "";
        config.message = getString(R.string.Are_you_sure_you_want_to_vanish_account);
        config.cancelTitle = getString(R.string.cancel);
        config.confirmTitle = getString(R.string.ok);

        Intent intent = new Intent(this, RejoDialogActivity.class);
        intent.putExtra("dialog_config", config);
        // The dialog runs in its own activity, so its answer comes back asynchronously through
        // RejoDialogReceiver, matched by the same tag.
        startActivity(intent);

        RejoDialogReceiver.getInstance().addInterface(new RejoDialogReceiver.RejoDialogListener() {
            @Override
            public void didTriggerAction(String action) {
                // Cancel or any other action leaves the account untouched.
                if ("dialog_confirm".equals(action)) {
                    vanishAccount();
                }
            }
        }, tag);
    }

    private void vanishAccount() {
        UserInfo user = AccountManager.getInstance().getUserInfo(this);
        Map<String, String> params = new HashMap<>();
        // A missing user or token sends an empty token rather than stopping before the request.
        params.put("token", user != null && user.token != null ? user.token : "");
        if (apiUser == null) {
            apiUser = new ApiUser(this);
        }
        showLoading(getString(R.string.Please_waitting));
        SettingActivity weakSelf = this;
        apiUser.vanishAccount(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData data) {
                // The loading dialog is closed before the result is checked, so it goes away on
                // every outcome.
                weakSelf.hideLoading();
                // A null response is shown to the user as a network time-out.
                if (data == null) {
                    Toast.makeText(weakSelf, R.string.Network_time_out, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (data.code != ResponseData.successCode) {
                    // A failed request without a server message ends silently.
                    if (data.message != null) {
                        Toast.makeText(weakSelf, data.message, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                // Only a success code reaches the local sign-out; on failure the user stays signed
                // in.
                weakSelf.signOut();
            }
        }, null);
    }

    private void signOut() {
        // The chat SDK session ends first, then the stored account and the notification state are
        // cleared.
        NIMClient.getService(AuthService.class).logout();
        AccountManager.getInstance().signOut(this);
        CustomNotificationManager.getInstance().reset();

        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
        // Starting from the application context needs NEW_TASK. CLEAR_TASK removes every activity
        // of the old task, this one included, so back cannot return to the signed-out screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
