/*
 * Keeps one Bluetooth LE GATT link to a device and turns intensity, pump, raw command and image
 * requests into writes on one characteristic. connectDevice posts the connect, and the GATT
 * callbacks then run connect, service discovery, an MTU request of 512, a check for the write
 * characteristic and notification enabling, in that order. The outcome reaches bleControlListener
 * through the main handler. Each send looks up the write characteristic again through
 * mBluetoothGatt. Write completions and notifications go straight to the listener. The frame
 * builders reuse sendBuffer and sendPumpBuffer, so each build overwrites the one before it.
 */
package com.ixvenia.rejoapplication.Manager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.Tools.CustomTimer;
import com.ixvenia.rejoapplication.Tools.MainHandler;
import com.ixvenia.rejoapplication.Tools.RejoEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleControl {

    /**
     * getService and getCharacteristic use these to find the write path; READ_CHARACTERISTIC_UUID
     * is looked up as a descriptor of the read characteristic in setBleNotification.
     */
    public static final UUID WRITE_SERVICE_UUID = UUID.fromString("");
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("");
    public static final UUID READ_CHARACTERISTIC_UUID = UUID.fromString("");

    /**
     * Each GATT that reports a successful connect is added here, and disConnectDevice disconnects
     * each one and then clears the list; this list is separate from mBluetoothGatt.
     */
    private final List<BluetoothGatt> bluetoothGatts = new ArrayList<>();
    /**
     * Set by connectDevice so repeated calls are dropped; it stays true until runUiConnectState
     * posts the first connection outcome or until disConnectDevice runs.
     */
    private boolean isConnecting = false;
    private BluetoothGatt mBluetoothGatt;
    public BleControlListener bleControlListener;
    /**
     * Created on first use; isTiming stops a restart while it runs, and isPumpEnable is false only
     * during the one-second window in timePumpReach.
     */
    private CustomTimer pumpTimer;
    private boolean isPumpEnable = true;
    private boolean isTiming = false;
    private BluetoothGattCharacteristic readBluetoothGattCharacteristic;

    private int retryCount;

    /**
     * updateConnectWithState is posted through the main handler, while didWriteBytes and
     * receiveBytes are called straight from the GATT callback without posting.
     */
    public interface BleControlListener {
        void updateConnectWithState(boolean connected, int status);

        void didWriteBytes(byte[] bytes, int status);

        void receiveBytes(byte[] bytes);

        void updateBattery(int battery);
    }

    /**
     * The timer is built once with a 5000 ms period and calls timePumpReach, which clears isTiming
     * so a later call can start the timer again.
     */
    private void startPumpTimer() {
        if (isTiming) {
             return;
        }
        isTiming = true;

        if (pumpTimer == null) {
            pumpTimer = new CustomTimer(5 * 1000, false);
            pumpTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    timePumpReach();
                }
            };
        }
        pumpTimer.startTimer(true);
    }

    // 到时间
    private void timePumpReach() {
        // Sends pump state 0 at once and again one second later on the main handler, with
        // isPumpEnable false between the two sends.
        isPumpEnable = false;
        isTiming = false;
        strongSendBengWithState(0);
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                strongSendBengWithState(0);
                isPumpEnable = true;
            }
        }, 1000);
    }

    /**
     * Clears isTiming even when no timer was ever built, so startPumpTimer is never blocked
     * afterwards.
     */
    private void stopPumpTimer() {
        isTiming = false;
        if (pumpTimer != null) {
            pumpTimer.stopTimer();
        }
    }

    public void stopAB() {
    }

    /**
     * Nulling mBluetoothGatt after close matters because onConnectionStateChange calls connect()
     * whenever that field is still set; a disconnect callback that arrives later then only reports
     * not connected.
     */
    public void disConnectDevice() {
        for (int i = 0; i < bluetoothGatts.size(); i++) {
            BluetoothGatt bluetoothGatt = bluetoothGatts.get(i);
            bluetoothGatt.disconnect();
            bluetoothGatt.discoverServices();
        }
        bluetoothGatts.clear();
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        isConnecting = false;
    }

    /**
     * A null device or a connect already in progress is ignored; otherwise the connect runs 10 ms
     * later on the main handler.
     */
    public void connectDevice(BluetoothDevice device, Context context) {
        if (device == null || isConnecting) {
            return;
        }
        isConnecting = true;
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                didConnectDevice(device, context);
            }
        }, 10);
    }

    private void didConnectDevice(BluetoothDevice device, Context context) {
        // autoConnect is false and the transport is LE; every later write and notify step uses the
        // stored GATT.
        mBluetoothGatt = device.connectGatt(context, false, mGattCallBack, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Returns null when there is no GATT, no write service or no write characteristic, and
     * sendDataToDevice then sends nothing.
     */
    private BluetoothGattCharacteristic getCharaWrite() {
        if (mBluetoothGatt == null) {
            return null;
        }
        BluetoothGattService gattService = mBluetoothGatt.getService(WRITE_SERVICE_UUID);
        if (gattService != null) {
            return gattService.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
        }
        return null;
    }

    private final BluetoothGattCallback mGattCallBack = new BluetoothGattCallback() {

        // A successful connect records the GATT and starts discovery; the listener hears nothing
        // until onMtuChanged or a failure.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            ALog.d("bluetooth", "onConnectionStateChange newstate:" + newState + " status:" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {// 连接成功
                if (newState == BluetoothGatt.STATE_CONNECTED) { // STATE_CONNECTED = 2
                    bluetoothGatts.add(gatt);
                    gatt.discoverServices();
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) { //STATE_DISCONNECTED = 0
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.connect();
                    }
                    updateConnectState(false, status);
                }
            } else if (status == 257) {
                updateConnectState(false, status);
            } else {
                // For any other status, a reconnect is tried only when the state is disconnected
                // and a GATT is still held, and not connected is reported in every case.
                if (newState == BluetoothGatt.STATE_DISCONNECTED   && mBluetoothGatt != null) { // 连接失败
                    mBluetoothGatt.connect();
                }
                updateConnectState(false, status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            ALog.d("bluetooth", "onServicesDiscovered(), status = " + status);

            // The request goes through mBluetoothGatt; the next step happens in onMtuChanged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 修改最大传输单元MTU
                mBluetoothGatt.requestMtu(512);
            }
            else {
                updateConnectState(false, status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // Both branches do the same thing, so the connection counts as up when the write
            // characteristic exists, whether or not the MTU changed. setNotify runs at once, while
            // the listener is told 10 ms later.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // MTU 修改成功
                ALog.d("Blue", "onMtuChanged success MTU = " + mtu);
                boolean initServices = initServiceAndChara(gatt);
                ALog.d("bluetooth", "initServiceAndChara(), ret = " + initServices);
                updateConnectState(initServices, status);
                setNotify();
            } else {
                ALog.d("Blue", "onMtuChanged fail " + mtu);
                boolean initServices = initServiceAndChara(gatt);
                ALog.d("bluetooth", "initServiceAndChara(), ret = " + initServices);
                updateConnectState(initServices, status);
                setNotify();
            }
        }

        /**
         * 初始化写服务
         */
        private boolean initServiceAndChara(BluetoothGatt bluetoothGatt) {
            // True only when both the write service and its write characteristic are found on this
            // GATT.
            BluetoothGattService service = bluetoothGatt.getService(WRITE_SERVICE_UUID);
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
                return characteristic != null;
            } else {
                return false;
            }
        }

        // Runs only when readBluetoothGattCharacteristic is set. It sets the notify value on that
        // descriptor, reads the characteristic, writes the descriptor, and turns on local
        // notification only if writeDescriptor accepted the write.
        public void setBleNotification() {
            if (readBluetoothGattCharacteristic != null) {
                BluetoothGattDescriptor descriptor = readBluetoothGattCharacteristic.getDescriptor(READ_CHARACTERISTIC_UUID);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                mBluetoothGatt.readCharacteristic(readBluetoothGattCharacteristic);
                boolean write = mBluetoothGatt.writeDescriptor(descriptor);
                if (write){
                    mBluetoothGatt.setCharacteristicNotification(readBluetoothGattCharacteristic, true);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        // Passes on the characteristic's value as it is when the callback runs, together with the
        // write status.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            byte[] txValue = characteristic.getValue();
            ALog.d("sending aaa", "write ok");
            if (bleControlListener != null) {
                bleControlListener.didWriteBytes(txValue, status);
            }
        }

        // Each notification's bytes go straight to receiveBytes.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] rxValue = characteristic.getValue();
            ALog.d("sending bbb", "onCharacteristicChanged");
            if (bleControlListener != null) {
                bleControlListener.receiveBytes(rxValue);
            }
        }
    };


    /**
     * For each characteristic of the write service that has NOTIFY, it turns on local
     * notification; if that succeeds, it writes the enable value to each non-null descriptor of
     * that characteristic.
     */
    private void setNotify() {
        if (mBluetoothGatt == null) {
            return;
        }

        BluetoothGattService bluetoothGattService =  mBluetoothGatt.getService(WRITE_SERVICE_UUID);
        if (bluetoothGattService != null) {
            List<BluetoothGattCharacteristic> characteristics =  bluetoothGattService.getCharacteristics();

            for (BluetoothGattCharacteristic readBluetoothGattCharacteristic : characteristics) {
                int charaProp = readBluetoothGattCharacteristic.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    boolean result = mBluetoothGatt.setCharacteristicNotification(readBluetoothGattCharacteristic, true);
                    if (result) {
                        List<BluetoothGattDescriptor> dList = readBluetoothGattCharacteristic.getDescriptors();
                        for (BluetoothGattDescriptor descriptor : dList) {
                            if (descriptor == null) {
                                continue;
                            }

                            if ((readBluetoothGattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            } else if ((readBluetoothGattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            }
                            mBluetoothGatt.writeDescriptor(descriptor);
                        }
                    }
                }
            }
        }
    }

    /**
     * The 10 ms post moves the listener call onto the main handler; runUiConnectState also clears
     * isConnecting, so connectDevice is accepted again.
     */
    private void updateConnectState(final boolean connected, final int status) {
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                runUiConnectState(connected, status);
            }
        }, 10);
    }

    private void runUiConnectState(boolean connected, int status) {
        isConnecting = false;
        if (bleControlListener != null) {
            bleControlListener.updateConnectWithState(connected, status);
        }
    }

    /**
     * Sets the value and then asks for the write; the result comes back later through
     * onCharacteristicWrite.
     */
    private void sendDataToDevice(byte[] value) {
        BluetoothGattCharacteristic characteristic = getCharaWrite();
        if (characteristic != null) {
            characteristic.setValue(value);
            mBluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * sendBuffer holds the 10-byte payload before EnDesCommand.sendBytes encodes it;
     * sendPumpBuffer is returned as it is, so callers receive this shared array.
     */
    private byte[] sendBuffer = new byte[10];

    private byte[] sendPumpBuffer = new byte[16];

    private void resetSendBytes() {
        int count = sendBuffer.length;
        for (int i = 0; i < count; i++) {
            sendBuffer[i] = 0;
        }
    }

    private void resetPumpSendBytes() {
        int count = sendPumpBuffer.length;
        for (int i = 0; i < count; i++) {
            sendPumpBuffer[i] = 0;
        }
    }

    // 运动，单棒
    private byte[] getIntensityBytes(int intensity) {
        // Bytes 0 to 4 are a fixed header and byte 5 carries the intensity cut to 8 bits, so 300
        // becomes 44. EnDesCommand.sendBytes then wraps the frame into 12 encrypted bytes.
        resetSendBytes();
        sendBuffer[0] = 0x5a;
        sendBuffer[1] = 0x00;
        sendBuffer[2] = 0x00;
        sendBuffer[3] = 0x01;
        sendBuffer[4] = 0x31;
        sendBuffer[5] = (byte) (intensity);
        sendBuffer[6] = 0x00;
        sendBuffer[7] = 0x00;
        sendBuffer[8] = 0x00;
        sendBuffer[9] = 0x00;
        return EnDesCommand.sendBytes(sendBuffer, 10);
    }

    // 运动，双棒
    private byte[] getIntensityBytes(int intensity, RejoEnum.DeviceControlType controlType) {
        // A, B and AB decide whether byte 6, byte 7 or both carry the intensity; for example AB
        // with 20 puts 20 in both. Any other control type leaves both bytes at 0.
        resetSendBytes();
        byte valueA = 0;
        byte valueB = 0;
        if (controlType == RejoEnum.DeviceControlType.DeviceControlTypeA) {
            valueA = (byte) intensity;
        } else if (controlType == RejoEnum.DeviceControlType.DeviceControlTypeB) {
            valueB = (byte) intensity;
        } else if (controlType == RejoEnum.DeviceControlType.DeviceControlTypeAB) {
            valueA = (byte) intensity;
            valueB = (byte) intensity;
        }
        sendBuffer[0] = 0x5a;
        sendBuffer[1] = 0x00;
        sendBuffer[2] = 0x00;
        sendBuffer[3] = 0x01;
        sendBuffer[4] = 0x40;
        sendBuffer[5] = 0x03;
        sendBuffer[6] = valueA;
        sendBuffer[7] = valueB;
        sendBuffer[8] = 0x00;
        sendBuffer[9] = 0x00;
        return EnDesCommand.sendBytes(sendBuffer, 10);
    }

    /**
     * Uses the single-device frame with intensity 0, whatever the device type is.
     */
    private byte[] getCloseDeviceBytes() {
        resetSendBytes();
        return getIntensityBytes(0);
    }

    /**
     * The device type comes from SettingManager; a type other than single or two sends nothing.
     */
    public void sendIntensity(int intensity, RejoEnum.DeviceControlType controlType) {
        RejoEnum.DeviceType deviceType = SettingManager.getInstance().deviceType;
        if (deviceType == RejoEnum.DeviceType.DeviceTypeSigle) {
            sendDataToDevice(getIntensityBytes(intensity));
        } else if (deviceType == RejoEnum.DeviceType.DeviceTypeTwo) {
            sendDataToDevice(getIntensityBytes(intensity, controlType));
        }
    }

    private byte[] getBengWithState(int state) {
        // A Caiping pump frame is 16 bytes, unencrypted: a header in bytes 0 to 3, 0 in byte 4,
        // the state in byte 5, and zeros after that.
        if (BluetoothControl.getInstance().isCaipingPumpDevice()) {
            resetPumpSendBytes();
            sendPumpBuffer[0] = (byte)0xaa;
            sendPumpBuffer[1] = (byte)0x01;
            sendPumpBuffer[2] = (byte)10;
            sendPumpBuffer[3] = (byte)3;
            sendPumpBuffer[4] = 0x00;
            sendPumpBuffer[5] = (byte)state;
            return sendPumpBuffer;
        } else {
            resetSendBytes();
            return EnDesCommand.sendBytes(new byte[] {}, 10);
        }
    }
    // 打气
    public void sendBengWithState(int state) {
        if (BluetoothControl.getInstance().isCaipingPumpDevice()) {
            sendDataToDevice(getBengWithState(state));
        } else {
            sendDataToDevice(getBengWithState(state));
        }
    }

    // 不需要关心是否在运动中
    private void strongSendBengWithState(int state) {
        sendDataToDevice(getBengWithState(state));
    }

    //发送运动和压力
    private byte[] getPumpAndIntensity(int intensity, int pump) {
        // Same header as getBengWithState, but with pump in byte 4 and intensity in byte 5; pump 2
        // and intensity 15 give aa 01 0a 03 02 0f followed by ten zeros.
        if (BluetoothControl.getInstance().isCaipingPumpDevice()) {
            resetPumpSendBytes();
            sendPumpBuffer[0] = (byte)0xaa;
            sendPumpBuffer[1] = (byte)0x01;
            sendPumpBuffer[2] = (byte)10;
            sendPumpBuffer[3] = (byte)3;
            sendPumpBuffer[4] = (byte)pump;
            sendPumpBuffer[5] = (byte)intensity;
            return sendPumpBuffer;
        } else {
            resetSendBytes();
            return EnDesCommand.sendBytes(new byte[] {}, 10);
        }
    }

    public void sendPumpAndIntenstiy(int intensity, int pump) {
        if (BluetoothControl.getInstance().isCaipingPumpDevice()) {
            sendDataToDevice(getPumpAndIntensity(intensity, pump));
        } else {
            sendDataToDevice(getPumpAndIntensity(intensity, pump));
        }
    }

    /**
     * Pump devices, chosen by isPumpDevice rather than isCaipingPumpDevice, get a zero
     * pump-and-intensity frame and then a timer stop; other devices get the zero-intensity single
     * frame.
     */
    public void sendCloseDevice() {
        if (BluetoothControl.getInstance().isPumpDevice()) {
            sendPumpAndIntenstiy(0, 0);
            stopPumpTimer();
        } else {
            sendDataToDevice(getCloseDeviceBytes());
        }
    }
    /**
     * Byte.valueOf logs signed values, so 0xaa shows as -86.
     */
    private void printBytes(byte [] bytes, String tag) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < bytes.length; i ++) {
            byte b= bytes[i] ;
            sb.append(Byte.valueOf(b));
            sb.append(",");
        }
        ALog.d(tag + "_blue", sb.toString());
    }

    /**
     * Builds a new 16-byte array on each call, so unlike sendPumpBuffer the result is not
     * overwritten by later builds.
     */
    private byte[] getPumCmd(int cmd, int para) {
        int count = 16;
        byte[] sendPumpBuffer = new byte[count];
        for (int i = 0; i < count; i++) {
            sendPumpBuffer[i] = 0;
        }
        sendPumpBuffer[0] = (byte)0xaa;
        sendPumpBuffer[1] = (byte)0x01;
        sendPumpBuffer[2] = (byte)cmd;
        sendPumpBuffer[3] = (byte)para;
        return sendPumpBuffer;
    }
    
    /**
     * The frame goes out unencrypted; its bytes are logged under the tag send_blue first.
     */
    public void sendPumpCmd(int cmd, int para) {
        byte[] value = getPumCmd(cmd, para);
        printBytes(value, "send");
        sendDataToDevice(value);
    }
    //发送图片
    public void sendImage(byte[] imageBytes) {
        // The image bytes are passed to one characteristic write, unchanged and unencrypted.
        ALog.d("sending aaa", "prepare");
        sendDataToDevice(imageBytes);
    }
}
