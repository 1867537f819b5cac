/*
 * Controls ECAP devices by selecting the ECAP device constants and creating an
 * ECAPDeviceDataHandler for the base controller. It exposes no connection path: connect and
 * disconnect always throw UnsupportedOperationException, and incoming notifications are not
 * processed. Received ECAP data can instead be formatted into a text line and appended to a log
 * file in external storage.
 */
package com.cat.csmw_ble.device_controller;

import android.content.Context;
import android.os.Environment;

import com.cat.csmw_ble.data_controller.ECAPDeviceDataHandler;
import com.cat.csmw_ble.data_controller.data_interface.DeviceDataHandler;
import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.BLEEPACDeviceData;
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

public final class ECAPDeviceController extends DeviceController {

    private static final String TAG = ECAPDeviceController.class.getSimpleName();
    private Logger logger;

    @Override
    public DeviceDataHandler InitializeBLEhandler(DeviceController deviceController) {
        return new ECAPDeviceDataHandler(deviceController);
    }

    @Override
    public void initialize(Context context) {

        // The ECAP constants are selected and stored in deviceConstant before super.initialize is
        // called, so they are already in place when the base setup runs.
        DeviceConstants.initializeDeviceConstant(BLESupportedDevices.ECAP);
        deviceConstant = DeviceConstants.getDeviceConstantsFromDeviceType();
        super.initialize(context);
    }

    @Override
    public String getProfileID() {

        // Looks up the constants by explicit device type, so this returns the ECAP service UUID
        // even if another device type was initialized later.
        return DeviceConstants.getDeviceConstantsFromDeviceType(BLESupportedDevices.ECAP).getSERVICE_UUID();
    }

    @Override
    public void connect(String deviceID, byte[] encryptionKey, byte[] mdid, boolean autoConnect) throws UnsupportedOperationException {

        // Every call fails with this exception, so callers must not rely on this controller to
        // open connections.
        throw new UnsupportedOperationException();
    }

    @Override
    public void disconnect(String deviceID) throws UnsupportedOperationException {

        throw new UnsupportedOperationException();
    }


    @Override
    public void setEncryptionKey(byte[] encryptionKey) {


    }

    @Override
    public void receiveNotificationData(NotificationData notificationData) {


    }


    public void logReceivedData(String deviceID, BLEDeviceData bleDeviceData) {

        // The cast throws ClassCastException if the data is not BLEEPACDeviceData.
        BLEEPACDeviceData deviceData = (BLEEPACDeviceData) bleDeviceData;

        // Builds a multi-line record of battery voltage, engine minutes, start cycles and
        // histograms, then prints the first six manufacturer-data entries as two-digit hex. Fewer
        // than six entries throws ArrayIndexOutOfBoundsException.
        String received_message = "\nReceived at: " + new Date().toString() + "\nDevice: " + deviceID + "\nBat: " + deviceData.getBatteryVoltage() + "   Min: " + deviceData.getEngineHours() + "min   EC: " + deviceData.getEngineStartCycles() + "\nF8:Frequency Histogram :" + deviceData.getFrequencyHistograms() + " \nManufacturer Data:" +
                String.format("%02X", bleDeviceData.getManufacturerData()[0]) + " " +
                String.format("%02X", bleDeviceData.getManufacturerData()[1]) + " " +
                String.format("%02X", bleDeviceData.getManufacturerData()[2]) + " " +
                String.format("%02X", bleDeviceData.getManufacturerData()[3]) + " " +
                String.format("%02X", bleDeviceData.getManufacturerData()[4]) + " " +
                String.format("%02X", bleDeviceData.getManufacturerData()[5]);


        appendLog(received_message);
    }

    public void appendLog(String text) {
        // Each entry is prefixed with the local date and time and " -- ", for example a timestamp
        // followed by " -- " and then the received message.
        String date = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        File logFile = new
                File(Environment.getExternalStorageDirectory() + "/ECAPCatScanlog.file");
        //BufferedWriter for performance, true to set append to file flag
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
            // try-with-resources closes the writer even if writing fails, and an IOException is
            // only printed, so logging never throws to the caller.
            buf.append(date + " -- " + text);
            buf.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
