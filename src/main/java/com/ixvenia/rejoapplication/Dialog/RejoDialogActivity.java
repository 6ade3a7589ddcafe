/*
 * Shows a dialog-styled activity built from a RejoDialogConfig passed in the launching intent
 * under kConfigName. The title, the message and each button appear only when their config strings
 * are set, and the divider appears only when both buttons do. A button tap finishes the activity.
 * After 200 ms it reports kActionCancel or kActionConfirm to the listener that RejoDialogReceiver
 * holds under the config's tag, then removes that listener. While open, it closes itself when a
 * local "kDialogCloseNotification" broadcast carries an "extra" equal to the config's extra.
 */
package com.ixvenia.rejoapplication.Dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.MainHandler;

import org.apache.commons.lang3.StringUtils;

public class RejoDialogActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String kConfigName = "dialog_config";
    public static final String kActionConfirm = "dialog_confirm";
    public static final String kActionCancel = "dialog_cancel";

    private TextView titleTV;
    private TextView messageTV;
    private TextView cancelBtn;
    private TextView confirmBtn;
    private View vLine;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;
    private String tag;
    private String extra;
    private int btnId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rejo);
        // The window fills the screen width, wraps its content height and is centered.
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER);

        this.initViews();
        this.addNotifications();
    }

    private void initViews() {

        this.titleTV = findViewById(R.id.dialog_title);
        this.messageTV = findViewById(R.id.dialog_message);

        this.cancelBtn = findViewById(R.id.btn_cancel);
        this.confirmBtn = findViewById(R.id.btn_confirm);
        this.vLine = findViewById(R.id.line_view_v);

        this.cancelBtn.setOnClickListener(this);
        this.confirmBtn.setOnClickListener(this);

        this.setupUI();

        // Runs after setupUI, so on male devices the confirm color overrides the layout's default.
        if (SettingManager.IsMaleDevice()) {
            this.confirmBtn.setTextColor(getColor(R.color.male_main_color));
        }
    }

    private void setupUI() {
        Intent intent = this.getIntent();
        RejoDialogConfig config = (RejoDialogConfig) intent.getSerializableExtra(kConfigName);
        // With no config, the views keep their layout defaults and tag and extra stay null. A null
        // extra means no close broadcast can ever match.
        if (config == null) {
            return;
        }

        boolean isTwoBtn = true;
        // The title uses a null check rather than isEmpty, so an empty title string still shows an
        // empty, visible title view.
        if (config.title != null) {
            this.titleTV.setText(config.title);
            this.titleTV.setVisibility(View.VISIBLE);
        } else {
            this.titleTV.setVisibility(View.GONE);
        }

        if (!StringUtils.isEmpty(config.message)) {
            this.messageTV.setText(config.message);
            this.messageTV.setVisibility(View.VISIBLE);
        } else {
            this.messageTV.setVisibility(View.GONE);
        }

        if (!StringUtils.isEmpty(config.cancelTitle)) {
            this.cancelBtn.setText(config.cancelTitle);
            this.cancelBtn.setVisibility(View.VISIBLE);
        } else {
            this.cancelBtn.setVisibility(View.GONE);
            isTwoBtn = false;
        }

        if (!StringUtils.isEmpty(config.confirmTitle)) {
            this.confirmBtn.setText(config.confirmTitle);
            this.confirmBtn.setVisibility(View.VISIBLE);
        } else {
            this.confirmBtn.setVisibility(View.GONE);
            isTwoBtn = false;
        }

        if (isTwoBtn) {
            vLine.setVisibility(View.VISIBLE);
        } else {
            vLine.setVisibility(View.GONE);
        }

        this.tag = config.tag;
        this.extra = config.extra;
    }

    @Override
    public void onClick(View v) {
        // The id is kept in a field because the delayed runnable reads it after finish has already
        // been requested.
        this.btnId = v.getId();
        this.finish();
        // The runnable holds this activity, so btnId and tag are read from the finishing instance
        // 200 ms later.
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                delayTriggerAction();
            }
        }, 200);
    }

    private void delayTriggerAction() {
        // Only the two known button ids dispatch an action. The listener for the tag is removed in
        // every case, so each registration serves one dialog.
        if (this.btnId == R.id.btn_cancel) {
            RejoDialogReceiver.getInstance().didTriggerAction(kActionCancel, this.tag);
        } else if (this.btnId == R.id.btn_confirm){
            RejoDialogReceiver.getInstance().didTriggerAction(kActionConfirm, this.tag);
        }
        RejoDialogReceiver.getInstance().removeInterfaceByTag(tag);
        this.removeNotifications();
    }

    @Override
    protected void onDestroy() {
        this.removeNotifications();
        super.onDestroy();
    }

    private void addNotifications() {

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter("kDialogCloseNotification");

        intentFilter.addAction("kDialogCloseNotification");

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // This local shadows the field, so the comparison below names the field explicitly
                // as RejoDialogActivity.this.extra.
                String extra = intent.getStringExtra("extra");

                if (action.equals("kDialogCloseNotification")) {
                    // The match is null-safe. A broadcast without "extra", or a dialog whose
                    // config had no extra, never closes.
                    if (RejoDialogActivity.this.extra != null && RejoDialogActivity.this.extra.equals(extra)) {
                        RejoDialogActivity.this.finish();
                    }
                }
            }
        };

        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    private void removeNotifications() {
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
        }
    }
}
