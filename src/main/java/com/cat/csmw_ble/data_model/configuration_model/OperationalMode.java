/*
 * Lists the two operational modes a device can be set to: enrollment or normal.
 */
package com.cat.csmw_ble.data_model.configuration_model;

public enum OperationalMode {
    ENROLLMENT,
    NORMAL
}
