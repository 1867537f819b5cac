/*
 * Carries one CAN property value: its type, a numeric ID, the raw value bytes, an expected
 * response size and a source component number. It does not extend BLEDeviceData, so it has no
 * name, RSSI or timestamps. BLESmartCanDeviceData holds it through setCanPropertyData.
 */
package com.cat.csmw_ble.data_model;

import com.cat.csmw_ble.public_api.CanPropertyDataType;

public class CanPropertyData
{
    CanPropertyDataType canPropertyType;
    /**
     * A long, unlike the int identifiers in CanRequestPropertyID, so callers must widen when
     * copying from there.
     */
    long canPropertyID;
    /**
     * Stored by reference. Its length is not checked against canPropertyResponseSize.
     */
    byte[] canPropertyValue;
    int canPropertyResponseSize;
    /**
     * Package-private like the other fields, so classes in this package can bypass the setters.
     */
    int sourceComponent;

    public CanPropertyDataType getCanPropertyType() {
        return canPropertyType;
    }

    public void setCanPropertyType(CanPropertyDataType canPropertyType) {
        this.canPropertyType = canPropertyType;
    }

    public long getCanPropertyID() {
        return canPropertyID;
    }

    public void setCanPropertyID(long canPropertyID) {
        this.canPropertyID = canPropertyID;
    }

    public byte[] getCanPropertyValue() {
        return canPropertyValue;
    }

    public void setCanPropertyValue(byte[] canPropertyValue) {
        this.canPropertyValue = canPropertyValue;
    }

    public int getCanPropertyResponseSize() {
        return canPropertyResponseSize;
    }

    public void setCanPropertyResponseSize(int canPropertyResponseSize) {
        this.canPropertyResponseSize = canPropertyResponseSize;
    }

    public int getSourceComponent() {
        return sourceComponent;
    }

    public void setSourceComponent(int sourceComponent) {
        this.sourceComponent = sourceComponent;
    }
}
