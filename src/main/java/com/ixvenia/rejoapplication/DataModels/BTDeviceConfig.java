/*
 * Plain holder for a Bluetooth device's local name, display name and BLE flag.
 */
package com.ixvenia.rejoapplication.DataModels;

public class BTDeviceConfig {

    public String localName;
    public String displayName;
    public boolean isBleDevice;
}
