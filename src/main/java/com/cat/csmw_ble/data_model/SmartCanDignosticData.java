/*
 * Holds one diagnostic fault entry: its index, a long code, and fmi, wci and oc ints, plus the
 * source component. A list of these sits in BLESmartCanDeviceData.
 */
package com.cat.csmw_ble.data_model;

/**
 * Model class for Smart Can Diagnostic Data.
 */
public class SmartCanDignosticData
{
    private int faultIndex;
    /**
     * A long, while the other numeric fields are int, so wider code values fit.
     */
    private long code;
    private int fmi;
    private int wci;
    private int oc;
    int sourceComponent;

    /**
     * Spelled with a lowercase "f", so reflection or bean tools that expect getFaultIndex will not
     * match it.
     */
    public int getfaultIndex() {
        return faultIndex;
    }

    public void setfaultIndex(int faultIndex) {
        this.faultIndex = faultIndex;
    }

    public long getCode() {
        return code;
    }

    public void setCode(long code) {
        this.code = code;
    }

    public int getFmi() {
        return fmi;
    }

    public void setFmi(int fmi) {
        this.fmi = fmi;
    }

    public int getWci() {
        return wci;
    }

    public void setWci(int wci) {
        this.wci = wci;
    }

    public int getOc() {
        return oc;
    }

    public void setOc(int oc) {
        this.oc = oc;
    }

    public int getSourceComponent() {
        return sourceComponent;
    }

    public void setSourceComponent(int sourceComponent) {
        this.sourceComponent = sourceComponent;
    }
}
