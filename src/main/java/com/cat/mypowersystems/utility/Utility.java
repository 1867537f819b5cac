/*
 * Turns device callbacks from the BLE layer into JSON objects for the app, and provides byte and
 * hex helpers. generateDataCallbackResponse branches on the callback's request type: a null type
 * gives an advertisement object, while property, diagnostic summary and diagnostic data each get
 * their own shape, and "dataType" tells the app which one it is. Property values are decoded by
 * finding the matching CanRequest in the shared CanRequestController singleton. The property must
 * be registered there before its response arrives; otherwise dataType becomes "ERR". The hex,
 * binary and reverse helpers chain together to turn the discovered-ECM bytes into a list of bit
 * indexes.
 */
package com.cat.mypowersystems.utility;

import android.util.Log;

import com.cat.csmw_ble.data_model.BLESmartCanDeviceData;
import com.cat.csmw_ble.data_model.SmartCanDignosticData;
import com.cat.csmw_ble.data_model.configuration_model.RequestDataType;
import com.cat.mypowersystems.controller.CanRequestController;
import com.cat.mypowersystems.data_model.CanProperty;
import com.cat.mypowersystems.data_model.CanRequest;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility functions used in the MPS module
 */
public class Utility {
    /**
     * Taken once when the class loads; the property branch reads getRequestedCans() from this same
     * shared instance on every call.
     */
    private static CanRequestController canRequestController = CanRequestController.getInstance();

    /**
     * Function to generate the JSON String to send back to the App as response.
     * Handles ADVERTISEMENT data and DiagnosticSummary Data as well.
     *
     * @param blesmartCanDeviceData Data to send back
     * @return JSON Response to send to app
     */
    public static JSONObject generateDataCallbackResponse(BLESmartCanDeviceData blesmartCanDeviceData)
            throws JSONException {
        // A later put with the same key overwrites an earlier one, which is how "dataType" becomes
        // "ERR" after first being "Property".
        JSONObject jsonObjectResponse = new JSONObject();
        boolean isAvailable;
        boolean isValid;
        CanProperty property;
        double tempProperty = 0.0;
        // These defaults are never used in a conversion: a match overwrites them, and with no
        // match the case breaks before the conversion.
        double scalingFactor = 1.0;
        double offsetFactor  = 0.0;
        RequestDataType requestType = blesmartCanDeviceData.getCanRequestType();
        if(null == requestType ){
            jsonObjectResponse.put("dataType",      "Advertisement");
            jsonObjectResponse.put("deviceName",    blesmartCanDeviceData.getName());
            jsonObjectResponse.put("serialNumber",  getSerialNo(blesmartCanDeviceData.getName()));
            jsonObjectResponse.put("lastSeen",      blesmartCanDeviceData.getLastSeen());
            jsonObjectResponse.put("lastSeenInMilliseconds", blesmartCanDeviceData.getLastSeenInMilliseconds());
            jsonObjectResponse.put("deviceId", blesmartCanDeviceData.getDeviceID());

            // Without advertisement data the object carries only the identity fields, with no
            // engineHours, faultCount or discoveredECMs.
            if(null == blesmartCanDeviceData.getSmartCanAdvertisementData()){
                return jsonObjectResponse;
            }

            double engineHours = blesmartCanDeviceData.getSmartCanAdvertisementData().getEngineHours();
            // Engine hours equal to the 24-bit or 32-bit all-ones marker are reported as -1.
            if(MPSConstants.INVALID_DATA_INDICATOR_32bit == engineHours
                    || MPSConstants.INVALID_DATA_INDICATOR_24bit == engineHours){
                engineHours = -1;
            }

            jsonObjectResponse.put("engineHours",   engineHours);
            int faultCount = blesmartCanDeviceData.getSmartCanAdvertisementData().getFaultCount();
            // The int count is widened to double for the comparison, so a count of 255 or 65535 is
            // reported as -1.
            if(MPSConstants.INVALID_DATA_INDICATOR_16bit == faultCount
                || MPSConstants.INVALID_DATA_INDICATOR_8bit == faultCount ){
                faultCount  = -1;
            }
            jsonObjectResponse.put("faultCount",    faultCount);
            byte[] discoveredECMBytes = blesmartCanDeviceData.getSmartCanAdvertisementData().getDiscoveredECMs();
            // Stored as the list's string form, for example "[0, 3]", not as a JSON array.
            jsonObjectResponse.put("discoveredECMs", getDiscoveredECMsArray(discoveredECMBytes).toString());
        }else {
            switch (blesmartCanDeviceData.getCanRequestType()) {
                case ECAN_DATA_REQ:
                    jsonObjectResponse.put("dataType", "Property");
                    jsonObjectResponse.put("deviceName", blesmartCanDeviceData.getName());
                    jsonObjectResponse.put("serialNumber", getSerialNo(blesmartCanDeviceData.getName()));
                    jsonObjectResponse.put("propertyId", blesmartCanDeviceData.getCanPropertyData().getCanPropertyID());
                    jsonObjectResponse.put("propertyType", blesmartCanDeviceData.getCanPropertyData().getCanPropertyType());

                    boolean found = false;
                    double minRange = 0;
                    double maxRange = 0;
                    // The first request whose spn or pid matches wins, so the controller's list
                    // order decides which one applies when several share an ID.
                    for (CanRequest request : canRequestController.getRequestedCans()) {
                        property = request.getCanProperty();
                        if (property.getSpn() == blesmartCanDeviceData.getCanPropertyData().getCanPropertyID()
                                || property.getPid() == blesmartCanDeviceData.getCanPropertyData().getCanPropertyID()) {
                            jsonObjectResponse.put("propertyCode", property.getCode());
                            if (property.getSpn() == blesmartCanDeviceData.getCanPropertyData().getCanPropertyID()) {
                                scalingFactor = property.getSpnScalingFactor();
                                offsetFactor  = property.getSpnOffsetFactor();

                            }else{
                                scalingFactor = property.getPidScalingFactor();
                                offsetFactor  = property.getPidOffsetFactor();
                            }
                            minRange = property.getMinRange();
                            maxRange = property.getMaxRange();

                            found = true;
                            break;
                        }
                    }

                    // On no match, the identity and property ID/type fields written above remain,
                    // but no value fields are added.
                    if (!found) {
                        jsonObjectResponse.put("dataType", "ERR");
                        break;
                    }

                    byte[] propertyBytes = blesmartCanDeviceData.getCanPropertyData().getCanPropertyValue();

                    // Right-align the value bytes in a 4 byte big-endian buffer
                    byte[] newArray = {0, 0, 0, 0};
                    // More than 4 value bytes gives a negative destination index, so arraycopy
                    // throws; the catch below then leaves out isAvailable, isValid and
                    // propertyValue.
                    int length = propertyBytes.length;
                    try {
                        System.arraycopy(propertyBytes, 0, newArray, 4 - length, length);
                        // Example: bytes {0x01, 0x2C} become {0, 0, 0x01, 0x2C}, which reads as
                        // 300. getInt is signed, so four bytes with the top bit set read as a
                        // negative number.
                        double rawValue = ByteBuffer.wrap(newArray)
                                .order(ByteOrder.BIG_ENDIAN).getInt();
                        tempProperty = (scalingFactor * rawValue) + offsetFactor;

                        // Availability is judged on the raw value, not the scaled one, and
                        // regardless of byte count, so a 2-byte raw 255 also counts as
                        // unavailable.
                        if(MPSConstants.INVALID_DATA_INDICATOR_16bit == rawValue ||
                           MPSConstants.INVALID_DATA_INDICATOR_8bit == rawValue){
                            isAvailable = false;
                        }else{
                            isAvailable = true;
                        }

                        // Example: with min 0 and max 100, a scaled -5 gives isValid false and
                        // propertyValue 100.
                        if((tempProperty > maxRange) || (tempProperty < minRange)){
                            isValid = false;
                            tempProperty = maxRange;
                        }else{
                            isValid = true;

                        }

                        Math.round(tempProperty);

                        jsonObjectResponse.put("isAvailable", isAvailable);
                        jsonObjectResponse.put("isValid", isValid);
                        jsonObjectResponse.put("propertyValue", tempProperty);
                    } catch (Exception exe) {
                        exe.printStackTrace();
                    }

                    break;
                case ECAN_DIAGNO_SUMRY:
                    // Sent as the strings "0" and "1", not as numbers or booleans; "1" means the
                    // fault count matched an invalid marker.
                    jsonObjectResponse.put("isError", "0");
                    int faultCount = blesmartCanDeviceData.getSmartCanDiagnosticSumryData().getFaultCount();
                    if (MPSConstants.INVALID_DATA_INDICATOR_16bit == faultCount
                            || MPSConstants.INVALID_DATA_INDICATOR_8bit == faultCount) {
                        faultCount = -1;
                        jsonObjectResponse.put("isError", "1");
                    }
                    jsonObjectResponse.put("dataType", "DiagnosticSummary");
                    jsonObjectResponse.put("deviceName", blesmartCanDeviceData.getName());
                    jsonObjectResponse.put("serialNumber", getSerialNo(blesmartCanDeviceData.getName()));
                    jsonObjectResponse.put("faultCount", faultCount);
                    jsonObjectResponse.put("sourceComponent", blesmartCanDeviceData.
                            getSmartCanDiagnosticSumryData().getSourceComponent());
                    int codeType = blesmartCanDeviceData.
                            getSmartCanDiagnosticSumryData().getCodeType();
                    // Example: codeType 1 gives "EID", while codeType 5 is past the end and falls
                    // back to "SPN".
                    if (codeType < MPSConstants.FAULT_CODE_TYPES.size()) {
                        jsonObjectResponse.put("faultCodeType", MPSConstants.
                                FAULT_CODE_TYPES.get(codeType));
                    } else {
                        jsonObjectResponse.put("faultCodeType", MPSConstants.
                                FAULT_CODE_TYPES.get(2));
                    }
                    break;
                case ECAN_DIAGNO_DATA:
                    jsonObjectResponse.put("dataType", "DiagnosticData");
                    jsonObjectResponse.put("deviceName", blesmartCanDeviceData.getName());
                    jsonObjectResponse.put("serialNumber", getSerialNo(blesmartCanDeviceData.getName()));
                    jsonObjectResponse.put("faultData", generateDiagnosticResponse(
                                                                        blesmartCanDeviceData.getDignosticDataList()));
                    break;
                // Any other request type returns an empty object.
                default:
                    break;
            }
        }
        return jsonObjectResponse;
    }

    /**
     * Builds one JSON object per diagnostic entry, skipping entries whose code is -1.
     *
     * @param diagnosData diagnostic entries, may be null
     * @return list of JSON objects, empty when no data is given
     */
    public static ArrayList<JSONObject> generateDiagnosticResponse(ArrayList<SmartCanDignosticData> diagnosData) {
        ArrayList<JSONObject> jsonDiagnosticData = new ArrayList<>();
        JSONObject jsonObject;

        if (null == diagnosData) {
            return jsonDiagnosticData;
        }

        for (SmartCanDignosticData data : diagnosData) {
            // Entries with code -1 are left out entirely, so faultData may hold fewer items than
            // the input.
            if(data.getCode() == -1){
                continue;
            }
            jsonObject = new JSONObject();
            // If a put fails, the partly filled object is still added to the list.
            try {
                jsonObject.put("faultIndex", data.getfaultIndex());
                jsonObject.put("code", data.getCode());
                jsonObject.put("fmi", data.getFmi());
                jsonObject.put("oc", data.getOc());
                jsonObject.put("wci", data.getWci());
                jsonObject.put("sourceComponent", data.getSourceComponent());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonDiagnosticData.add(jsonObject);
        }
        return jsonDiagnosticData;
    }

    /**
     * Reverses the given array in place.
     *
     * @param bytes array to reverse, ignored when null
     */
    public static void reverse(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        int i = 0;
        int j = bytes.length - 1;
        byte tmp;
        // Swaps from both ends until the indexes meet; in an odd-length array the middle element
        // stays put, so {1, 2, 3} becomes {3, 2, 1}.
        while (j > i) {
            tmp = bytes[j];
            bytes[j] = bytes[i];
            bytes[i] = tmp;
            j--;
            i++;
        }
    }

    /**
     * Returns the serial number from the engine name
     */
    public static String getSerialNo(String engineName) {
        // Both a null name and one shorter than 11 characters throw inside the try, so either
        // gives the string "ERROR".
        try {
            return engineName.substring(MPSConstants.SERIAL_NO_START_POSITION,
                                        MPSConstants.SERIAL_NO_END_POSITION);
        } catch (Exception e) {
            Log.d("UTILITY", "ERROR @ getSerialNo for EngineName " + engineName);
        }
        return "ERROR";
    }

    /**
     * @param hexString hex string, two characters per byte
     * @return the parsed bytes
     */
    public static byte[] getDataFromHex(String hexString) {

        // Expects an even length; with an odd length, charAt(i + 1) reads past the end and throws.
        // Example: "1F" gives (1 << 4) + 15 = 31.
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * @param bytes data to convert
     * @return upper-case hex string of the data
     */
    public static String getByteArrayFromData(byte[] bytes) {
        final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'A', 'B', 'C', 'D', 'E', 'F'};
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF makes the byte unsigned, so -1 becomes 255 and prints as "FF";
            // without it, v >>> 4 on a negative int would index far outside hexArray.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];

        }
        return new String(hexChars);
    }

    /**
     * Returns an arraylist of Integer representing the discovered ECM index:
     * the positions of the zero bits, counted from the least significant bit.
     */
    private static ArrayList<Integer> getDiscoveredECMsArray(byte[] bytes) {
        // Example: {0xFE} gives "FE", then "11111110", reversed to "01111111", so the result is
        // [0]. An empty array gives "", which BigInteger cannot parse, so it throws.
        String hex = getByteArrayFromData(bytes);
        String binary = getHexToBinaryString(hex);
        ArrayList<Integer> discoveredECMIndex = new ArrayList<>();
        String reverseString = reverseString(binary);
        for (int i = 0; i < reverseString.length(); i++) {
            if (reverseString.charAt(i) == '0') {
                discoveredECMIndex.add(i);
            }
        }
        return discoveredECMIndex;
    }

    private static String getHexToBinaryString(String hex) {

        // BigInteger drops leading zeros: "0F" gives "1111", which the format pads back to
        // "00001111".
        BigInteger bigInteger = new BigInteger(hex, 16);
        // Left-padded to four bits per hex digit, so zero bits at the top are kept.
        return String.format("%" + hex.length() * 4 + "s", bigInteger.toString(2)).replace(' ', '0');
    }

    private static String reverseString(String strBinary) {

        // Reversal puts the least significant bit of the last byte at index 0.
        return new StringBuffer(strBinary).reverse().toString();
    }
}
