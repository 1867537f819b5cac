/*
 * Holds one application request on top of the common device fields: a numeric ID, a declared
 * length and the raw payload bytes.
 */
package com.cat.csmw_ble.data_model;

/**
 * Model data class for Application request.
 * {@link BLEDeviceData}
 */
public class ApplicationRequestData  extends BLEDeviceData{

    private int requestID;
    /**
     * Kept apart from the array, and nothing here checks it against requestData.length.
     */
    private int requestLength;
    private byte[] requestData;

    public int getRequestID() {
        return requestID;
    }

    public void setRequestID(int requestID) {
        this.requestID = requestID;
    }

    public int getRequestLength() {
        return requestLength;
    }

    public void setRequestLength(int requestLength) {
        this.requestLength = requestLength;
    }

    public byte[] getRequestData() {
        return requestData;
    }

    /**
     * Stores the caller's array reference, so later changes to that array show through the getter.
     */
    public void setRequestData(byte[] requestData) {
        this.requestData = requestData;
    }
}
