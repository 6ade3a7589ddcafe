/*
 * Callback carrying an updated battery value as an int.
 */
package com.ixvenia.rejoapplication.Interfaces;

public interface OnBTBatteryListener {
    public void updateBattery(int battery);
}
