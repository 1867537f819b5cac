package com.cat.csmw_ble.public_api.public_interface;

import org.json.JSONObject;

/**
 * To expose callback to the user
 */
public interface BLEErrorCallback {
    /**
     * This Callback helps user to receive Errors. This feature has to be registered via
     * registerErrorCallback before an error can be received.
     * @param errorDetails The error details returned by the library
     */
    void OnErrorReceived(JSONObject errorDetails);
}
