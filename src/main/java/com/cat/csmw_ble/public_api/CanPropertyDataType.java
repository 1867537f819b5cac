package com.cat.csmw_ble.public_api;

/***
 * An enumeration describing supported Property data types
 * Possible values are
 *     <li>CanPropertyDataType.SPN
 *     <li>CanPropertyDataType.PID
 */
public enum CanPropertyDataType {
    /**
     * Tells whether a CAN property identifier is an SPN or a PID.
     */
    SPN,
    PID
}
