/*
 * Enumerates the write kinds that write-payload types report through getWriteDataType.
 */
package com.cat.csmw_ble.data_model.configuration_model;

public enum WriteDataType {
    ECAN_DATA_WRITE,
    UPADTE_ROLE_WRITE
}
