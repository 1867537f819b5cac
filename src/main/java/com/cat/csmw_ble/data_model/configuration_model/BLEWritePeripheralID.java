/*
 * A write payload that carries the raw peripheral ID bytes.
 */
package com.cat.csmw_ble.data_model.configuration_model;

public interface BLEWritePeripheralID extends BLEAbstractWriteDeviceData {

    byte[] getPeripheralID();
}
