/*
 * Decodes the raw byte frames received from a Smart CAN BLE device into the library's data-model
 * objects, with one method per frame kind. Each method copies fixed-position bytes out of the
 * frame and zero-extends single bytes and 4-byte IDs into ints and longs through Utility's
 * big-endian converters. The CAN data and diagnostic-summary parsers write into the
 * BLESmartCanDeviceData passed in, tag its request type, mark it as a notification and return that
 * same object. The other parsers fill and return a new object. Most parsers catch any exception
 * and return whatever was filled so far; the application-data parser has no such guard.
 */
package com.cat.csmw_ble.utility.Parser;

import android.util.Log;

import com.cat.csmw_ble.data_model.ApplicationResponseData;
import com.cat.csmw_ble.data_model.AssetData;
import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.BLESmartCanDeviceData;
import com.cat.csmw_ble.data_model.CanPropertyData;
import com.cat.csmw_ble.data_model.CanWriteAckData;
import com.cat.csmw_ble.data_model.PeripheralIDData;
import com.cat.csmw_ble.data_model.SmartCanDiagnosticSumryData;
import com.cat.csmw_ble.data_model.SmartCanDignosticData;
import com.cat.csmw_ble.data_model.UserRoleIDData;
import com.cat.csmw_ble.data_model.configuration_model.RequestDataType;
import com.cat.csmw_ble.public_api.CanPropertyDataType;
import com.cat.csmw_ble.utility.Logger;
import com.cat.csmw_ble.utility.Utility;

import java.util.Arrays;

public class SmartCanParser {

    private static final String TAG = SmartCanParser.class.getSimpleName() + ": ";
    /**
     * CAN data frames carry 7 header bytes (indicator, 4-byte property ID, source component,
     * response size) plus 0 to 10 value bytes, so only lengths 7 through 17 are parsed.
     */
    final int MIN_CAN_DATA_LENGTH = 7;
    final int MAX_CAN_DATA_LENGTH = 17;
    /**
     * A diagnostic record needs bytes 0 through 8: fault index, 4-byte SPN, FMI, WCI, OC and
     * source component.
     */
    final int MIN_DIAG_DATA_LENGTH = 9;
    /**
     * Fault count, code type and source component are required; the discovered-ECM bytes after
     * them are optional.
     */
    final int MIN_DIAG_SUMRY_LENGTH = 3;
    final int MIN_PERIPHERAL_ID_LENGTH = 6;
    final int MIN_ASSET_SERIAL_NO_LENGTH = 16;
    /**
     * Six MDID bytes followed by one role byte.
     */
    final int MIN_USER_ROLE_ID_LENGTH = 7;
    /**
     * Write acks share the CAN data header layout, with byte 6 holding the ack code.
     */
    final int MIN_WRITEACK_LENGTH = 7;

    /**
     * Fills connectedDeviceData with a CanPropertyData decoded from a CAN data notification and
     * returns it. The request type is set first, so even a rejected or null frame leaves the
     * device data tagged as an ECAN data response.
     */
    public BLEDeviceData parseSmartCanData(byte[] readvalue, BLESmartCanDeviceData connectedDeviceData) {
        try {
            Logger.addRecordToLog(TAG + "parseSmartCanData: " + " readArray - " + Arrays.toString(readvalue) + " connectedDeviceData - " + connectedDeviceData);
            CanPropertyData canPropertyData;
            String log;
            Log.e(TAG, "received notification for CAN data Char plain." + Arrays.toString(readvalue));

            connectedDeviceData.setCanRequestType(RequestDataType.ECAN_DATA_REQ);

            // A null frame skips parsing but still falls through to the notification flag below.
            if (readvalue != null) {
                // An out-of-range frame returns without setting a CanPropertyData, so whatever
                // property connectedDeviceData already held stays in place.
                if (readvalue.length > MAX_CAN_DATA_LENGTH || readvalue.length < MIN_CAN_DATA_LENGTH) {
                    Logger.addRecordToLog(TAG + "parseSmartCanData: " + "Data received has invalid size.");
                    Log.e(TAG, "Data received has invalid size.");
                    connectedDeviceData.setIsNotification(true);
                    return connectedDeviceData;
                }
                byte indicatorByte = readvalue[0];
                byte responseSize = readvalue[6];
                // The value is everything after the header: 10 bytes for a 17-byte frame, an empty
                // array for a 7-byte frame.
                byte[] dataValueArray = Arrays.copyOfRange(readvalue, 7, readvalue.length);
                // 4-byte property ID widened into a big-endian long
                byte[] dataTypeFull = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
                System.arraycopy(readvalue, 1, dataTypeFull, 4, 4);
                // Bytes 1..4 land in the low half of the long, so {0x00,0x00,0x01,0x10} reads as
                // 272 and {0xFF,0xFF,0xFF,0xFF} as 4294967295 rather than -1.
                long dataType = Utility.toLong(dataTypeFull);
                log = TAG + "parseSmartCanData: " + "Read bytes CatScanData " + dataType + ":" + Arrays.toString(readvalue);
                Logger.addRecordToLog(log);

                canPropertyData = new CanPropertyData();
                // Only an indicator of exactly 0 means SPN; any other value, negative bytes
                // included, is treated as PID.
                if (indicatorByte == 0) {
                    canPropertyData.setCanPropertyType(CanPropertyDataType.SPN);
                } else {
                    canPropertyData.setCanPropertyType(CanPropertyDataType.PID);
                }
                canPropertyData.setCanPropertyID(dataType);
                canPropertyData.setCanPropertyValue(dataValueArray);
                // The response size is stored as the signed byte, so 0x80 arrives as -128, and it
                // is kept as reported rather than compared with the value length.
                canPropertyData.setCanPropertyResponseSize(responseSize);
                byte[] component = new byte[]{0, 0, 0, 0};
                // Placing byte 5 in the lowest position of a zeroed int reads it as unsigned: 0xFF
                // gives 255, not -1.
                System.arraycopy(readvalue, 5, component, 3, 1);
                int sourceComponent = Utility.toInt(component);
                canPropertyData.setSourceComponent(sourceComponent);
                connectedDeviceData.setCanPropertyData(canPropertyData);

                log = TAG + "parseSmartCanData: " + "parsed data: indicatorByte - " + indicatorByte + " dataType - " + dataType + "responseSize" + responseSize + "dataValueArray" + Arrays.toString(readvalue);
                Logger.addRecordToLog(log);

            } else {
                Log.d(TAG, "receiveNotificationData " + "Read bytes are null");
            }
            // Reached both after a parsed frame and after a null one.
            connectedDeviceData.setIsNotification(true);

        } catch (Exception e) {
            // On any exception the object is returned as it stands, possibly with only some fields
            // updated.
            Logger.addRecordToLog(TAG + "parseSmartCanData: " + e.getMessage());
            e.printStackTrace();
        }
        return connectedDeviceData;
    }

    /**
     * Decodes one diagnostic fault record into a new SmartCanDignosticData; connectedDeviceData is
     * only written to the log and is not modified. A null frame or one shorter than 9 bytes yields
     * the object with its default field values, and bytes past index 8 are ignored.
     */
    public SmartCanDignosticData parseSmartCanDignosticData(byte[] readvalue, BLESmartCanDeviceData connectedDeviceData) {
        SmartCanDignosticData smartCanDignosticData = new SmartCanDignosticData();
        try {
            Logger.addRecordToLog(TAG + "parseSmartCanDignosticData: " + " readArray - " + Arrays.toString(readvalue) + " connectedDeviceData - " + connectedDeviceData);
            if (readvalue != null) {
                if (readvalue.length < MIN_DIAG_DATA_LENGTH) {
                    Logger.addRecordToLog(TAG + "Data received has size less than 9 bytes.");
                    Log.d(TAG, "Data received has size less than 9 bytes.");
                    return smartCanDignosticData;
                }

                // Each single-byte field (this fault index, and FMI, WCI, OC and source component
                // below) goes into the low byte of a zeroed int, so it reads as 0..255.
                byte[] faultIndex = new byte[]{0, 0, 0, 0};
                System.arraycopy(readvalue, 0, faultIndex, 3, 1);
                smartCanDignosticData.setfaultIndex(Utility.toInt(faultIndex));

                // The SPN in bytes 1..4 is zero-extended into a long like the CAN property ID:
                // {0x00,0x00,0x02,0x0A} gives 522.
                byte[] spnNo = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
                System.arraycopy(readvalue, 1, spnNo, 4, 4);

                byte[] fmi = new byte[]{0, 0, 0, 0};
                System.arraycopy(readvalue, 5, fmi, 3, 1);

                byte[] wci = new byte[]{0, 0, 0, 0};
                System.arraycopy(readvalue, 6, wci, 3, 1);

                byte[] oc = new byte[]{0, 0, 0, 0};
                System.arraycopy(readvalue, 7, oc, 3, 1);

                byte[] sourceComponent = new byte[]{0, 0, 0, 0};
                System.arraycopy(readvalue, 8, sourceComponent, 3, 1);

                long spnValue = Utility.toLong(spnNo);
                smartCanDignosticData.setCode(spnValue);
                int fmiValue = Utility.toInt(fmi);
                smartCanDignosticData.setFmi(fmiValue);
                int wciValue = Utility.toInt(wci);
                smartCanDignosticData.setWci(wciValue);
                int ocValue = Utility.toInt(oc);
                smartCanDignosticData.setOc(ocValue);
                int sourceCompValue = Utility.toInt(sourceComponent);
                smartCanDignosticData.setSourceComponent(sourceCompValue);

                Log.d(TAG, "Read bytes Smart Can Diagnostic Data : " + Arrays.toString(readvalue));
                Logger.addRecordToLog(TAG + "parseSmartCanDignosticData: " + "parsed data: faultIndex" + Utility.toInt(faultIndex) + "spnNo - " + spnValue + " fmi - " + fmiValue + "wci" + wciValue + "oc" + ocValue + "sourceComponent" + sourceCompValue);

            } else {
                Log.d(TAG, "receiveNotificationData " + "Read bytes are null");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return smartCanDignosticData;
    }


    /**
     * Stores a decoded diagnostic summary in connectedDeviceData and returns it. The request type
     * is set before the try block, so it is applied even when the frame is then rejected.
     */
    public BLEDeviceData parseSmartCanDignosticSummery(byte[] dataArray, BLESmartCanDeviceData connectedDeviceData) {
        connectedDeviceData.setCanRequestType(RequestDataType.ECAN_DIAGNO_SUMRY);
        try {
            Logger.addRecordToLog(TAG + "parseSmartCanDignosticSummery: " + " readArray - " + Arrays.toString(dataArray) + " connectedDeviceData - " + connectedDeviceData);
            int faultCountVal, codeTypevalue, sourceComponentValue;
            if (dataArray != null) {
                // A frame shorter than 3 bytes returns with the notification flag set but no new
                // summary data attached.
                if (dataArray.length < MIN_DIAG_SUMRY_LENGTH) {
                    Logger.addRecordToLog(TAG + "Data received has size less than 3 bytes.");
                    Log.d(TAG, "Data received has size less than 3 bytes.");
                    connectedDeviceData.setIsNotification(true);
                    return connectedDeviceData;
                }
                byte[] faultCount = new byte[]{0, 0, 0, 0};
                System.arraycopy(dataArray, 0, faultCount, 3, 1);
                faultCountVal = Utility.toInt(faultCount);

                byte[] codeType = new byte[]{0, 0, 0, 0};
                System.arraycopy(dataArray, 1, codeType, 3, 1);
                codeTypevalue = Utility.toInt(codeType);

                byte[] sourceComponent = new byte[]{0, 0, 0, 0};
                System.arraycopy(dataArray, 2, sourceComponent, 3, 1);
                sourceComponentValue = Utility.toInt(sourceComponent);

                // The discovered ECMs are kept as the two raw bytes, zero where the frame ends first.
                byte[] discoveredECMS = new byte[]{0, 0};
                // The copy length depends on frame size: a 3-byte frame copies 0 bytes, a 4-byte
                // frame copies 1, and 5 or more copy 2; bytes past index 4 are ignored.
                System.arraycopy(dataArray, 3, discoveredECMS, 0, Math.min(2, dataArray.length - 3));

                String log = TAG + "fault Count From Summery " + faultCountVal + ":" + Arrays.toString(dataArray);
                Logger.addRecordToLog(log);
                Log.d(TAG, "Read bytes SmartCan Summery Data : " + Arrays.toString(dataArray));
                SmartCanDiagnosticSumryData canDiagnosticSumryData = new SmartCanDiagnosticSumryData();
                canDiagnosticSumryData.setFaultCount(faultCountVal);
                canDiagnosticSumryData.setCodeType(codeTypevalue);
                canDiagnosticSumryData.setSourceComponent(sourceComponentValue);
                canDiagnosticSumryData.setDiscoveredECMs(discoveredECMS);
                connectedDeviceData.setSmartCanDiagnosticSumryData(canDiagnosticSumryData);
                Logger.addRecordToLog(TAG + "parseSmartCanDignosticSummery: " + "parsed data: faultCount - " + faultCountVal + " codeType - " + codeTypevalue + " sourceComponent " + sourceComponentValue + " discoveredECMS " + Arrays.toString(discoveredECMS));

            } else {
                Log.d(TAG, "receiveNotificationData " + "Read bytes are null");
            }
            connectedDeviceData.setIsNotification(true);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return connectedDeviceData;
    }

    /**
     * Decodes a 6-byte MDID and a role byte into a new UserRoleIDData. The role is stored as
     * decimal text, so role byte 0x0C becomes "12" and 0xFF becomes "255". A null frame or one
     * under 7 bytes returns the object empty.
     */
    public BLEDeviceData parseSmartCanUserRoleID(byte[] dataArray) {
        UserRoleIDData userRoleIDData = new UserRoleIDData();
        try {
            if (dataArray != null) {
                if (dataArray.length < MIN_USER_ROLE_ID_LENGTH) {
                    Logger.addRecordToLog(TAG + "UserRoleID received has size less than" + MIN_USER_ROLE_ID_LENGTH + "bytes.");
                    return userRoleIDData;
                }
                // Bytes 0..5 are copied; anything after the role byte at index 6 is ignored.
                byte[] mdId = Arrays.copyOfRange(dataArray, 0, 6);
                userRoleIDData.setMDID(mdId);

                byte[] roleID = new byte[]{0, 0, 0, 0};
                System.arraycopy(dataArray, 6, roleID, 3, 1);
                int role = Utility.toInt(roleID);
                userRoleIDData.setUserRole("" + role);

            } else {
                Log.d(TAG, "receiveNotificationData " + "Read bytes are null");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return userRoleIDData;
    }

    /**
     * Decodes a write acknowledgement whose header matches the CAN data frame (indicator, 4-byte
     * property ID, source component), with byte 6 holding the ack code. The ack is stored as the
     * raw signed byte, and a null or short frame returns an empty CanWriteAckData.
     */
    public BLEDeviceData parseSmartCanWriteAcknowledgement(byte[] dataArray) {
        CanWriteAckData canWriteAckData = new CanWriteAckData();
        try {
            if (dataArray != null) {
                if (dataArray.length < MIN_WRITEACK_LENGTH) {
                    Logger.addRecordToLog(TAG + "Write ack received has size less than" + MIN_WRITEACK_LENGTH + " bytes.");
                    return canWriteAckData;
                }
                byte indicatorByte = dataArray[0];
                byte writeACK = dataArray[6];
                if (indicatorByte == 0) {
                    canWriteAckData.setCanPropertyType(CanPropertyDataType.SPN);
                } else {
                    canWriteAckData.setCanPropertyType(CanPropertyDataType.PID);
                }
                byte[] dataTypeFull = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
                // Same zero-extension as the CAN data parser, so the ID is always non-negative.
                System.arraycopy(dataArray, 1, dataTypeFull, 4, 4);
                long dataType = Utility.toLong(dataTypeFull);
                canWriteAckData.setCanPropertyID(dataType);
                canWriteAckData.setWriteAck(writeACK);
                byte[] component = new byte[]{0, 0, 0, 0};
                System.arraycopy(dataArray, 5, component, 3, 1);
                canWriteAckData.setSourceComponent(Utility.toInt(component));

            } else {
                Log.d(TAG, "receiveNotificationData " + "Read bytes are null");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return canWriteAckData;
    }

    /**
     * Stores the received bytes as the peripheral MAC ID exactly as they arrive, with no length
     * check; a null frame yields an empty PeripheralIDData.
     */
    public BLEDeviceData parseSmartCanPeripheralIDData(byte[] dataArray) {
        PeripheralIDData peripheralIDData = new PeripheralIDData();
        try {
            if (dataArray != null) {
                peripheralIDData.setPeripheralMACID(dataArray);

            } else {
                Log.d(TAG, "receiveNotificationData " + "Read bytes are null");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return peripheralIDData;
    }

    /**
     * Stores the received bytes as the asset serial number exactly as they arrive; a null frame
     * yields an empty AssetData.
     */
    public BLEDeviceData parseSmartCanAssetData(byte[] dataArray) {
        AssetData assetData = new AssetData();
        try {
            if (dataArray != null) {
                assetData.setAssetSerialNo(dataArray);

            } else {
                Log.d(TAG, "receiveNotificationData " + "Read bytes are null");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return assetData;
    }

    /**
     * Splits an application response into byte 0 as request ID, byte 1 as declared response length
     * (each read as 0..255) and the rest as response data. For {5,3,10,20,30} this gives ID 5,
     * length 3 and data {10,20,30}. There is no try block here, so exceptions reach the caller.
     */
    public BLEDeviceData parseSmartCanAppData(byte[] dataArray) {
        Logger.addRecordToLog(TAG + " parseSmartCanAppData data " + Arrays.toString(dataArray));
        int requestIDValue, responseLengthValue;
        ApplicationResponseData appData = new ApplicationResponseData();
        if (dataArray != null) {
            // A frame of exactly 2 bytes passes and produces an empty response data array.
            if (dataArray.length < 2) {
                Logger.addRecordToLog(TAG + " parseSmartCanAppData " + "Data received has size less than 2 bytes.");
                return appData;
            }
            byte[] requestID = new byte[]{0, 0, 0, 0};
            System.arraycopy(dataArray, 0, requestID, 3, 1);
            requestIDValue = Utility.toInt(requestID);

            byte[] responseLength = new byte[]{0, 0, 0, 0};
            System.arraycopy(dataArray, 1, responseLength, 3, 1);
            responseLengthValue = Utility.toInt(responseLength);

            // The declared length is stored separately and does not trim this copy, so the two can
            // differ.
            byte[] responseData = Arrays.copyOfRange(dataArray, 2, dataArray.length);
            appData.setRequestID(requestIDValue);
            appData.setResponseLength(responseLengthValue);
            appData.setResponseData(responseData);

        } else {
            Logger.addRecordToLog(TAG + " parseSmartCanAppData " + "notification data is null");
        }

        return appData;
    }


}
