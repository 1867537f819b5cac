/*
 * Holds the single shared BLE communication object through which the controllers send device
 * requests.
 */
package com.cat.mypowersystems;

import com.cat.csmw_ble.communication.csmwBLEDeviceCommunication;

public class PluginClass {

    public static csmwBLEDeviceCommunication icsmwBLEDeviceCommunication = new csmwBLEDeviceCommunication();
}
