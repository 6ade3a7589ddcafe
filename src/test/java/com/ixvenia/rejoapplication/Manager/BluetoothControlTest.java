/*
 * Drives BluetoothControl against Robolectric's Bluetooth LE advertiser and decodes each
 * advertised frame back into its plain command bytes. setUp builds a fresh control for every test
 * and keeps the advertiser shadow. connect sets the current device and channel A. command reads
 * the latest manufacturer data, checks the fixed bytes and the checksum, and undoes the XOR.
 * expect builds the 13 plain bytes a frame should hold. The tests cover level scaling, truncation,
 * clamping, repeated levels, closing, and how the control type and device name choose the mode and
 * the channels.
 */
package com.ixvenia.rejoapplication.Manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.content.Context;

import com.ixvenia.rejoapplication.DataModels.BTDeviceInfo;
import com.ixvenia.rejoapplication.Tools.RejoEnum.DeviceControlType;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import standin.start.Screens;

/**
 * The advertised command frames of BluetoothControl: 14 bytes behind the receiver address in
 * manufacturer data 0xFFF0; byte 0 the device id, bytes 1..12 XORed with (id ^ 0x68), byte 13 the
 * sum of bytes 0..12; mode 0x33 both levels, 0x31 A, 0x32 B, 0x21 close.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothControlTest {

    private BluetoothControl control;
    private ShadowBluetoothLeAdvertiser air;

    @Before
    public void setUp() {
        Application app = Screens.prepare();
        control = new BluetoothControl();
        control.initBT(app);
        // Every frame the control advertises is read back from this shadow of the adapter's LE
        // advertiser.
        air = shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeAdvertiser());
    }

    /**
     * Always resets the control type to A, so a test that wants AB must set it after connecting.
     */
    private void connect(String name, int id) {
        BTDeviceInfo info = new BTDeviceInfo();
        info.localName = name;
        info.deviceId = id;
        info.address = "C0:FF:EE:00:00:01";
        control.setCurrentDeviceInfo(info);
        control.setControlType(DeviceControlType.DeviceControlTypeA);
    }

    /** The 14 command bytes on the air now, with bytes 1..12 XORed back; checks the checksum. */
    private int[] command() {
        AdvertiseData data = air.getLastAdvertisingData();
        byte[] frame = data.getManufacturerSpecificData().get(0xFFF0);
        // Bytes 3 to 6 of the 0xFFF0 data must be 0xCC; the 14 command bytes follow at 7 to 20.
        assertArrayEquals(new byte[] {(byte) 0xCC, (byte) 0xCC, (byte) 0xCC, (byte) 0xCC}, Arrays.copyOfRange(frame, 3, 7));
        byte[] sent = Arrays.copyOfRange(frame, 7, 21);
        int sum = 0;
        for (int i = 0; i < 13; i++) {
            // The sum runs over signed bytes, and only its low 8 bits are compared through the
            // (byte) cast. For example, bytes summing to 300 must carry 44 in byte 13.
            sum += sent[i];
        }
        assertEquals("checksum", (byte) sum, sent[13]);
        int[] plain = new int[13];
        plain[0] = sent[0] & 0xFF;
        for (int i = 1; i < 13; i++) {
            // The key is id ^ 0x68. For id 5 the key is 0x6D, so a level of 50 (0x32) goes out as
            // 0x5F and comes back as 50 here.
            plain[i] = (sent[i] ^ sent[0] ^ 0x68) & 0xFF;
        }
        return plain;
    }

    private static int[] expect(int id, int mode, int a, int b) {
        // Byte 1 is always 1 and bytes 5 to 12 are always zero. The checksum byte is checked in
        // command and is not part of this array.
        return new int[] {id, 1, mode, a, b, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    @Test
    public void singleChannelFramesCarryTheLevelOnceAndZeroAlways() {
        connect("GS22", 0x05);
        control.sendIntensity(0.5f);
        // A level of 0.5 becomes 50 in both level bytes for GS22, even though connect chose
        // channel A.
        assertArrayEquals(expect(5, 0x33, 50, 50), command());
        AdvertiseData on = air.getLastAdvertisingData();
        control.sendIntensity(0.5f);
        // Sending the same non-zero level again leaves the very same data object on the air, so
        // nothing new was advertised.
        assertSame(on, air.getLastAdvertisingData());
        // the next frame starts from zeroed bytes again
        control.sendIntensity(0.999f);
        // 0.999 gives 99, so levels are cut rather than rounded. The 1.5 below is clamped to 100.
        assertArrayEquals(expect(5, 0x33, 99, 99), command());
        control.sendIntensity(1.5f);
        assertArrayEquals(expect(5, 0x33, 100, 100), command());
        control.sendIntensity(0f);
        on = air.getLastAdvertisingData();
        control.sendIntensity(0f);
        // Unlike a repeated non-zero level, a repeated zero is advertised anew each time.
        assertNotSame(on, air.getLastAdvertisingData());
        assertArrayEquals(expect(5, 0x33, 0, 0), command());
        control.sendCloseDevice();
        // For GS22, closing sends the same zero frame with mode 0x33, not 0x21.
        assertArrayEquals(expect(5, 0x33, 0, 0), command());
    }

    @Test
    public void twoChannelFramesFollowTheControlType() {
        connect("GS08", 0x90);
        control.sendIntensity(0.4f);
        // GS08 on channel A carries 40 in the A byte and 0 in the B byte, still with mode 0x33.
        assertArrayEquals(expect(0x90, 0x33, 40, 0), command());
        control.setControlType(DeviceControlType.DeviceControlTypeB);
        control.sendIntensity(0.4f);
        assertArrayEquals(expect(0x90, 0x33, 0, 40), command());
        control.setControlType(DeviceControlType.DeviceControlTypeAB);
        control.sendIntensity(0.6f);
        int[] first = command();
        control.sendIntensity(0.6f);
        int[] second = command();
        // an older two-channel toy takes AB as alternating A and B frames
        assertArrayEquals(expect(0x90, 0x31, 60, 0), first[2] == 0x31 ? first : second);
        assertArrayEquals(expect(0x90, 0x32, 0, 60), first[2] == 0x31 ? second : first);
        control.sendCloseDevice();
        // For GS08, closing uses mode 0x21 with both levels zero.
        assertArrayEquals(expect(0x90, 0x21, 0, 0), command());

        // the A+B toy takes both levels in one frame
        connect("GSA8", 0x11);
        control.setControlType(DeviceControlType.DeviceControlTypeAB);
        control.sendIntensity(0.3f);
        assertArrayEquals(expect(0x11, 0x33, 30, 30), command());
        // switching the channels resends the same level on the channels now chosen
        control.setControlType(DeviceControlType.DeviceControlTypeA);
        control.sendIntensity(0.3f);
        assertArrayEquals(expect(0x11, 0x33, 30, 0), command());
        control.setControlType(DeviceControlType.DeviceControlTypeAB);
        control.sendIntensity(0.3f);
        assertArrayEquals(expect(0x11, 0x33, 30, 30), command());
    }
}
