/*
 * Menu shown as a full-width, centred activity with four icons: open the timing screen, share,
 * switch Bluetooth on or off, and either close the current device or go to adding one. Icon states
 * come from the adapter's enabled flag and from whether BluetoothControl holds current device
 * info. A receiver registered in onCreate and unregistered in onDestroy follows adapter state
 * changes: while the adapter is turning on or off, isProcessing makes clicks be ignored, and when
 * it settles the icons are refreshed and the flag cleared. Turning Bluetooth off, from this menu
 * or from outside, also closes the current device.
 */
package com.ixvenia.rejoapplication.Dialog;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.AddDeviceActivity;
import com.ixvenia.rejoapplication.Interfaces.MenuSelectedListener;
import com.ixvenia.rejoapplication.Manager.BluetoothControl;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.TimingActivity;

public class HomeDialogMenu extends AppCompatActivity implements View.OnClickListener {
    private ImageView timingIV;
    private ImageView shareIV;
    private ImageView blueOnOffIV;
    private ImageView deviceOnOffIV;
    private TextView deviceOnOffTV;

    private static final int BLUETOOTH_REQ_CODE = 1234;
    private final int kPlayNow_RequestCode = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_home_menu);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER);
        initViews();
        registerReceiver(mReceiver, makeFilter());
    }

    private void initViews() {
        //ui
        timingIV = findViewById(R.id.dialog_menu_icon1);
        shareIV = findViewById(R.id.dialog_menu_icon2);
        blueOnOffIV = findViewById(R.id.dialog_menu_icon3);
        deviceOnOffIV = findViewById(R.id.dialog_menu_icon4);
        deviceOnOffTV = findViewById(R.id.dialog_menu_title4);
        updateBlueUI();
        updateDeivceUI();

        //listener
        timingIV.setOnClickListener(this);
        shareIV.setOnClickListener(this);
        blueOnOffIV.setOnClickListener(this);
        deviceOnOffIV.setOnClickListener(this);
    }

    /**
     * Also runs on each settled state broadcast, which is where isProcessing is cleared; when the
     * adapter is off, the current device is closed too and the device icon redrawn to match.
     */
    private void updateBlueUI() {
        isProcessing = false;
        if (isBluetoothEnable()) {
            blueOnOffIV.setImageResource(R.mipmap.menu_blue_h);
        } else {
            blueOnOffIV.setImageResource(R.mipmap.menu_blue);
            closeDevice();
            updateDeivceUI();
        }
    }

    private void updateDeivceUI() {
        if (isDeviceOpen()) {
            deviceOnOffIV.setImageResource(R.mipmap.menu_off_h);
            deviceOnOffTV.setText(R.string.close_device);
        } else {
            deviceOnOffIV.setImageResource(R.mipmap.menu_off);
            deviceOnOffTV.setText(R.string.open_device);
        }
    }

    /**
     * Returns false when the service or adapter is missing, so a phone without Bluetooth shows the
     * off icon.
     */
    private boolean isBluetoothEnable() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null) {
                return bluetoothAdapter.isEnabled();
            }
        }
        return false;
    }

    private boolean isDeviceOpen() {
        // A device counts as open exactly when BluetoothControl holds current device info;
        // closeDevice clears it.
        return BluetoothControl.getInstance().getCurrentDeviceInfo() != null;
    }


    /**
     * Set while the adapter is between states and cleared by updateBlueUI, so taps during a switch
     * are dropped instead of starting another one.
     */
    private boolean isProcessing = false;

    @Override
    public void onClick(View v) {
        if (isProcessing) return;
        // The timing icon is not part of the chain below; its id matches none of the other icons,
        // so no second branch runs.
        if (v.getId() == timingIV.getId()) {
            this.finish();
            Intent intent = new Intent(this, TimingActivity.class);
            startActivity(intent);

        }
        if (v.getId() == shareIV.getId()) {
            // Sharing is handled elsewhere: a local broadcast with action kShareNotification goes
            // to receivers inside this app, and the menu closes.
            Intent intent = new Intent("kShareNotification");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            this.finish();
        } else if (v.getId() == blueOnOffIV.getId()) {
            if (isBluetoothEnable()) {
                // Enabled: closes the device and disables the adapter directly. Disabled: asks the
                // system to show its prompt to enable it. In both cases the icon changes when the
                // state broadcast arrives, not here.
                shutdownBlue();
            } else {
                Intent intent123 = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent123, BLUETOOTH_REQ_CODE);
            }
        } else if (v.getId() == deviceOnOffIV.getId()) {
            if (isDeviceOpen()) {
                // Sends the close command and clears the device info, then redraws so the icon
                // shows the closed state.
                closeDevice();
                updateDeivceUI();
            } else {
                // With no device open, the menu closes and the add-device screen is started.
                this.finish();
                Intent intent = new Intent(this, AddDeviceActivity.class);
                startActivityForResult(intent, kPlayNow_RequestCode);
            }
        }
    }

    /**
     * Does nothing when no device is set, so it can be called repeatedly; the close command is
     * sent while the device info is still set, and the info is cleared afterwards.
     */
    private void closeDevice() {
        if (BluetoothControl.getInstance().getCurrentDeviceInfo() != null) {
            BluetoothControl.getInstance().sendCloseDevice();
            BluetoothControl.getInstance().setCurrentDeviceInfo(null);
        }
    }

    private void shutdownBlue() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            closeDevice();
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            // Reached only after isBluetoothEnable() found an adapter; the change completes later
            // and is reported as state broadcasts to mReceiver.
            bluetoothAdapter.disable();
        }
    }

    /// observer bluetooth
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(mReceiver);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing state extra reads as 0, which matches no case and is ignored.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            ALog.d("onReceive---------STATE_OFF");
                            updateBlueUI();
                            break;
                        case BluetoothAdapter.STATE_ON:
                            ALog.d("onReceive---------STATE_ON");
                            updateBlueUI();
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            ALog.d("onReceive---------STATE_TURNING_ON");
                            isProcessing = true;
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            ALog.d("onReceive---------STATE_TURNING_OFF");
                            isProcessing = true;
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    };

    // Intent filter for Bluetooth adapter state changes
    private static IntentFilter makeFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    ///--------- listener
    public MenuSelectedListener menuSelectedListener;
}
