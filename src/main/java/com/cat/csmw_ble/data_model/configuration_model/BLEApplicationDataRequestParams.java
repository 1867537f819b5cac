/*
 * Describes an application data request by ID, length and raw request bytes.
 */
package com.cat.csmw_ble.data_model.configuration_model;

public interface BLEApplicationDataRequestParams extends BLEAbstractRequestParameters{

    int getApplicationDataRequestID();
    int getApplicationDataRequestLength();
    byte[] getApplicationRequestData();
}
