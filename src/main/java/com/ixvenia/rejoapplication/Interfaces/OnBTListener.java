package com.ixvenia.rejoapplication.Interfaces;

import com.ixvenia.rejoapplication.DataModels.BTDeviceInfo;

import java.util.List;

/**
 * Search results, connection state with its status, bytes in both directions, and the grant
 * result.
 */
public interface OnBTListener {
    public void updateSearchDevices(List<BTDeviceInfo> list);
    public void connectedDeviceWithState(boolean isConneceted, int state);
    public void receiveBytes(byte[] bytes);
    public void writeBytes(byte[] bytes);
    public void updateGranted(boolean isGranted);
}
