/*
 * Screen shown while the user is controlled as a visitor; its end controls route through
 * CustomNotificationManager's end dialog rather than closing directly. It registers itself as that
 * manager's control input listener and closes when told control ended, either at once or one
 * second after the state turns to none. Closing stops the optional AB menu timer, sends the device
 * a stop command and finishes the activity.
 */
package com.ixvenia.rejoapplication;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.ABChatMenuView;
import com.ixvenia.rejoapplication.Interfaces.ControlInputListener;
import com.ixvenia.rejoapplication.Manager.BluetoothControl;
import com.ixvenia.rejoapplication.Manager.CustomNotificationManager;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.NimRejo.CustomNotification.RejoControlState;
import com.ixvenia.rejoapplication.Tools.MainHandler;
import com.ixvenia.rejoapplication.Tools.RejoEnum;

public class ControlH5Activity extends RejoBaseActivity implements View.OnClickListener, ControlInputListener {
    private ImageView endLogo;
    private TextView endTitle;
    private String account;
    private ABChatMenuView menuView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control_h5);
        setAndroidNativeLightStatusBar(true);
        getWindow().setStatusBarColor(Color.WHITE);
        initViews();
        // account is read after initViews, but it is only used by click handlers that run later.
        account = getIntent().getStringExtra("account");
    }

    private void initViews() {
        CustomNavigationBar navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleDefault);
        navigationBar.setTitle(getString(R.string.Visitor));
        // Back does not close the screen; it opens the end dialog like the end icon and title do.
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View sender) {
                endButtonClick();
            }

            @Override
            public void rightButtonClick(View sender) {

            }
        };
        // The AB menu is shown and its timer started only for device type two, so menuView stays
        // null otherwise.
        if (SettingManager.getInstance().deviceType == RejoEnum.DeviceType.DeviceTypeTwo){
            menuView = findViewById(R.id.ab_control_menu);
            menuView.setVisibility(View.VISIBLE);
            menuView.startTimer();
        }
        endLogo = findViewById(R.id.menu_icon3);
        endTitle = findViewById(R.id.menu_title3);
        endLogo.setOnClickListener(this);
        endTitle.setOnClickListener(this);
        // Registering here lets the manager drive showControlInputWithControlState and
        // onEndControl on this screen.
        CustomNotificationManager.getInstance().controlInputListener = this;
    }

    @Override
    public void onClick(View v) {
        endButtonClick();
    }

    private void endButtonClick(){
        CustomNotificationManager.getInstance().showEndDialog(account, false);
    }

    @Override
    public void showControlInputWithControlState(RejoControlState controlState) {
        // Other states are ignored; only ControlStateNone ends the session, after a one-second
        // delay.
        if (controlState == RejoControlState.ControlStateNone){
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ControlH5Activity.this.didEndControl();
                }
            },1000);
        }
    }

    @Override
    public void onEndControl() {
        didEndControl();
    }

    private void didEndControl(){
        // Null check needed because the menu exists only for device type two.
        if (menuView != null){
            menuView.stopTimer();
        }
        BluetoothControl.getInstance().sendStop();
        finish();
    }
}
