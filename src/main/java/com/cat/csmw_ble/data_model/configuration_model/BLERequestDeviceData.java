/*
 * Groups request type, CAN property ID list, fault count and device data, without extending
 * BLEAbstractRequestParameters.
 */
package com.cat.csmw_ble.data_model.configuration_model;

import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.CanRequestPropertyID;

import java.util.ArrayList;

public interface BLERequestDeviceData {

    RequestDataType getRequestType();

    ArrayList<CanRequestPropertyID> getCanPropertyIdList();

    int getFaultCount();

    BLEDeviceData getBLEDeviceData();
}
