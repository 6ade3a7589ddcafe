/*
 * Plain holder for a point id, a position and a float value.
 */
package com.ixvenia.rejoapplication.DataModels;

public class PointModel {
    public String pointId;
    public int currentPosition;
    public float value;
}
