/*
 * Holds the result of a CAN property write: property type, ID, an acknowledgement int and source
 * component. It extends BLEDeviceData, so it carries the common device fields too.
 */
package com.cat.csmw_ble.data_model;

import com.cat.csmw_ble.public_api.CanPropertyDataType;

/**
 * Data model class Can Write response received from smart can controller.
 * {@link BLEDeviceData}
 */
public class CanWriteAckData extends BLEDeviceData {

    /**
     * All four fields are package-private, so classes in this package can set them without the
     * setters.
     */
    CanPropertyDataType canPropertyType;
    long canPropertyID;
    /**
     * A raw int whose values are not interpreted in this class.
     */
    int writeAck;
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

    public int getWriteAck() {
        return writeAck;
    }

    public void setWriteAck(int writeAck) {
        this.writeAck = writeAck;
    }

    public int getSourceComponent() {
        return sourceComponent;
    }

    public void setSourceComponent(int sourceComponent) {
        this.sourceComponent = sourceComponent;
    }
}
