package com.cat.csmw_ble.public_api.public_interface;

import com.cat.csmw_ble.public_api.BLEConnectionState;

import org.json.JSONObject;

/**
 * An abstraction to provide connection state updates for device from BLECommMiddleware
 */
public interface BLEConnectionCallback {
    /***
     * Callback to the host app on connection state change of a device
     * @param mDeviceKey device key for which the connection state has changed
     * @param mConnectionState current states returned by BLECommMiddleware
     * @param deviceData Additional data for the state change
     */
    void OnConnectionStateChanged(String mDeviceKey, BLEConnectionState mConnectionState, JSONObject deviceData);

    /***
     * Callback to the host app to request the encryption key
     */
    void encryptionKeyCallback();
}
