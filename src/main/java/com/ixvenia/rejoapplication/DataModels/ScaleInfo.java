/*
 * Plain holder pairing an int named isBig with a double duration.
 */
package com.ixvenia.rejoapplication.DataModels;

public class ScaleInfo {
    public int isBig;
    public double duration;


}
