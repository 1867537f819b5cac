/*
 * Marker interface with no methods that groups device mode-setting payloads.
 */
package com.cat.csmw_ble.data_model.configuration_model;

public interface BLEDeviceSetModeData {
}
