/*
 * Holds a Smart CAN advertisement summary: fault count, engine hours as a double and a byte array
 * of discovered ECMs. BLESmartCanDeviceData embeds it.
 */
package com.cat.csmw_ble.data_model;

/**
 * Model class for Smart Can Advertisement
 */
public class SmartCanAdvertisementData
{
    private int faultCount;
    double engineHours;
    /**
     * Stored by reference and null until set.
     */
    byte[] discoveredECMs;

    public byte[] getDiscoveredECMs() {
        return discoveredECMs;
    }

    public void setDiscoveredECMs(byte[] discoveredECMs) {
        this.discoveredECMs = discoveredECMs;
    }
    public int getFaultCount() {
        return faultCount;
    }

    public void setFaultCount(int faultCount) {
        this.faultCount = faultCount;
    }

    public double getEngineHours() {
        return engineHours;
    }

    public void setEngineHours(double engineHours) {
        this.engineHours = engineHours;
    }
}
