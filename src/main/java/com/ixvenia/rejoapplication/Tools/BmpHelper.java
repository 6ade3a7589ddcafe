package com.ixvenia.rejoapplication.Tools;

import android.graphics.Bitmap;

/**
 * Turns a picture into the device screen's format: 240 x 284 pixels, RGB565, two bytes a pixel
 * (high byte first), row by row. That is 136,320 bytes, the 284 packets of 480 bytes
 * WirelessActivity sends.
 */
public class BmpHelper {

    private static final int kScreenWidth = 240;
    private static final int kScreenHeight = 284;

    public static Bitmap resizeBitmap(Bitmap bitmap) {
        if (bitmap.getWidth() == kScreenWidth && bitmap.getHeight() == kScreenHeight) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, kScreenWidth, kScreenHeight, true);
    }

    public static byte[] getBytesFromBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] bytes = new byte[pixels.length * 2];
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            int r = (color >> 16) & 0xFF;
            int g = (color >> 8) & 0xFF;
            int b = color & 0xFF;
            int rgb565 = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
            bytes[i * 2] = (byte) ((rgb565 >> 8) & 0xFF);
            bytes[i * 2 + 1] = (byte) (rgb565 & 0xFF);
        }
        return bytes;
    }
}
