/*
 * Adds a product key and a one-byte disconnection reason to the common device fields for an OpID
 * device.
 */
package com.cat.csmw_ble.data_model;

/**
 * Model data class for OpID Device.
 * {@link BLEDeviceData}
 */
public class BLEOpIDDeviceData extends BLEDeviceData {
    private int productKey;

    /**
     * Kept as a raw byte that reads 0 until set. No meaning is given to its values here.
     */
    private byte disconnectionReason;

    public int getProductKey() {
        return productKey;
    }

    public void setProductKey(int productKey) {
        this.productKey = productKey;
    }

    public byte getDisconnectionReason() {
        return disconnectionReason;
    }

    public void setDisconnectionReason(byte disconnectReson) {
        this.disconnectionReason = disconnectReson;
    }

}
