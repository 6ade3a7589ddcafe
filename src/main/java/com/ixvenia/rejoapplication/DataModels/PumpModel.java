/*
 * Plain holder for a point id, a position, an int value and an index.
 */
package com.ixvenia.rejoapplication.DataModels;

public class PumpModel {
    public String pointId;
    public int currentPosition;
    public int value;
    public int index;
}
