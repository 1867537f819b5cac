/*
 * Gives request-parameter types a common way to report their RequestDataType.
 */
package com.cat.csmw_ble.data_model.configuration_model;

public interface BLEAbstractRequestParameters {

    RequestDataType getRequestType();
}
