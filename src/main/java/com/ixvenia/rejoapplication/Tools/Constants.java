package com.ixvenia.rejoapplication.Tools;

/**
 * Values shared by several screens.
 */
public class Constants {

    // width of one bar of the pump wave display and the gap after it, in pixels
    public static final int kPumpLineWidth = Dimen.dpToPixel(4);
    public static final int kPumpPaddingX = Dimen.dpToPixel(6);

    // current music stream volume, kept by SettingsContentObserver; 0 until it is first read
    public static int systemVolumn = 0;
}
