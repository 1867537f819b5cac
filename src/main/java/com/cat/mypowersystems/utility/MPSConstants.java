/*
 * Holds fixed values shared by the module: request-type strings, serial-number bounds, the fault
 * code type table, timing values and invalid-data markers.
 */
package com.cat.mypowersystems.utility;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Constants used in the MPS module.
 */
public class MPSConstants {

    //UI
    public static final String UI_REQ_TYPE_PROPERTY     = "CAN_DATA";
    public static final String UI_REQ_TYPE_DIAG_SUMMARY = "DIAGNOSTIC_SUMMARY";
    public static final String UI_REQ_TYPE_DIAG_DATA    = "DIAGNOSTIC_DATA";
    public static final String UI_REQ_TYPE_APP_DATA_REQUEST = "APP_DATA_REQUEST";
    /**
     * Used as substring(3, 11) on the device name, which yields the 8 characters at indexes 3
     * through 10.
     */
    public static final int SERIAL_NO_START_POSITION    = 3;
    public static final int SERIAL_NO_END_POSITION      = 11;
    /**
     * Indexed by the diagnostic summary's codeType; indexes 2 and 3 both give "SPN", and Utility
     * also falls back to index 2 when codeType is past the end.
     */
    public static final ArrayList<String> FAULT_CODE_TYPES = new ArrayList<>(Arrays.asList("CID",
                                                                                           "EID",
                                                                                           "SPN",
                                                                                           "SPN"));


    //Advertisement
    public static final int ADV_FREQUENCY_TO_PROCEED_CONNECT = 3;
    public static final int WAIT_FOR_NEW_ADV_PACKETS = 2000;        // MILLISECONDS

    //Property
    public static final int DEFAULT_PROP_REQ_FREQUENCY  = 1;
    public static final int PROP_REQ_TIMEOUT = 4000;                // MILLISECONDS
    public static final int PROPERTY_REQUEST_CYCLE_BREAK  = 2000;  // MILLISECONDS
    public static final int WAIT_FOR_REQUEST_PAUSE = 100;           // MILLISECONDS

    //Diagnostic
    public static final int DIAG_DATA_REQ_TIMEOUT = 7000;           // MILLISECONDS
    public static final int DIAG_SUMMARY_REQ_TIMEOUT = 5000;        // MILLISECONDS

    //Error Codes
    public static final String WRITE_BUSY_ERR_CONSTANT = "ERR_WRITE_BUSY";
    /**
     * Each marker is the all-ones value for its width, 2^n - 1; for example 2^8 - 1 = 255. Utility
     * compares raw values with these using exact double equality.
     */
    public static final double INVALID_DATA_INDICATOR_8bit   = 255.00;
    public static final double INVALID_DATA_INDICATOR_16bit = 65535.00;
    public static final double INVALID_DATA_INDICATOR_24bit = 16777215.00;
    public static final double INVALID_DATA_INDICATOR_32bit = 4294967295.00;

}
