/*
 * Home screen fragment that builds one of three layouts from the device settings, reconnects to
 * the last saved Bluetooth device, and sends each tile tap to a feature screen. Taps fall back to
 * the add-device screen when no device is connected. The "device_info" SharedPreferences hold the
 * last device, while BluetoothControl holds the current device info that checkConnect reads.
 * Connection callbacks, local broadcasts and the system Bluetooth state receiver all feed back
 * into setupViews, updateConnectedUI or updateBlueUI. onCreateView registers the local broadcasts
 * and builds the views, and onDestroy undoes the registrations and the Bluetooth listener.
 */
package com.ixvenia.rejoapplication.Fragments;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.AddDeviceActivity;
import com.ixvenia.rejoapplication.AudioRecorderActivity;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.BatteryView;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.HomeVideoView;
import com.ixvenia.rejoapplication.DBHelper.ModelDBHelper;
import com.ixvenia.rejoapplication.DataModels.BTDeviceInfo;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.DataModels.Song;
import com.ixvenia.rejoapplication.Dialog.BrightnessHUD;
import com.ixvenia.rejoapplication.Dialog.HomeDialogMenu;
import com.ixvenia.rejoapplication.Interfaces.OnBTBatteryListener;
import com.ixvenia.rejoapplication.Interfaces.OnBTListener;
import com.ixvenia.rejoapplication.Manager.BluetoothControl;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.MusicActivity;
import com.ixvenia.rejoapplication.MyModelsActivity;
import com.ixvenia.rejoapplication.MyPumbModelsActivity;
import com.ixvenia.rejoapplication.PlayNowActivity;
import com.ixvenia.rejoapplication.PlayNowTwoActivity;
import com.ixvenia.rejoapplication.PumpMusicActivity;
import com.ixvenia.rejoapplication.PumpPlaynowActivity;
import com.ixvenia.rejoapplication.PumpPlaynowActivity2;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.ShakeActivity;
import com.ixvenia.rejoapplication.Speech.SpeechRecognizeManager;
import com.ixvenia.rejoapplication.SpeechActivity;
import com.ixvenia.rejoapplication.TimingActivity;
import com.ixvenia.rejoapplication.Tools.AndroidVersion;
import com.ixvenia.rejoapplication.Tools.ContextVal;
import com.ixvenia.rejoapplication.Tools.Dimen;
import com.ixvenia.rejoapplication.Tools.ModelConfig;
import com.ixvenia.rejoapplication.Tools.ModelPlayer;
import com.ixvenia.rejoapplication.Tools.MusicPlayerManager;
import com.ixvenia.rejoapplication.Tools.RejoEnum;
import com.ixvenia.rejoapplication.Tools.SystemModelsHelper;
import com.ixvenia.rejoapplication.VideoWebActivity;
import com.ixvenia.rejoapplication.WebViewActivity;
import com.ixvenia.rejoapplication.WirelessActivity;

import java.util.List;

/**
 * Acts as the click handler for every tile, the BluetoothControl connection and battery listener,
 * and the listener for the home video view's web button.
 */
public class HomeFragment extends Fragment implements View.OnClickListener,
        OnBTBatteryListener, OnBTListener, HomeVideoView.HomeVideoListener{
    private ViewGroup mainContainer;
    private View mRootView;
    /**
     * Set by setupViews from SettingManager; it picks the layout, which views initViews binds, and
     * the male or female branch of most taps.
     */
    private boolean isMaleDevice;

    private TextView musicNameTV;
    private TextView modelNameTV;

    private HomeVideoView homeVideoView;

    private final int PlayNow_RequestCode = 1000;
    /**
     * Used when the male shake tile opens the model picker for a result; onActivityResult then
     * opens WirelessActivity with the picked model.
     */
    private final int WirelessModel_RequestCode = 1005;

    private RelativeLayout mPlayNowBtn;//female
    private BatteryView batteryView;

    //male
    ImageView wifiBtn; //蓝牙开关
    ImageView shareBtn; //分享
    /**
     * Request code for the system prompt that asks to turn Bluetooth on, started from the male
     * wifi button.
     */
    private static final int BLUETOOTH_REQ_CODE = 1234;

    //male new phone ui
    ImageView brightnessBtn;
    /**
     * Set true while the adapter is turning on or off, and cleared by updateBlueUI once it
     * settles.
     */
    private boolean isProcessing;
    /**
     * Guards registration of mReceiver, because setupViews and therefore initViews can run again
     * after each connection event.
     */
    private boolean isReceiverRegistered;

    // female
    private View quitAndConnBtn;
    private TextView connBtn;
    /**
     * Receives the in-app local broadcasts registered by addNotifications and removed by
     * removeNotifications.
     */
    private BroadcastReceiver broadcastReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created on first use by getDbHelper and reused after that.
     */
    private ModelDBHelper modelDBHelper;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment returns the view and the framework
        // attaches it.
        mainContainer = (ViewGroup) inflater.inflate(R.layout.fragment_home_main,
                container, false);

        // Registered once per view creation, before the layout is built, and unregistered in
        // onDestroy.
        addNotifications();

        setupViews();
        return mainContainer;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reconnect only when a device was saved earlier and BluetoothControl has no current
        // device yet.
        BTDeviceInfo deviceInfo = getCurrentDeviceInfo();
        if (deviceInfo != null && !checkConnect()) {
            BluetoothControl.getInstance().initBT(getContext());
            boolean isRejoDevice = false;
            // A saved device with an empty local name is never treated as a Rejo BLE device, so no
            // reconnect is tried.
            if (!TextUtils.isEmpty(deviceInfo.localName)) {
                isRejoDevice = BluetoothControl
                        .getInstance().isBleDevice(deviceInfo.localName);
            }
            if (isRejoDevice) {
                String address = deviceInfo.address;
                Context context = getContext();
                if (!TextUtils.isEmpty(address)) {
                    // From Android 12 on, connecting needs the BLUETOOTH_CONNECT runtime
                    // permission; without it the reconnect is skipped and no permission is
                    // requested here.
                    if (AndroidVersion.isAndroid12()) {
                        if (ActivityCompat.checkSelfPermission(
                                context, Manifest.permission.BLUETOOTH_CONNECT)
                                == PackageManager.PERMISSION_GRANTED) {
                            BluetoothDevice device = BluetoothControl.getInstance()
                                    .getBluetoothDeviceByAddress(address);
                            if (device != null) {
                                BluetoothControl.getInstance().connectDevice(device, context);
                            }
                        }
                    } else {
                        BluetoothDevice device = BluetoothControl.getInstance()
                                .getBluetoothDeviceByAddress(address);
                        if (device != null) {
                            BluetoothControl.getInstance().connectDevice(device, context);
                        }
                    }
                }
            }
        }

        BluetoothControl.getInstance().addBTListener(this);

        updateConnectedUI();
        // Ends any speech recognition session still running when the home screen comes back.
        SpeechRecognizeManager.getInstance().endSpeech();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // mReceiver is registered only by the male branch of initViews, so it is unregistered
        // only when that registration took place.
        if (isReceiverRegistered) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.unregisterReceiver(mReceiver);
                isReceiverRegistered = false;
            }
        }

        removeNotifications();
        // A screen that replaced Main may have added its own listener after this one.
        BluetoothControl.getInstance().removeBTListener(this);
    }

    /**
     * Rebuilds a BTDeviceInfo from the saved preferences, or returns null when no address is
     * stored. Example: address present but no localName gives localName "" and deviceId 0.
     */
    private BTDeviceInfo getCurrentDeviceInfo() {
        SharedPreferences preferences =
                ContextVal.getAppContext().getSharedPreferences(
                        "device_info", Context.MODE_PRIVATE);
        String address = preferences.getString("address", "");
        if (!TextUtils.isEmpty(address)) {
            int deviceId = preferences.getInt("deviceId", 0);
            String localName = preferences.getString("localName", "");
            String displayName = preferences.getString("displayName", "");

            BTDeviceInfo temp = new BTDeviceInfo();
            temp.deviceId = deviceId;
            temp.address = address;
            temp.localName = localName;
            temp.displayName = displayName;
            return temp;
        }
        return null;
    }

    /**
     * Clears the container and inflates a fresh layout, so a device type learned after connecting
     * can switch layouts; it then rebinds every view through initViews.
     */
    private void setupViews(){
        isMaleDevice = SettingManager.IsMaleDevice();
        mainContainer.removeAllViews();
        mRootView = null;

        if (isMaleDevice) {
            Context context = ContextVal.getContext();

            boolean isPumpDevice = BluetoothControl.getInstance().isPumpDevice();
            boolean isCaiPingPumpDevice = BluetoothControl.getInstance().isCaipingPumpDevice();
            // The male layout is used only when both checks are true; for example, a pump device
            // that is not a Caiping pump gets fragment_home_normal.
            if (isPumpDevice && isCaiPingPumpDevice) {
                mRootView = View.inflate(context, R.layout.fragment_home_male, null);
            } else {
                mRootView = View.inflate(context, R.layout.fragment_home_normal, null);
            }

            mainContainer.addView(mRootView);
        } else {
            mRootView = View.inflate(ContextVal.getContext(), R.layout.fragment_home, null);
            mainContainer.addView(mRootView);
        }
        initViews();
    }

    /**
     * Both layouts must contain status_bar, back_btn, brightness_btn, battery_view and the shared
     * tiles, because their lookups are used without null checks.
     */
    private void initViews() {
        Context context = getContext();
        setupStatusBar(context);

        if (isMaleDevice) {
            homeVideoView = mRootView.findViewById(R.id.home_video_view);
            // Lets the video view call back into webBtnClick.
            homeVideoView.listener = this;

            wifiBtn = mRootView.findViewById(R.id.wifi_btn);
            wifiBtn.setOnClickListener(this);
            shareBtn = mRootView.findViewById(R.id.share_btn);
            shareBtn.setOnClickListener(this);
            brightnessBtn = mRootView.findViewById(R.id.brightness_btn);
            brightnessBtn.setOnClickListener(this);

            mRootView.findViewById(R.id.my_model_rl).setOnClickListener(this);
            mRootView.findViewById(R.id.shake_rl).setOnClickListener(this);
            mRootView.findViewById(R.id.music_rl).setOnClickListener(this);
            mRootView.findViewById(R.id.recorder_rl).setOnClickListener(this);
            mRootView.findViewById(R.id.control_rl).setOnClickListener(this);
            mRootView.findViewById(R.id.guide_rl).setOnClickListener(this);

            musicNameTV = mRootView.findViewById(R.id.music_name);
            modelNameTV = mRootView.findViewById(R.id.model_name);

            batteryView = mRootView.findViewById(R.id.battery_view);

            // Sets the wifi icon from the adapter state; if Bluetooth is off, this also drops the
            // current device.
            updateBlueUI();
            updateConnectedUI();

            BluetoothControl.getInstance().addBatteryListener(this);

            Activity activity = getActivity();
            if (!isReceiverRegistered) {
                activity.registerReceiver(mReceiver, makeFilter());
                isReceiverRegistered = true;
            }
        } else {
            mPlayNowBtn = mRootView.findViewById(R.id.play_now_rl);
            mPlayNowBtn.setOnClickListener(this);

            quitAndConnBtn = mRootView.findViewById(R.id.quit_connect);
            connBtn = mRootView.findViewById(R.id.connect_btn);
            quitAndConnBtn.setOnClickListener(this);

            // In the female layout the brightness button gets no click listener; only its
            // visibility is driven by updateConnectedUI.
            brightnessBtn = (ImageView)mRootView.findViewById(R.id.brightness_btn);

            ImageView groupMenu = mRootView.findViewById(R.id.group_menu);
            groupMenu.setOnClickListener(this);

            mRootView.findViewById(R.id.my_model_rl).setOnClickListener(this);
            mRootView.findViewById(R.id.shake_rl).setOnClickListener(this);
            mRootView.findViewById(R.id.music_rl).setOnClickListener(this);
            mRootView.findViewById(R.id.recorder_rl).setOnClickListener(this);
            mRootView.findViewById(R.id.timing_rl).setOnClickListener(this);
            mRootView.findViewById(R.id.guide_rl).setOnClickListener(this);

            musicNameTV = mRootView.findViewById(R.id.music_name);
            modelNameTV = mRootView.findViewById(R.id.model_name);
            batteryView = mRootView.findViewById(R.id.battery_view);

            updateConnectedUI();
            BluetoothControl.getInstance().addBatteryListener(this);
        }

        View backBtn = mRootView.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
    }

    /**
     * Sizes the status bar spacer to the system status bar height. The spacer's parent must be a
     * ConstraintLayout, because its layout params are cast to that type.
     */
    private void setupStatusBar(Context context) {
        View statusBar = mRootView.findViewById(R.id.status_bar);
        int barHeight = Dimen.getStatusBarHeight(context);
        ConstraintLayout.LayoutParams params =
                (ConstraintLayout.LayoutParams)statusBar.getLayoutParams();
        params.height = barHeight;
        statusBar.setLayoutParams(params);
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();

        // Connection state is read once per tap; most tiles open their feature when connected and
        // the add-device flow when not.
        boolean result = checkConnect();

        BluetoothControl.getInstance().isPumpDevice();

        if (id == R.id.play_now_rl) {
            if (result) {
                showPlayNowActivity();
            } else {
                Intent intent = new Intent(getContext(), AddDeviceActivity.class);
                intent.putExtra("isPlayNow", true);
                startActivity(intent);
            }
        } else if (id == R.id.my_model_rl) {
            if (result) {
                if (isMaleDevice) {
                    // The male path marks ModelConfig as picking models before the list opens; the
                    // female path clears that mark.
                    ModelConfig.getInstance().isPickingModels = true;
                    Intent intent = new Intent(getContext(), MyPumbModelsActivity.class);
                    intent.putExtra("play_now", true);
                    startActivity(intent);
                } else {
                    ModelConfig.getInstance().isPickingModels = false;
                    startActivity(new Intent(getContext(), MyModelsActivity.class));
                }
            } else {
                connectDeviceBtnClick();
            }
        } else if (id == R.id.shake_rl) {
            if (result) {
                if (isMaleDevice) {
                    ModelConfig.getInstance().isPickingModels = true;
                    // Opened for a result so the chosen model index comes back to onActivityResult
                    // under WirelessModel_RequestCode.
                    startActivityForResult(
                            new Intent(getContext(),MyPumbModelsActivity.class),
                            WirelessModel_RequestCode);
                } else {
                    Intent intent = new Intent(getContext(), ShakeActivity.class);
                    startActivity(intent);
                }
            } else {
                connectDeviceBtnClick();
            }
        } else if (id == R.id.music_rl) {
            if (result) {
                if (isMaleDevice) {
                    // The current song's name is passed only when a song is set; otherwise the
                    // music screen opens without the extra.
                    Song model = MusicPlayerManager.getInstance().getCurrentPlayingSong();
                    Intent intent = new Intent(getContext(), PumpMusicActivity.class);
                    if (model != null) {
                        intent.putExtra("musicName", model.name);
                    }
                    startActivity(intent);
                } else {
                    Song model = MusicPlayerManager.getInstance().getCurrentPlayingSong();
                    Intent intent = new Intent(getContext(), MusicActivity.class);
                    if (model != null) {
                        intent.putExtra("musicName", model.name);
                    }
                    startActivity(intent);
                }
            } else {
                connectDeviceBtnClick();
            }
        } else if (id == R.id.recorder_rl) {
            if (result) {
                if (isMaleDevice) {
                    // Sets up the system models before the speech screen opens, as
                    // showPlayNowActivity does for the male play screens.
                    new SystemModelsHelper(getContext()).setupSystemModesl();
                    startActivity(new Intent(getContext(), SpeechActivity.class));
                } else {
                    Intent intent = new Intent(getContext(), AudioRecorderActivity.class);
                    startActivity(intent);
                }
            } else {
                // Unlike the play tiles, the recorder tile opens the add-device screen without the
                // isPlayNow extra.
                Intent intent = new Intent(getContext(), AddDeviceActivity.class);
                startActivity(intent);
            }
        } else if (id == R.id.control_rl) {
            if (result) {
                showPlayNowActivity();
            } else {
                Intent intent = new Intent(getContext(), AddDeviceActivity.class);
                intent.putExtra("isPlayNow", true);
                startActivity(intent);
            }
        } else if (id == R.id.timing_rl) {
            // The timing and guide tiles open whether or not a device is connected.
            startActivity(new Intent(getContext(), TimingActivity.class));
        } else if (id == R.id.guide_rl) {
            Intent intent = new Intent(getContext(), WebViewActivity.class);

            // The guide page address is handed to WebViewActivity through the webUrl extra.
            String guideUrl = "https://mp.weixin.qq.com/s/IaIl6UzPyPnp4oLOS9KsHg";
            intent.putExtra("webUrl", guideUrl);
            startActivity(intent);
        } else if (id == R.id.quit_connect) {
            startActivity(new Intent(getContext(), AddDeviceActivity.class));
        } else if (id == R.id.group_menu) {
            Intent intent = new Intent(getContext(), HomeDialogMenu.class);
            startActivity(intent);
        } else if (id == R.id.wifi_btn) {
            // Works as a toggle: when Bluetooth is on, the device is closed and the adapter
            // disabled; when it is off, the system enable prompt is shown. The icon itself changes
            // later, when mReceiver sees STATE_ON or STATE_OFF.
            if (isBluetoothEnable()) {
                shutdownBlue();
            } else {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, BLUETOOTH_REQ_CODE);
            }
        } else if (view.getId() == R.id.share_btn) {
            // Sharing is left to whatever listens for this local broadcast; the fragment only
            // announces it.
            Intent intent = new Intent("kShareNotification");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        } else if (view.getId() == R.id.back_btn) {
            // The broadcast is sent before the host activity finishes, so listeners still get it.
            Intent intent = new Intent("kBackSexyNotification");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            getActivity().finish();
        } else if (view.getId() == brightnessBtn.getId()) {
            BrightnessHUD hud = new BrightnessHUD(getActivity(), R.style.dialogHud);
            hud.show();
        }
    }

    /**
     * When connected, shows the quit/connect row and the battery view and sets the connected
     * label; when not, hides them and makes brightness invisible. quitAndConnBtn and connBtn exist
     * only in the female layout, hence their null checks, but batteryView is used directly, so
     * initViews must have run.
     */
    public void updateConnectedUI() {
        boolean connected = checkConnect();
        if (homeVideoView != null) {
            homeVideoView.updateConnectedUI(connected);
        }

        Context appContext = ContextVal.getAppContext();
        if (connected) {
            if (quitAndConnBtn != null) {
                quitAndConnBtn.setVisibility(View.VISIBLE);
            }

            if (connBtn != null) {
                String text = appContext.getString(R.string.Connected_device);
                connBtn.setText(text);
            }

            batteryView.setVisibility(View.VISIBLE);
        } else {
            if (quitAndConnBtn != null) {
                quitAndConnBtn.setVisibility(View.GONE);
            }
            if (connBtn != null) {
                String text = appContext.getString(R.string.Unconnect_device);
                connBtn.setText(text);
            }

            batteryView.setVisibility(View.GONE);
            if (brightnessBtn != null) {
                brightnessBtn.setVisibility(View.INVISIBLE);
            }
        }

        // When connected, the brightness button is shown only for Caiping pump devices; INVISIBLE
        // keeps its layout space.
        if (connected) {
            boolean isCaiPingPumpDevice = BluetoothControl.getInstance().isCaipingPumpDevice();
            if (isCaiPingPumpDevice) {
                brightnessBtn.setVisibility(View.VISIBLE);
            } else {
                brightnessBtn.setVisibility(View.INVISIBLE);
            }
        }
    }

    //如果再次进入该页面，需要重置一些播放状态
    public void updateActivityResume() {
        if (homeVideoView != null) {
            homeVideoView.updateActivityResume();
        }

        // musicNameTV is null only before initViews; returning here also skips the model name
        // update.
        if (musicNameTV == null) {
            return;
        }
        // Keeps the name on one unwrapped line and lets the view take focus.
        musicNameTV.setHorizontallyScrolling(true);
        musicNameTV.setFocusable(true);
        // The song name shows only while music is playing and a current song exists; otherwise it
        // is hidden and cleared, still holding its space.
        if (MusicPlayerManager.getInstance().getIsPlaying()) {
            Song model = MusicPlayerManager.getInstance().getCurrentPlayingSong();
            if (model != null) {
                musicNameTV.setVisibility(View.VISIBLE);
                musicNameTV.setText(model.name);
            } else {
                musicNameTV.setVisibility(View.INVISIBLE);
                musicNameTV.setText("");
            }
        } else {
            musicNameTV.setVisibility(View.INVISIBLE);
            musicNameTV.setText("");
        }

        if (modelNameTV == null) {
            return;
        }
        modelNameTV.setHorizontallyScrolling(true);
        modelNameTV.setFocusable(true);
        // Same rule as the song name, driven by ModelPlayer's playing state and current model.
        if (ModelPlayer.getInstance().isPlaying()) {
            ModelInfo modelInfo = ModelPlayer.getInstance().getModelInfo();
            if (modelInfo != null) {
                modelNameTV.setVisibility(View.VISIBLE);
                modelNameTV.setText(modelInfo.name);
            } else {
                modelNameTV.setVisibility(View.INVISIBLE);
                modelNameTV.setText("");
            }
        } else {
            modelNameTV.setVisibility(View.INVISIBLE);
            modelNameTV.setText("");
        }
    }

    /**
     * "Connected" means BluetoothControl holds current device info, not that preferences hold a
     * saved device; closeDevice and disconnect callbacks clear it.
     */
    private boolean checkConnect(){
        return BluetoothControl.getInstance().getCurrentDeviceInfo() != null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any OK result refreshes the connection UI, including the result of the Bluetooth enable
        // prompt.
        if (resultCode == Activity.RESULT_OK) {
            updateConnectedUI();
        }

        if (data == null) {
            return;
        }

        if (requestCode == PlayNow_RequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                boolean isPlayNow = data.getBooleanExtra("isPlayNow", false);
                if (isPlayNow) {
                    showPlayNowActivity();
                }
            }
        } else if (requestCode == WirelessModel_RequestCode) {
            //intent model
            List<ModelInfo> modelInfos = ModelConfig.getInstance().currentModelInfos;
            if (modelInfos == null) {
                return;
            }
            // The returned index selects from ModelConfig's current list, default 0. Example:
            // index 2 opens the third model; an index at or past the list size makes get throw
            // IndexOutOfBoundsException.
            int rowId = data.getIntExtra("index",0);
            if (data == null) {
                return;
            }
            ModelInfo model = modelInfos.get(rowId);

            Intent intent = new Intent(getContext(), WirelessActivity.class);
            intent.putExtra("model_info", model);
            startActivity(intent);
        }
    }

    @Override
    public void updateGranted(boolean isSuccess) {
    }

    @Override
    public void updateSearchDevices(List<BTDeviceInfo> btDeviceInfos) {

    }

    /**
     * The battery view is shown or hidden from the current connection state, then given the new
     * level.
     */
    @Override
    public void updateBattery(int power) {
        if (batteryView == null) {
            return;
        }

        boolean result = checkConnect();
        if (result) {
            batteryView.setVisibility(View.VISIBLE);
        } else {
            batteryView.setVisibility(View.GONE);
        }
        batteryView.updateBattery(power);
    }

    @Override
    public void writeBytes(byte[] bytes) {

    }

    /**
     * DeviceTypeTwo always gets PlayNowTwoActivity. Other types go to the pump play screens for
     * male devices, after the system models are set up, or to PlayNowActivity for female devices.
     */
    private void showPlayNowActivity() {
        RejoEnum.DeviceType deviceType = SettingManager.getInstance().deviceType;
        if (deviceType == RejoEnum.DeviceType.DeviceTypeTwo) {
            startActivity(new Intent(getContext(), PlayNowTwoActivity.class));
        } else {
            // Despite the variable's name, the value comes from isPumpDevice: pump devices get
            // PumpPlaynowActivity, all others PumpPlaynowActivity2.
            boolean isCaiPingPumpDevice = BluetoothControl.getInstance().isPumpDevice();
            if (isMaleDevice) {
                new SystemModelsHelper(getContext()).setupSystemModesl();
                Intent intent;
                if (isCaiPingPumpDevice) {
                    intent = new Intent(getContext(), PumpPlaynowActivity.class);
                } else {
                    intent = new Intent(getContext(), PumpPlaynowActivity2.class);
                }
                startActivity(intent);
            } else {
                Intent intent = new Intent(getContext(), PlayNowActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * On connect, copies the saved device from preferences into BluetoothControl and rebuilds the
     * layout, since the device type may now differ. If nothing is saved, no current device is set
     * and checkConnect stays false.
     */
    @Override
    public void connectedDeviceWithState(boolean isConnected, int error) {
        if (isConnected) {
            BTDeviceInfo info = getCurrentDeviceInfo();
            if (info != null) {
                BluetoothControl.getInstance().setCurrentDeviceInfo(info);
                setupViews();
            }
        } else {
            // Clearing the current device makes checkConnect false for every later tap and UI
            // refresh.
            BluetoothControl.getInstance().setCurrentDeviceInfo(null);

            //是否需要重新扫描设置（仅在错误码 19 或 8 时通知）
            if (error == 19
                    || error == 8) {
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
                manager.sendBroadcast(new Intent("kBleDisconnectedNotification"));
            }
        }

        // Runs after both branches, so the labels, battery and brightness views always follow the
        // new state.
        updateConnectedUI();
    }

    @Override
    public void connectDeviceBtnClick() {
        // Shared by the disconnected branches of the model, shake and music tiles.
        startActivity(new Intent(getContext(), AddDeviceActivity.class));
    }

    @Override
    public void receiveBytes(byte[] bytes) {
        // Frames shorter than 16 bytes are ignored. Byte 2 is the command and byte 3 its value;
        // for example bytes[2]=0x0C and bytes[3]=0x50 call updateBattery(80). Java bytes are
        // signed, so a raw 0xC8 reaches updateBattery as -56.
        if (bytes.length >= 16) {
            Byte cmd = bytes[2];
            Byte battery = bytes[3];

            if (cmd == 0x0C) { //电量
                updateBattery(battery);
            }
        }
    }

    @Override
    public void webBtnClick() {
        // Called by HomeVideoView through its listener; opens the video web page, passing its
        // address as the webUrl extra.
        Intent intent = new Intent(getContext(), VideoWebActivity.class);
        String guideUrl = "https://video.example/api/common/video/index.html";
        intent.putExtra("webUrl", guideUrl);
        startActivity(intent);
    }

    //--------Male-------
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
            {
                // A missing EXTRA_STATE yields 0, which matches no case and is ignored.
                // Transitional states only set isProcessing, and the final on or off states
                // refresh the icon.
                final int state = intent.getIntExtra
                        (BluetoothAdapter.EXTRA_STATE, 0);
                switch(state)
                {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        ALog.d("onReceive---------STATE_TURNING_ON");
                        isProcessing = true;
                        break;
                    case BluetoothAdapter.STATE_ON:
                        ALog.d("onReceive---------STATE_ON");
                        updateBlueUI();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        ALog.d("onReceive---------STATE_TURNING_OFF");
                        isProcessing = true;
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        ALog.d("onReceive---------STATE_OFF");
                        updateBlueUI();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Falls back to the application context when the fragment is detached, and reports false when
     * there is no Bluetooth service or adapter.
     */
    private boolean isBluetoothEnable()
    {
        boolean isBleEnable = false;
        Context context = getActivity();
        if (context == null) {
            context = ContextVal.getAppContext();
        }
        BluetoothManager manager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            BluetoothAdapter adapter = manager.getAdapter();
            if (adapter != null) {
                isBleEnable = adapter.isEnabled();
            }
        }
        return isBleEnable;
    }

    /**
     * Reached only from the male branch of initViews and from mReceiver, which only that branch
     * registers, so wifiBtn is bound. When Bluetooth is off, the current device is dropped and the
     * connection UI refreshed.
     */
    private void updateBlueUI() {
        isProcessing = false;
        if(isBluetoothEnable())
        {
            wifiBtn.setImageResource(R.mipmap.male_wifi_on);
        }
        else
        {
            wifiBtn.setImageResource(R.mipmap.male_wifi_off);

            //通知关闭蓝牙
            closeDevice();
            updateConnectedUI();
        }
    }

    /**
     * Does nothing without a current device; otherwise sends the close command first, then clears
     * the device so checkConnect turns false.
     */
    private void closeDevice() {
        BTDeviceInfo current = BluetoothControl.getInstance().getCurrentDeviceInfo();
        if (current != null) {
            BluetoothControl.getInstance().sendCloseDevice();
            BluetoothControl.getInstance().setCurrentDeviceInfo(null);
        }
    }

    private void shutdownBlue() {
        BluetoothManager manager =
                (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            // The device is closed before the adapter is disabled, so the close command is sent
            // while the radio is still on. Without BLUETOOTH_CONNECT the method returns after
            // closing the device and leaves the adapter on.
            closeDevice();

            BluetoothAdapter adapter = manager.getAdapter();
            if (ActivityCompat.checkSelfPermission(
                    getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            adapter.disable();
        }
    }

    private IntentFilter makeFilter()
    {
        // Only adapter state changes are delivered to mReceiver.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    //-----通知-----
    private void addNotifications() {
        // kConnectedDeviceNotification copies the saved device into BluetoothControl, resets the
        // speech group items and rebuilds the layout. kChangeModelThumbNotification passes an
        // index and a model to onChangeModelThumbNotification.
        localBroadcastManager = LocalBroadcastManager.getInstance(getContext());

        IntentFilter intentFilter = new IntentFilter("kConnectedDeviceNotification");
        intentFilter.addAction("kChangeModelThumbNotification");

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("kConnectedDeviceNotification")) {
                    BTDeviceInfo currentConnected = getCurrentDeviceInfo();
                    if (currentConnected != null) {
                        BluetoothControl.getInstance().setCurrentDeviceInfo(currentConnected);
                        SpeechRecognizeManager.getInstance().resetGroupItems();

                        setupViews();
                    }
                } else if (action.equals("kChangeModelThumbNotification")) {
                    int rowId = intent.getIntExtra("index", 0);
                    ModelInfo modelInfo = (ModelInfo) intent.getSerializableExtra("model_info");
                    onChangeModelThumbNotification(rowId, modelInfo);
                }
            }
        };
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    private void removeNotifications() {
        // The guard covers onDestroy running when addNotifications never did.
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * The table name comes from SystemModelsHelper on first use; later calls reuse the same helper
     * even if that name changes.
     */
    private ModelDBHelper getDbHelper() {
        if (modelDBHelper == null) {

            String tableName = SystemModelsHelper.getModelTable_Name();
            this.modelDBHelper = new ModelDBHelper(getContext(), tableName);
        }
        return modelDBHelper;
    }

    /**
     * Fetches the sync-source model at rowId, merges the received model into it and saves it. It
     * then reloads every model, finds the saved one by modelId and publishes that list to
     * ModelConfig. rowId indexes the sync-only list, while autoPlayIndex indexes the full list, so
     * the two can differ: if the edited model sits at position 4 of getAllItems, autoPlayIndex is
     * 4.
     */
    private void onChangeModelThumbNotification(int rowId, ModelInfo modelInfo) {
        ModelInfo modelInfoListValue = getDbHelper()
                .searchItemsByType(RejoEnum.ModelSourceType.ModelSourceTypeSync).get(rowId);

        modelInfoListValue = modelInfoListValue.copyFromModelInfo(modelInfo);
        getDbHelper().updateModel(modelInfoListValue);

        List<ModelInfo> modelInfos = getDbHelper().getAllItems();
        int index = indexOfModel(modelInfoListValue, modelInfos);
        // If the saved model is not found in the reloaded list, no play screen opens.
        if (index != -1) {
            ModelConfig.getInstance().currentModelInfos = modelInfos;

            Intent intent;
            // As in showPlayNowActivity, the choice follows isPumpDevice, whatever the variable's
            // name says.
            boolean isCaiPingPumpDevice = BluetoothControl.getInstance().isPumpDevice();
            if (isCaiPingPumpDevice) {
                intent = new Intent(getContext(), PumpPlaynowActivity.class);
            } else {
                intent = new Intent(getContext(), PumpPlaynowActivity2.class);
            }
            intent.putExtra("isAutoPlay", true);
            intent.putExtra("autoPlayIndex", index);
            startActivity(intent);
        }
    }

    /**
     * Linear search returning the first position whose modelId equals the given one, or -1 for no
     * match or an empty list. Example: ids [a, b, b] searched for b give 1.
     */
    private int indexOfModel(ModelInfo modelInfo, List<ModelInfo> modelInfos) {
        int index = -1;
        String currModelId = modelInfo.modelId;
        for (int i = 0; i < modelInfos.size(); i++) {
            ModelInfo tmp = modelInfos.get(i);
            String modelId = tmp.modelId;
            if (currModelId.equals(modelId)) {
                index = i;
                break;
            }
        }
        return index;
    }
}
