/*
 * Holds one EPAC reading: engine start count, engine hours, battery voltage and an int array of
 * histogram values, alongside the common device fields.
 */
package com.cat.csmw_ble.data_model;

/**
 * Model class for EPAC Read Device
 * {@link BLEDeviceData}
 */
public class BLEEPACDeviceData extends BLEDeviceData {
    private long engineStartCycles;
    private long engineHours;
    /**
     * Stored by reference and null until set.
     */
    private int[] frequencyHistograms;

    public long getEngineHours() {
        return engineHours;
    }

    public void setBatteryVoltage(Double batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    /**
     * A boxed Double, so getBatteryVoltage returns null until set, whereas the long counters
     * default to 0.
     */
    private Double batteryVoltage;

     public long getEngineStartCycles() {
        return engineStartCycles;
    }

    public void setEngineStartCycles(long engineStartCycles) {
        this.engineStartCycles = engineStartCycles;
    }

    public void setEngineHours(long engineHours) {
        this.engineHours = engineHours;
    }

    public Double getBatteryVoltage() {
        return batteryVoltage;
    }
    public int[] getFrequencyHistograms() {
        return frequencyHistograms;
    }

    public void setFrequencyHistograms(int[] frequencyHistograms) {
        this.frequencyHistograms = frequencyHistograms;
    }

}
