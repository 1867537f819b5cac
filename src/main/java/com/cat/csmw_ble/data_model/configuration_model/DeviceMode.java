/*
 * Lists the device mode commands; SET_OP_MODE is the only value.
 */
package com.cat.csmw_ble.data_model.configuration_model;

public enum DeviceMode {
    SET_OP_MODE
}
