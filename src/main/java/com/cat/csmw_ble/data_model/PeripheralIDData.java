package com.cat.csmw_ble.data_model;

/**
 * Data model class for a peripheral MAC ID.
 * {@link BLEDeviceData}
 */
public class PeripheralIDData extends BLEDeviceData {
    /**
     * The array is stored and returned by reference, not copied.
     */
    byte[] PeripheralMACID;

    public byte[] getPeripheralMACID() {
        return PeripheralMACID;
    }

    public void setPeripheralMACID(byte[] peripheralMACID) {
        this.PeripheralMACID = peripheralMACID;
    }
}
