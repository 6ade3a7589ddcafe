/*
 * Full-width, centred activity shown while an alarm plays: it shows the name passed in the "name"
 * extra and a running duration pushed by RejoAlramManager through updateTime. On creation it
 * registers itself as the manager's play listener, and on destroy it clears that slot only if it
 * still holds this activity, so a newer listener is left in place. The confirm button resets the
 * alarm through the manager and closes the screen. Once overlay permission is granted through
 * onActivityResult, it asks the manager for its mini button and closes.
 */
package com.ixvenia.rejoapplication.Dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.Manager.RejoAlramManager;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.TimeUtil;

public class AlramDialogActivity  extends AppCompatActivity implements RejoAlramManager.AlramPlayListener{
    private TextView durationTextView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_alram);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER);
        initViews();
    }
    private void initViews() {
        //ui
        TextView confirmBtn = findViewById(R.id.btn_agreed);
        durationTextView = findViewById(R.id.dialog_duration);

        //event
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        //listener
        RejoAlramManager.getInstance().alramPlayListener = this;

        //get data
        String name = getIntent().getStringExtra("name");
        String fromStr = getResources().getString(R.string.Alram_by);
        TextView nameTV = findViewById(R.id.dialog_name);
        nameTV.setText(name);
    }
    private void back() {
        RejoAlramManager.getInstance().resetAlram();
        finish();
    }
    private void minimizeBtnClick() {
        RejoAlramManager.getInstance().showMiniButton();
        finish();
    }
    /**
     * On Android 6.0 (API 23) and later without overlay permission, opens the system overlay
     * settings page for this package under request code 100 and returns false; below API 23, or
     * with permission already held, it returns true.
     */
    private boolean requestWindowPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getApplicationContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 100);
                return false;
            } else {
                return true;
            }
        }
        return true;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (100 == requestCode) {
            if (resultCode == RESULT_OK) {
                //用户同意申请悬浮窗权限
                if(requestWindowPermission()){
                    RejoAlramManager.getInstance().showMiniButton();
                }
                finish();
            } else {
                //用户拒绝申请悬浮窗权限
            }
        }

    }
     @Override
    protected void onDestroy() {
        if (RejoAlramManager.getInstance().alramPlayListener == this) {
            RejoAlramManager.getInstance().alramPlayListener = null;
        }
        super.onDestroy();
    }

    @Override
    public void updateTime(int duration) {
        String text = TimeUtil.timeStringByDuration(duration);
        durationTextView.setText(text);
        ALog.d("alram type",text);
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Skips the superclass key-up handling and reports every key-up as not handled.
        return false;
    }
}
