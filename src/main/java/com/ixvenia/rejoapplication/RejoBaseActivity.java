/*
 * Shared setup that every screen inherits by extending this activity. onCreate applies the stored
 * language before the window is built. It then sets up the status bar, the keep-screen-on flag and
 * a listener for the in-process disconnect broadcast, which onDestroy removes again. Subclasses
 * override bleDidDisconnected to react to a lost device and call the loading, message and keyboard
 * helpers from their own code. They may re-style the status bar after super.onCreate, because
 * these defaults are applied first.
 */
package com.ixvenia.rejoapplication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvenia.rejoapplication.Dialog.AlertDialog;
import com.ixvenia.rejoapplication.Tools.LanguageHelper;
import com.ixvenia.rejoapplication.Tools.ModelPlayer;
import com.ixvenia.rejoapplication.Tools.MusicPlayerManager;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

/**
 * Base of the app's screens: the stored language and keep-screen-on setting, a transparent status
 * bar over a full-screen layout (the navigation bars draw their own status-bar spacer), the
 * loading dialog and short messages, the soft keyboard, and the Bluetooth-disconnect hook.
 */
public class RejoBaseActivity extends AppCompatActivity {

    /**
     * Created on the first showLoading and reused by later calls; hideLoading closes it and sets
     * it back to null.
     */
    private LoadingDialog loadDialog;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver bleReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 语言要在界面创建前设置
        LanguageHelper.changeAppLanguage(getApplicationContext());
        // Applied to both the application context and this activity, so strings read through
        // either one come out in the same language.
        LanguageHelper.changeAppLanguage(this);
        super.onCreate(savedInstanceState);

        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // Light icons by default; screens with a white bar call
        // setAndroidNativeLightStatusBar(true) after super.onCreate to switch to dark icons.
        setAndroidNativeLightStatusBar(false);
        setNavbarColor(Color.WHITE);
        applyScreenKeepOn();
        addBleNotification();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The setting may have changed on another screen.
        applyScreenKeepOn();
    }

    @Override
    protected void onDestroy() {
        // Unregistering keeps the app-wide local broadcast manager from holding on to this
        // finished activity through the receiver.
        if (localBroadcastManager != null && bleReceiver != null) {
            localBroadcastManager.unregisterReceiver(bleReceiver);
            bleReceiver = null;
        }
        // Closes any loading dialog still open so it does not outlive the activity's window.
        hideLoading();
        super.onDestroy();
    }

    /**
     * dark: dark status-bar icons, for light backgrounds.
     */
    protected void setAndroidNativeLightStatusBar(boolean dark) {
        View decor = getWindow().getDecorView();
        // The whole flag set is replaced, not merged. Layout-fullscreen lets content draw under
        // the status bar, layout-stable keeps the insets unchanged, and any other system UI flags
        // set earlier are dropped.
        int ui = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (dark) {
            ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(ui);
    }

    public void setNavbarColor(int color) {
        getWindow().setNavigationBarColor(color);
    }

    // 屏幕常亮设置 (setting/screen_keep_on)
    private void applyScreenKeepOn() {
        SharedPreferences preferences = getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Defaults to off when the setting was never saved. The flag is then cleared explicitly,
        // so switching the setting off takes effect on the next resume.
        if (preferences.getBoolean("screen_keep_on", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void addBleNotification() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        bleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                bleDidDisconnected();
            }
        };
        // Only broadcasts sent through LocalBroadcastManager in this process with this exact
        // action arrive; the intent's extras are ignored.
        localBroadcastManager.registerReceiver(bleReceiver, new IntentFilter("kBleDisconnectedNotification"));
    }

    /**
     * Called when the device connection is lost (kBleDisconnectedNotification).
     */
    protected void bleDidDisconnected() {
    }

    //-----loading-----
    public void showLoading(String text) {
        if (loadDialog == null) {
            loadDialog = new LoadingDialog(this);
            loadDialog.setInterceptBack(false);
        }
        // A second call while the dialog is open only changes its text.
        loadDialog.setLoadingText(text);
        loadDialog.show();
    }

    /**
     * Safe when nothing is showing.
     */
    public void hideLoading() {
        if (loadDialog != null) {
            loadDialog.close();
            loadDialog = null;
        }
    }

    public LoadingDialog getLoadDialog() {
        return loadDialog;
    }

    public void setInterceptBack(boolean intercept) {
        // Has no effect when no dialog exists, and a dialog created later starts again with back
        // interception off.
        if (loadDialog != null) {
            loadDialog.setInterceptBack(intercept);
        }
    }

    public void showSuccessWithText(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the same short toast as showSuccessWithText; the two differ only in name.
     */
    public void showFailedWithText(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showDialogWithText(String text) {
        // A dialog cannot be shown on the window of an activity that is finishing, so the message
        // is dropped in that case.
        if (isFinishing()) {
            return;
        }
        AlertDialog dialog = new AlertDialog(this);
        dialog.show();
        dialog.setTitle("");
        dialog.setCancelText("");
        dialog.setConfirmText(getString(R.string.ok));
        dialog.setMessage(text);
    }

    //-----soft input-----
    public void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view == null) {
            // Without a focused view, the decor view still supplies this window's token so the
            // keyboard can be hidden.
            view = getWindow().getDecorView();
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showSoftInputFromWindow(EditText editText) {
        // requestFocus fails on a view that is not focusable, and showSoftInput only works for the
        // focused view, so focus is forced first.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    /**
     * Stops the app's music player and any playing model before a screen takes over the device.
     */
    public void stopMusicAndModel() {
        // A paused song counts too: a current song with nothing playing is still released.
        if (MusicPlayerManager.getInstance().getCurrentPlayingSong() != null || MusicPlayerManager.getInstance().getIsPlaying()) {
            MusicPlayerManager.getInstance().releaseAndStop();
        }
        // Likewise, a loaded model is stopped even when it is not playing.
        if (ModelPlayer.getInstance().getModelInfo() != null || ModelPlayer.getInstance().isPlaying()) {
            ModelPlayer.getInstance().stop();
        }
    }
}
