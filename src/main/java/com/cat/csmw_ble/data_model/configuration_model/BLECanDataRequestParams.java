/*
 * Describes a CAN data request by source component, the list of requested CAN property IDs and the
 * target BLEDeviceData, along with its request type.
 */
package com.cat.csmw_ble.data_model.configuration_model;

import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.CanRequestPropertyID;

import java.util.ArrayList;

public interface BLECanDataRequestParams extends BLEAbstractRequestParameters{

    int getSourceComponent();

    ArrayList<CanRequestPropertyID> getCanPropertyIdList();

    BLEDeviceData getBLEDeviceData();
}
