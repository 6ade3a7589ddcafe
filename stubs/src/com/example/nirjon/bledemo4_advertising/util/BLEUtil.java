// Stand-in for the unserved BLE advertising helper (com.example.nirjon.bledemo4_advertising.util.BLEUtil):
// packs a receiver address and a payload into the bytes the app advertises as manufacturer data.
// Frame (addressLength + payloadLength + 5 bytes), readable back by checking the marker, the
// lengths and the CRC:
//   [0] 0x5A marker, [1] address length, [2] payload length, then the address, then the payload,
//   then CRC-16/CCITT (polynomial 0x1021, start 0xFFFF) of bytes 1.. up to the CRC, high byte first.
package com.example.nirjon.bledemo4_advertising.util;

public class BLEUtil {

    private static final byte MARKER = 0x5A;

    /** Fills out (at least addressLength + payloadLength + 5 bytes) with the frame described above. */
    public static void get_rf_payload(byte[] address, int addressLength, byte[] payload, int payloadLength, byte[] out) {
        int frameLength = addressLength + payloadLength + 5;
        if (out.length < frameLength || addressLength > 0xFF || payloadLength > 0xFF) {
            throw new IllegalArgumentException("out holds " + out.length + " bytes, the frame needs " + frameLength);
        }
        out[0] = MARKER;
        out[1] = (byte) addressLength;
        out[2] = (byte) payloadLength;
        System.arraycopy(address, 0, out, 3, addressLength);
        System.arraycopy(payload, 0, out, 3 + addressLength, payloadLength);
        int crcAt = 3 + addressLength + payloadLength;
        int crc = crc16(out, 1, crcAt - 1);
        out[crcAt] = (byte) (crc >> 8);
        out[crcAt + 1] = (byte) crc;
    }

    /** CRC-16/CCITT-FALSE of length bytes of data from offset. */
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
}
