/*
 * A write payload that pairs a mobile device ID with the user role to apply.
 */
package com.cat.csmw_ble.data_model.configuration_model;

public interface BLEUpdateDeviceRole extends BLEAbstractWriteDeviceData {

    byte[] getMobileDeviceID();

    DeviceUserRole getUserRole();
}
