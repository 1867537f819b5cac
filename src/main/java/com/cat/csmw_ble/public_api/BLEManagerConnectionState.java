/*
 * Names five manager connection stages, from INITIALIZED through the retry states to CONNECTED.
 */
package com.cat.csmw_ble.public_api;

public enum BLEManagerConnectionState {
    INITIALIZED,
    CONNECTING,
    SETUPRETRY,
    RETRYING,
    CONNECTED,
}
