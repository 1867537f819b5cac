/*
 * Drives an OpID device over BLE through the shared BLEManager. connect stores the encryption key
 * and MDID in static fields and starts the connection. When the connection state becomes
 * CONNECTED, OnConnectionStateChange writes the MDID to the write characteristic. Each later
 * notification is then answered by incrementing its last byte, encrypting the result with the
 * stored key and writing it to the read characteristic. So connect must run before both of those
 * steps. Connection flags and last-seen times are kept in the base class's deviceDataList, and an
 * optional Timer polls RSSI until disconnect cancels it.
 */
package com.cat.csmw_ble.device_controller;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.cat.csmw_ble.ble_abstraction.BLEManager;
import com.cat.csmw_ble.data_controller.DeviceInformation;
import com.cat.csmw_ble.data_controller.OpIDDeviceDataHandler;
import com.cat.csmw_ble.data_controller.data_interface.DeviceDataHandler;
import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.BLEOpIDDeviceData;
import com.cat.csmw_ble.data_model.NotificationModel.NotificationData;
import com.cat.csmw_ble.device_controller.device_interface.DeviceController;
import com.cat.csmw_ble.public_api.BLEConnectionState;
import com.cat.csmw_ble.public_api.BLESupportedDevices;
import com.cat.csmw_ble.utility.CryptoException;
import com.cat.csmw_ble.utility.CryptoUtils;
import com.cat.csmw_ble.utility.DeviceConstants;
import com.cat.csmw_ble.utility.Logger;
import com.cat.csmw_ble.utility.OpIDDeviceConstants;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public final class OpIDDeviceController extends DeviceController {

    private static final String TAG = OpIDDeviceController.class.getSimpleName() + ": ";
    /**
     * Static, so the key and MDID set by the last connect call are shared by all instances and
     * persist after disconnect.
     */
    private static byte[] _encryptionKey;
    private static byte[] _mdid;
    static int read_counter = 0;
    /**
     * Both write counters are reset to zero on every connection state change.
     */
    static int mdid_write_counter = 0;
    static int verification_number_write_counter = 0;
    /**
     * Created by startRSSIReadTimer and cancelled by disconnect; it stays null until RSSI polling
     * has been started.
     */
    Timer rssiTimer;
    TimerTask task;

    @Override
    public DeviceDataHandler InitializeBLEhandler(DeviceController deviceController) {
        return new OpIDDeviceDataHandler(deviceController);
    }

    @Override
    public void initialize(Context context) {

        Logger.addRecordToLog(TAG + "initialize  context - " + context);
        DeviceConstants.initializeDeviceConstant(BLESupportedDevices.OpID);
        deviceConstant = DeviceConstants.getDeviceConstantsFromDeviceType();
        super.initialize(context);
    }

    @Override
    public String getProfileID() {

        return DeviceConstants.getDeviceConstantsFromDeviceType(BLESupportedDevices.OpID).getSERVICE_UUID();
    }

    @Override
    public void connect(String deviceID, byte[] encryptionKey, byte[] mdid, boolean autoConnect) throws UnsupportedOperationException {

        try {

            // A missing key or MDID reports error 1134 through the handler and returns before any
            // state is changed or a connection is attempted.
            if (mdid == null || encryptionKey == null) {

                handler.reportError(BLEManager.getInstance().createErrorJSONObject(1134));
                return;
            }

            Logger.addRecordToLog(TAG + "connect:  deviceName - " + deviceID + " encryptionKey -  mdid - " + Arrays.toString(mdid) + " autoConnect - " + autoConnect);

            // Switches the global device constants to the OpID set before connecting, so later
            // lookups of service and characteristic UUIDs resolve to OpID values.
            DeviceConstants.setDeviceConstants(new OpIDDeviceConstants());
            _encryptionKey = encryptionKey;
            _mdid = mdid;

            // Device IDs are matched case-insensitively, and every matching entry gets the new
            // auto-connect flag, not just the first one.
            for (DeviceInformation deviceInformation : deviceInfoList) {

                if (deviceInformation.getDeviceID().equalsIgnoreCase(deviceID)) {
                    deviceInformation.setAuto_connect(autoConnect);
                }
            }

            // isConnected is set only when BLEManager accepts the request, and it is never reset
            // here on failure. Any exception is logged and swallowed, so callers see no error.
            if(BLEManager.getInstance().connect(deviceID,getProfileID()))
            {
                isConnected = true;
            }
        } catch (Exception ex) {

            Logger.addRecordToLog(TAG + "connect: " + ex.getMessage());
        }
    }

    @Override
    public void disconnect(String deviceID) throws UnsupportedOperationException {

        Logger.addRecordToLog(TAG + "disconnect  deviceName - " + deviceID);

        BLEManager.getInstance().disconnect(deviceID);

        // The null check covers the case where RSSI polling was never started. A cancelled Timer
        // cannot be reused, which is why startRSSIReadTimer creates a new one.
        if (rssiTimer != null) {
            rssiTimer.cancel();
        }
        isConnected = false;
    }

    @Override
    public void OnConnectionStateChange(String deviceName, BLEConnectionState state, JSONObject errorJson) {

        Logger.addRecordToLog(TAG + "OnConnectionStateChange  deviceName - " + deviceName + " state - " + state + " errorObject - " + errorJson);

        // Resetting here means every state change, including a reconnect, starts both counters
        // from zero.
        mdid_write_counter = 0;
        verification_number_write_counter = 0;

        // Make sure an entry exists for this device when the list is still empty
        if (deviceDataList.size() == 0) {

            BLEDeviceData deviceData = new BLEOpIDDeviceData();

            deviceData.setConnected(true);
            deviceData.setLastSeen(new Date());
            deviceData.setName(deviceName);

            deviceDataList.put(deviceName, deviceData);
        }

        // This runs after the empty-list seed, so a first DISCONNECTED event creates the entry
        // with connected set to true and then immediately sets it to false.
        for (String _deviceName : deviceDataList.keySet()) {

            if (deviceName.equalsIgnoreCase(_deviceName)) {

                deviceDataList.get(_deviceName).setConnected(state == BLEConnectionState.CONNECTED);
            }
        }

        BLEManager bleManager = BLEManager.getInstance();
        Logger.addRecordToLog(TAG + "Connection State: " + state);
        Log.e(TAG, "Connection State: " + state);

        if (state == BLEConnectionState.CONNECTED) {

            try {

                // The two sleeps block the calling thread for about 600 ms in total before the
                // MDID write. An interrupt only ends a sleep early and is logged, and the write
                // still follows.
                Thread.sleep(100, 0);
            } catch (InterruptedException e) {

                Log.d(TAG, e.getMessage());
            }

            Logger.addRecordToLog(TAG + " OnConnectionStateChange: Writing MDID: " + Arrays.toString(_mdid));

            try {

                Thread.sleep(500, 0);
            } catch (InterruptedException e) {

                Log.d(TAG, e.getMessage());
            }

            // Sends the raw, unencrypted MDID stored by connect to the write characteristic. This
            // is the first message after connecting, and the device's notifications are then
            // handled by receiveNotificationData.
            bleManager.writeData(deviceConstant.getSERVICE_UUID(), deviceConstant.getWR_CHARACTERISTIC_UUID(), _mdid);
            // Passes false to drop the high-priority connection request once the MDID has been
            // sent.
            bleManager.enableHighPriorityConnection(false);
        } else if (state == BLEConnectionState.DISCONNECTED) {

            Logger.addRecordToLog(TAG + " OnConnectionStateChange: Disconnected");

            // On disconnect, only the last-seen time of the matching entries is refreshed; the
            // connected flag was already cleared by the loop above.
            for (String _deviceName : deviceDataList.keySet()) {

                if (deviceName.equalsIgnoreCase(_deviceName)) {

                    deviceDataList.get(_deviceName).setLastSeen(new Date());
                }
            }

        } else {

            Logger.addRecordToLog(TAG + " OnConnectionStateChange: Unknown state : " + state);
        }

        // The base handling runs last, after the MDID write or the last-seen update, for every
        // state including unknown ones.
        super.OnConnectionStateChange(deviceName, state, errorJson);
    }

    private byte[] encryptData(byte[] key,byte[] bytes)
    {

        byte[] dataArray = null;
        try {

            // On CryptoException the trace is printed and null is returned, so the caller skips
            // the write.
            dataArray = CryptoUtils.encrypt(key, bytes);
            Logger.addRecordToLog(TAG + "encryptData : Encrypted byte: "+Arrays.toString(dataArray));
            Logger.addRecordToLog(TAG + "---------Input byte encrypted");
        } catch (CryptoException e) {

            e.printStackTrace();
        }

        return dataArray;
    }

    @Override
    public void setEncryptionKey(byte[] encryptionKey) {

    }

    @Override
    public void receiveNotificationData(NotificationData notificationData) {

        try {

            Logger.addRecordToLog(TAG + " receiveNotificationData: notificationData -" + notificationData.getNotificationDataBytes());
            // This is the notification's own array, so the increment below also changes the stored
            // NotificationData.
            byte[] bytes = notificationData.getNotificationDataBytes();
            Log.d(TAG, "receiveNotificationData");

            byte[] encData = null;
            // All-zero or missing data is ignored; otherwise the incremented value is encrypted and written back
            if (!Arrays.equals(bytes, new byte[]{0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}) && bytes != null) {

                if (bytes != null) {

                    // Logs each byte separately as two hex digits.
                    for (int i = 0; i < bytes.length; i++) {

                        Logger.addRecordToLog(TAG + String.format("%02X ", bytes[i]));
                    }

                    // Assumes at least 16 bytes; a shorter array throws, and the outer catch logs
                    // it. The byte wraps on overflow: 0x05 becomes 0x06, 0x7F becomes 0x80, and
                    // 0xFF becomes 0x00.
                    bytes[15] += 1;
                    // Without a key from connect, nothing is encrypted, so encData stays null and
                    // no reply is written.
                    if (_encryptionKey !=null)
                    {
                        encData = encryptData(_encryptionKey, bytes);

                    }
                } else {
                    Log.d(TAG, "receiveNotificationData Read bytes are null");
                }

                if (encData != null) {
                    // The encrypted reply goes to the RD characteristic, not the WR characteristic
                    // used for the MDID.
                    BLEManager.getInstance().writeData(deviceConstant.getSERVICE_UUID(), deviceConstant.getRD_CHARACTERISTIC_UUID(), encData);
                }
            }
        } catch (Exception ex) {

            // Any failure during handling, such as a short array, is logged and dropped without
            // notifying the caller.
            Logger.addRecordToLog(TAG + " receiveNotificationData: " + ex.getMessage());
        }
    }

    public void startRSSIReadTimer() {

        final BLEManager bleManager = BLEManager.getInstance();

        task = new TimerTask() {
            @Override
            public void run() {

                // Runs on the Timer's background thread, not the thread that started polling.
                bleManager.readRemoteRssi();
            }
        };
        rssiTimer = new Timer();
        // The first read happens after one second, then one read per second until disconnect
        // cancels the timer.
        rssiTimer.schedule(task, 1000, 1000);
    }

    public void appendLog(String text) {
        Log.d(TAG, "appendLog " + text);

        String date = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
        // Appends to a separate OpID log file in the external storage root. The file is opened in
        // append mode, so earlier entries are kept.
        File logFile = new
                File(Environment.getExternalStorageDirectory() + "/OpIDCatScanlog.file");
        //BufferedWriter for performance, true to set append to file flag
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
            // Each entry is the local date and time, then " == ", then the text; an IOException is
            // only printed.
            buf.append(date).append(" == ").append(text);
            buf.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
