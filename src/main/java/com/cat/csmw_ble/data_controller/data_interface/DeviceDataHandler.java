/*
 * Turns raw BLE events for one device type into calls on the DeviceController given at
 * construction. Scan payloads go to the subclass's CreateDataObject to build a BLEDeviceData. That
 * object is stamped with name, receipt time, raw bytes and RSSI, then handed to the controller on
 * a new thread. RSSI readings take the same thread path, but only while the controller's RSSI flag
 * is on. Connection, descriptor-write, error, notification, scan-status and write-result events
 * pass straight through on the caller's thread. Every method reads the one controller field, which
 * this class assigns only in the constructor.
 */
package com.cat.csmw_ble.data_controller.data_interface;

import android.util.Log;

import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.NotificationModel.NotificationData;
import com.cat.csmw_ble.device_controller.device_interface.DeviceController;
import com.cat.csmw_ble.public_api.BLEConnectionState;
import com.cat.csmw_ble.utility.Logger;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;

/**
 * <p/>
 * Receives data, connection, error and scan events for a device and forwards them to the
 * parent device controller.
 */

public abstract class DeviceDataHandler {
    /**
     * Receiver of every forwarded event; assigned only in the constructor within this class.
     */
    private DeviceController parentController;
    /**
     * Ends in ": " so each log record starts with the class name as a prefix.
     */
    private static final String TAG = DeviceDataHandler.class.getSimpleName() + ": ";

    public DeviceDataHandler(DeviceController parentController) {
        this.parentController = parentController;
    }

    /**
     * A null payload is logged and dropped. The catch covers only parsing and the setters, because
     * the controller call runs later on another thread outside this try.
     */
    public void onReceive(final String deviceName, byte[] manufacturerData, int rssi) {
        try {
            Logger.addRecordToLog(TAG + "onReceive: " + " deviceName - " + deviceName + " rssi - " + rssi + " manufacturerData - " + Arrays.toString(manufacturerData));
            if (manufacturerData != null) {
                // The subclass decides how the bytes are parsed. If it returns null, the next
                // setter throws, and the catch below only logs it.
                final BLEDeviceData data = CreateDataObject(manufacturerData);
                data.setName(deviceName);
                // Both timestamps record the moment of receipt, one as a Date and one as epoch
                // milliseconds.
                data.setLastSeen(new Date());
                data.setManufacturerData(manufacturerData);
                data.setRssi(rssi);
                data.setLastSeenInMilliseconds(new Date().getTime());
                // A new thread per event lets this callback return without waiting on the
                // controller. Two quick events can therefore reach the controller in either order.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Keyed by the name just set from deviceName.
                        parentController.OnDataChanged(data.getName(), data);
                    }
                }).start();
            } else {
                Logger.addRecordToLog(TAG + "onReceive: manufacturerData is null");
            }
        } catch (Exception exp) {
            Logger.addRecordToLog(TAG + "onReceive: " + exp.getMessage());
        }
    }

    /**
     * Logs under its own name, then reuses onReceive, so each advertisement yields two log
     * records.
     */
    public void onReceiveAdvertisement(String deviceName, byte[] manufacturerData, int rssi) {
        Logger.addRecordToLog(TAG + "onReceiveAdvertisement: " + " deviceName - " + deviceName + " rssi - " + rssi + " manufacturerData - " + Arrays.toString(manufacturerData));
        onReceive(deviceName, manufacturerData, rssi);
    }

    /**
     * Passes the state and optional error object unchanged, synchronously on the caller's thread.
     */
    public void ConnectionStatusChanged(String deviceName, BLEConnectionState state, JSONObject errorObject) {
        Logger.addRecordToLog(TAG + "ConnectionStatusChanged: " + " deviceName - " + deviceName + "state" + state + "errorObject" + errorObject);
        Log.d(TAG, "ConnectionStatusChanged: " + state);
        parentController.OnConnectionStateChange(deviceName, state, errorObject);
    }

    public void onCompletedDescriptorWrite(String deviceName, String descriptorCharacteristic, int state, JSONObject errorObject) {
        Logger.addRecordToLog(TAG + "onCompletedDescriptorWrite: " + " deviceName - " + deviceName + "state" + state + "descriptorCharacteristic" + descriptorCharacteristic);
        Log.d(TAG, "onCompletedDescriptorWrite State: " + state);
        parentController.onCompletedDescriptorWrite(deviceName, descriptorCharacteristic, state, errorObject);
    }

    /**
     * BLE status, general errors, location permission changes and reportError all reach the same
     * OnErrorReceived. The controller can tell them apart only by the JSON contents.
     */
    public void bleStatusChanged(JSONObject errorObject) {
        parentController.OnErrorReceived(errorObject);
    }

    public void onErrorReceived(JSONObject errorObject) {
        parentController.OnErrorReceived(errorObject);
    }

    public void locationPermissionStatusChanged(JSONObject errorObject) {
        parentController.OnErrorReceived(errorObject);
    }

    public void receivedNotificationData(NotificationData notificationData) {
        parentController.receiveNotificationData(notificationData);
    }

    /**
     * The controller flag is checked on every call, so toggling it takes effect from the next
     * reading.
     */
    public void receivedRSSIValue(final String deviceName, int rssi) {
        Logger.addRecordToLog(TAG + " " + "receivedRSSIValue: " + " device_name - " + deviceName + " rssi_value - " + rssi);
        if (parentController.getRssiEnableFlag()) {
            Log.d(TAG, " receivedRSSIValue: " + deviceName + " - " + rssi);
            // A plain BLEDeviceData is built without the subclass parser, so only name, RSSI and
            // times are set and manufacturerData stays unset.
            final BLEDeviceData data = new BLEDeviceData();
            data.setName(deviceName);
            data.setRssi(rssi);
            data.setLastSeen(new Date());
            data.setLastSeenInMilliseconds(new Date().getTime());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Goes to notifyConnectedDeviceData rather than OnDataChanged, keeping
                    // connected-device RSSI apart from advertisement data.
                    parentController.notifyConnectedDeviceData(data);
                }
            }).start();
        } else {
            Logger.addRecordToLog(TAG + " " + "receivedRSSIValue" + " RSSI is not enabled");
        }
    }

    public void reportError(JSONObject object) {
        parentController.OnErrorReceived(object);
    }

    public void scanStatusChanged(String status) {
        parentController.onScanStatusChanged(status);
    }

    /**
     * The success or failure int is forwarded as is, with no interpretation here.
     */
    public void didWriteOnCharacteristics(String charStr, int success_failure) {
        parentController.didWriteOnCharacteristics(charStr, success_failure);
    }

    /**
     * Called once per non-null payload inside onReceive's try, so anything it throws is logged and
     * that event is dropped.
     */
    protected abstract BLEDeviceData CreateDataObject(byte[] data);
}
