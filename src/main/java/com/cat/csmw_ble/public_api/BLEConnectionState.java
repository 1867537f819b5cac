package com.cat.csmw_ble.public_api;

/**
 * An enumeration describing the State of the connection between the library and
 * the BLE device
 * Possible values are
 * <li>CONNECTED
 * <li>DISCONNECTED
 */
public enum BLEConnectionState {
    /**
     * Reported to the host through BLEConnectionCallback.OnConnectionStateChanged for each device
     * key.
     */
    CONNECTED,
    DISCONNECTED
}
