package com.cat.csmw_ble.device_controller.device_interface;

import android.content.Context;
import android.util.Log;

import com.cat.csmw_ble.ble_abstraction.BLEManager;
import com.cat.csmw_ble.data_controller.DeviceInformation;
import com.cat.csmw_ble.data_controller.data_interface.DeviceDataHandler;
import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.NotificationModel.NotificationData;
import com.cat.csmw_ble.data_model.configuration_model.BLEAbstractRequestParameters;
import com.cat.csmw_ble.data_model.configuration_model.BLEAbstractWriteDeviceData;
import com.cat.csmw_ble.public_api.BLEConnectionState;
import com.cat.csmw_ble.public_api.BLESupportedDevices;
import com.cat.csmw_ble.public_api.public_interface.BLEConnectedDeviceDataCallback;
import com.cat.csmw_ble.public_api.public_interface.BLEConnectionCallback;
import com.cat.csmw_ble.public_api.public_interface.BLEDeviceDataCallback;
import com.cat.csmw_ble.public_api.public_interface.BLEErrorCallback;
import com.cat.csmw_ble.public_api.public_interface.BLEScanCallback;
import com.cat.csmw_ble.utility.DeviceConstants;
import com.cat.csmw_ble.utility.Logger;
import com.cat.csmw_ble.utility.OperationNotSupported;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Base for per-device-type controllers. Subclasses supply the data handler, the profile ID and
 * connect/disconnect. Incoming BLE events are fanned out to the registered callback lists.
 */
public abstract class DeviceController {
    private static final String TAG = DeviceController.class.getSimpleName()+": ";
    protected BLEManager bleManger;
    private Context mContext;
    protected boolean isConnected = false;
    protected boolean isRssiEnabled = false;
    /**
     * Copy-on-write lists iterate over a snapshot, so a callback may register or deregister
     * listeners while being notified without a ConcurrentModificationException. The list setters
     * below replace these, and a plain list passed in loses that property.
     */
    protected List<BLEDeviceDataCallback> registeredCallbacks = new CopyOnWriteArrayList<>();
    private List<BLEConnectionCallback> registeredConnectionCallbacks = new CopyOnWriteArrayList<>();
    private List<BLEErrorCallback> registeredErrorCallbacks = new CopyOnWriteArrayList<>();
    private List<BLEScanCallback> registeredScanCallbacks = new CopyOnWriteArrayList<>();
    protected List<BLEConnectedDeviceDataCallback> registeredConnectedDeviceCallbacks = new CopyOnWriteArrayList<>();
    protected DeviceDataHandler handler;
    /**
     * Keyed by device ID, so a later update for the same ID replaces the earlier one. Two updates
     * for "A1" before a read give one entry.
     */
    protected Map<String,BLEDeviceData> deviceDataList = new HashMap<>();
    protected DeviceConstants deviceConstant;

    public abstract DeviceDataHandler InitializeBLEhandler(DeviceController deviceController);

    public abstract void connect(String deviceId, byte[] aes_key, byte[] cuid, boolean autoConnect) throws UnsupportedOperationException;

    public abstract void disconnect(String deviceID) throws UnsupportedOperationException;

    public abstract void setEncryptionKey(byte[] key);

    public abstract String getProfileID();

    public abstract void receiveNotificationData(NotificationData otaData);

    protected List<DeviceInformation> deviceInfoList = new ArrayList<>();

    protected DeviceController() {
    }

    /**
     * Call this before any scan, stop or setter that uses bleManger. Until then bleManger is null.
     */
    public void initialize(Context context) {
        Logger.addRecordToLog(TAG + "initialize:  mContext - " + context);

        Log.d("initialize","initialize");
        mContext = context;
        // The handler must exist before bleManger.initialize, which receives it. deviceConstant is
        // passed as it stands, so a subclass should set it before calling this.
        handler = InitializeBLEhandler(this);
        bleManger = BLEManager.getInstance();
        bleManger.initialize(context, handler, deviceConstant);
    }

    public void startScheduledScan(long scanDurationInMillis) {
        Logger.addRecordToLog(TAG + "startScheduledScan:  scanPeriod - " + scanDurationInMillis);
        // The handler is set only in initialize, so a scan requested earlier does nothing.
        if (handler != null) {
            bleManger.startScheduledScan(getProfileID(), scanDurationInMillis);
        }
    }

    public void startMultipleDeviceScheduledScan(long scanDurationInMillis,BLESupportedDevices[] deviceList) {
        Logger.addRecordToLog(TAG + "startScheduledScan:  scanPeriod - " + scanDurationInMillis);
        ArrayList<String> profileIds = new ArrayList<>();
        for(BLESupportedDevices deviceType : deviceList){
           DeviceConstants deviceConstants = DeviceConstants.getDeviceConstantsFromDeviceType(deviceType);
           // Profile IDs are upper-case service UUID strings, e.g. "...-00805f9b34fb" becomes
           // "...-00805F9B34FB".
           profileIds.add(deviceConstants.getSERVICE_UUID().toUpperCase());
       }
        if (handler != null) {
            bleManger.startMultipleDeviceScheduledScan(profileIds, scanDurationInMillis);
        }
    }

    public void setmDeviceDataHandler(DeviceDataHandler deviceDataHandler) {
        bleManger.setmDeviceDataHandler(deviceDataHandler);
    }

    public void setDeviceProfile(String profile) {
        bleManger.setProfileID(profile);
    }

    /**
     * RSSI
     * This API will be used to enable or disable RSSI
     */

    public void setRssiEnableFlag(boolean enable) {
        Logger.addRecordToLog(TAG + "startScheduledScan:  isRssiEnabled - " + enable);
        isRssiEnabled = enable;
    }

    public boolean getRssiEnableFlag() {
        return isRssiEnabled;
    }


    public void stopScan(BLESupportedDevices deviceType) {
        bleManger.stopScan(deviceType);
    }


    public void stopMultipleDeviceScan(BLESupportedDevices[] deviceTypeList) {
        bleManger.stopMultipleDeviceScan(deviceTypeList);
    }


    /**
     * Register callback
     * This API can be used to register a callback, which is used for data call backs
     * @param mListener - instance variable of BLEDeviceDataCallback
     */
    public void registerCallback(BLEDeviceDataCallback mListener) {
        Logger.addRecordToLog(TAG + "registerCallback:  mListener - " + mListener);
        registeredCallbacks.add(mListener);
    }

    /**
     * De-register callback
     * This API can be used to de-register all callbacks, which are used for data call backs
     */
    public void deRegisterCallback() {
        Logger.addRecordToLog(TAG + "deRegisterCallback: ");
        if (registeredCallbacks != null) {
            registeredCallbacks.clear();
        }
    }

    public void registerConnectedDeviceDataCallback(BLEConnectedDeviceDataCallback mListener) {
        Logger.addRecordToLog(TAG + "registerCallback:  mListener - " + mListener);
        registeredConnectedDeviceCallbacks.add(mListener);
    }

    public void deRegisterConnectedDeviceDataCallback() {
        Logger.addRecordToLog(TAG + "deRegisterCallback: ");
        if (registeredConnectedDeviceCallbacks != null) {
            registeredConnectedDeviceCallbacks.clear();
        }
    }

    public void registerScanCallback(BLEScanCallback mListener) {
        Logger.addRecordToLog(TAG + "registerScanCallback:  mListener - " + mListener);
        registeredScanCallbacks.add(mListener);
    }
    /**
     * On Data Changed
     * This API will be notified when the data will be updated from device
     * It will update the devices to the devicelist and notify to the Apps
     * @param deviceID - Id of the corresponding device which data has been updated
     * @param deviceData - instance of BLEDeviceData data class, which holds the overall informatin about
     *                     device
     */
    public void OnDataChanged(String deviceID, BLEDeviceData deviceData) {
        Logger.addRecordToLog(TAG + "OnDataChanged:  deviceName - " + deviceID + " data - " + deviceData);
        boolean isMatch = false;
        // A null update is dropped before any list or callback is touched.
        if(deviceData == null) {
            Logger.addRecordToLog(TAG + "OnDataChanged:  devicedata is null ");
            return;
        }

        /*
        check if device info is already present is list or not
         */
        for(DeviceInformation devInfo : deviceInfoList) {
            try {
                // The match uses deviceData.getName(), not the deviceID argument.
                if(devInfo.getDeviceID().equalsIgnoreCase(deviceData.getName())) {
                    //Connection should be established based on auto connect flag.
                    isMatch = true;
                    deviceData.setDisplayName(devInfo.getLocalName());
                    // Every matching auto-connect entry may call connect, with null key and cuid.
                    // isConnected is only cleared here, on DISCONNECTED.
                    if(devInfo.isAuto_connect() && !isConnected) {
                        connect(deviceID, null, null,true);
                    }
                }
            }
            catch (Exception e) {
                // A failure for one entry is logged and the loop moves on to the next entry.
                Logger.addRecordToLog(TAG + "OnDataChanged: " + e.getMessage());
                e.printStackTrace();
            }
        }
        /*
        if not present, add the device to the device info list
         */

        if(!isMatch) {
            Logger.addRecordToLog(TAG + "OnDataChanged:  adding new device to device info list");
            // New entries always start with auto-connect off.
            deviceInfoList.add(new DeviceInformation(deviceData.getName(), deviceData.getDisplayName() , false));

        }

        /*
        Notifies all the registered callbacks
         */

        for (BLEDeviceDataCallback callback : registeredCallbacks) {
            callback.OnDeviceDataChanged(deviceData);
        }

        // Devices are buffered only while no data callback is registered. Updates delivered to
        // callbacks never reach getDeviceList.
        if(registeredCallbacks.size() == 0) {
            Logger.addRecordToLog(TAG + "OnDataChanged:  adding new device to deviceDataList as no data call back is registred.");
            deviceDataList.put(deviceID, deviceData);
        }




    }

    /**
     * On Connection State Change
     * This API will be notified the connection state
     * @param deviceID - Device id which connection state has been changed
     * @param connectionState  - New connection state ( Connected / Disconnected)
     * @param errorObj - error in the form of JSON object, when there is any error - protocol or  OTA specific
     */
    public void OnConnectionStateChange(String deviceID, BLEConnectionState connectionState, JSONObject errorObj) {
        try
        {
            Logger.addRecordToLog(TAG + "OnConnectionStateChange:  deviceName - " + deviceID +
                    " state - " + connectionState + " errorObj - " + errorObj);
            if (connectionState == BLEConnectionState.DISCONNECTED)
            {
                isConnected = false;
            }
            /*
            Notifies all the registered callbacks
             */
            for (BLEConnectionCallback callback : registeredConnectionCallbacks) {
                Logger.addRecordToLog(TAG + "OnConnectionStateChange: callback called"
                        + "registeredConnectionCallbacks size: " + registeredConnectionCallbacks.size());
                // A throwing callback jumps to the catch and the remaining callbacks are skipped.
                callback.OnConnectionStateChanged(deviceID, connectionState, errorObj);
            }
        }
        catch (Exception e)
        {
            Logger.addRecordToLog(TAG + "OnConnectionStateChange: " + e.getMessage());
        }
    }

    /**
     * On Completed Descriptor Write
     * This API will be notified when a descriptor write has completed
     * @param deviceID - Device id on which the descriptor was written
     * @param descriptorCharacteristic  - characteristic of the written descriptor
     * @param errorObj - error in the form of JSON object, when there is any error
     */
    public void onCompletedDescriptorWrite(String deviceID, String descriptorCharacteristic,int isEnableOrDisable ,JSONObject errorObj) {
       Logger.addRecordToLog(TAG + "onCompletedDescriptorWrite:  deviceName - " + deviceID +
                "descriptorCharacteristic" + descriptorCharacteristic +
                " state - " + isEnableOrDisable + " errorObj - " + errorObj);

    }

    public void didWriteOnCharacteristics(String  characteristicUuid, int type){
        Logger.addRecordToLog(TAG + "characteristicUuid " +  characteristicUuid  + " errorCode " + type);

    }

    /**
     * On Error Received
     * This API can be used to notify the error
     * in the form of JSON object, when there is any error - protocol or  OTA specific
     * @param errorObj
     */
    public void OnErrorReceived(JSONObject errorObj) {
        try
        {
            Logger.addRecordToLog(TAG + "OnErrorReceived:  errorObj - " + errorObj);
            /*
            Notifies all the registered callbacks
             */
            for (BLEErrorCallback callback : registeredErrorCallbacks) {
                Logger.addRecordToLog(TAG + "OnErrorReceived: callback called"
                        + "registeredErrorCallbacks size: " + registeredErrorCallbacks.size());
                callback.OnErrorReceived(errorObj);
            }
        }
        catch (Exception e)
        {
            Logger.addRecordToLog(TAG + "OnErrorReceived: " + e.getMessage());
        }
    }

    /**
     * Get Device List
     * This API can be used to fetch the list of devices
     * @return list of devices
     */
    public List<BLEDeviceData> getDeviceList() {

        Logger.addRecordToLog(TAG + "getDeviceList:");
        List<BLEDeviceData> list = new ArrayList<>();
        for (String deviceID : deviceDataList.keySet()) {
            list.add(deviceDataList.get(deviceID));
        }
        Logger.addRecordToLog(TAG + "getDeviceList:" + "list size" + list.size());
        // This also empties what getConnectedDeviceList can see.
        deviceDataList.clear();
        return list;
    }

    /**
     * Reads the same buffer without clearing it, so it only sees devices buffered since the last
     * getDeviceList.
     */
    public List<BLEDeviceData> getConnectedDeviceList() {

        Logger.addRecordToLog(TAG + "getConnectedDeviceList:");
        List<BLEDeviceData> list = new ArrayList<>();
        for (String deviceID : deviceDataList.keySet()) {
            BLEDeviceData device = deviceDataList.get(deviceID);

            if(device.isConnected()) {
                list.add(device);
            }
        }
        return list;
    }

    /**
     * Register Connection call backs
     * This API is used to register for the connction call backs
     * @param callBacks - instance variable of BLEConnectionCallback call back
     */
    public void registerConnectionCallBack(BLEConnectionCallback callBacks) {
        Logger.addRecordToLog(TAG + "registerConnectionCallBack:  handler - " + callBacks);
        registeredConnectionCallbacks.add(callBacks);
    }


    /**
     * Register Error call backs
     * This API is used to register for the error call backs
     * @param callBacks - instance variable of BLEErrorCallback call back
     */
    public void registerErrorCallBack(BLEErrorCallback callBacks) {
        Logger.addRecordToLog(TAG + "registerErrorCallBack:  handler - " + callBacks);
        registeredErrorCallbacks.add(callBacks);
    }



    /**
     * Clears all connection callbacks. deregisterErrorCallBack removes just the one passed.
     */
    public void deregisterConnectionCallBack() {
        Logger.addRecordToLog(TAG + "deregisterConnectionCallBack: ");
        if (registeredConnectionCallbacks != null) {
            registeredConnectionCallbacks.clear();
        }
    }

    /**
     * Removes one matching instance. An unregistered callback leaves the list unchanged.
     */
    public void deregisterErrorCallBack(BLEErrorCallback callBacks) {
        Logger.addRecordToLog(TAG + "deregisterErrorCallBack: ");
        registeredErrorCallbacks.remove(callBacks);
    }

    /**
     * An entry is matched by its local name when it has one, otherwise by its device ID. Entry
     * "A1" with no local name is renamed by ("A1", "Pump"). After that it must be addressed as
     * "Pump".
     */
    public void setDisplayName(String deviceID, String displayName) {

        Logger.addRecordToLog(TAG + "setDisplayName:  deviceID - " + deviceID + " displayName - " + displayName);
        /*
        modify the devicelist accordingly
         */
        for (DeviceInformation devInfo : deviceInfoList) {

            if (devInfo.getLocalName() != null && !devInfo.getLocalName().isEmpty()) {

                if (devInfo.getLocalName().equalsIgnoreCase(deviceID)) {
                    devInfo.setLocalName(displayName);
                }
            } else {
                if (devInfo.getDeviceID().equalsIgnoreCase(deviceID)) {
                    devInfo.setLocalName(displayName);
                }
            }
        }

    }

    public void onScanStatusChanged(String scanStatus) {
        Logger.addRecordToLog(TAG + "onScanStatusChanged:  scanState - "  + scanStatus);

        /*
        Notifies all the registered callbacks
         */
        for (BLEScanCallback callback : registeredScanCallbacks) {
            Logger.addRecordToLog(TAG + "onScanStatusChanged: callback called"
                    + "registeredScanCallbacks size: " + registeredScanCallbacks.size());
            callback.onScanStateChanged(scanStatus);
        }
    }

    /**
     * Always throws here. Device types that support requests override this.
     */
    public void requestDeviceData(BLEAbstractRequestParameters reqParam) throws OperationNotSupported {

        Logger.addRecordToLog(TAG + "requestDeviceData:  deviceData - " + reqParam);
        throw new OperationNotSupported();

    }

    /**
     * Always throws here. Device types that support writes override this.
     */
    public void writeDeviceData(BLEAbstractWriteDeviceData writeDeviceData) throws OperationNotSupported {
        Logger.addRecordToLog(TAG + "writeDeviceData:  deviceData - " + writeDeviceData);
        throw new OperationNotSupported();

    }

    /**
     * Unlike OnDataChanged, nothing is buffered when no callback is registered.
     */
    public void notifyConnectedDeviceData(BLEDeviceData deviceData) {
        for (BLEConnectedDeviceDataCallback callback : registeredConnectedDeviceCallbacks) {
            Logger.addRecordToLog(TAG + " receiveNotificationData:  registered callbacks called OnDeviceDataChanged , registercallbacks size :" + registeredConnectedDeviceCallbacks.size());
            callback.OnConnectedDeviceDataChanged(deviceData);
        }
    }

    /**
     * Returns the live list, so changes to it affect later notifications.
     */
    public List<BLEDeviceDataCallback> getRegisteredCallbacks() {
        return registeredCallbacks;
    }

    public void setRegisteredCallbacks(List<BLEDeviceDataCallback> registeredCallbacks) {
        this.registeredCallbacks = registeredCallbacks;
    }

    public List<BLEConnectionCallback> getRegisteredConnectionCallbacks() {
        return registeredConnectionCallbacks;
    }

    public void setRegisteredConnectionCallbacks(List<BLEConnectionCallback> registeredConnectionCallbacks) {
        this.registeredConnectionCallbacks = registeredConnectionCallbacks;
    }

    public List<BLEErrorCallback> getRegisteredErrorCallbacks() {
        return registeredErrorCallbacks;
    }

    public void setRegisteredErrorCallbacks(List<BLEErrorCallback> registeredErrorCallbacks) {
        this.registeredErrorCallbacks = registeredErrorCallbacks;
    }

    public List<BLEScanCallback> getRegisteredScanCallbacks() {
        return registeredScanCallbacks;
    }

    public void setRegisteredScanCallbacks(List<BLEScanCallback> registeredScanCallbacks) {
        this.registeredScanCallbacks = registeredScanCallbacks;
    }

    public List<BLEConnectedDeviceDataCallback> getRegisteredConnectedDeviceCallbacks() {
        return registeredConnectedDeviceCallbacks;
    }

    public void setRegisteredConnectedDeviceCallbacks(List<BLEConnectedDeviceDataCallback> registeredConnectedDeviceCallbacks) {
        this.registeredConnectedDeviceCallbacks = registeredConnectedDeviceCallbacks;
    }
}
