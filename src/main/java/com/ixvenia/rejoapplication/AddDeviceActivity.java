/*
 * Lets the user pick a Bluetooth device for the app and remembers the choice. Start-up checks
 * location permission, then Bluetooth permission, then runs initBT, which registers this activity
 * as the listener of the shared BluetoothControl instance, starts scanning and closes any device
 * remembered from an earlier session. Scan results reach the adapter through updateSearchDevices.
 * A tap goes through didSelectedAtIndex, which either connects first (BLE names) or saves at once,
 * and both paths end in didConnectedAtIndex, which writes both preference files, broadcasts a
 * notification and finishes with RESULT_OK. A separate pair of chained requests fills the
 * adapter's user-count title.
 */
package com.ixvenia.rejoapplication;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.PermissionUtils;
import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.Adapters.AddDeviceAdapter;
import com.ixvenia.rejoapplication.Apis.ApiCommon;
import com.ixvenia.rejoapplication.Apis.ResponseData;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.DataModels.BTDeviceInfo;
import com.ixvenia.rejoapplication.Dialog.AlertDialog;
import com.ixvenia.rejoapplication.Interfaces.CellSelectedListener;
import com.ixvenia.rejoapplication.Interfaces.HttpRequestListener;
import com.ixvenia.rejoapplication.Interfaces.OnBTListener;
import com.ixvenia.rejoapplication.Manager.BluetoothControl;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.Tools.AndroidVersion;
import com.ixvenia.rejoapplication.Tools.CommonUtil;
import com.ixvenia.rejoapplication.Tools.PermissionRecord;

import java.util.List;

import org.json.JSONObject;

public class AddDeviceActivity extends RejoBaseActivity implements CellSelectedListener, OnBTListener, AddDeviceAdapter.AddDeviceListener {

    /**
     * Request code shared by the Bluetooth permission request and the check in
     * onRequestPermissionsResult; results with other codes are ignored there.
     */
    private static final int ENABLE_BLUETOOTH_REQ = 1000;

    private RecyclerView mRecyclerView;
    private AddDeviceAdapter mAdapter;//列表显示控制器
    /**
     * Index of the tapped row in the adapter's device list, or -1 while none is chosen;
     * connectedDeviceWithState relies on -1 to skip the failure toast.
     */
    private int selectedIndex = -1;

    /**
     * Read once in initViews and unboxed there, so SettingManager must return a non-null value.
     */
    private Boolean isMaleDevice;
    /**
     * Count from the first user-count request, kept so that the second response can add its own
     * count to it.
     */
    private int allUserCount;
    private ApiCommon apiCommon;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_device);

        stopMusicAndModel();
        //界面初始化
        initViews();
        //获取用户总数
        getUserCount();
        //检查权限
        checkPermisson();
    }

    private void initViews() {
        isMaleDevice = SettingManager.IsMaleDevice();
        final AddDeviceActivity weakSelf = this;
        CustomNavigationBar navigationBar = (CustomNavigationBar) findViewById(R.id.navi_bar);
        navigationBar.setHiddenBarLine(true);
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View navigationBar) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View navigationBar) {

            }
        };

        mRecyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        mAdapter = new AddDeviceAdapter();
        mAdapter.setCellSelectedListener(this);
        mAdapter.addDeviceListener = this;
        mRecyclerView.setAdapter(mAdapter);
        // The title starts at "0" and stays there if either count request fails or its JSON lacks
        // "allUserCount".
        mAdapter.setCountTitle("0");

        // Male-device mode changes only the background colour and the bar style; the list itself
        // is unaffected.
        if (isMaleDevice) {
            findViewById(R.id.main_view).setBackgroundColor(getColor(R.color.male_back_color));
            navigationBar.updateUIForMale();
        }
    }

    private void checkPermisson() {
        // Location is checked first because Bluetooth setup is reached only from its granted
        // paths: directly here, or from the runtime request callback below.
        boolean isGranted = PermissionUtils.isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
        if (isGranted) {
            //有权限已授权
            checkBluetoothPermission();
            return;
        }

        // PermissionRecord holds permissions the user refused before, added in onDenied below;
        // once recorded, no runtime prompt is shown again, and the dialog's cancel button opens
        // the app settings page while its confirm handler does nothing.
        boolean isRefuseAll = PermissionRecord.isContainAllPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (isRefuseAll) {
            final AddDeviceActivity weakSelf = this;
            AlertDialog alert = new AlertDialog(AddDeviceActivity.this);
            alert.show();
            alert.setMessage(getString(R.string.Location_permission));

            alert.listener = new AlertDialog.AlertDialogListener() {
                @Override
                public void confirmBtnClicked() {
                }

                @Override
                public void cancelBtnClicked() {
                    //跳到应用设置页面
                    CommonUtil.toSelfSetting(weakSelf);
                }
            };

        } else {
            //无权限，动态请求授权
            final AddDeviceActivity weakSelf = this;
            // The callback runs once the user answers; checkBluetoothPermission is reached only
            // when at least one permission in the location group was granted.
            PermissionUtils.permission("LOCATION")
                    .callback(new PermissionUtils.FullCallback() {
                        @Override
                        public void onGranted(List<String> permissionsGranted) {
                            if (permissionsGranted.size() > 0) {
                                // 同意后再去校验蓝牙权限
                                checkBluetoothPermission();
                            }
                        }

                        @Override
                        public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                            //记录已经拒绝的权限
                            PermissionRecord.add(weakSelf, Manifest.permission.ACCESS_FINE_LOCATION);
                        }
                    }).request();
        }
    }

    /**
     * 检查蓝牙权限：未授权时请求 BLUETOOTH、BLUETOOTH_SCAN 和 BLUETOOTH_CONNECT 权限，已授权则初始化蓝牙
     */
    @TargetApi(Build.VERSION_CODES.S)
    private void checkBluetoothPermission() {
        // Only BLUETOOTH_CONNECT is tested, yet all three permissions are requested together; the
        // answer comes back in onRequestPermissionsResult under ENABLE_BLUETOOTH_REQ.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
            ActivityCompat.requestPermissions(this, permissions, ENABLE_BLUETOOTH_REQ);
            return;
        }
        //初始化蓝牙
        initBT();
    }

    /**
     * 权限申请回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        ALog.d("vince", "permission22");
        for (String s : permissions) {
            ALog.d("vince", "permissions" + s);
        }

        if (ENABLE_BLUETOOTH_REQ == requestCode) {
            // Scanning starts from here only when verifyPermissions accepts the results; a refusal
            // leaves the screen without a scan.
            if (verifyPermissions(grantResults)) {
                //初始化蓝牙
                initBT();
            }
        }
    }

    private boolean verifyPermissions(int[] grantResults) {
        // From Android 12 every entry must be granted, so one denied permission out of three gives
        // false; on older versions the results are not inspected and true is returned.
        if (AndroidVersion.isAndroid12()) {
            for (int permissionResult : grantResults) {
                ALog.d("vince", "grantResults" + permissionResult);
                if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK results reach BluetoothControl; other results are dropped here.
        if (resultCode == RESULT_OK) {
            BluetoothControl.getInstance().receiveActivityResult(this, requestCode, resultCode, data);
        }
    }

    private void initBT() {
        // Listener and scan are set up before the enabled check, so the scan is started even when
        // Bluetooth is off, and only the cleanup of the remembered device is skipped.
        BluetoothControl.getInstance().addBTListener(this);
        BluetoothControl.getInstance().startScan(this);
        if (!BluetoothControl.getInstance().isBTEnable()) {
            return;
        }

        //初始化设备
        SharedPreferences preferences = getSharedPreferences("device_info", android.content.Context.MODE_PRIVATE);
        // "device_info" holds the device saved by didConnectedAtIndex; an empty address means
        // nothing was saved or removeDeviceInfoAtCache has cleared it.
        int deviceId = preferences.getInt("deviceId", 0);
        String address = preferences.getString("address", "");
        String localName = preferences.getString("localName", "");
        String displayName = preferences.getString("displayName", "");

        if (!TextUtils.isEmpty(address)) {
            final BTDeviceInfo deviceInfo = new BTDeviceInfo();
            deviceInfo.deviceId = deviceId;
            deviceInfo.address = address;
            deviceInfo.localName = localName;
            deviceInfo.displayName = displayName;
            // BLE and other devices are closed differently: a BLE link is closed and then
            // disconnected, while for the other kind the saved info is made current only long
            // enough to send the close command and is then cleared.
            if (BluetoothControl.getInstance().isBleDevice(deviceInfo.localName)) {
                //关闭上次连接的设备（对于BLE设备）
                BluetoothControl.getInstance().sendCloseDevice();
                BluetoothControl.getInstance().disConnectDevice();

                // Reports a failed connection to this activity itself, which hides the loading
                // view and clears "device_info" and the current device; the failure toast appears
                // only if a row has already been tapped.
                connectedDeviceWithState(false, 1000);

            } else {
                BluetoothControl.getInstance().setCurrentDeviceInfo(deviceInfo);
                BluetoothControl.getInstance().sendCloseDevice();
                BluetoothControl.getInstance().setCurrentDeviceInfo(null);
            }
        } else {
            //上次没有连接记录
            // 读取最后一次连接的蓝牙名称
            preferences = getSharedPreferences("temp_device_info", android.content.Context.MODE_PRIVATE);
            String lastLocalName = preferences.getString("localName", "");

            if (BluetoothControl.getInstance().isBleDevice(lastLocalName)) {
                //关闭上次连接的设备（对于BLE设备）
                BluetoothControl.getInstance().sendCloseDevice();
                BluetoothControl.getInstance().disConnectDevice();

                connectedDeviceWithState(false, 1000);

            }
        }
    }

    private void removeDeviceInfoAtCache() {
        SharedPreferences preferences = getSharedPreferences("device_info", android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("deviceId");
        editor.remove("address");
        editor.remove("localName");
        editor.remove("displayName");
        editor.commit();
    }

    private void didConnectedAtIndex(int selectedIndex) {
        // -1 means no row was chosen, so a success report that arrives without a prior tap saves
        // nothing.
        if (selectedIndex == -1) return;

        BTDeviceInfo deviceInfo = mAdapter.getDeviceInfos().get(selectedIndex);
        BluetoothControl.getInstance().setCurrentDeviceInfo(deviceInfo);
        SharedPreferences preferences = getSharedPreferences("device_info", android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("deviceId", deviceInfo.deviceId);
        editor.putString("address", deviceInfo.address);
        editor.putString("localName", deviceInfo.localName);
        editor.putString("displayName", deviceInfo.displayName);
        // commit writes synchronously, so the preferences are stored before the result, the
        // broadcast and finish below.
        editor.commit();

        // 在本地保存最后一次连接的蓝牙名称和地址
        SharedPreferences tempPreferences = getSharedPreferences("temp_device_info", android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor tempEditor = tempPreferences.edit();
        tempEditor.putString("address", deviceInfo.address);
        tempEditor.putString("localName", deviceInfo.localName);
        tempEditor.commit();

        SettingManager.getInstance().isTestBlue = false;
        SettingManager.getInstance().setLocalName(deviceInfo.localName);

        // The caller gets RESULT_OK with the intent that launched this screen, and local receivers
        // of "kConnectedDeviceNotification" are told in the same step, both before the screen
        // closes.
        setResult(Activity.RESULT_OK, getIntent());
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("kConnectedDeviceNotification"));
        finish();
    }

    @Override
    public void didSelectedAtIndex(int index) {
        // Stored before connecting because the BLE result arrives later through
        // connectedDeviceWithState, which reads this index to save the right device.
        selectedIndex = index;
        BTDeviceInfo deviceInfo = mAdapter.getDeviceInfos().get(index);
        if (BluetoothControl.getInstance().isBleDevice(deviceInfo.localName)) {
            //设置连接选中的设备
            showLoading(this.getString(R.string.Call_is_connecting));
            setInterceptBack(false);
            // The device object is looked up by its saved address; if BluetoothControl returns
            // none, no connection is started.
            BluetoothDevice BTDevice = BluetoothControl.getInstance().getBluetoothDeviceByAddress(deviceInfo.address);
            if (BTDevice != null) {
                BluetoothControl.getInstance().connectDevice(BTDevice, this);
            }
        } else {
            // Non-BLE devices are saved at once, with no connection attempt.
            didConnectedAtIndex(index);
        }
    }

    @Override
    public void updateGranted(boolean isGranted) {
        ALog.d("isGranted", isGranted + "");
        mAdapter.updateGranted(isGranted);
    }

    @Override
    public void updateSearchDevices(List<BTDeviceInfo> searchList) {
        ALog.d("isGranted", searchList.size() + "");
        mAdapter.updateList(searchList);
    }

    @Override
    public void connectedDeviceWithState(boolean connectedState, int connectReason) {
        // Hides the loading view shown by didSelectedAtIndex, whatever the outcome.
        hideLoading();

        if (connectedState) {
            didConnectedAtIndex(selectedIndex);
        } else {
            // On failure the remembered device is removed from "device_info" and from
            // BluetoothControl, so the next start of this screen has nothing to close.
            removeDeviceInfoAtCache();
            BluetoothControl.getInstance().setCurrentDeviceInfo(null);

            if (selectedIndex != -1) {
                Toast toast = Toast.makeText(AddDeviceActivity.this, this.getString(R.string.Connect_device_failed), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    @Override
    public void receiveBytes(byte[] bytes) {

    }

    @Override
    public void writeBytes(byte[] bytes) {

    }

    //系统权限响应
    @Override
    public void onOffBtnClicked() {
        // Reruns the whole permission chain, so a grant here leads on to the Bluetooth permission
        // check and initBT, as at start-up.
        checkPermisson();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Besides resetting state, this activity is removed as the BluetoothControl listener so
        // the shared instance stops calling back into a destroyed screen.
        selectedIndex = -1;
        mAdapter.cancelAnimation();
        BluetoothControl.getInstance().removeBTListener();
    }

    private void getUserCount() {
        if (apiCommon == null) {
            apiCommon = new ApiCommon(this);
        }
        // A null or non-success response is ignored without notice, leaving the title at "0".
        apiCommon.getUserCount(null, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData response) {
                if (response == null) {
                    return;
                }
                if (response.code == ResponseData.successCode) {
                    getUserCountResponse(response);
                }
            }
        });
    }

    private void getUserCountResponse(ResponseData response) {
        if (response.data != null) {
            JSONObject responseObject = (JSONObject) response.data;
            try {
                allUserCount = responseObject.getInt("allUserCount");
                // The second request is sent only after this count is stored, so its handler can
                // add the two totals.
                getUserCountMinProgram();
            } catch (Exception e) {

            }
        }
    }

    private void getUserCountMinProgram() {
        if (apiCommon == null) {
            apiCommon = new ApiCommon(this);
        }
        apiCommon.getUserCountMinProgram(null, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData response) {
                if (response == null) {
                    return;
                }
                if (response.code == ResponseData.successCode) {
                    getUserCountMinProgramResponse(response);
                }
            }
        });
    }

    private void getUserCountMinProgramResponse(ResponseData response) {
        if (response.data != null) {
            JSONObject responseObject = (JSONObject) response.data;
            try {
                // Example: 120 users in this response and an allUserCount of 30 give the title
                // "150"; a parse error is swallowed and keeps the previous title.
                int miniProgramAllUserCount = responseObject.getInt("allUserCount");
                String allCount = "" + (miniProgramAllUserCount + allUserCount);
                mAdapter.setCountTitle(allCount);
            } catch (Exception e) {

            }
        }
    }
}
