package com.cat.csmw_ble.ble_abstraction;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;

import com.cat.csmw_ble.data_model.NotificationModel.NotificationData;
import com.cat.csmw_ble.utility.DeviceConstants;
import com.cat.csmw_ble.utility.Logger;
import com.cat.csmw_ble.utility.SmartCanDeviceConstants;
import com.cat.csmw_ble.utility.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class BluetoothLeService extends Service {

    // Tag for logging.
    private final static String TAG = BluetoothLeService.class.getSimpleName() + ": ";

    // Broadcast to GATT connected.
    public final static String ACTION_GATT_CONNECTED =
            "com.example.bluetooth.le.ACTION_GATT_CONNECTED" + Utility.applicationPackagename;

    // Broadcast to GATT disconnected.
    public final static String ACTION_GATT_DISCONNECTED =
        "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" + Utility.applicationPackagename;

    // Broadcast to notify that GATT services are discovered.
    public final static String ACTION_GATT_SERVICES_DISCOVERED =
            "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED" + Utility.applicationPackagename;

    // Broadcast that data is available
    public final static String ACTION_DATA_AVAILABLE =
            "com.example.bluetooth.le.ACTION_DATA_AVAILABLE" + Utility.applicationPackagename;

    // Extra data field.
    public final static String EXTRA_DATA =
            "com.example.bluetooth.le.EXTRA_DATA" + Utility.applicationPackagename;

    // Broadcast that BLE descriptor is write complete.
    public final static String DESCRPTOR_WRITE_COMPLETE =
            "com.example.bluetooth.le.DESCRPTOR_WRITE_COMPLETE" + Utility.applicationPackagename;

    // Broadcast for notify error in GATT callbacks.
    public final static String ACTION_NOTIFY_ERROR = "NOTIFY_ERROR" + Utility.applicationPackagename;

    // Broadcast for notify write acknowledgement.
    public final static String ACTION_NOTIFY_WRITE_ACK = "NOTIFY_WRITE_ACK" + Utility.applicationPackagename;

    /**
     * The counter is static, so every instance shares it and it keeps its value across
     * connections.
     */
    public static int executionCount = 0;

    // Interface for accessing Bluetooth services.
    private BluetoothManager mBluetoothManager;

    // Represents the local device Bluetooth adapter.
    private BluetoothAdapter mBluetoothAdapter;

    // Represents a handler for handling GATT operations.
    private BluetoothGatt mBluetoothGatt;

    // Extra variable for readTimer and isWaitTimer needed to read characteristic if no data is received from device.
    Timer readTimer = null;

    // Extra variable for Responsiveness of Bluetooth service.
    boolean isWaitTimer = false, isReadCharNotify;

    // Rssi timer to refresh RSSI.
    Timer rssiTimer;

    /**
     * The address is needed to rebuild the GATT handle from the RSSI timer.
     */
    private String connectedDeviceAddress;

    TimerTask task;
    /**
     * The handler is bound to the main looper, and connect() recreates it on every call.
     */
    private Handler mHandler;

    // Context.
    private static Context mContext;

    // Implements callback methods for GATT events that the app cares about.
    // For example, connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        /**
         * Notifies when the Android app is connected or disconnected to the GATT server.
         *
         * @param gatt The GATT database object
         * @param status Status of the connect or disconnect operation
         * @param newState Returns the new connection state.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            // Print status and new state update.
            try {
                Logger.addRecordToLog(TAG + " onConnectionStateChange: Status - " + status + " NewState - " + newState);
            } catch (Exception e) {
                Logger.addRecordToLog(TAG + " onConnectionStateChange:" + e.getMessage());
            }

            // If device is connected.
            try {
                if (newState == BluetoothProfile.STATE_CONNECTED) {

                    // Request high connection priority.
                    boolean isSuccess = gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    // The priority request result is only logged. A failure does not stop service
                    // discovery.
                    Logger.addRecordToLog(TAG + " onConnectionStateChange:  requestConnectionPriority ::: " + isSuccess);

                    Logger.addRecordToLog(TAG + " onConnectionStateChange:  Connected to GATT server. Attempting to start service discovery:");
                    // The discovery result arrives later in onServicesDiscovered.
                    // ACTION_GATT_CONNECTED is broadcast only from there, so a successful link
                    // alone never reports connected.
                    Logger.addRecordToLog(TAG + " Attempting to start service discovery:" + mBluetoothGatt.discoverServices());

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                    Logger.addRecordToLog(TAG + " onConnectionStateChange:  Disconnected  cancelling RSSI Timer. Disconnected from GATT server.");

                    // Cancel the RSSI Timer if it is running.
                    if (rssiTimer != null) {
                        rssiTimer.cancel();
                    }
                    // Broadcast the disconnection from the device.
                    // close() releases the GATT handle and sets mBluetoothGatt to null before
                    // receivers get the disconnect broadcast. The STATE extra carries the GATT
                    // status code, not the connection state.
                    BluetoothLeService.this.close();
                    BluetoothLeService.this.broadcastUpdate(ACTION_GATT_DISCONNECTED, status);
                }
            } catch (Exception e) {
                Logger.addRecordToLog(TAG + " onConnectionStateChange: " + e.getMessage());
            }
        }

        /**
         * Notifies when the Android app has discovered the GATT server.
         *
         * @param gatt The GATT database object
         * @param status Returns GATT_SUCCESS if the remote device has been explored successfully.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // Print services discovered update.
            try {
                Logger.addRecordToLog(TAG + " onServicesDiscovered: gatt - " + gatt + " status - " + status);
            } catch (Exception e) {
                Logger.addRecordToLog(TAG + " onServicesDiscovered:" + e.getMessage());
            }

            // If services are discovered successfully.
            if(status == BluetoothGatt.GATT_SUCCESS) {
                Logger.addRecordToLog(TAG + " onServicesDiscovered:  Service Discovered successfully ");

                // Get the notification service UUIDs.
                ArrayList<String> uuids = DeviceConstants.getDeviceConstantsFromDeviceType().getNotificationServiceUuidList();

                // If there is no service id return.
                if (uuids == null){
                    // With no UUID list, neither the connected broadcast nor the
                    // services-discovered broadcast is sent.
                    return;
                }

                // Loop for all services.
                for (String uuid : uuids) {

                    Logger.addRecordToLog(TAG + " onServicesDiscovered:  Setting notification for service. " + uuid);

                    // Set the characteristic notification for this UUID.
                    BluetoothLeService.this.setCharacteristicNotification(DeviceConstants.getDeviceConstantsFromDeviceType().getSERVICE_UUID(), uuid, true);
                }

                Logger.addRecordToLog(TAG + " onServicesDiscovered:  Sending Connection notification to ble manager. ");

                // Send a message to ble manager that device is now connected.
                BluetoothLeService.this.broadcastUpdate(ACTION_GATT_CONNECTED, 0);
                // Both broadcasts carry 0 in STATE. They are sent only after every notification
                // UUID has been requested.
                BluetoothLeService.this.broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, 0);

            } else {
                Logger.addRecordToLog(TAG + " onServicesDiscovered:  Service Discovery not successful. ");
            }

        }

        /**
         * Notifies when the Android app has read a characteristic.
         *
         * @param gatt The GATT database object
         * @param characteristic The characteristic that was read
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            // Print characteristic is read message.
            try {
                Logger.addRecordToLog(TAG + " onCharacteristicRead: gatt - " + gatt + " Characteristic - " + characteristic.getUuid() + " status - " + status);
            } catch (Exception e) {
                Logger.addRecordToLog(TAG + " onCharacteristicRead:" + e.getMessage());
            }

            // If characteristic is read successfully.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A successful read marks data as received, which stops waitForNotification from
                // reading manually. Cancelling readTimer also stops the fallback reads.
                isReadCharNotify = true;
                Logger.addRecordToLog(TAG + " onCharacteristicRead:   characteristic read successful");
                if (readTimer != null) {

                    // Cancel the read timer if it is running.
                    readTimer.cancel();
                    readTimer = null;
                    isWaitTimer = false;
                }

                // Broadcast about the data read by BLE device.
                BluetoothLeService.this.broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);

            } else if (status == BluetoothGatt.GATT_READ_NOT_PERMITTED) {
                Logger.addRecordToLog(TAG + " onCharacteristicRead: gatt - " + gatt + " characteristic - " + characteristic.getUuid().toString() + " status - " + status);
                BluetoothLeService.this.broadcastUpdatedError(ACTION_NOTIFY_ERROR, "ERR_BLE_READ_NOT_PERMITTED");
            }
            else {
                Logger.addRecordToLog(TAG + " onCharacteristicRead:   characteristic read not successful.");
                BluetoothLeService.this.broadcastUpdatedError(ACTION_NOTIFY_ERROR, "ERR_BLE_REQUEST_FAILED");

            }
        }

        /**
         * Notifies when a characteristic notification has changed.
         *
         * @param gatt The GATT database object
         * @param characteristic The characteristic that has changed
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            // Print the status update for characteristic notification changed.
            try {
                Logger.addRecordToLog(TAG + " onCharacteristicChanged: gatt - " + gatt + " Characteristic - "+ characteristic.getUuid());
                byte[] charValue = characteristic.getValue();

                // If data is found in the characteristic notification?
                if ((charValue != null) && (charValue.length > 0)) {
                    // Only a non-empty value counts as received data and cancels the fallback read
                    // timer.
                    isReadCharNotify = true;
                    final StringBuilder stringBuilder = new StringBuilder(charValue.length);
                    for(byte byteChar : charValue) {
                        // Each byte prints as two upper-case hex digits and a space, unsigned. For
                        // example, bytes 10 and -1 print as "0A FF ".
                        stringBuilder.append(String.format("%02X ", byteChar));
                    }
                    Logger.addRecordToLog(TAG + " onCharacteristicChanged:   characteristic change successful " + stringBuilder);
                    if (readTimer != null) {
                        readTimer.cancel();
                        readTimer = null;
                        isWaitTimer = false;
                    }
                }else {
                    // An empty value still reaches the broadcast below, just without the data
                    // extra.
                    Logger.addRecordToLog(TAG + " onCharacteristicChanged:   characteristic change not successful.");
                }
            }
            catch (Exception e) {
                Logger.addRecordToLog(TAG + " onCharacteristicChanged:" + e.getMessage());
            }

            // Broadcast the changed characteristic data.
            BluetoothLeService.this.broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }

        /**
         * Notifies when the remote RSSI has been read.
         *
         * @param gatt The GATT database object
         * @param rssi The RSSI value of the remote device.
         * @param status Contains the GATT Error Code.
         */
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

            // Notify rssi values to BLE Manager
            try {
                Logger.addRecordToLog(TAG + " onCharacteristicChanged: gatt - " + gatt + " rssi - " + rssi + " status - " + status);
            } catch (Exception e) {
                Logger.addRecordToLog(TAG + " onCharacteristicChanged:" + e.getMessage());
            }
            // Only RSSI_VALUE goes into the intent. The status is logged but not sent.
            BluetoothLeService.this.broadcastUpdate(EXTRA_DATA, rssi, status);
        }

        /**
         * Notifies when the Android app has written to the descriptor.
         *
         * @param gatt The GATT database object
         * @param descriptor The descriptor that was written.
         * @param status The status of the operation.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            // Print that descriptor has changed.
            Logger.addRecordToLog(TAG + " onCharacteristicChanged: gatt - " + gatt + " descriptor - " + descriptor + " status - " + status);

            // Receivers match the descriptor by its characteristic UUID in
            // Descriptor_Characteristic. The GATT status goes in STATE.
            BluetoothLeService.this.broadcastUpdateDescriptor(DESCRPTOR_WRITE_COMPLETE, descriptor, status);

        }

        /**
         * Notifies when the Android app has written to the characteristics.
         *
         * @param gatt The GATT database object
         * @param characteristic The characteristic that has changed
         * @param status Returns GATT_SUCCESS if the characteristic was written to the device
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
                Logger.addRecordToLog(TAG + " onCharacteristicWrite: gatt - " + gatt + " characteristic - " + characteristic.getUuid().toString() + " status - " + status);
                BluetoothLeService.this.broadcastUpdatedError(ACTION_NOTIFY_ERROR, "ERR_BLE_WRITE_NOT_PERMITTED");
            }
            else if (status == BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH) {
                Logger.addRecordToLog(TAG + " onCharacteristicWrite: gatt - " + gatt + " characteristic - " + characteristic.getUuid().toString() + " status - " + status);
                BluetoothLeService.this.broadcastUpdatedError(ACTION_NOTIFY_ERROR, "ERR_BLE_REQUEST_FAILED");
            }
            else if (status == BluetoothGatt.GATT_SUCCESS) {
                // Among successful writes, only the diagnostics characteristic produces
                // ACTION_NOTIFY_WRITE_ACK. Other successful writes send no broadcast.
                Logger.addRecordToLog(TAG + " onCharacteristicWrite: gatt - " + gatt + " characteristic - " + characteristic.getUuid().toString() + " status - " + status);

                // If Characteristic write is successful.
                if(characteristic.getUuid().toString().equalsIgnoreCase(SmartCanDeviceConstants.getWR_DIAGNISTICS_DATA_CHARACTERISTIC_UUID())) {

                    // Broadcast write characteristic completion.
                    BluetoothLeService.this.broadcastUpdateWriteStatus(ACTION_NOTIFY_WRITE_ACK, characteristic.getUuid().toString(), status);
                }
            }
            else {
                Logger.addRecordToLog(TAG + " onCharacteristicWrite: gatt - " + gatt + " characteristic - " + characteristic.getUuid().toString() + " status - " + status);
                BluetoothLeService.this.broadcastUpdatedError(ACTION_NOTIFY_ERROR, "ERR_BLE_REQUEST_FAILED");
            }
            super.onCharacteristicWrite(gatt, characteristic, status);

        }
    };

    private void broadcastUpdateDescriptor(final String action, final BluetoothGattDescriptor descriptor, final int status) {

        // Print about update.
        try {
            Logger.addRecordToLog(TAG + " broadcastUpdateDescriptor: action - " + action + " descriptor - " + descriptor + " status - " + status);
        } catch (Exception e) {
            Logger.addRecordToLog(TAG + " broadcastUpdateDescriptor:" + e.getMessage());
        }
        final Intent intent = new Intent(action);

        // Send the UUID of the descriptor's characteristic.
        intent.putExtra("Descriptor_Characteristic", descriptor.getCharacteristic().getUuid().toString());
        intent.putExtra("STATE", status);
        mContext.sendBroadcast(intent);

    }

    private void broadcastUpdate(final String action, final int rssi, int status) {

        // Print about update.
        try {
            Logger.addRecordToLog(TAG + " broadcastUpdate: action - " + action + " rssi - " + rssi + " status - " + status);
        } catch (Exception e) {
            Logger.addRecordToLog(TAG + " broadcastUpdate:" + e.getMessage());
        }
        final Intent intent = new Intent(action);

        // Send the RSSI value in intent.
        intent.putExtra("RSSI_VALUE", rssi);
        mContext.sendBroadcast(intent);

    }

    // Broadcast an error from the GATT callbacks.
    private void broadcastUpdatedError(final String action, String errorString) {
        final Intent intent = new Intent(action);
        intent.putExtra("ErrorString", errorString);
        mContext.sendBroadcast(intent);
    }

    // Broadcast the update for write characteristic.
    private void broadcastUpdateWriteStatus(final String action, String CharacteristicUuid, int status){
        Logger.addRecordToLog(TAG + " broadcastUpdateWriteStatus: characteristicUuid - " + CharacteristicUuid + " status - " + status);
        final Intent intent = new Intent(action);
        intent.putExtra("CharacteristicUuid", CharacteristicUuid);
        intent.putExtra("Status", status);
        mContext.sendBroadcast(intent);
    }

    // Broadcast the update for GATT connection and service discovered notification.
    private void broadcastUpdate(final String action, final int status) {

        // Print about update.
        try {
            Logger.addRecordToLog(TAG + " broadcastUpdate: action - " + action + " status - " + status);
        } catch (Exception e) {
            Logger.addRecordToLog(TAG + " broadcastUpdate:" + e.getMessage());
        }
        final Intent intent = new Intent(action);
        intent.putExtra("STATE", status);
        mContext.sendBroadcast(intent);
    }

    // Broadcast the update for notification on characteristic changed.
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {

        // Print about characteristic updates.
        try {
            Logger.addRecordToLog(TAG + " broadcastUpdate: action - " + action + " characteristic - " + characteristic.getUuid());
        } catch (Exception e) {
            Logger.addRecordToLog(TAG + " broadcastUpdate: exception." + e.getMessage());
        }
        final Intent intent = new Intent(action);
        final byte[] rawDataBytes;
        NotificationData notificationData;

        // Get the characteristic value, or broadcast right away if there is no characteristic.
        if (characteristic != null) {
            rawDataBytes = characteristic.getValue();
        } else {
            mContext.sendBroadcast(intent);
            rawDataBytes = null;
            Logger.addRecordToLog(TAG + " broadcastUpdate: characteristic is null");
            return;
        }

        // Attach the data if there is any.
        if ((rawDataBytes != null) && (rawDataBytes.length > 0)) {
            try {
                Logger.addRecordToLog(TAG + " broadcastUpdate: characteristic data is -" + Arrays.toString(rawDataBytes));
            } catch (Exception e) {
                Logger.addRecordToLog(TAG + " broadcastUpdate: " + e.getMessage());
            }

            // Broadcast extra data into the intent.
            notificationData = new NotificationData();
            notificationData.setCharacteristicUUID(characteristic.getUuid().toString());
            // The value is taken again from the characteristic and packed with its UUID into the
            // VERIFICATION_EXTRA_DATA extra.
            notificationData.setNotificationDataBytes(characteristic.getValue());
            intent.putExtra("VERIFICATION_EXTRA_DATA", notificationData);

        }else {
            Logger.addRecordToLog(TAG + " broadcastUpdate: characteristic data is null");
        }
        mContext.sendBroadcast(intent);
    }

    /**
     * This binder is for in-process clients only. It hands back the service instance directly.
     */
    public class LocalBinder extends Binder {

        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The GATT handle and the RSSI timer are released when the last client unbinds. The
        // default return value means onRebind is not called.
        if (rssiTimer != null) {
            rssiTimer.cancel();
            rssiTimer = null;
        }
        close();
        return super.onUnbind(intent);
    }

    private final IBinder mBinder = new LocalBinder();

    public BluetoothLeService getService()
    {
        return BluetoothLeService.this;
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize(Context context) {

        // Print the context.
        try {
            Logger.addRecordToLog(TAG + " initialize: context - " + context);
        } catch (Exception e) {
            Logger.addRecordToLog(TAG + " initialize: " + e.getMessage());
        }
        // mContext is static, so each call replaces the context for every instance. initialize()
        // must run before connect() or any broadcast, because both use mContext.
        mContext = context;

        // Initialize bluetooth manager.
        if (mBluetoothManager == null) {
            // The manager is looked up only once, but the adapter is fetched again on every call.
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Logger.addRecordToLog(TAG + " initialize: Unable to initialize BluetoothManager.");
                return false;
            }
        }

        // Initialize bluetooth adapter.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Logger.addRecordToLog(TAG + " initialize: Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    public boolean connect(final String address) {

        // Print the connected address.
        Logger.addRecordToLog(TAG + " initialize: connect - " + address);
        // The address is stored before the null checks, so a failed connect still replaces it. The
        // RSSI timer uses this address to rebuild the GATT handle.
        connectedDeviceAddress = address;
        isWaitTimer = true;
        isReadCharNotify = false;

        // Check if the adapter instance or address is null.
        if ((mBluetoothAdapter == null) || (address == null)) {
            Logger.addRecordToLog(TAG + "connectBluetoothAdapter not initialized or unspecified address.  :: connect");
            return false;
        }

        // Find the device for the address.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Logger.addRecordToLog(TAG + " connect: Device not found.  Unable to connect.");
            return false;
        }

        // The GATT connect is posted to the main looper, so connect() returns true before
        // mBluetoothGatt is assigned. Callers must not expect a GATT handle right after this call
        // returns.
        mHandler = new Handler(mContext.getMainLooper());
        mHandler.post(new Runnable() {
            // Connect to the device.
            @Override
            public void run() {
                Logger.addRecordToLog(TAG + " connect: ------------CONNECTING-----------------");
                // From API 23 the connection is forced onto the LE transport. autoConnect is
                // false, so this is a direct connection attempt.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                } else {
                    mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
                }
            }
        });

        // Create RSSI timer to refresh RSSI and reconnect the GATT object if reading fails.
        task = new TimerTask() {
            @Override
            public void run() {
                if (mBluetoothGatt != null) {
                    try {
                        boolean readRssiFlag = mBluetoothGatt.readRemoteRssi();
                        // A false result is treated as a dead GATT handle. The handle is closed
                        // and a new one is built from the stored address.
                        if (!readRssiFlag) {
                            Logger.addRecordToLog(TAG + " connect: Gatt Object readRemoteRSSi state : read remote rssi is false , will throws Gatt Dead object exception disconnecting and reinstantiate gatt object. readRssiFlag - "+readRssiFlag);
                            mBluetoothGatt.disconnect();
                            mBluetoothGatt.close();
                            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(connectedDeviceAddress);
                            mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
                            mBluetoothGatt.connect();
                        }
                    } catch (Exception ex) {
                        // Every exception is caught here, including ones that are not logged. If
                        // an exception escaped, it would end the Timer thread and cancel all of
                        // its tasks.
                        if (ex instanceof DeadObjectException) {
                            Logger.addRecordToLog(TAG + " connect: dead object" + ex.getMessage());
                        }
                    }
                }
            }
        };
        rssiTimer = new Timer();
        // The first RSSI read runs after 1000 ms. Later reads start 3000 ms after the previous run
        // ends (fixed delay), for example at about 1 s, 4 s and 7 s. This runs on the Timer's own
        // thread, not the main thread.
        rssiTimer.schedule(task, 1000, 3000);
        return true;
    }

    public void readRemoteRssi() {
        Logger.addRecordToLog(TAG + " readRemoteRssi: ");
        if (mBluetoothGatt != null) {
            mBluetoothGatt.readRemoteRssi();
        }
    }

    public void disconnect() {

        // Print the disconnected state.
        Logger.addRecordToLog(TAG + "disconnect : ------------------- disconnect-----------");

        // This check only logs. The timers are still cancelled and the method continues.
        if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) {
            Logger.addRecordToLog(TAG + "disconnect : BluetoothAdapter not initialized. :: disconnect");
        }

        // Cancel the timer if it is running.
        if (rssiTimer != null) {
            // The timer is set to null so that a later connect() creates a new one, because a
            // cancelled Timer can't be scheduled again.
            rssiTimer.cancel();
            rssiTimer = null;
        }

        // Cancel the timer if it is running.
        if (readTimer != null) {
            readTimer.cancel();
            readTimer = null;
        }

        // Disconnect the bluetooth GATT.
        if (mBluetoothGatt != null) {
            // Only a disconnect is requested here. close() runs when onConnectionStateChange
            // reports STATE_DISCONNECTED.
            mBluetoothGatt.disconnect();
        }
    }

    public void enableHighPriorityConnection(boolean isEnabled) {

        // Print the connection state with priority values.
        Logger.addRecordToLog(TAG + "enableHighPriorityConnection :  isEnabled - " + isEnabled);

        // Set the priority to high or balanced.
        if (mBluetoothGatt != null) {
            if (isEnabled) {
                mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            } else {
                mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
            }
        }
    }

    public void close() {

        // Print close.
        Logger.addRecordToLog(TAG + " close : -----------close-------------");

        // Close BLE GATT.
        if (mBluetoothGatt == null) {
            return;
        }
        // After close() this handle gets no more callbacks, and every method that checks for a
        // null mBluetoothGatt becomes a no-op.
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    public byte[] readCharacteristic(String serviceUUID, String characteristicUUID) {

        // Print serviceUUID and characteristicUUID.
        Logger.addRecordToLog(TAG + "readCharacteristic :  serviceUUID - " + serviceUUID + " characteristicUUID - " + characteristicUUID);

        // Check null.
        if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) {
            Logger.addRecordToLog(TAG + " readCharacteristic : BluetoothAdapter not initialized. :;readCharacteristic");
            return null;
        }

        // Read characteristic from the device.
        try {

            BluetoothGattService mCustomService = mBluetoothGatt.getService(UUID.fromString(serviceUUID));
            if (mCustomService == null) {

                Logger.addRecordToLog(TAG + " readCharacteristic :  readCharacteristic Custom BLE Service not found. " + serviceUUID);
                return null;
            }

            BluetoothGattCharacteristic mReadCharacteristic = mCustomService.getCharacteristic(UUID.fromString(characteristicUUID));
            if (mReadCharacteristic == null) {
                return null;
            }

            if (mBluetoothGatt != null) {
                Logger.addRecordToLog(TAG + " readCharacteristic : Notification not received read performed for" + mReadCharacteristic.toString());
                // The read is asynchronous and its result arrives in onCharacteristicRead. After
                // the 200 ms sleep this returns whatever value the characteristic object holds
                // then, which can be an older value or null. The calling thread is blocked for
                // those 200 ms.
                mBluetoothGatt.readCharacteristic(mReadCharacteristic);
                Thread.sleep(200);
                return mReadCharacteristic.getValue();
            }
            return null;

        } catch (Exception e) {
            Logger.addRecordToLog(TAG + " readCharacteristic : " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes data to a characteristic, retrying if the first write fails.
     *
     * @param serviceUUID        Service UUID.
     * @param characteristicUUID Characteristics UUID.
     * @param data               Data that needs to be written.
     * @return Returns true if the characteristic is written.
     */
    public boolean writeCharacteristic(String serviceUUID, String characteristicUUID, byte[] data) {

        // Print serviceUUID, characteristicUUID and data.
        try {
            Logger.addRecordToLog(TAG + "writeCharacteristic :  serviceUUID - " + serviceUUID + " characteristicUUID - " + characteristicUUID + " data - " + Arrays.toString(data));
        } catch (Exception e) {
            Logger.addRecordToLog(TAG + "writeCharacteristic : " + e.getMessage());
        }

        // Check null.
        if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) {
            Logger.addRecordToLog(TAG + " writeCharacteristic : BluetoothAdapter not initialized.::writeCharacteristic");
            return false;
        }

        // Handle different BLE service.
        BluetoothGattService mCustomService = mBluetoothGatt.getService(UUID.fromString(serviceUUID));
        if (mCustomService == null) {

            Logger.addRecordToLog(TAG + " writeCharacteristic : Custom BLE Service not found.");
            return false;

        } else {

            Logger.addRecordToLog(TAG + " writeCharacteristic : Writing characteristic..");
            final BluetoothGattCharacteristic mWriteCharacteristic = mCustomService.getCharacteristic(UUID.fromString(characteristicUUID));
            if (mWriteCharacteristic == null) {
                return false;
            }
            mWriteCharacteristic.setValue(data);
            try {
                Logger.addRecordToLog(TAG + " writeCharacteristic : Request data in BLE service: " + Arrays.toString(data));
            } catch (Exception e) {
                Logger.addRecordToLog(TAG + " writeCharacteristic : " + e.getMessage());
            }

            // Write characteristic to device.
            if (mBluetoothGatt != null && !mBluetoothGatt.writeCharacteristic(mWriteCharacteristic)) {
                Logger.addRecordToLog(TAG + " writeCharacteristic : Failed to write characteristic.1");
                return retryWriteCharacteristic(mBluetoothGatt, mWriteCharacteristic);
            }
        }
        return true;
    }

    // Set up characteristic to get notification or indication.
    public void setCharacteristicNotification(String serviceUUID, String characteristicUUID, boolean enabled) {

        /* Print serviceUUID,  characteristicUUID and enabled state for notifications. */
        Logger.addRecordToLog(TAG + "setCharacteristicNotification :  serviceUUID - " + serviceUUID + " characteristicUUID - " + characteristicUUID + " enabled - " + enabled);

        if (mBluetoothGatt == null) {
            return;
        }

        try {

            // Get the custom service.
            BluetoothGattService mCustomService = mBluetoothGatt.getService(UUID.fromString(serviceUUID));

            if (mCustomService == null) {

                Logger.addRecordToLog(TAG + " setCharacteristicNotification: Custom BLE Service not found.");
                // A null argument can't match the int overload, so this calls the characteristic
                // overload and sends ACTION_NOTIFY_ERROR with no extras.
                broadcastUpdate(ACTION_NOTIFY_ERROR, null);
                // A missing service or any exception ends the connection after the error
                // broadcast.
                disconnect();
                return;

            } else {

                final BluetoothGattCharacteristic mReadCharacteristic = mCustomService.getCharacteristic(UUID.fromString(characteristicUUID));

                if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) {

                    Logger.addRecordToLog(TAG + " setCharacteristicNotification: BluetoothAdapter not initialized. :: setCharacteristicNotification");
                    return;
                }
                // This only enables local delivery of notifications. The descriptor write below is
                // what tells the peripheral to send them.
                mBluetoothGatt.setCharacteristicNotification(mReadCharacteristic, enabled);

                // Enable notifications on the client characteristic configuration descriptor.
                final BluetoothGattDescriptor descriptor = mReadCharacteristic.getDescriptor(UUID
                        .fromString(DeviceConstants.getDeviceConstantsFromProfileID(serviceUUID).getCLIENT_CHARACTERISTIC_CONFIG()));

                // Without the configuration descriptor, only local delivery is enabled and no
                // DESCRPTOR_WRITE_COMPLETE broadcast follows.
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    mBluetoothGatt.writeDescriptor(descriptor);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.addRecordToLog(TAG + " setCharacteristicNotification: " + e.getMessage());
            broadcastUpdate(ACTION_NOTIFY_ERROR, null);
            disconnect();

        }
    }

    /**
     * This returns null before a GATT handle exists. The list stays empty until discovery has
     * finished.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) {
            return null;
        }
        return mBluetoothGatt.getServices();
    }


    /**
     * Wait for notification on read characteristic. A timer runs at a fixed rate and,
     * while no notification has been received, reads the characteristic manually.
     **/
    private void waitForNotification(long waitTime, final String serviceUUID) {

        // Print the wait time.
        Logger.addRecordToLog(TAG + "waitForNotification :  waitTime - " + waitTime);

        if (readTimer == null) {
            readTimer = new Timer();
        }
        // The first run comes after waitTime, then runs repeat at a fixed rate measured from the
        // scheduled start. For example, waitTime 500 gives runs at 500, 1000 and 1500 ms. Because
        // the existing readTimer is reused, each call adds another task to the same timer.
        readTimer.scheduleAtFixedRate((new TimerTask() {
            long elapsed = 0;

            @Override
            public void run() {
                Logger.addRecordToLog(TAG + "waitForNotification : wait char timer started:  isReadCharNotify -" + isReadCharNotify + " executionCount - " + executionCount);

                // If notification is not come.
                if (!isReadCharNotify) {

                    if (executionCount >= 2) {
                        Logger.addRecordToLog(TAG + "waitForNotification : Read Characteristic failed 2 times disconnecting device.");
                        disconnect();
                    } else {
                        executionCount = 0;
                    }
                    executionCount++;

                    // Read characteristic data.
                    byte[] data = readCharacteristic(DeviceConstants.getDeviceConstantsFromDeviceType().getSERVICE_UUID(),
                            DeviceConstants.getDeviceConstantsFromProfileID(serviceUUID).getRD_CHARACTERISTIC_UUID());
                    if (data != null) {
                        if (data.length == 0) {
                            Logger.addRecordToLog(TAG + "waitForNotification : BLE read characteristic not found.");
                        }
                    } else {
                        Logger.addRecordToLog(TAG + "waitForNotification : BLE read characteristic not found.");
                    }
                }
            }
        }), waitTime, waitTime);
    }

    /**
     * The retry makes up to two more attempts, each after a 100 ms sleep, which adds up to about
     * 200 ms of blocking. The parameter shadows the field of the same name.
     */
    private boolean retryWriteCharacteristic(BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic mWriteCharacteristic) {

        // Print the Gatt object and characteristic.
        try {
            Logger.addRecordToLog(TAG + "retryWriteCharacteristic : " + " mBluetoothGatt - " + mBluetoothGatt + " mWriteCharacteristic - " + mWriteCharacteristic);
        } catch (Exception e) {
            Logger.addRecordToLog(TAG + "retryWriteCharacteristic : " + e.getMessage());
        }

        // Wait for thread.
        try {
            Thread.sleep(100, 0);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Write characteristic to device.
        if (!mBluetoothGatt.writeCharacteristic(mWriteCharacteristic)) {

            Logger.addRecordToLog(TAG + "retryWriteCharacteristic : Failed to write characteristic. 2");
            try {
                Thread.sleep(100, 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Try writing again.
            if (!mBluetoothGatt.writeCharacteristic(mWriteCharacteristic)) {

                Logger.addRecordToLog(TAG + "retryWriteCharacteristic : Failed to write characteristic.3");
                return false;
            }
        }
        return true;
    }

}
