/*
 * Plain holder for a Bluetooth device's address, names, battery value and id.
 */
package com.ixvenia.rejoapplication.DataModels;

public class BTDeviceInfo {

    public String address;
    public String localName;
    public String displayName;
    public int battery;
    public int deviceId;

}
