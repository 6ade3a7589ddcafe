/*
 * Scans for Bluetooth LE advertisements whose names match entries loaded from a bundled JSON
 * asset, records each new name and id pair, and reports the device list and battery bytes to
 * registered listeners. Intensity, stop and close commands take one of two routes. Devices the
 * config marks as BLE go through a lazily created BleControl connection. All others get a 14-byte
 * frame built in one shared buffer, scrambled, and broadcast as manufacturer data in a fresh
 * advertisement. The selected device, the last sent intensities and the control mode are shared
 * state across these calls. initBT must have run with Bluetooth on before scanning or advertising
 * does anything.
 */
package com.ixvenia.rejoapplication.Manager;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.blankj.utilcode.util.PermissionUtils;
import com.example.nirjon.bledemo4_advertising.util.BLEUtil;
import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.DataModels.BTDeviceConfig;
import com.ixvenia.rejoapplication.DataModels.BTDeviceInfo;
import com.ixvenia.rejoapplication.Interfaces.OnBTBatteryListener;
import com.ixvenia.rejoapplication.Interfaces.OnBTListener;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.CustomTimer;
import com.ixvenia.rejoapplication.Tools.MainHandler;
import com.ixvenia.rejoapplication.Tools.MusicPlayerManager;
import com.ixvenia.rejoapplication.Tools.RejoEnum;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.TextUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothControl implements BleControl.BleControlListener {

    private static final String blueTag = "blueTag";
    /**
     * Passed with every frame to BLEUtil.get_rf_payload; its length of 4 also sizes the
     * advertisement payload in sendDataToDevice.
     */
    private final byte[] sendAddr = { (byte) 0xcc, (byte) 0xcc, (byte) 0xcc, (byte) 0xcc};
    private byte[] scanReceiveBuffer = new byte[10];
    /**
     * Shared frame buffer: bytes 0..12 carry the command and byte 13 the checksum. Every builder
     * below resets and returns this same array, so a returned frame is valid only until the next
     * build.
     */
    private byte[] sendBuffer = new byte[14];

    /**
     * Built in initBT and null until Bluetooth was found enabled there.
     */
    private AdvertiseSettings advertiseSettings;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeAdvertiser advertiser;
    private BluetoothManager bluetoothManager;
    /**
     * Created once and reused, so that stopAdvertising in sendDataToDevice cancels the broadcast
     * started by the previous send.
     */
    private AdvertiseCallback advertiseCallback;

    private BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * One entry per distinct (localName, deviceId) pair seen while scanning; emptied on every
     * initBT.
     */
    private List<BTDeviceInfo> deviceInfos = new ArrayList<>();
    /**
     * Loaded once from the asset and null if loading failed; the scan callback reads it without a
     * null check.
     */
    private List<BTDeviceConfig> deviceConfigs;
    private CustomTimer timer;

    private BTDeviceInfo currentDeviceInfo;
    /**
     * Last intensity, 0..100, sent on channel A of a two-channel device; setControlType sets it
     * and intensityB to -1 so the next send always differs.
     */
    private int intensityA;
    private int intensityB;
    /**
     * Last total intensity on the caller's scale, where 1.0 maps to 100; compared in
     * sendIntensitionNormal to skip repeated sends.
     */
    private float currentSendIntensity;
    private RejoEnum.DeviceControlType controlType = RejoEnum.DeviceControlType.DeviceControlTypeA;
    /**
     * True only when the selected device is GSA8; it changes the two-channel dedupe rules and the
     * AB mode byte.
     */
    private boolean isNewDoubleDevice = false;

    /**
     * In AB mode on older two-channel devices, picks which channel the next sendIntensity call
     * drives; it flips after every send.
     */
    private boolean isForA;
    private CustomTimer controlTimer;
    /**
     * Alternates the sign of the small nudge that setControlType applies to currentSendIntensity.
     */
    private boolean isAdded;
    private boolean isBleDevice = false;
    private BleControl bleControl;
    /**
     * Matched in receiveActivityResult to recognise the answer to initBT's enable request.
     */
    private static final int ENABLE_BLUETOOTH_REQ_CODE = 1234;
    private static final int RESEARCH_TIME_INTERVAL = 3*1000;
    private static volatile BluetoothControl singleton = null;
    /**
     * Battery listeners are held weakly; cleared references are skipped when iterating but stay in
     * the list.
     */
    private List<WeakReference<OnBTBatteryListener>> weakReferences = new ArrayList<>();
    /**
     * Holds strong references; addBTListener rejects the same instance twice.
     */
    private List<OnBTListener> weakBTListners = new ArrayList<>();

    /**
     * Double-checked locking on a volatile field, so concurrent first calls still create only one
     * instance.
     */
    public static BluetoothControl getInstance(){
        if (singleton == null) {
            synchronized (BluetoothControl.class) {
                if (singleton == null) {
                    singleton = new BluetoothControl();
                }
            }
        }
        return singleton;
    }

    /**
     * Precondition: the context must be an Activity, otherwise the cast throws ClassCastException.
     */
    private Activity getBaseActivity(Context baseContext){
        Activity activity = (Activity)baseContext;
        return activity;
    }

    /**
     * Caches the adapter, then either asks the user to enable Bluetooth or prepares the
     * advertiser, the device configs and the scan callback. When Bluetooth is off it returns
     * before any of that, so startScan must be called again from receiveActivityResult once the
     * user agrees.
     */
    public void initBT(Context context){
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null && bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            getBaseActivity(context).startActivityForResult(enableBtIntent,ENABLE_BLUETOOTH_REQ_CODE);
            return;
        }

        // A timeout of 0 keeps each advertisement running until sendDataToDevice stops it for the
        // next frame.
        advertiseSettings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();

        advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        // The asset is parsed only on the first successful call; later calls reuse the list.
        if (deviceConfigs == null) {
            deviceConfigs = getItems(context);
        }
        // Emptying the list makes the next scan report every nearby device again as new.
        deviceInfos.clear();
        initScanner();
        // Only logged; on such hardware the advertiser can be null, and sendDataToDevice then
        // returns without sending.
        if (!bluetoothAdapter.isMultipleAdvertisementSupported()) {
            ALog.d(blueTag, "Device does not support BLE advertisement.");
        }
    }

    public boolean isBTEnable(){
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.isEnabled();
        }
        return false;
    }

    /**
     * The callback is built once, so stopLeScan always receives the same instance that startLeScan
     * registered.
     */
    private void initScanner(){
        if (leScanCallback != null) {
            return;
        }
        leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                String name = device.getName();
                String address = device.getAddress();
                if (name == null) {
                    return;
                }
                ALog.d("device", "deviceName:" + name);
                // Only names listed in deviceConfigs are handled; index gives their display name.
                int index = indexOfInterestName(name);
                if (index >=0) {
                    ALog.d("device", name + rssi);
                    String displayName = deviceConfigs.get(index).displayName;
                    didFoundDevice(name,displayName,address,scanRecord);
                    // Battery needs 14 bytes: byte 12 is the device id and byte 13 the battery
                    // value.
                    if (scanRecord.length < 14) {
                        return;
                    }
                    byte deviceId = scanRecord[12];
                    byte battery = scanRecord[13];
                    // Battery is forwarded only when the advertisement matches the selected device
                    // by both name and id, so other nearby units of the same model are ignored.
                    if (currentDeviceInfo != null && currentDeviceInfo.localName.equals(name) && currentDeviceInfo.deviceId == deviceId) {
                        for (WeakReference<OnBTBatteryListener> listenerWeakReference : weakReferences) {
                            OnBTBatteryListener listener = listenerWeakReference.get();
                            if (listener != null) {
                                listener.updateBattery(battery);
                            }
                        }

                    }
                }
            }
        };
    }

    /**
     * Linear search returning the first config whose localName equals the name exactly, or -1 when
     * none does.
     */
    private int indexOfInterestName(String name){
        int index = -1;
        for (int i = 0; i< deviceConfigs.size();i++){
            BTDeviceConfig config = deviceConfigs.get(i);
            if (config.localName.equals(name)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Returns false when configs are not yet loaded or the name is absent, so unknown devices take
     * the advertising path.
     */
    public boolean isBleDevice(String name) {
        if (deviceConfigs == null) return false;
        BTDeviceConfig config = null;
        for (BTDeviceConfig deviceConfig : deviceConfigs) {
            if (deviceConfig.localName.equals(name)) {
                config = deviceConfig;
                break;
            }
        }
        return config != null ? config.isBleDevice : false;
    }

    /**
     * Needs at least 13 bytes to read the id at byte 12. A pair not yet seen is appended and the
     * whole list is pushed to every listener; for example GS08 with id 3 and then GS08 with id 5
     * give two entries and two updates.
     */
    private void didFoundDevice(String name, String displayName ,String address, byte[] scanRecord) {
        if (scanRecord.length < 13) {return;}
        byte deviceId = scanRecord[12];
        if (!isContainDevice(deviceId,name)) {
            String.format("(%d)", deviceId);
            BTDeviceInfo deviceInfo = new BTDeviceInfo();
            deviceInfo.localName = name;
            deviceInfo.displayName = displayName;
            deviceInfo.deviceId = deviceId;
            deviceInfo.address = address;
            deviceInfos.add(deviceInfo);
            for (OnBTListener listener : weakBTListners) {
                if (listener != null) {
                    listener.updateSearchDevices(deviceInfos);
                }
            }
        }
    }

    /**
     * Answer to the enable request from initBT; on success startScan reruns initBT with Bluetooth
     * now on.
     */
    public void receiveActivityResult(Context context, int requestCode, int resultCode, Intent data){
        if (requestCode == ENABLE_BLUETOOTH_REQ_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                startScan(context);
            } else {
                Toast.makeText(context,context.getResources().getString(R.string.Please_open_system_bluetooth),Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Scanning requires fine location permission; without it any running scan is stopped. Each
     * listener is then told whether scanning can work (Bluetooth enabled and permission granted),
     * but only when an adapter exists.
     */
    public void startScan( Context context){
        boolean isGranted = PermissionUtils.isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
        if (isGranted) {
            initBT(context);
            scanLeDevice();
        }else{
            stopScan();
        }
        for (OnBTListener listener : weakBTListners) {
            if (listener != null) {
                boolean granted = false;
                if (bluetoothAdapter != null) {
                    if (bluetoothAdapter.isEnabled() && isGranted) {
                        granted = true;
                    }
                    listener.updateGranted(granted);
                }
            }
        }
    }

    /**
     * Uses the legacy scan API with the callback built in initScanner, and arms the rescan timer.
     */
    private void scanLeDevice(){
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return;
        }
        bluetoothAdapter.startLeScan(leScanCallback);
        startTimer();
    }

    /**
     * Low latency mode with a 1 ms report delay; on API 23 and above every matching advertisement
     * is reported.
     */
    public ScanSettings createScanSetting() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        //设置高功耗模式
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        builder.setReportDelay(1);
        //设置蓝牙LE扫描滤波器硬件匹配的匹配模式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        }

        return builder.build();
    }

    /**
     * Also drops the rescan timer, so the next startTimer builds a new one.
     */
    public void stopScan(){
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return;
        }
        bluetoothAdapter.stopLeScan(leScanCallback);
        stopTimer();
    }

    /**
     * Reuses one timer while scanning runs; each 3-second expiry calls timeReach.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new CustomTimer(RESEARCH_TIME_INTERVAL, false);
            timer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    timeReach();
                }
            };

        }
        timer.startTimer(true);
    }

    /**
     * Restarts the scan and the timer on each expiry, so scanning repeats every 3 seconds until
     * stopScan.
     */
    private void timeReach(){
        //若计时器到时，则重新开启scan
        scanLeDevice();
        //重新启动计时器
        startTimer();
    }

    private void stopTimer(){
        if (timer != null) {
            timer.stopTimer();
            timer = null;
        }
    }

    /**
     * Copies len bytes one by one; ranges past either array end throw
     * ArrayIndexOutOfBoundsException.
     */
    private void copyByte( byte[] destByte,int destStartIndex, byte[] sourceByte,int sourceStartIndex,int len){
        for (int i =0 ; i < len; i++) {
            destByte[destStartIndex+i] = sourceByte[sourceStartIndex+i];
        }
    }

    /**
     * A device counts as known only when both id and name match.
     */
    private boolean isContainDevice(int deviceId, String localName){
        boolean isContain = false;
        for (int i = 0 ; i < deviceInfos.size(); i ++) {
            BTDeviceInfo deviceInfo = deviceInfos.get(i);
            if (deviceInfo.deviceId == deviceId && deviceInfo.localName.equals(localName)){
                isContain = true;
                break;
            }
        }
        return isContain;
    }

    /**
     * Reads the asset line by line through the class loader and joins the lines without
     * separators, which JSON parsing tolerates. Returns one config per element of the "items"
     * array, or null when reading or parsing fails.
     */
    private List<BTDeviceConfig> getItems(Context context) {
        try {
            InputStream is = context.getClassLoader().getResourceAsStream("assets/" + "device_item.json");
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder builder = new StringBuilder();  // 内容

            String str = "";
            while ((str = br.readLine()) != null) {
                builder.append(str);
            }
            is.close();
            br.close();

            //define key and parse strings
            try {
                // The display name key comes from a string resource, so each locale reads its own
                // field from the same item.
                String jsonString = context.getString(R.string.Local_name);
                JSONObject root = new JSONObject(builder.toString());
                JSONArray array = root.getJSONArray("items");
                List<BTDeviceConfig> btDeviceConfigs = new ArrayList<>();
                for (int i = 0 ; i < array.length() ; i ++) {
                    JSONObject object = array.getJSONObject(i);
                    // The key is spelled "locaName", as in the asset; it must match exactly or
                    // getString throws JSONException.
                    String localName = object.getString("locaName");
                    String displayName = object.getString(jsonString);
                    boolean isBleDevice = object.getBoolean("isBleDevice");
                    BTDeviceConfig config = new BTDeviceConfig();
                    config.localName = localName;
                    config.displayName = displayName;
                    config.isBleDevice = isBleDevice;
                    btDeviceConfigs.add(config);
                }
                return btDeviceConfigs;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stored here only so that sendStop can stop it.
     */
    public void setControlTimer(CustomTimer timer){
        this.controlTimer = timer;
    }

    public CustomTimer getControlTimer(){
        return this.controlTimer;
    }

    /**
     * Also sets the device type in SettingManager: five listed names are two-channel, everything
     * else single. With null it sets single and leaves isNewDoubleDevice and isBleDevice as
     * before.
     */
    public void setCurrentDeviceInfo(BTDeviceInfo deviceInfo){
        currentDeviceInfo = deviceInfo;
        RejoEnum.DeviceType deviceType = RejoEnum.DeviceType.DeviceTypeSigle;
        if (deviceInfo != null && deviceInfo.localName != null) {
            if (deviceInfo.localName.equals("GS08") ||
                    deviceInfo.localName.equals("GS13") ||
                    deviceInfo.localName.equals("GSA8") || deviceInfo.localName.equals("AS67") ||
                deviceInfo.localName.equals("G29A")){
                deviceType = RejoEnum.DeviceType.DeviceTypeTwo;
            }
            if (deviceInfo.localName.equals("GSA8")) {
                isNewDoubleDevice = true;
            }else {
                isNewDoubleDevice = false;
            }
            this.isBleDevice = isBleDevice(deviceInfo.localName);
        }
        SettingManager.getInstance().deviceType = deviceType;
    }

    public BTDeviceInfo getCurrentDeviceInfo(){
        return this.currentDeviceInfo;
    }

    /**
     * True whenever a device is selected; no link state is checked.
     */
    public boolean isDeviceConnected(){
        return this.currentDeviceInfo != null;
    }

    private void resetSendBytes(){
        for (int i = 0; i < sendBuffer.length; i++) {
            sendBuffer[i] = (byte) 0;
        }
    }

    /**
     * Frame layout: [id, 1, 51, v, v, 0...]; value 40 gives [id, 1, 51, 40, 40]. Values 0..100 fit
     * the signed byte cast unchanged.
     */
    private byte[] getIntensityBytes(int value){
        resetSendBytes();
        if (this.currentDeviceInfo == null) {
            return sendBuffer;
        }
        byte deviceId = (byte) this.currentDeviceInfo.deviceId;
        byte intensity = (byte)value;
        sendBuffer[0] = deviceId;
        sendBuffer[1] = (byte) 1;
        sendBuffer[2] = (byte) 51;
        sendBuffer[3] = intensity;
        sendBuffer[4] = intensity;
        return sendBuffer;
    }

    /**
     * Single-channel devices are closed with a zero intensity frame; others get [id, 1, 33, 0...].
     * Both need a selected device, else the frame stays all zero.
     */
    private byte[] getCloseDeviceBytes(){
        resetSendBytes();
        if (SettingManager.getInstance().deviceType == RejoEnum.DeviceType.DeviceTypeSigle) {
            return getIntensityBytes(0);
        }
        if (this.currentDeviceInfo == null) {
            return sendBuffer;
        }
        byte deviceId = (byte) this.currentDeviceInfo.deviceId;
        sendBuffer[0] = deviceId;
        sendBuffer[1] = (byte) 1;
        sendBuffer[2] = (byte) 33;
        return sendBuffer;
    }

    /**
     * Bytes 3 and 4 carry the A and B values and byte 2 the mode: 51 for A or B alone. In AB mode
     * it is 49 for A and 50 for B, or 51 on GSA8. For example, AB mode with isForA false and value
     * 60 gives [id, 1, 50, 0, 60] on older devices.
     */
    private byte[] getIntensityBytesTwo(int value){
        resetSendBytes();
        Byte intensityA = (byte) 0;
        Byte intensityB = (byte) 0;
        Byte controlTypeB = (byte) 0;
        if (controlType == RejoEnum.DeviceControlType.DeviceControlTypeA){
            intensityA = (byte) value;
            controlTypeB = (byte) 51;
        }else if (controlType == RejoEnum.DeviceControlType.DeviceControlTypeB){
            intensityB = (byte) value;
            controlTypeB = (byte) 51;
        }else if (controlType == RejoEnum.DeviceControlType.DeviceControlTypeAB){
            if (isForA){
                intensityA = (byte) value;
                controlTypeB = (byte) 49;
            }else {
                intensityB = (byte) value;
                controlTypeB = (byte) 50;
            }
            if (isNewDoubleDevice){
                controlTypeB = (byte) 51;
            }
        }
        // Without a selected device the zeroed buffer is returned even though values were
        // computed.
        if (this.currentDeviceInfo == null) {
            return sendBuffer;
        }
        byte deviceId = (byte) this.currentDeviceInfo.deviceId;
        Byte type = (byte) 1;
        sendBuffer[0] = deviceId;
        sendBuffer[1] = type;
        sendBuffer[2] = controlTypeB;
        sendBuffer[3] = intensityA;
        sendBuffer[4] = intensityB;
        return sendBuffer;
    }

    /**
     * Byte 0 stays in clear; key = byte0 XOR 0x68, bytes 1..12 are XORed with it, then the
     * checksum is added. For id 0x05 the key is 0x6D and a byte 1 of 0x01 becomes 0x6C. Callers
     * pass sendBuffer itself, which works in place because each byte is read before it is written.
     */
    private byte[] secretRun(byte[] aesBytes){
        sendBuffer[0] = aesBytes[0];
        byte index = (byte)(sendBuffer[0] ^ 0x68);
        byte count = (byte)13;
        for (int i = 1; i < count;i++){
            sendBuffer[i] = (byte)(aesBytes[i]^index);
        }
        fillCheckSumSecret();
        return sendBuffer;
    }

    /**
     * Byte sum of bytes 0..12, wrapping modulo 256, written to byte 13 after scrambling.
     */
    private void fillCheckSumSecret(){
        byte sum = (byte) 0;
        for (int index = 0; index < 13; index++) {
            sum += sendBuffer[index];
        }
        sendBuffer[13] = sum;
    }

    /**
     * Scales the total by 100, truncates and clamps to 0..100: 0.37 gives 37, 1.5 gives 100, -0.2
     * gives 0, 0.999 gives 99. BLE devices forward every value; two-channel devices route by
     * control mode; single devices go through the dedupe in sendIntensitionNormal.
     */
    public void sendIntensity(float totalIntensity){
        if (SettingManager.getInstance().isTestBlue) {
            return;
        }
        //保留固定位有效
        ALog.d("intensity", totalIntensity+ "");
        int intensity = (int) (10 * 10 * totalIntensity);
        intensity = Math.max(0 , Math.min(100 ,intensity));

        //没有可传输设备直接返回
        if (currentDeviceInfo == null) {
            return;
        }
        if (this.isBleDevice) {
            currentSendIntensity = totalIntensity;
            getBleControl().sendIntensity(intensity,controlType);
            return;
        }
        RejoEnum.DeviceType deviceType = SettingManager.getInstance().deviceType;
        RejoEnum.DeviceControlType type =  getControlType();

        if (deviceType == RejoEnum.DeviceType.DeviceTypeTwo) {
            if (type == RejoEnum.DeviceControlType.DeviceControlTypeA) {
                sendIntentsityToA(intensity);
            }else if (type == RejoEnum.DeviceControlType.DeviceControlTypeB) {
                sendIntentsityToB(intensity);
            }else if (type == RejoEnum.DeviceControlType.DeviceControlTypeAB) {
                // A zero total in AB mode clears both channels at once instead of alternating.
                if (totalIntensity == 0) {
                    stopAB();
                }else {
                    if (isNewDoubleDevice) {
                        sendIntensitionNormal(totalIntensity,intensity);
                    }else {
                        if (isForA) {
                            sendIntentsityToA(intensity);
                            // Flipped only after sending, because getIntensityBytesTwo reads
                            // isForA to place the value and choose the mode byte.
                            isForA = false;
                        }else {
                            sendIntentsityToB(intensity);
                            isForA = true;
                        }
                    }
                }
            }
            currentSendIntensity = totalIntensity;
        }else {
            sendIntensitionNormal(totalIntensity,intensity);
        }
    }

    /**
     * Skips a value equal to the last total, but always sends zero so a stop is never dropped.
     */
    private void sendIntensitionNormal(float totalIntensity,int intensity){
        if (currentSendIntensity != totalIntensity || totalIntensity == 0) {
            currentSendIntensity = totalIntensity;
            byte[] bytes = getIntensityBytes(intensity);
            ALog.d("length",bytes.length + "");
            sendDataToDevice(bytes);
        }
    }

    /**
     * GSA8 sends only on change or zero. Older devices resend an unchanged nonzero value only when
     * channel B is still nonzero, then record B as 0. With A at 40 and B at 30, sending 40 to A
     * clears B and resends; sending 40 again does nothing.
     */
    private void sendIntentsityToA(int intensity){
        if (isNewDoubleDevice) {
            if (intensity != intensityA || intensity == 0) {
                intensityA = intensity;
                sendDataToDevice(getIntensityBytesTwo(intensityA));
            }
        }else if (intensity == intensityA && intensity != 0) {
            if (intensityB != 0) {
                intensityB = 0;
                sendDataToDevice(getIntensityBytesTwo(intensityA));
            }
        }else {
            intensityA = intensity;
            sendDataToDevice(getIntensityBytesTwo(intensityA));
        }
    }

    /**
     * Mirror of sendIntentsityToA with channels swapped.
     */
    private void sendIntentsityToB(int intensity){
        if (isNewDoubleDevice) {
            if (intensity != intensityB || intensity == 0) {
                intensityB = intensity;
                sendDataToDevice(getIntensityBytesTwo(intensityB));
            }
        }else if (intensity == intensityB && intensity != 0) {
            if (intensityA != 0) {
                intensityA = 0;
                sendDataToDevice(getIntensityBytesTwo(intensityB));
            }
        }else {
            intensityB = intensity;
            sendDataToDevice(getIntensityBytesTwo(intensityB));
        }
    }

    /**
     * The advertising path zeroes both channels and the stored total, then sends the
     * single-channel zero frame.
     */
    private void stopAB(){
        if (isBleDevice) {
            currentSendIntensity = 0;
            getBleControl().stopAB();
        }else {
            intensityA = 0;
            intensityB = 0;
            currentSendIntensity = 0.0f;
            sendDataToDevice(getIntensityBytes(0));
        }
    }

    /**
     * The stored total is reset, so the next nonzero intensity is never skipped as a repeat.
     */
    public void sendCloseDevice(){
        if (isBleDevice) {
            currentSendIntensity = 0;
            getBleControl().sendCloseDevice();
        }else {
            sendDataToDevice(getCloseDeviceBytes());
            currentSendIntensity = 0.0f;
        }
    }

    /**
     * BLE pump devices get pump and intensity 0; other BLE devices get intensity 0 for the current
     * mode. The rest go through sendIntensity(0), which zero always passes. The control timer is
     * stopped in every case.
     */
    public void sendStop() {
        if (isBleDevice) {
            this.currentSendIntensity = 0;
            if (isPumpDevice()) {
                getBleControl().sendPumpAndIntenstiy(0,0);
            }else {
                getBleControl().sendIntensity(0,controlType);
            }

        }else {
            sendIntensity(0);
        }
        if (this.controlTimer != null) {
            controlTimer.stopTimer();
        }
        MusicPlayerManager.getInstance().getIsPlaying();
    }

    /**
     * Stops the previous advertisement before starting the next, so only the latest frame is
     * broadcast. The payload is 4 + 14 + 5 = 23 bytes under manufacturer id 0xfff0. Exceptions
     * from building or starting are caught and dropped.
     */
    private void sendDataToDevice(byte[] aesBytes){
        if (advertiser == null){
            return;
        }
        if (advertiseCallback == null) {
            advertiseCallback=new AdvertiseCallback() {
                @Override
                public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                    super.onStartSuccess(settingsInEffect);
                    ALog.d("TAG", "Advertise start succeeds: " + settingsInEffect.toString());
                }

                @Override
                public void onStartFailure(int errorCode) {
                    super.onStartFailure(errorCode);
                    ALog.d("Tag", "Advertise start failed: " + errorCode);
                }
            };
        }
        advertiser.stopAdvertising(advertiseCallback);

        // Scrambles and checksums in sendBuffer, which is then encoded below.
        secretRun(aesBytes);
        try {
            byte[] advBytes = new byte[sendAddr.length + sendBuffer.length + 5];
            BLEUtil.get_rf_payload(sendAddr,sendAddr.length,sendBuffer,sendBuffer.length,advBytes);
            AdvertiseData data = new AdvertiseData.Builder().addManufacturerData(0xfff0, advBytes)
                    .build();
            advertiser.startAdvertising(advertiseSettings, data, advertiseCallback);
        } catch (Exception ex) {
        }
    }

    private CustomTimer countTimer;
    /**
     * Stopping first makes the 3-second period start again from now.
     */
    private void reStartCountTimer(){
        stopCountTimer();
        startCountTimer();
    }

    private void startCountTimer(){
        if (countTimer == null) {
            countTimer = new CustomTimer(3 * 1000,false);
            countTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    timeCountReach();
                }
            };
        }
        countTimer.startTimer(true);
    }

    private void timeCountReach(){
    }

    private void stopCountTimer(){
        if (countTimer != null) {
            countTimer.stopTimer();
        }
    }

    /**
     * No duplicate check: adding the same listener twice notifies it twice per battery update.
     */
    public void addBatteryListener(OnBTBatteryListener listener){
        WeakReference<OnBTBatteryListener> reference = new WeakReference<>(listener);
        weakReferences.add(reference);
    }

    /**
     * Compares by identity, so one instance is registered at most once.
     */
    public void addBTListener(OnBTListener btListener) {
        boolean isContain = false;
        for (int i = 0; i < weakBTListners.size(); i++) {
            if (weakBTListners.get(i) == btListener){
                isContain = true;
            }
        }
        if (!isContain){
            weakBTListners.add(btListener);
        }
    }

    /**
     * Removes the most recently added listener, whichever it is; does nothing when the list is
     * empty.
     */
    public void removeBTListener() {
        int index = weakBTListners.size() - 1;
        if (index >= 0) {
            weakBTListners.remove(index);
        }
    }

    /**
     * Removes this listener wherever it stands, for one that need not be the most recent.
     */
    public void removeBTListener(OnBTListener btListener) {
        weakBTListners.remove(btListener);
    }

    public RejoEnum.DeviceControlType getControlType() {
        return controlType;
    }

    /**
     * Resetting A and B to -1 makes the next per-channel send differ, since sent values are never
     * below 0. The ±0.001 nudge, alternating in sign, does the same for sendIntensitionNormal: 0.5
     * becomes 0.501, then about 0.5 on the next switch.
     */
    public void setControlType(RejoEnum.DeviceControlType controlType) {
        this.controlType = controlType;
        intensityA = -1;
        intensityB = -1;
        if (isAdded) {
            isAdded = false;
            currentSendIntensity -= 0.001f;
        }else {
            isAdded = true;
            currentSendIntensity += 0.001f;
        }

    }

    /**
     * Sets the stored total exactly instead of nudging it, so a following send with this same
     * value is skipped by sendIntensitionNormal.
     */
    public void setControlType(RejoEnum.DeviceControlType controlType,float intensity){
        this.controlType = controlType;
        intensityA = -1;
        intensityB = -1;
        currentSendIntensity = intensity;
    }

    public float getCurrentIntensity() {
        return currentSendIntensity;
    }

    /**
     * Exact name match against a fixed list; false when no device is selected.
     */
    public boolean isMaleSelectedDevice() {
        BTDeviceInfo info = getCurrentDeviceInfo();
        if (info == null) {return false;}
        return info.localName.equals("GS22") || info.localName.equals("GS23") || info.localName.equals("AS90") ||
                info.localName.equals("AS67") || info.localName.equals("GK27") || info.localName.equals("TFG1") || info.localName.equals("GK25") ||
                info.localName.equals("AC695X_1(BLE)");
    }

    /**
     * Created on first use, with this object registered to receive its connection, battery and
     * data callbacks.
     */
    private BleControl getBleControl() {
        if (bleControl == null) {
            bleControl = new BleControl();
            bleControl.bleControlListener = this;
        }
        return bleControl;
    }

    /**
     * Returns null when no adapter has been fetched yet; Android throws IllegalArgumentException
     * for a malformed address.
     */
    public BluetoothDevice getBluetoothDeviceByAddress(String address) {
        BluetoothDevice device = null;
        if (bluetoothAdapter != null) {
            device = bluetoothAdapter.getRemoteDevice(address);
        }

        return device;
    }

    public void connectDevice(BluetoothDevice device, Context context) {
        getBleControl().connectDevice(device,context);
    }

    public void disConnectDevice(){
        getBleControl().disConnectDevice();
    }

    /**
     * The BleControl callbacks below are reposted through MainHandler with a short delay before
     * being fanned out to listeners.
     */
    @Override
    public void updateConnectWithState(boolean isConnect, int state) {

        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                didUpdateConnectWithState(isConnect,state);
            }
        },10);

    }

    private void didUpdateConnectWithState(boolean isConnect, int state) {
        for (OnBTListener listener : weakBTListners) {
            if (listener != null){
                listener.connectedDeviceWithState(isConnect,state);
            }
        }
    }

    @Override
    public void updateBattery(int value) {
        for (WeakReference<OnBTBatteryListener> batteryListenerWeakReference : weakReferences) {
            OnBTBatteryListener listener = batteryListenerWeakReference.get();
            if (listener != null){
                MainHandler.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.updateBattery(value);
                    }
                },10);
            }
        }
    }

    @Override
    public void receiveBytes(byte[] receiveBytes) {
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                didReceiveBytes(receiveBytes);
            }
        },10);
    }

    @Override
    public void didWriteBytes(byte[] writeBytes, int state) {
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                onDidWriteBytes(writeBytes,state);
            }
        },1);
    }

    private void didReceiveBytes(byte[] receiveBytes){
        for (OnBTListener listener : weakBTListners) {
            if (listener != null){
                listener.receiveBytes(receiveBytes);
            }
        }
    }

    private void onDidWriteBytes(byte[] writeBytes,int state){
        for (OnBTListener listener : weakBTListners) {
            if (listener != null){
                listener.writeBytes(writeBytes);
            }
        }
    }

    /**
     * Passed straight to BleControl, whether or not a device is selected.
     */
    public void sendBengWithState(final int state){
        getBleControl().sendBengWithState(state);
    }

    /**
     * Pump devices take the pump state and the intensity directly. Others get the 0..100
     * intensity as a fraction, e.g. 40 → 0.4, which sendIntensity scales back to 40.
     */
    public void sendPumpAndIntenstiy(int pump,int intensity){
        // Nothing is sent with no device selected. The pump check uses the name stored in
        // SettingManager, not currentDeviceInfo.
        if (currentDeviceInfo != null) {
            if (isPumpDevice()){
                getBleControl().sendPumpAndIntenstiy(pump,intensity);
            }else {
                sendIntensity((float) (intensity * 0.01));
            }
        }
    }

    /**
     * Decided from the name stored in SettingManager; returns false when that name is null or
     * empty.
     */
    public boolean isPumpDevice() {
        String localName = SettingManager.getInstance().getLocalName();
        if (!TextUtils.isEmpty(localName)) {
            return localName.equals("AS67") || localName.equals("AS90") || localName.equals("TFG1") || localName.equals("GK25") ||
                    localName.equals("AC695X_1(BLE)");
        }else {
            return false;
        }

    }

    /**
     * True for one name only, which the pump list also contains.
     */
    public boolean isCaipingPumpDevice(){
        String localName = SettingManager.getInstance().getLocalName();
        if (!TextUtils.isEmpty(localName)) {
            return (localName.equals("AC695X_1(BLE)"));
        }else {
            return false;
        }
    }

    /**
     * Passed to BleControl without checking for a selected device.
     */
    public void sendPumpCmd(int type, int value) {
        BleControl bleControl = getBleControl();
        if (bleControl != null) {
            bleControl.sendPumpCmd(type,value);
        }
    }

    public void sendImage(byte[] imageData){
        BleControl bleControl = getBleControl();
        if (bleControl != null) {
            bleControl.sendImage(imageData);
        }
    }
}
