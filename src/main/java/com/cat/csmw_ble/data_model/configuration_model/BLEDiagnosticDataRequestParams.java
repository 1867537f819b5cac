/*
 * Describes a diagnostic data request by source component, fault count and target BLEDeviceData.
 */
package com.cat.csmw_ble.data_model.configuration_model;

import com.cat.csmw_ble.data_model.BLEDeviceData;

public interface BLEDiagnosticDataRequestParams extends BLEAbstractRequestParameters{

    int getSourceComponent();

    int getFaultCount();

    BLEDeviceData getBLEDeviceData();
}
