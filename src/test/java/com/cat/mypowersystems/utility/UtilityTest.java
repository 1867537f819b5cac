/*
 * Checks the JSON that Utility.generateDataCallbackResponse builds from a BLESmartCanDeviceData
 * for each kind of packet: a CAN property reading, a bare or filled advertisement, a diagnostic
 * summary and a list of fault records. The setup registers and broadcasts a coolant temperature
 * property before every test. The property helper wraps one raw reading from ENGINE, so each
 * Property case is a single call. Expected values are worked out by hand from the raw bytes and
 * the property's scaling and range.
 */
package com.cat.mypowersystems.utility;

import com.cat.csmw_ble.data_model.BLESmartCanDeviceData;
import com.cat.csmw_ble.data_model.CanPropertyData;
import com.cat.csmw_ble.data_model.SmartCanAdvertisementData;
import com.cat.csmw_ble.data_model.SmartCanDiagnosticSumryData;
import com.cat.csmw_ble.data_model.SmartCanDignosticData;
import com.cat.csmw_ble.data_model.configuration_model.RequestDataType;
import com.cat.csmw_ble.public_api.CanPropertyDataType;
import com.cat.example.Bytes;
import com.cat.mypowersystems.controller.CanRequestController;
import com.cat.mypowersystems.controller.MasterListController;
import com.cat.mypowersystems.data_model.CanProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    /**
     * The tests expect Utility's serialNumber to be this name without its first three characters,
     * SN000001.
     */
    private static final String ENGINE = "ENGSN000001";

    /**
     * Runs before every test, so each one starts with COOLANT_TEMP in the master list and
     * broadcast for ENGINE; the SPN 110 and PID 2110 expectations below depend on it.
     */
    @Before
    public void requestCoolantTemperature() {
        // SPN 110 reads raw - 40 degrees; PID 2110 reads raw / 2; valid from -40 to 210.
        MasterListController.getInstance().updateProperty(new CanProperty("COOLANT_TEMP", 65262, 110, 2110,
                -40, 210, 1.0, 0.5, -40, 0, 1, 2, 0, 0, 1, 2, 1, 0));
        CanRequestController.getInstance().broadcastProperties(ENGINE, new JSONArray().put("COOLANT_TEMP"));
    }

    /**
     * Sends one raw reading through Utility as an ECAN_DATA_REQ from ENGINE. The ints are the
     * value's bytes, most significant first, as the expected numbers show.
     */
    private static JSONObject property(CanPropertyDataType type, long id, int... value) throws Exception {
        CanPropertyData property = new CanPropertyData();
        property.setCanPropertyType(type);
        property.setCanPropertyID(id);
        property.setCanPropertyValue(Bytes.of(value));
        BLESmartCanDeviceData data = new BLESmartCanDeviceData();
        data.setName(ENGINE);
        data.setCanRequestType(RequestDataType.ECAN_DATA_REQ);
        data.setCanPropertyData(property);
        return Utility.generateDataCallbackResponse(data);
    }

    @Test
    public void propertyValueIsScaledWithTheFactorsOfTheMatchingSpnOrPid() throws Exception {
        // 0x0096 is 150 raw, and 150 - 40 gives the expected 110, inside -40..210, so the reading
        // is both valid and available.
        JSONObject spn = property(CanPropertyDataType.SPN, 110, 0x00, 0x96);
        assertEquals("Property", spn.getString("dataType"));
        assertEquals("COOLANT_TEMP", spn.getString("propertyCode"));
        assertEquals("SN000001", spn.getString("serialNumber"));
        assertEquals(110.0, spn.getDouble("propertyValue"), 1e-9);
        assertTrue(spn.getBoolean("isValid"));
        assertTrue(spn.getBoolean("isAvailable"));

        // 0x012C is 300 raw, halved to 150 by the PID's factor; SPN 999 matches no registered
        // property and is expected to give an ERR packet.
        assertEquals(150.0, property(CanPropertyDataType.PID, 2110, 0x01, 0x2C).getDouble("propertyValue"), 1e-9);
        assertEquals("ERR", property(CanPropertyDataType.SPN, 999, 0x01).getString("dataType"));
    }

    @Test
    public void propertyOutOfRangeIsInvalidAndSentAsTheMaximum() throws Exception {
        // 0x0190 is 400 raw, and 400 - 40 = 360 exceeds 210, so the reading is flagged invalid and
        // clamped to the maximum.
        JSONObject high = property(CanPropertyDataType.SPN, 110, 0x01, 0x90);
        assertFalse(high.getBoolean("isValid"));
        assertEquals(210.0, high.getDouble("propertyValue"), 1e-9);
        // A raw 0 gives exactly -40, the minimum, and still counts as valid, so the range bounds
        // are inclusive.
        JSONObject low = property(CanPropertyDataType.SPN, 110, 0x00);
        assertEquals(-40.0, low.getDouble("propertyValue"), 1e-9);
        assertTrue(low.getBoolean("isValid"));
    }

    @Test
    public void allOnesRawPropertyIsNotAvailableAndTooLongValueHasNoValue() throws Exception {
        // 0xFF and 0xFFFF, all bits set for their length, mean not available, while 0x00FE is an
        // ordinary reading; a five-byte value is expected to leave propertyValue out altogether.
        assertFalse(property(CanPropertyDataType.SPN, 110, 0xFF).getBoolean("isAvailable"));
        assertFalse(property(CanPropertyDataType.SPN, 110, 0xFF, 0xFF).getBoolean("isAvailable"));
        assertTrue(property(CanPropertyDataType.SPN, 110, 0x00, 0xFE).getBoolean("isAvailable"));
        assertFalse(property(CanPropertyDataType.SPN, 110, 0, 0, 0, 0, 1).has("propertyValue"));
    }

    @Test
    public void advertisementGivesEngineDataAndMarksAllOnesAsUnavailable() throws Exception {
        BLESmartCanDeviceData data = new BLESmartCanDeviceData();
        data.setName(ENGINE);
        // With neither a request type nor advertisement data, the packet is still an Advertisement
        // but carries no engine fields.
        JSONObject bare = Utility.generateDataCallbackResponse(data);
        assertEquals("Advertisement", bare.getString("dataType"));
        assertEquals(ENGINE, bare.getString("deviceId"));
        assertFalse(bare.has("engineHours"));

        SmartCanAdvertisementData advertisement = new SmartCanAdvertisementData();
        advertisement.setEngineHours(1234);
        advertisement.setFaultCount(3);
        // The cast is needed because 0xF5 is an int literal above Java's signed byte range.
        advertisement.setDiscoveredECMs(new byte[] { (byte) 0xF5 });
        data.setSmartCanAdvertisementData(advertisement);
        JSONObject json = Utility.generateDataCallbackResponse(data);
        assertEquals(1234.0, json.getDouble("engineHours"), 0);
        assertEquals(3, json.getInt("faultCount"));
        assertEquals("[1, 3]", json.getString("discoveredECMs"));
        // 0x75 differs from 0xF5 only in the top bit, and the expected list gains 7.
        advertisement.setDiscoveredECMs(new byte[] { (byte) 0x75 });
        assertEquals("[1, 3, 7]", Utility.generateDataCallbackResponse(data).getString("discoveredECMs"));

        // 16777215 is 0xFFFFFF, all ones in three bytes, and 255 is all ones in one byte; both are
        // expected back as -1.
        advertisement.setEngineHours(16777215);
        advertisement.setFaultCount(255);
        json = Utility.generateDataCallbackResponse(data);
        assertEquals(-1.0, json.getDouble("engineHours"), 0);
        assertEquals(-1, json.getInt("faultCount"));

        // A name of only three characters leaves no serial number, so the packet reports ERROR.
        data.setName("ENG");
        assertEquals("ERROR", Utility.generateDataCallbackResponse(data).getString("serialNumber"));
    }

    @Test
    public void diagnosticSummaryNamesTheCodeTypeAndFlagsAnUnreadableCount() throws Exception {
        SmartCanDiagnosticSumryData summary = new SmartCanDiagnosticSumryData();
        // Code type 1 is expected to read EID; isError is compared as the string 0 or 1, not as a
        // boolean.
        summary.setFaultCount(2);
        summary.setCodeType(1);
        BLESmartCanDeviceData data = new BLESmartCanDeviceData();
        data.setName(ENGINE);
        data.setCanRequestType(RequestDataType.ECAN_DIAGNO_SUMRY);
        data.setSmartCanDiagnosticSumryData(summary);
        JSONObject json = Utility.generateDataCallbackResponse(data);
        assertEquals("DiagnosticSummary", json.getString("dataType"));
        assertEquals(2, json.getInt("faultCount"));
        assertEquals("EID", json.getString("faultCodeType"));
        assertEquals("0", json.getString("isError"));

        // 65535 is all ones in two bytes, so the count becomes -1 and isError 1; code type 7 is
        // expected to read SPN.
        summary.setFaultCount(65535);
        summary.setCodeType(7);
        json = Utility.generateDataCallbackResponse(data);
        assertEquals(-1, json.getInt("faultCount"));
        assertEquals("1", json.getString("isError"));
        assertEquals("SPN", json.getString("faultCodeType"));
    }

    @Test
    public void diagnosticDataListsEachFaultButThoseWithCodeMinusOne() throws Exception {
        List<SmartCanDignosticData> faults = new ArrayList<>();
        // The -1 sits between two real codes, so the check shows it is skipped without disturbing
        // the order of the others.
        for (long code : new long[] { 100, -1, 190 }) {
            SmartCanDignosticData fault = new SmartCanDignosticData();
            fault.setCode(code);
            fault.setFmi(3);
            faults.add(fault);
        }
        BLESmartCanDeviceData data = new BLESmartCanDeviceData();
        data.setName(ENGINE);
        data.setCanRequestType(RequestDataType.ECAN_DIAGNO_DATA);
        data.setDignosticDataList(new ArrayList<>(faults));
        JSONObject json = Utility.generateDataCallbackResponse(data);
        assertEquals("DiagnosticData", json.getString("dataType"));
        // The cast expects faultData to be stored as a java.util.List rather than a JSONArray; any
        // other type fails with ClassCastException.
        List<?> faultData = (List<?>) json.get("faultData");
        assertEquals(2, faultData.size());
        assertEquals(Arrays.asList(100L, 190L), Arrays.asList(((JSONObject) faultData.get(0)).getLong("code"), ((JSONObject) faultData.get(1)).getLong("code")));
        assertEquals(3, ((JSONObject) faultData.get(1)).getInt("fmi"));
    }
}
