package com.cat.csmw_ble.data_model;

/**
 * Model data class for an asset serial number.
 */
public class AssetData extends BLEDeviceData {
    /**
     * The array is stored and returned by reference, not copied.
     */
    byte[] assetSerialNo;

    public byte[] getAssetSerialNo() {
        return assetSerialNo;
    }

    public void setAssetSerialNo(byte[] assetSerialNo) {
        this.assetSerialNo = assetSerialNo;
    }
}
