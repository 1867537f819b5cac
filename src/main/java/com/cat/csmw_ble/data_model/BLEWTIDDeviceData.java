/*
 * Adds hour and battery readings for a WTID device to the common device fields.
 */
package com.cat.csmw_ble.data_model;

/**
 * Data model class for WTID Device
 * {@link BLEDeviceData}
 */
public class BLEWTIDDeviceData extends BLEDeviceData {
    /**
     * Boxed Double, so both getters return null until their setters run, never 0.0.
     */
    private Double WTIDHours;
    private Double battery_value;

    public Double getWTIDHours() {
        return WTIDHours;
    }

    public void setWTIDHours(Double WTIDHours) {
        this.WTIDHours = WTIDHours;
    }

    public void setBattery_value(Double battery_value) {
        this.battery_value = battery_value;
    }
    public Double getBattery_value() {
        return battery_value;
    }
}
