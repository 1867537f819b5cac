/*
 * Serializable record of one device: an ID, a local name and an auto-connect flag, all set
 * together by the constructor and each with a plain getter and setter.
 */
package com.cat.csmw_ble.data_controller;

import java.io.Serializable;

public class DeviceInformation implements Serializable {


    /**
     * Java checks this value on deserialization, so changing it makes instances serialized under
     * the old value fail to load.
     */
    private static final long serialVersionUID = 2L;

    private boolean auto_connect;
    private String LocalName, DeviceID;

    public DeviceInformation(String deviceID, String localName, boolean isAutoConnect) {
        DeviceID = deviceID;
        LocalName = localName;
        auto_connect = isAutoConnect;
    }

    public boolean isAuto_connect() {
        return auto_connect;
    }

    public void setAuto_connect(boolean auto_connect) {
        this.auto_connect = auto_connect;
    }

    public String getLocalName() {
        return LocalName;
    }

    public void setLocalName(String localName) {
        LocalName = localName;
    }

    public String getDeviceID() {
        return DeviceID;
    }

    public void setDeviceID(String deviceID) {
        DeviceID = deviceID;
    }
}
