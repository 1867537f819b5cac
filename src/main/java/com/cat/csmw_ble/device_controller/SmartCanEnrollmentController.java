/*
 * Runs the SmartCan enrollment exchange over BLE. connect opens the link with the enrollment
 * profile, and a CONNECTED state enables notification on the user-key characteristic. Each
 * completed descriptor write then enables the next characteristic, and after the user ID/role one
 * the asset serial number is read. receiveNotificationData keeps the serial bytes as an XOR pad
 * and decodes the user-key and user ID/role notifications with it. It stores the results in one
 * shared EnrollmentDeviceData, writes default values back and reports the data when the user key
 * arrives. The serial bytes must arrive before the other two notifications, because both are
 * decoded with them.
 */
package com.cat.csmw_ble.device_controller;

import com.cat.csmw_ble.ble_abstraction.BLEManager;
import com.cat.csmw_ble.data_controller.SmartCanEnrollmentDataHandler;
import com.cat.csmw_ble.data_controller.data_interface.DeviceDataHandler;
import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.BLESmartCanDeviceData;
import com.cat.csmw_ble.data_model.EnrollmentDeviceData;
import com.cat.csmw_ble.data_model.NotificationModel.NotificationData;
import com.cat.csmw_ble.data_model.UserRoleIDData;
import com.cat.csmw_ble.device_controller.device_interface.DeviceController;
import com.cat.csmw_ble.public_api.BLEConnectionState;
import com.cat.csmw_ble.utility.DeviceConstants;
import com.cat.csmw_ble.utility.Logger;
import com.cat.csmw_ble.utility.Parser.SmartCanParser;
import com.cat.csmw_ble.utility.SmartCanEnrollmentDeviceConstant;
import com.cat.csmw_ble.utility.Utility;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * Controller for SmartCan enrollment. It enables notifications for the user key and user ID/role characteristics,
 * decodes the notified values and reports them as {@link EnrollmentDeviceData}.
 */
public final class SmartCanEnrollmentController extends DeviceController {

    private static final String TAG = SmartCanEnrollmentController.class.getSimpleName() + ": ";
    /**
     * Set by a successful connect and cleared by disconnect. The notification branches use it to
     * drop the link when a notification carries no bytes.
     */
    String connectedDeviceName = null;
    /**
     * Service used for every read, write and notification call in this class. getProfileID instead
     * takes its UUID from the constant object.
     */
    private String SMART_CAN_SERVICE_UUID = "C359EdF0-3F3F-41E3-A739-EF94CCBB8924";

    SmartCanEnrollmentDeviceConstant smartCanEnrollmentDeviceConstant;

    /**
     * Maps both ways: keys 0 and 1 map to the user-key and user ID/role UUIDs, and each UUID maps
     * back to its index. onCompletedDescriptorWrite uses this to find the next characteristic to
     * enable. It is a raw map, so values are cast when read.
     */
    LinkedHashMap notificationCharacteristicMap;
    /**
     * Serial-number bytes from the asset serial notification. They are the XOR pad for decoding
     * and for every default write, and stay null until that notification arrives.
     */
    private byte[]  cipherText;
    private byte[]  notifiedEncryptionKey;
    /**
     * One instance reused across notifications, so fields set by one notification stay until a
     * later one overwrites them.
     */
    EnrollmentDeviceData userEnrollMentData = new EnrollmentDeviceData();
    private final int MAX_NOTIFICATION_CHAR_COUNT;


    /**
     * Publishes the same constant object through the inherited deviceConstant field.
     */
    public SmartCanEnrollmentController() {
        smartCanEnrollmentDeviceConstant = new SmartCanEnrollmentDeviceConstant();
        MAX_NOTIFICATION_CHAR_COUNT = 1;
        deviceConstant = smartCanEnrollmentDeviceConstant;
    }

    /**
     * Method to initialize data handler for SmartCan enrollment
     *
     * @param oDeviceController - abstract device controller
     * @return {@link DeviceDataHandler}
     */
    @Override
    public DeviceDataHandler InitializeBLEhandler(DeviceController oDeviceController) {
        return new SmartCanEnrollmentDataHandler(oDeviceController);
    }

    @Override
    public void setEncryptionKey(byte[] encryptionKeyBytes) {

    }

    /**
     * Method to get Profile id for SmartCan enrollment
     *
     * @return {@link String} profile id
     */
    @Override
    public String getProfileID() {
        return smartCanEnrollmentDeviceConstant.getSERVICE_UUID();
    }

    /**
     * Connects to the device using the enrollment profile.
     *
     * @param deviceName      - Name of the device
     * @param encryptionKey  - KEY byte array
     * @param mdid            - MDID byte array
     * @param isAutoconnected - boolean paramenter
     * @throws UnsupportedOperationException
     */
    @Override
    public void connect(String deviceName, byte[] encryptionKey, byte[] mdid, boolean isAutoconnected) throws UnsupportedOperationException {

        // Any exception is logged and swallowed; isConnected and connectedDeviceName then keep
        // their previous values.
        try {


            Logger.addRecordToLog(TAG + "connect  deviceName - " + deviceName + " encryptionKey - " + " mdid - " + Arrays.toString(mdid) + " autoConnect - " + isAutoconnected);
            // Replaces the shared device constants with a new enrollment instance before
            // BLEManager connects.
            DeviceConstants.setDeviceConstants(new SmartCanEnrollmentDeviceConstant());

            boolean isConnected = BLEManager.getInstance()
                    .connect(deviceName, getProfileID());
            // Only a true result records the connection. A false result leaves the state untouched
            // and raises no error.
            if (isConnected) {
                this.isConnected = true;
                this.connectedDeviceName = deviceName;
            }
        } catch (Exception e) {
            Logger.addRecordToLog(TAG + "connect: " + e.getMessage());
        }

    }

    /**
     * Disconnects the given device.
     *
     * @param deviceName - Name of the device to disconnect
     * @throws UnsupportedOperationException
     */
    @Override
    public void disconnect(String deviceName) throws UnsupportedOperationException {
        Logger.addRecordToLog(TAG + "disconnect  deviceName - " + deviceName);

        BLEManager bleManager = BLEManager.getInstance();
        // A null name skips the BLEManager call and leaves isConnected and connectedDeviceName
        // unchanged.
        if (null != deviceName) {
            bleManager.disconnect(deviceName);
            this.isConnected = false;
            this.connectedDeviceName = null;
        }
    }

    /**
     * Method that gets called whenever connection state changes (connected, disconnected, connecting etc.)
     *
     * @param devicename - name of the device
     * @param connState  - will be one of {@link BLEConnectionState}
     * @param errorObj JSON object describing error.
     */
    @Override
    public void OnConnectionStateChange(String devicename, BLEConnectionState connState, JSONObject errorObj) {
        Logger.addRecordToLog(TAG + "OnConnectionStateChange:  deviceName - " + devicename + " state - " + connState + " errorObj - " + errorObj);

        // A device seen for the first time is added as connected, with the current time, whatever
        // the reported state. An existing entry is left unchanged.
        if (!deviceDataList.containsKey(devicename)) {
            BLEDeviceData device = new BLESmartCanDeviceData(null);
            device.setConnected(true);
            device.setLastSeen(new Date());
            device.setName(devicename);
            deviceDataList.put(devicename, device);


        }
            if (connState == BLEConnectionState.CONNECTED) {
                Logger.addRecordToLog(TAG + "OnConnectionStateChange:  device connected");
                // Starts the notification chain; the later steps run from
                // onCompletedDescriptorWrite.
                setCharacteristicNotification();
            } else if (connState == BLEConnectionState.DISCONNECTED) {
                Logger.addRecordToLog(TAG + "OnConnectionStateChange:  device disConnected");

            }

            // The base-class handling runs after the local steps, for every state.
            super.OnConnectionStateChange(devicename, connState, errorObj);
    }

    /**
     * Writes the XOR of six fixed bytes and the serial bytes to the MDID auth write
     * characteristic.
     */
    private void writeDefaultMdid(byte[] keyBytes)
    {
        byte[] data = new byte[]{-1 , -1 , -1, -1, -1, -1};

        byte[] defaultKey = Utility.bin_Xor(data, keyBytes);
        BLEManager.getInstance().writeData(SMART_CAN_SERVICE_UUID, smartCanEnrollmentDeviceConstant.getWR_MDID_AUTH_CHARACTERISTIC_UUID(), defaultKey);
    }

    /**
     * Writes the XOR of seven fixed bytes and the given pad to the user ID/role write
     * characteristic.
     */
    private void writeDefaultUsrRoleID(byte[] encryptionKeyBytes)
    {
        // All 0's
        byte[] data = new byte[]{0 , 0 , 0, 0, 0,  0, 0};

         byte[] defaultKey = Utility.bin_Xor(data, encryptionKeyBytes);
        BLEManager.getInstance().writeData(SMART_CAN_SERVICE_UUID, smartCanEnrollmentDeviceConstant.getWR_USERID_ROLE_CHARACTERISTIC_UUID(), defaultKey);
    }

    /**
     * Writes the XOR of sixteen fixed bytes and the given pad to the user-key write
     * characteristic.
     */
    private void writeDefaultMdkey(byte[] encryptionKeyBytes)
    {
        // All 00's
        byte[] data = new byte[]{0 , 0 , 0, 0, 0,  0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        byte[] defaultKey = Utility.bin_Xor(data, encryptionKeyBytes);
        BLEManager.getInstance().writeData(SMART_CAN_SERVICE_UUID, smartCanEnrollmentDeviceConstant.getWR_USER_KEY_CHARACTERISTIC_UUID(), defaultKey);
    }

    /**
     * The caller ignores the returned bytes; cipherText is set only in the serial-number branch of
     * receiveNotificationData.
     */
    private byte[] getEngineSerialNo(){
       return BLEManager.getInstance().readData(SMART_CAN_SERVICE_UUID, smartCanEnrollmentDeviceConstant.getRD_ASSET_SERIAL_NO_CHARACTERISTIC_UUID());
    }

    /**
     * Hands the shared enrollment object to notifyConnectedDeviceData.
     */
    private void sendUserEnrollMentData(){
            notifyConnectedDeviceData(userEnrollMentData);
    }
    /**
     * Override method to receive response from the notification data written to the characteristic
     * @param notificationData - notification data received from the device to be handled
     */
    @Override
    public void receiveNotificationData(NotificationData notificationData) {

        Logger.addRecordToLog(TAG + " receiveNotificationData: notificationData -"+notificationData.getNotificationDataBytes());
        Logger.addRecordToLog(TAG + " receiveNotificationData:  received data for characteristic " + notificationData.getCharacteristicUUID());

        Logger.addRecordToLog(TAG + " receiveNotificationData:  Recevied notificationn data length:" + (notificationData.getNotificationDataBytes() == null ? null : notificationData.getNotificationDataBytes().length));

        SmartCanParser oSmartCanParser = new SmartCanParser();

        byte[] currentNotificationdata = null;

        // Dispatches on a case-insensitive UUID match. A notification for any other characteristic
        // is only logged.
        if (notificationData.getCharacteristicUUID()
                .equalsIgnoreCase(smartCanEnrollmentDeviceConstant.getRD_ASSET_SERIAL_NO_CHARACTERISTIC_UUID())) {
            cipherText = notificationData.getNotificationDataBytes();
            // Without serial bytes nothing can be decoded, so the link is dropped.
            if (cipherText == null){
                disconnect(connectedDeviceName);
            }else{
                // Writes the default MDID using the stored serial bytes.
                writeDefaultMdid(cipherText);

            }
        } else if (notificationData.getCharacteristicUUID().equalsIgnoreCase(smartCanEnrollmentDeviceConstant.getRD_USER_KEY_CHARACTERISTIC_UUID())){
            Logger.addRecordToLog(TAG + " User Key received: " + (notificationData.getNotificationDataBytes() != null));
            // An empty notification ends enrollment by disconnecting, and the return skips
            // decoding.
            if (notificationData.getNotificationDataBytes() == null){
                disconnect(connectedDeviceName);
                return;
            }
            // The decoded key is stored as MDkey, then the default key is written and the data is
            // sent. Only this branch sends, so role and MDID are included only if a role
            // notification came earlier.
            notifiedEncryptionKey = decryptNotificationResponseData(notificationData);
            userEnrollMentData.setMDkey(notifiedEncryptionKey);
            writeDefaultMdkey(cipherText);
            sendUserEnrollMentData();

        } else if (notificationData.getCharacteristicUUID().equalsIgnoreCase(smartCanEnrollmentDeviceConstant.getRD_USERID_ROLE_CHARACTERISTIC_UUID())){
            Logger.addRecordToLog(TAG + " User Role received: " + (notificationData.getNotificationDataBytes() != null));
            if (notificationData.getNotificationDataBytes() == null){
                disconnect(connectedDeviceName);
                return;
            }
            // The decoded bytes are parsed into role and MDID, which are stored here but sent only
            // when the next user key arrives.
            currentNotificationdata = decryptNotificationResponseData(notificationData);
            UserRoleIDData oUserRoleIDData = (UserRoleIDData)  oSmartCanParser.parseSmartCanUserRoleID(currentNotificationdata);
            userEnrollMentData.setUserRole(oUserRoleIDData.getUserRole());
            userEnrollMentData.setMDID(oUserRoleIDData.getMDID());
            writeDefaultUsrRoleID(cipherText);
        }
    }

    /**
     * XORs the notification bytes with cipherText, so the serial-number branch must have run
     * first.
     */
    private byte[] decryptNotificationResponseData(NotificationData notificationData){
        return Utility.bin_Xor(notificationData.getNotificationDataBytes(), cipherText);
    }
    /**
     * Builds a new map on every connection and enables only the index 0 characteristic here. Index
     * 1 is enabled once that descriptor write completes.
     */
    private void setCharacteristicNotification(){
        notificationCharacteristicMap = new LinkedHashMap();

        Logger.addRecordToLog(TAG + "OnConnectionStateChange:  set characteristic notification for User Key.");
        notificationCharacteristicMap.put(0, smartCanEnrollmentDeviceConstant.getRD_USER_KEY_CHARACTERISTIC_UUID());
        notificationCharacteristicMap.put(smartCanEnrollmentDeviceConstant.getRD_USER_KEY_CHARACTERISTIC_UUID(), 0);
        Logger.addRecordToLog(TAG + "OnConnectionStateChange:  set characteristic notification for User ID and User Role.");
        notificationCharacteristicMap.put(1, smartCanEnrollmentDeviceConstant.getRD_USERID_ROLE_CHARACTERISTIC_UUID());
        notificationCharacteristicMap.put(smartCanEnrollmentDeviceConstant.getRD_USERID_ROLE_CHARACTERISTIC_UUID(), 1);

        BLEManager.getInstance().setCharacteristicNotification(SMART_CAN_SERVICE_UUID, (String)notificationCharacteristicMap.get(0), true);
    }
    /**
     * Called when a descriptor write completes. Enables the next characteristic notification in sequence,
     * or reads the engine serial number once the last one is enabled.
     * @param deviceName                name of device to which the operation with characteristic is to be performed
     * @param characteristic            characteristic whose descriptor was written
     * @param mode                      state of the descriptor write
     * @param errorObject This is {@link JSONObject}
     */

    @Override
    public void onCompletedDescriptorWrite(String deviceName, String characteristic, int mode, JSONObject errorObject) {

        // Upper-cases the UUID before the lookup, so it matches only if the constant class returns
        // upper-case UUIDs; mode and errorObject are not checked. For example, when the user-key
        // write completes, the index is 0, so map.get(1), the user ID/role UUID, is enabled. Its
        // completion gives index 1, which triggers getEngineSerialNo.
        int successfulNotificationIndex = (int) notificationCharacteristicMap.get(characteristic.toUpperCase());
        Logger.addRecordToLog(TAG + "successfulNotificationIndex : " + successfulNotificationIndex +" descriptorCharacteristic : "+  characteristic+ "state : "+ mode);
        if (successfulNotificationIndex == 1) {
            Logger.addRecordToLog( TAG + "engine serial no called");
            getEngineSerialNo();
        } else{
            Logger.addRecordToLog(TAG + "descriptor to write : " + notificationCharacteristicMap.get(successfulNotificationIndex + 1) + " AT " + (successfulNotificationIndex + 1));
            BLEManager.getInstance().setCharacteristicNotification(SMART_CAN_SERVICE_UUID, (String) notificationCharacteristicMap.get(successfulNotificationIndex + 1), true);

        }

    }
}
