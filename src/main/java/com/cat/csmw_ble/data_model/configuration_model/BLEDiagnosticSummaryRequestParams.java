/*
 * Describes a diagnostic summary request by source component and target BLEDeviceData.
 */
package com.cat.csmw_ble.data_model.configuration_model;

import com.cat.csmw_ble.data_model.BLEDeviceData;

public interface BLEDiagnosticSummaryRequestParams extends BLEAbstractRequestParameters{

    int getSourceComponent();

    BLEDeviceData getBLEDeviceData();
}
