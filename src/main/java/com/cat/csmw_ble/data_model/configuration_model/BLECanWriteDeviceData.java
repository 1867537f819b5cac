/*
 * Describes a single CAN property write: source component, property ID, raw data bytes, and their
 * declared data type and size.
 */
package com.cat.csmw_ble.data_model.configuration_model;

import com.cat.csmw_ble.public_api.CanPropertyDataType;

public interface BLECanWriteDeviceData extends BLEAbstractWriteDeviceData {

    int getSourceComponent();
    int getCanPropertyID();
    byte[] getCanPropertyData();
    CanPropertyDataType getCanPropertyDataType();
    int getCanPropertyDataSize();
}
