/*
 * Maps each CanProperty attribute to the field name it has in the JSON source. Some JSON names
 * differ from the constant names, such as "spnOffsetValue" for SPN_OFFSET_FACTOR, so parsing code
 * must read getKey() and not name().
 */
package com.cat.mypowersystems.data_model;

/**
 * Enum of String keys used for loading data from JSON
 */
public enum PropertyKey {

    CODE("paramId"),
    SPN("spnValue"),
    PGN("pgnValue"),
    PID("pidValue"),
    MIN_RANGE("minRange"),
    MAX_RANGE("maxRange"),
    SPN_SCALING_FACTOR("spnScalingFactor"),
    PID_SCALING_FACTOR("pidScalingFactor"),
    SPN_OFFSET_FACTOR("spnOffsetValue"),
    PID_OFFSET_FACTOR("pidOffsetValue"),
    SPN_BYTE_LENGTH("spnByteLength"),
    PID_BYTE_LENGTH("pidByteLength"),
    SPN_START_BIT("spnStartBit"),
    SPN_START_BYTE("spnStartByte"),
    SPN_RESPONSE_LENGTH("spnResponseLength"),
    PID_RESPONSE_LENGTH("pidResponseLength"),
    SOURCE_COMPONENT("sourceComponent");

    /**
     * The JSON field name; it is fixed per constant at construction.
     */
    private final String key;

    public String getKey(){

        return key;

    }

    PropertyKey(String key){

        this.key = key;

    }

}
