package com.cat.csmw_ble.public_api.public_interface;

import com.cat.csmw_ble.data_model.BLEDeviceData;

/**
 * An abstraction to receive the device data that's been scanned as well as connected the connected devices
 */
public interface BLEConnectedDeviceDataCallback {
    /**
     * Callback to HOST, to notify the host that change in the
     * connected device data has taken place
     * @param mBLEDevice The returned device data
     */
    void OnConnectedDeviceDataChanged(BLEDeviceData mBLEDevice);
}
