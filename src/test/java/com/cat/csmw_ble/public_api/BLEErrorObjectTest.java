/*
 * Checks the JSON error object built from a library error and an optional detailed error. It
 * covers the top-level code, constant and description, and the nested detailed_error object, with
 * and without a detailed error.
 */
package com.cat.csmw_ble.public_api;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BLEErrorObjectTest {

    @Test
    public void errorObjectCarriesTheLibraryErrorAndTheDetailedErrorWhenGiven() throws Exception {
        // When a detailed error is given, the nested object carries its numeric code (0x08 here)
        // and the name of its constant.
        JSONObject error = BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_CONN_FAILED, BLEErrorConstants.GATT_CONN_TIMEOUT);
        assertEquals("ERROR_7", error.getString("error_code"));
        assertEquals("ERR_CONN_FAILED", error.getString("error_constant"));
        assertEquals("Failed to connect", error.getString("error_desc"));
        JSONObject detailed = error.getJSONObject("detailed_error");
        assertEquals(0x08, detailed.getInt("det_err_code"));
        assertEquals("GATT_CONN_TIMEOUT", detailed.getString("det_err_const"));

        // A null detailed error still yields a detailed_error object, holding empty strings for
        // code, constant and description instead of leaving the key out.
        error = BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_BLE_READ_NOT_PERMITTED, null);
        assertEquals("ERROR_31", error.getString("error_code"));
        assertEquals("BLE read request not permitted,retry later", error.getString("error_desc"));
        detailed = error.getJSONObject("detailed_error");
        assertEquals("", detailed.getString("det_err_code"));
        assertEquals("", detailed.getString("det_err_const"));
        assertEquals("", detailed.getString("det_err_desc"));
    }
}
