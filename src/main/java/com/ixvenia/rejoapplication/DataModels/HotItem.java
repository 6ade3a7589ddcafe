/*
 * Holds four values named percentTX, percentTY, percentBX and percentBY, plus a duration.
 */
package com.ixvenia.rejoapplication.DataModels;

public class HotItem {
    public double percentTX = 0.0;
    public double percentTY = 0.0;
    public double percentBX = 0.0;
    public double percentBY = 0.0;
    public int duration = 0;
}
