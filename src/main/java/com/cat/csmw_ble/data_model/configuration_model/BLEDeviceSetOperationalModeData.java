/*
 * A mode-setting payload that carries the operational mode to apply.
 */
package com.cat.csmw_ble.data_model.configuration_model;

public interface BLEDeviceSetOperationalModeData extends BLEDeviceSetModeData {

    OperationalMode getOperationalMode();
}
