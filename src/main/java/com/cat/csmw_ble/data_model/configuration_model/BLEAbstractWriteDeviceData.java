/*
 * Gives write-payload types a common way to report their WriteDataType.
 */
package com.cat.csmw_ble.data_model.configuration_model;

public interface BLEAbstractWriteDeviceData {

    WriteDataType getWriteDataType();
}
