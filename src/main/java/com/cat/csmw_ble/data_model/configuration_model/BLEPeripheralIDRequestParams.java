/*
 * Marks peripheral ID requests; it adds nothing beyond the request type.
 */
package com.cat.csmw_ble.data_model.configuration_model;

public interface BLEPeripheralIDRequestParams extends BLEAbstractRequestParameters{
}
