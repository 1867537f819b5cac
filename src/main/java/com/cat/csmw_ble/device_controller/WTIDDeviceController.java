package com.cat.csmw_ble.device_controller;

import android.content.Context;
import android.os.Environment;

import com.cat.csmw_ble.data_controller.WTIDDeviceDataHandler;
import com.cat.csmw_ble.data_controller.data_interface.DeviceDataHandler;
import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.BLEWTIDDeviceData;
import com.cat.csmw_ble.data_model.NotificationModel.NotificationData;
import com.cat.csmw_ble.device_controller.device_interface.DeviceController;
import com.cat.csmw_ble.public_api.BLESupportedDevices;
import com.cat.csmw_ble.utility.DeviceConstants;
import com.cat.csmw_ble.utility.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Class to handle WTID device controller
 */
public final class WTIDDeviceController extends DeviceController {

    private static final String TAG = WTIDDeviceController.class.getSimpleName();
    Logger logger;
    /**
     * Function to initialize the WTID Handler
     * @param deviceController The abstract DeviceController object.
     * @return Instance of the {@link WTIDDeviceDataHandler} class.
     */
    @Override()
    public DeviceDataHandler InitializeBLEhandler(DeviceController deviceController) {
        return new WTIDDeviceDataHandler(deviceController);
    }

    /**
     * Function to initialize device controller.
     * @param context - Android context
     */
    @Override
    public void initialize(Context context){
        DeviceConstants.initializeDeviceConstant(BLESupportedDevices.WTID);
        deviceConstant = DeviceConstants.getDeviceConstantsFromDeviceType();
        super.initialize(context);
    }

    /**
     * method gets profile id of defined device
     * @return the service UUID
     */
    @Override
    public String getProfileID(){

        return deviceConstant.getSERVICE_UUID();
    }

    /**
     * Function to perform connection activities for WTID Tag.
     *
     * @param deviceName - Name of the WTID tag to connect to.
     * @param encryptionKey - Encryption key to decrypt incoming message
     * @param autoConnect - Should reconnect if link lost.
     * @throws UnsupportedOperationException Throws UnSupportedOperation Exception as WTID Tag does not need connection to create data.
     */
    @Override
    public void connect(String deviceName, byte[] encryptionKey, byte[] mdid, boolean autoConnect) throws UnsupportedOperationException{
        throw new UnsupportedOperationException();
    }

    /**
     * Function to disconnect from the WTID Tag.
     *
     * @param deviceName - Name of the WTID tag to be disconnected.
     * @throws UnsupportedOperationException Throws UnSupportedOperation Exception as WTID Tag does not need connection to create data.
     */
    @Override
    public void disconnect(String deviceName) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * To enable setting encryption key in {@link WTIDDeviceController}, not required
     * @param encryptionKeyBytes - ignored
     */
    @Override
    public void setEncryptionKey(byte[] encryptionKeyBytes) {
        //WTID doesn't need encryption.
    }

    /**
     * Overrided Receive notification function, not required as WTID does not support any read.
     * @param notificationData - ignored
     */
    @Override
    public void receiveNotificationData(NotificationData notificationData) {
        //Will not be implements as we don't have any READ with WTID.
    }

    /**
     * Writes the received WTID data to the scan log file.
     * @param deviceName - name of the physical beacon which sent us data.
     * @param data - WTID {@link BLEDeviceData} object containing data.
     */
    public void logReceivedData(String deviceName, BLEDeviceData data) {
        BLEWTIDDeviceData wtidData = (BLEWTIDDeviceData) data;
        String readings = "\nReceived at: " + new Date().toString() + "\nDevice: "
                + deviceName + "\nBat: " + wtidData.getBattery_value() + " "
                + "\nManufacturer Data:" + String.format("%02X", data.getManufacturerData()[0])
                + " " + String.format("%02X", data.getManufacturerData()[1]);

        appendLog(readings);

    }

    /**
     * Method to append a timestamped line to the scan log file on external storage.
     * @param text - Log
     */
    public void appendLog(String text) {
        String currentDateTimeString = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        File logFile = new File(Environment.getExternalStorageDirectory() + "/PL161CatScanlog.file");

        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            //BufferedWriter for performance, true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(currentDateTimeString + " -- " + text);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
