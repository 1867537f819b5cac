/*
 * Supplies the BLE identifiers DeviceConstants exposes for WTID devices: one service UUID,
 * separate read and write characteristic UUIDs, and the standard Client Characteristic
 * Configuration descriptor (0x2902) used to enable notifications. Only the read characteristic is
 * listed for notifications.
 */
package com.cat.csmw_ble.utility;

import java.util.ArrayList;

public class WTIDDeviceConstants extends DeviceConstants {

    private String SERVICE_UUID = "C359FDF0-3F3F-41E3-A739-EF94CCBB8924";
    private String RD_CHARACTERISTIC_UUID = "C359FEF1-3F3F-41E3-A739-EF94CCBB8924";
    private String WR_CHARACTERISTIC_UUID = "C359FBF2-3F3F-41E3-A739-EF94CCBB8924";
    private String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    @Override
    public String getSERVICE_UUID() {
        return SERVICE_UUID;
    }

    @Override
    public String getRD_CHARACTERISTIC_UUID() {
        return RD_CHARACTERISTIC_UUID;
    }

    @Override
    public String getWR_CHARACTERISTIC_UUID() {
        return WR_CHARACTERISTIC_UUID;
    }

    @Override
    public String getCLIENT_CHARACTERISTIC_CONFIG() {
        return CLIENT_CHARACTERISTIC_CONFIG;
    }

    @Override
    public ArrayList<String> getNotificationServiceUuidList() {
        // Rebuilds the list on each call and stores it in the inherited field, replacing any
        // earlier list.
        serviceUUIDList = new ArrayList<>();
        serviceUUIDList.add(getRD_CHARACTERISTIC_UUID());
        return serviceUUIDList;
    }
}
