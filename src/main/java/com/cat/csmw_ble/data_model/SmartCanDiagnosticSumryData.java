/*
 * Holds a Smart CAN diagnostic summary: discovered ECM bytes, fault count, a code type int and a
 * source component. BLESmartCanDeviceData embeds it.
 */
package com.cat.csmw_ble.data_model;

/**
 * Model class for smart can diagnostic summary data
 */
public class SmartCanDiagnosticSumryData
{
    byte[] discoveredECMs;
    private int faultCount;
    /**
     * A plain int that defaults to 0, with no meaning assigned to its values in this class.
     */
    private int codeType;
    int sourceComponent;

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

    public int getCodeType() {
        return codeType;
    }

    public void setCodeType(int codeType) {
        this.codeType = codeType;
    }

    public int getSourceComponent() {
        return sourceComponent;
    }

    public void setSourceComponent(int sourceComponent) {
        this.sourceComponent = sourceComponent;
    }
}
