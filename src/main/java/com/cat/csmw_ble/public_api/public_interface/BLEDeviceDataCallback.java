package com.cat.csmw_ble.public_api.public_interface;

import com.cat.csmw_ble.data_model.BLEDeviceData;

/**
 * A abstraction to receive device data from BLECommMiddleware
 */
public interface BLEDeviceDataCallback {
    /**
     * Callback to HOST, to notify the host that new data has been returned by the CSMWBLE Library
     * @param mBLEDevice The returned device data
     */
    void OnDeviceDataChanged(BLEDeviceData mBLEDevice);
}
