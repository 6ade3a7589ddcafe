// Stand-in for the toy itself, an advertising-only ("broadcast") Bluetooth LE device, under
// Robolectric. It shows up in the phone's LE scan the way the app reads it (device name, raw scan
// record with the device id at byte 12 and the battery at byte 13), and it reads what the app
// advertises: manufacturer data 0xFFF0 from Robolectric's advertiser, unpacked through the BLEUtil
// stand-in's frame (0x5A, address length, payload length, address, payload, CRC-16/CCITT) and the
// app's 14-byte command (byte 0 device id; bytes 1..12 XORed with id ^ 0x68; byte 13 the sum of
// bytes 0..12) into device id, mode and the two levels.
package standin.toy;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

public class ToyDevice {

    /** The manufacturer id the app advertises its commands under. */
    public static final int COMMAND_MANUFACTURER_ID = 0xFFF0;
    /** The receiver address the app puts in front of every command (BluetoothControl.sendAddr). */
    private static final byte[] LISTEN_ADDRESS = {(byte) 0xCC, (byte) 0xCC, (byte) 0xCC, (byte) 0xCC};
    /** Manufacturer id of the toy's own advertisement: 0xFFFF, the id set aside for tests. */
    private static final int OWN_MANUFACTURER_ID = 0xFFFF;
    private static final int SCAN_RECORD_LENGTH = 62;

    public static final int MODE_LEVELS = 0x33;
    public static final int MODE_LEVEL_A = 0x31;
    public static final int MODE_LEVEL_B = 0x32;
    public static final int MODE_CLOSE = 0x21;

    /** One command the toy took from the air. */
    public static final class Frame {
        public final int deviceId;
        public final int mode;
        public final int levelA;
        public final int levelB;
        public final long uptimeMillis;

        Frame(int deviceId, int mode, int levelA, int levelB, long uptimeMillis) {
            this.deviceId = deviceId;
            this.mode = mode;
            this.levelA = levelA;
            this.levelB = levelB;
            this.uptimeMillis = uptimeMillis;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "Frame{id=%d, mode=0x%02X, A=%d, B=%d}", deviceId, mode, levelA, levelB);
        }
    }

    private final String name;
    private final String address;
    private final int deviceId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Frame> frames = new ArrayList<>();

    private int battery;
    private int rssi = -50;
    private long advertiseIntervalMs = 500;
    private long listenIntervalMs = 10;
    private boolean on;
    private AdvertiseData lastHeard;
    private int levelA;
    private int levelB;
    private int mode = -1;
    private boolean closed = true;

    private final Runnable advertiseTick = new Runnable() {
        @Override
        public void run() {
            if (!on) {
                return;
            }
            advertise();
            handler.postDelayed(this, advertiseIntervalMs);
        }
    };

    private final Runnable listenTick = new Runnable() {
        @Override
        public void run() {
            if (!on) {
                return;
            }
            listen();
            handler.postDelayed(this, listenIntervalMs);
        }
    };

    /** name as listed under locaName in assets/device_item.json, deviceId 0..255, battery 0..100. */
    public ToyDevice(String name, int deviceId, int battery) {
        this(name, String.format(Locale.US, "C0:FF:EE:00:00:%02X", deviceId & 0xFF), deviceId, battery);
    }

    public ToyDevice(String name, String address, int deviceId, int battery) {
        this.name = name;
        this.address = address;
        this.deviceId = deviceId & 0xFF;
        this.battery = battery;
    }

    /** Starts advertising itself (every advertiseIntervalMs) and listening (every listenIntervalMs) on the main looper. */
    public void powerOn() {
        if (on) {
            return;
        }
        on = true;
        handler.post(advertiseTick);
        handler.post(listenTick);
    }

    public void powerOff() {
        on = false;
        handler.removeCallbacks(advertiseTick);
        handler.removeCallbacks(listenTick);
    }

    public boolean isOn() {
        return on;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setAdvertiseIntervalMs(long advertiseIntervalMs) {
        this.advertiseIntervalMs = advertiseIntervalMs;
    }

    public void setListenIntervalMs(long listenIntervalMs) {
        this.listenIntervalMs = listenIntervalMs;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public int getBattery() {
        return battery;
    }

    private static BluetoothAdapter adapter() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager.getAdapter();
    }

    /** The raw advertisement (advertising data and scan response, 62 bytes) as the app's LE scan gets it. */
    public byte[] scanRecord() {
        byte[] record = new byte[SCAN_RECORD_LENGTH];
        // flags: LE general discoverable, BR/EDR not supported
        record[0] = 0x02;
        record[1] = 0x01;
        record[2] = 0x06;
        // manufacturer specific data; its payload ends with the device id (byte 12) and battery (13)
        record[3] = 0x0A;
        record[4] = (byte) 0xFF;
        record[5] = (byte) (OWN_MANUFACTURER_ID & 0xFF);
        record[6] = (byte) (OWN_MANUFACTURER_ID >> 8);
        record[12] = (byte) deviceId;
        record[13] = (byte) battery;
        // complete local name
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        int nameLength = Math.min(nameBytes.length, SCAN_RECORD_LENGTH - 16);
        record[14] = (byte) (nameLength + 1);
        record[15] = 0x09;
        System.arraycopy(nameBytes, 0, record, 16, nameLength);
        return record;
    }

    /**
     * One advertisement on the air: every LE scan running on the phone's adapter (the app's
     * startLeScan callbacks, and BluetoothLeScanner scans) sees the toy once. Returns how many
     * scans saw it; none while the adapter is off or nothing scans.
     */
    public int advertise() {
        BluetoothAdapter adapter = adapter();
        if (adapter == null || !adapter.isEnabled()) {
            return 0;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        byte[] record = scanRecord();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        int seen = 0;
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowAdapter.getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record);
            seen++;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            ShadowBluetoothLeScanner shadowScanner = shadowOf(scanner);
            if (!shadowScanner.getActiveScans().isEmpty()) {
                shadowScanner.addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos()));
                seen += shadowScanner.getActiveScans().size();
            }
        }
        return seen;
    }

    private static AdvertiseData currentAdvertisement() {
        BluetoothAdapter adapter = adapter();
        if (adapter == null || !adapter.isEnabled()) {
            return null;
        }
        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            return null;
        }
        ShadowBluetoothLeAdvertiser shadowAdvertiser = shadowOf(advertiser);
        return shadowAdvertiser.getLastAdvertisingData();
    }

    /**
     * Reads what the phone advertises now. A new advertisement that carries a command for this
     * toy is taken: its frame is kept and the levels follow it. Returns the frame, or null when
     * nothing new for this toy is on the air. (An advertisement replaced before the toy listens
     * again is missed, as on the air.)
     */
    public Frame listen() {
        AdvertiseData data = currentAdvertisement();
        if (data == null || data == lastHeard) {
            return null;
        }
        lastHeard = data;
        byte[] manufacturerData = data.getManufacturerSpecificData().get(COMMAND_MANUFACTURER_ID);
        Frame frame = decode(manufacturerData);
        if (frame == null || frame.deviceId != deviceId) {
            return null;
        }
        take(frame);
        return frame;
    }

    private void take(Frame frame) {
        frames.add(frame);
        mode = frame.mode;
        switch (frame.mode) {
            case MODE_LEVELS:
                levelA = frame.levelA;
                levelB = frame.levelB;
                closed = false;
                break;
            case MODE_LEVEL_A:
                levelA = frame.levelA;
                closed = false;
                break;
            case MODE_LEVEL_B:
                levelB = frame.levelB;
                closed = false;
                break;
            case MODE_CLOSE:
                levelA = 0;
                levelB = 0;
                closed = true;
                break;
            default:
                break;
        }
    }

    /**
     * Unpacks manufacturer data 0xFFF0 as the app sends it: the BLEUtil frame addressed to
     * CC:CC:CC:CC, holding the 14-byte command with a good checksum. null for anything else.
     */
    public static Frame decode(byte[] manufacturerData) {
        byte[] command = unframe(manufacturerData);
        if (command == null || command.length != 14) {
            return null;
        }
        int sum = 0;
        for (int i = 0; i < 13; i++) {
            sum += command[i];
        }
        if ((byte) sum != command[13]) {
            return null;
        }
        byte key = (byte) (command[0] ^ 0x68);
        if ((byte) (command[1] ^ key) != 1) {
            return null;
        }
        return new Frame(command[0] & 0xFF, (command[2] ^ key) & 0xFF, (command[3] ^ key) & 0xFF,
                (command[4] ^ key) & 0xFF, SystemClock.uptimeMillis());
    }

    /** The payload of a BLEUtil frame addressed to this toy's listen address, or null. */
    private static byte[] unframe(byte[] frame) {
        if (frame == null || frame.length < 5 || frame[0] != 0x5A) {
            return null;
        }
        int addressLength = frame[1] & 0xFF;
        int payloadLength = frame[2] & 0xFF;
        int crcAt = 3 + addressLength + payloadLength;
        if (frame.length < crcAt + 2) {
            return null;
        }
        int crc = crc16(frame, 1, crcAt - 1);
        if ((byte) (crc >> 8) != frame[crcAt] || (byte) crc != frame[crcAt + 1]) {
            return null;
        }
        if (addressLength != LISTEN_ADDRESS.length) {
            return null;
        }
        for (int i = 0; i < addressLength; i++) {
            if (frame[3 + i] != LISTEN_ADDRESS[i]) {
                return null;
            }
        }
        byte[] payload = new byte[payloadLength];
        System.arraycopy(frame, 3 + addressLength, payload, 0, payloadLength);
        return payload;
    }

    /** CRC-16/CCITT-FALSE (polynomial 0x1021, start 0xFFFF), as BLEUtil frames carry it. */
    private static int crc16(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }

    /** Level of channel A (a single-channel toy runs both channels at the same level), 0..100. */
    public int getLevelA() {
        return levelA;
    }

    public int getLevelB() {
        return levelB;
    }

    /** Mode byte of the last command taken, -1 before any. */
    public int getMode() {
        return mode;
    }

    /** true until the first command, and after a close command. */
    public boolean isClosed() {
        return closed;
    }

    public List<Frame> getFrames() {
        return Collections.unmodifiableList(frames);
    }

    public Frame getLastFrame() {
        return frames.isEmpty() ? null : frames.get(frames.size() - 1);
    }
}
