/*
 * Holds one CAN property definition: an identifying code, the PGN, SPN and PID numbers, a min/max
 * range, and separate scaling factors, offset factors, byte lengths and response sizes for the SPN
 * and PID forms, plus a request frequency and a source component. The constructor sets every value
 * at once, and each value can then be read or replaced through plain accessors; nothing is
 * validated or derived here. Utility matches an incoming property ID against either spn or pid. It
 * then takes the matching scaling/offset pair and the min/max range to turn a raw value into the
 * reported one.
 */
package com.cat.mypowersystems.data_model;

/**
 * Single instance represents a Can property request.
 * Data Model representing an entry in JSON
 */
public class CanProperty {

    /**
     * Copied into the "propertyCode" field of a property response when this entry matches.
     */
    private String code;
    private int pgn;
    /**
     * Utility compares both spn and pid with the response's property ID and checks spn first, so
     * if both equal the ID the SPN factors are used.
     */
    private int spn;
    private int pid;
    /**
     * A scaled value outside [minRange, maxRange] is reported with isValid false and replaced by
     * maxRange, even when it fell below minRange.
     */
    private double minRange, maxRange;
    /**
     * Converted value = scaling * raw + offset; for example scaling 0.5, offset -40 and raw 300
     * give 110.
     */
    private double spnScalingFactor;
    private double pidScalingFactor;
    /**
     * Added after scaling, not before, so it is in the converted unit.
     */
    private double spnOffsetFactor;
    private double pidOffsetFactor;
    private int spnByteLength;
    private int pidByteLength;
    private int spnStartBit;
    private int spnStartByte;
    private int spnResponseSize;
    private int pidResponseSize;
    /**
     * The only long field; the others are int or double.
     */
    private long requestFrequency;
    private int sourceComponent;


    /**
     * Many neighbouring parameters share a type (eight doubles, eight ints in a row), so swapping
     * two arguments still compiles and silently mixes up the values.
     */
    public CanProperty(String code,
                       int pgn,
                       int spn,
                       int pid,
                       double minRange,
                       double maxRange,
                       double spnScalingFactor,
                       double pidScalingFactor,
                       double spnOffsetFactor,
                       double pidOffsetFactor,
                       int spnByteLength,
                       int pidByteLength,
                       int spnStartBit,
                       int spnStartByte,
                       int spnResponseSize,
                       int pidResponseSize,
                       long requestFrequency,
                       int sourceComponent) {
        this.code = code;
        this.pgn = pgn;
        this.spn = spn;
        this.pid = pid;
        this.minRange = minRange;
        this.maxRange = maxRange;
        this.spnScalingFactor = spnScalingFactor;
        this.pidScalingFactor = pidScalingFactor;
        this.spnOffsetFactor = spnOffsetFactor;
        this.pidOffsetFactor = pidOffsetFactor;
        this.spnByteLength = spnByteLength;
        this.pidByteLength = pidByteLength;
        this.spnStartBit = spnStartBit;
        this.spnStartByte = spnStartByte;
        this.spnResponseSize = spnResponseSize;
        this.pidResponseSize = pidResponseSize;
        this.requestFrequency = requestFrequency;
        this.sourceComponent = sourceComponent;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        // Setters change this instance in place, so every CanRequest holding a reference to it
        // sees the new value.
        this.code = code;
    }

    public int getPgn() {
        return pgn;
    }

    public void setPgn(int pgn) {
        this.pgn = pgn;
    }

    public int getSpn() {
        return spn;
    }

    public void setSpn(int spn) {
        this.spn = spn;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public double getMinRange() {
        return minRange;
    }

    public void setMinRange(double minRange) {
        this.minRange = minRange;
    }

    public double getMaxRange() {
        return maxRange;
    }

    public void setMaxRange(double maxRange) {
        this.maxRange = maxRange;
    }

    public double getSpnScalingFactor() {
        return spnScalingFactor;
    }

    public void setSpnScalingFactor(double spnScalingFactor) {
        this.spnScalingFactor = spnScalingFactor;
    }

    public double getPidScalingFactor() {
        return pidScalingFactor;
    }

    public void setPidScalingFactor(double pidScalingFactor) {
        this.pidScalingFactor = pidScalingFactor;
    }

    public double getSpnOffsetFactor() {
        return spnOffsetFactor;
    }

    public void setSpnOffsetFactor(double spnOffsetFactor) {
        this.spnOffsetFactor = spnOffsetFactor;
    }

    public double getPidOffsetFactor() {
        return pidOffsetFactor;
    }

    public void setPidOffsetFactor(double pidOffsetFactor) {
        this.pidOffsetFactor = pidOffsetFactor;
    }

    public int getSpnByteLength() {
        return spnByteLength;
    }

    public void setSpnByteLength(int spnByteLength) {
        this.spnByteLength = spnByteLength;
    }

    public int getPidByteLength() {
        return pidByteLength;
    }

    public void setPidByteLength(int pidByteLength) {
        this.pidByteLength = pidByteLength;
    }

    public int getSpnStartBit() {
        return spnStartBit;
    }

    public void setSpnStartBit(int spnStartBit) {
        this.spnStartBit = spnStartBit;
    }

    public int getSpnStartByte() {
        return spnStartByte;
    }

    public void setSpnStartByte(int spnStartByte) {
        this.spnStartByte = spnStartByte;
    }

    public int getSpnResponseSize() {
        return spnResponseSize;
    }

    public void setSpnResponseSize(int spnResponseSize) {
        this.spnResponseSize = spnResponseSize;
    }

    public int getPidResponseSize() {
        return pidResponseSize;
    }

    public void setPidResponseSize(int pidResponseSize) {
        this.pidResponseSize = pidResponseSize;
    }

    public long getRequestFrequency() {
        return requestFrequency;
    }

    public void setRequestFrequency(long requestFrequency) {
        this.requestFrequency = requestFrequency;
    }

    public int getSourceComponent() {
        return sourceComponent;
    }

    public void setSourceComponent(int sourceComponent) {
        this.sourceComponent = sourceComponent;
    }
}
