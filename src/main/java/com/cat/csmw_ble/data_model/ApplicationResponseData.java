/*
 * Holds a device's reply to an application request: the request ID it answers, a stated response
 * length and the raw reply bytes, along with the advertised-device fields inherited from
 * BLEDeviceData. The setters store values as given, with no check that the length matches the
 * array.
 */
package com.cat.csmw_ble.data_model;

/**
 * Model data class for Application response.
 * {@link BLEDeviceData}
 */
public class ApplicationResponseData extends BLEDeviceData {

    private int requestID;
    private int responseLength;
    private byte[] responseData;

    public int getRequestID() {
        return requestID;
    }

    public void setRequestID(int requestID) {
        this.requestID = requestID;
    }

    public int getResponseLength() {
        return responseLength;
    }

    public void setResponseLength(int responseLength) {
        this.responseLength = responseLength;
    }

    public byte[] getResponseData() {
        return responseData;
    }

    public void setResponseData(byte[] responseData) {
        this.responseData = responseData;
    }
}
