package com.cat.csmw_ble.public_api;

/**
 * An enumeration describing the available possible types of
 * supported devices by the BLECommMiddleware. Used while calling different
 * methods of the BLECommMiddleware.
 * <li>BLESupportedDevices.ECAP
 * <li>BLESupportedDevices.OpID
 * <li>BLESupportedDevices.SmartCAN
 * <li>BLESupportedDevices.WTID
 */

public enum BLESupportedDevices {
    /**
     * Most IDeviceCommunication calls take one of these to pick which device type's scans,
     * connections and callbacks they act on.
     */
    ECAP,
    OpID,
    SmartCAN,
    WTID
}
