/*
 * Implements the public device-communication API by routing each call to a per-device-type
 * DeviceController held in a map. Nearly every method writes a line through Logger and then
 * delegates to the controller for the given type. libInitialize has to run first: it checks the
 * app ID, stores the Bluetooth adapter that connectDevice later reads, and initializes the
 * requested controllers. setOperationalMode can replace a type's controller in the map at run
 * time, so later calls for that type reach the new controller. OperationModeRequestController
 * carries the callback registrations over to that new controller.
 */
package com.cat.csmw_ble.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;

import com.cat.csmw_ble.ble_abstraction.BLEManager;
import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.configuration_model.BLEAbstractRequestParameters;
import com.cat.csmw_ble.data_model.configuration_model.BLEAbstractWriteDeviceData;
import com.cat.csmw_ble.data_model.configuration_model.BLEDeviceSetModeData;
import com.cat.csmw_ble.device_controller.ECAPDeviceController;
import com.cat.csmw_ble.device_controller.OpIDDeviceController;
import com.cat.csmw_ble.device_controller.SmartCanDeviceController;
import com.cat.csmw_ble.device_controller.WTIDDeviceController;
import com.cat.csmw_ble.device_controller.device_interface.DeviceController;
import com.cat.csmw_ble.public_api.BLEErrorConstants;
import com.cat.csmw_ble.public_api.BLEErrorObject;
import com.cat.csmw_ble.public_api.BLESupportedDevices;
import com.cat.csmw_ble.public_api.public_interface.BLEConnectedDeviceDataCallback;
import com.cat.csmw_ble.public_api.public_interface.BLEConnectionCallback;
import com.cat.csmw_ble.public_api.public_interface.BLEDeviceDataCallback;
import com.cat.csmw_ble.public_api.public_interface.BLEErrorCallback;
import com.cat.csmw_ble.public_api.public_interface.BLEScanCallback;
import com.cat.csmw_ble.public_api.public_interface.IDeviceCommunication;
import com.cat.csmw_ble.utility.Logger;
import com.cat.csmw_ble.utility.OperationNotSupported;
import com.cat.csmw_ble.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class csmwBLEDeviceCommunication implements IDeviceCommunication {

    private static final String VERSION_NUMBER = "1.16.3";
    private static final String TAG = csmwBLEDeviceCommunication.class.getSimpleName() + ": ";

    /**
     * Keyed by device type and read by every delegating method; HashMap.get returns null for a
     * type with no entry, and setOperationalMode can overwrite an entry.
     */
    private Map<BLESupportedDevices, DeviceController> _deviceControllers;
    /**
     * Assigned only inside libInitialize once the app ID matches; connectDevice dereferences it,
     * so a successful libInitialize must come before any connect.
     */
    BluetoothAdapter bluetoothAdapter;

    /**
     * The four controllers are created here but not initialized; initialize(Context) runs only in
     * libInitialize, for the listed types, and in setOperationalMode.
     */
    public csmwBLEDeviceCommunication(){
        this._deviceControllers = new HashMap<>();
        this._deviceControllers.put(BLESupportedDevices.ECAP, new ECAPDeviceController());
        this._deviceControllers.put(BLESupportedDevices.OpID, new OpIDDeviceController());
        this._deviceControllers.put(BLESupportedDevices.SmartCAN, new SmartCanDeviceController());
        this._deviceControllers.put(BLESupportedDevices.WTID, new WTIDDeviceController());
    }

    @Override
    public JSONObject libInitialize(String appID, BLESupportedDevices[] devices, Context mContext) throws IllegalAccessException {
        String currMsg = "initialize:  devices - "+devices+" mContext - "+mContext;
        Logger.addRecordToLog(TAG+currMsg);
        // The package name goes into a static on Utility before any check, so it is kept even when
        // initialization then fails.
        Utility.applicationPackagename = mContext.getPackageName();
        try {
            // Only the first element is looked up and the result is discarded; the call serves as
            // a check whose IllegalArgumentException becomes an ERR_INIT_FAILED_DEVICE error
            // object with no detail.
            BLESupportedDevices.valueOf(devices[0].toString());
        } catch (IllegalArgumentException e) {
            return BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_INIT_FAILED_DEVICE, null);
        }
        // The ID is compared ignoring case against a fixed string; any other ID skips all setup
        // and throws IllegalAccessException.
        if(appID.equalsIgnoreCase("LIBRARY_SEED_PLACEHOLDER")) {
            final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(mContext.BLUETOOTH_SERVICE);
            this.bluetoothAdapter = bluetoothManager.getAdapter();
            boolean gpsEnabled = false;
            boolean networkEnabled = false;
            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            try {

                // A provider query that throws leaves its flag false, so a failing check counts
                // the same as a disabled provider.
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
            }

            try {
                networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
            }
            // Controllers are still initialized, but the caller is told that location is disabled
            if (!gpsEnabled && !networkEnabled) {

                for (int i = 0; i < devices.length; i++) {
                    this._deviceControllers.get(devices[i]).initialize(mContext);
                }

                return BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_INIT_FAILED_DEVICE,BLEErrorConstants.LOCATION_DISABLED);
            }

            // A type listed twice is initialized twice. A null return means success; callers get a
            // JSONObject only on failure.
            for (int i = 0; i < devices.length; i++) {
                this._deviceControllers.get(devices[i]).initialize(mContext);
            }
            return null;
        }
        else {
            throw new IllegalAccessException();
        }
    }

    @Override
    public void registerDataCallback(BLESupportedDevices deviceType, BLEDeviceDataCallback handler, boolean withRSSIEnable) {
        String currMsg = "registerDataCallback:  deviceType - "+deviceType+" handler - "+handler+" isRssiEnabled - "+withRSSIEnable;
        Logger.addRecordToLog(TAG+currMsg);
        // A null handler is ignored and the RSSI flag is then left as it was; the flag is a single
        // per-controller setting, so the latest call of either register method decides it.
        if(handler!=null) {
            this._deviceControllers.get(deviceType).registerCallback(handler);
            this._deviceControllers.get(deviceType).setRssiEnableFlag(withRSSIEnable);
        }
    }

    @Override
    public void deregisterDataCallback(BLESupportedDevices deviceType){
        String currMsg = "deregisterDataCallback:  deviceType - " + deviceType;
        Logger.addRecordToLog(TAG + currMsg);
        this._deviceControllers.get(deviceType).deRegisterCallback();
    }

    public void registerConnectedDeviceDataCallback(BLESupportedDevices deviceType, BLEConnectedDeviceDataCallback connectedDeviceHandler, boolean withRSSIEnable){
        String currMsg = "registerConnectedDeviceDataCallback:  deviceType - "+deviceType+" handler - "+connectedDeviceHandler+" isRssiEnabled - "+withRSSIEnable;
        Logger.addRecordToLog(TAG+currMsg);
        if(connectedDeviceHandler!=null) {
            this._deviceControllers.get(deviceType).registerConnectedDeviceDataCallback(connectedDeviceHandler);
            this._deviceControllers.get(deviceType).setRssiEnableFlag(withRSSIEnable);
        }
    }

    public void deregisterConnectedDeviceDataCallback(BLESupportedDevices deviceType){
        String currMsg = "deregisterConnectedDeviceDataCallback:  deviceType - " + deviceType;
        Logger.addRecordToLog(TAG + currMsg);
        this._deviceControllers.get(deviceType).deRegisterConnectedDeviceDataCallback();
    }

    @Override
    public List<BLEDeviceData> getDeviceList(BLESupportedDevices[] devices) {
        String currMsg = "getDeviceList:  devices - "+devices;
        Logger.addRecordToLog(TAG+currMsg);
        List<BLEDeviceData> currentlyDiscoveredDevices = new ArrayList<>();
        // Lists are appended in array order, so a type listed twice contributes its devices twice.
        for(int i=0;i<devices.length;i++) {
            currentlyDiscoveredDevices.addAll(this._deviceControllers.get(devices[i]).getDeviceList());
        }
        return  currentlyDiscoveredDevices;
    }

    @Override
    public JSONObject connectDevice(BLESupportedDevices deviceType, String device, byte[] mdid, byte[] mdidKey, int length) {
        String currMsg = "connectDevice:  deviceType - "+deviceType+" deviceName - "+device+" encryptionKeyLength - "+length;
        Logger.addRecordToLog(TAG+currMsg);
        // With Bluetooth off, an error object comes back and the controller is never called;
        // otherwise null is returned once the controller's connect call returns.
        if (!bluetoothAdapter.isEnabled()) {
            return BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_CONN_FAILED, BLEErrorConstants.BLUETOOTH_DISABLED);
        }
        // length is only logged. The arrays come as MDID then MDID key, as IDeviceCommunication
        // declares them; the controller takes the key first, then the MDID, with false as its
        // last argument.
        this._deviceControllers.get(deviceType).connect(device,mdidKey,mdid,false);
        return null;
    }

    @Override
    public  void disconnectDevice(BLESupportedDevices deviceType, String device){
        String currMsg = "disconnectDevice:  deviceType - "+deviceType+" deviceName - "+device;
        Logger.addRecordToLog(TAG+currMsg);
        this._deviceControllers.get(deviceType).disconnect(device);
    }

    @Override
    public void registerConnectionCallback(BLESupportedDevices deviceType, BLEConnectionCallback handler){
        String currMsg = "registerConnectionCallback:  deviceType - "+deviceType+" handler - "+handler;
        Logger.addRecordToLog(TAG+currMsg);
        // Unlike the data callback methods, this passes the handler to the controller even when it
        // is null.
        this._deviceControllers.get(deviceType).registerConnectionCallBack(handler);
    }

    @Override
    public void registerErrorCallback(BLESupportedDevices deviceType, BLEErrorCallback handler){
        String currMsg = "registerErrorCallback:  deviceType - "+deviceType+" handler - "+handler;
        Logger.addRecordToLog(TAG+currMsg);
        this._deviceControllers.get(deviceType).registerErrorCallBack(handler);
    }

    @Override
    public void deregisterConnectionCallback(BLESupportedDevices deviceType){
        String currMsg = "deregisterConnectionCallback:  deviceType - "+deviceType;
        Logger.addRecordToLog(TAG+currMsg);
        this._deviceControllers.get(deviceType).deregisterConnectionCallBack();
    }

    @Override
    public void deregisterErrorCallback(BLESupportedDevices deviceType, BLEErrorCallback handler){
        String currMsg = "deregisterErrorCallback:  deviceType - "+deviceType+" handler - "+handler;
        Logger.addRecordToLog(TAG+currMsg);
        // Unlike deregisterConnectionCallback, this passes the handler itself on to the
        // controller.
        this._deviceControllers.get(deviceType).deregisterErrorCallBack(handler);
    }

    @Override
    public void setDisplayName(BLESupportedDevices deviceType, String deviceId, String deviceName) {
        String currMsg = "setDisplayName:  deviceType - "+deviceType+" deviceID - "+deviceId+" deviceName - "+deviceName;
        Logger.addRecordToLog(TAG+currMsg);
        this._deviceControllers.get(deviceType).setDisplayName(deviceId, deviceName);
    }

    @Override
    public String getMiddlewareVersion() {
        String currMsg = "getMiddlewareVersion:  VERSION_NUMBER - "+ VERSION_NUMBER;
        Logger.addRecordToLog(TAG +currMsg);
        return VERSION_NUMBER;
    }

    @Override
    public void setEncryptionKey(BLESupportedDevices deviceType, byte[] encryptionKey) {
        // The supplied key is handed to the device controller
        this._deviceControllers.get(deviceType).setEncryptionKey(encryptionKey);
    }

    @Override
    public void startUserScan(BLESupportedDevices deviceType, long scanTimeInterval){
        String currMsg = "startUserScan:  deviceType - "+deviceType+" scanPeriod - "+scanTimeInterval;
        Logger.addRecordToLog(TAG+currMsg);
        // The interval goes unchanged to the controller's scheduled scan; setOperationalMode calls
        // this with 0.
        this._deviceControllers.get(deviceType).startScheduledScan(scanTimeInterval);
    }

    @Override
    public void startMultipleDeviceUserScan(BLESupportedDevices[] devices, long scanTimeInterval) {
        String currMsg = "startUserScan:  deviceType - "+(devices != null ? devices.length : 0)+" scanPeriod - "+scanTimeInterval;
        Logger.addRecordToLog(TAG+currMsg);
        if(devices != null && devices.length != 0) {
            // Only the first type's controller is called, and it receives the whole array with an
            // interval of 0, so scanTimeInterval only reaches the log; a null or empty array only
            // logs.
            this._deviceControllers.get(devices[0]).startMultipleDeviceScheduledScan(0, devices);
        } else {
            currMsg = "startUserScan:  invalid devices parameter.";
            Logger.addRecordToLog(TAG+currMsg);
        }
    }

    @Override
    public void stopUserScan(String seed, BLESupportedDevices devices){
        String currMsg = "stopUserScan:  deviceType - "+devices;
        Logger.addRecordToLog(TAG+currMsg);
        // seed is not used; the device type serves both as map key and as the argument to
        // stopScan.
        this._deviceControllers.get(devices).stopScan(devices);
    }

    @Override
    public void stopMultipleDeviceUserScan(String seed, BLESupportedDevices[] devices) {
        String currMsg = "stopUserScan:  deviceType - "+(devices != null ? devices.length : 0);
        Logger.addRecordToLog(TAG+currMsg);
        if(devices != null && devices.length != 0) {
            // Mirrors the multi-device start: the first type's controller is asked to stop
            // scanning for all listed types.
            this._deviceControllers.get(devices[0]).stopMultipleDeviceScan(devices);
        }
        else {
            currMsg = "stopUserScan:  invalid devices parameter.";
            Logger.addRecordToLog(TAG+currMsg);
        }
    }

    @Override
    public void enableLogs(boolean isEnable){
        String currMsg = "enableLogs:  isEnabled - "+isEnable;
        Logger.addRecordToLog(TAG+currMsg);
        // The switch is a static field on Logger, so it holds for every instance of this class.
        Logger.isLogEnabled = isEnable;
    }

    @Override
    public void closeAllConnections(){
        String currMsg = "closeAllConnections: ";
        Logger.addRecordToLog(TAG+currMsg);
        // Goes to the BLEManager singleton directly, not through any controller in the map.
        BLEManager.getInstance().closeAllConnection();
    }

    @Override
    public List<BLEDeviceData> getConnectedDeviceList(BLESupportedDevices deviceType) {
        String currMsg = "getConnectedDeviceList:  deviceType - "+deviceType;
        Logger.addRecordToLog(TAG+currMsg);
        // Returns whatever list the controller gives, while getDeviceList builds a new list.
        return this._deviceControllers.get(deviceType).getConnectedDeviceList();
    }

    @Override
    public void registerScanStateCallback(BLESupportedDevices deviceType, BLEScanCallback scanHandler) {
        String currMsg = "registerScanStateCallback:  deviceType - "+deviceType+" scanHandler - "+scanHandler;
        Logger.addRecordToLog(TAG+currMsg);
        this._deviceControllers.get(deviceType).registerScanCallback(scanHandler);
    }

    @Override
    public void requestDeviceData(BLESupportedDevices deviceType, BLEAbstractRequestParameters deviceData) throws OperationNotSupported{
        String currMsg = "requestDeviceData:  deviceType - "+deviceType+" deviceData - "+deviceData;
        Logger.addRecordToLog(TAG+currMsg);
        if(this._deviceControllers!=null){
            // OperationNotSupported reaches the caller; any other Exception is only printed.
            try
            {
                this._deviceControllers.get(deviceType).requestDeviceData(deviceData);
            } catch (OperationNotSupported e)
            {
                throw e;
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setOperationalMode(BLESupportedDevices bleSupportedDevice, BLEDeviceSetModeData mode, Context context) throws OperationNotSupported {
        // The scan is stopped while the old controller is still in the map, so the stop reaches
        // the controller about to be replaced.
        stopUserScan("", bleSupportedDevice);
        // The old controller is passed in so its callback registrations are copied to the new one
        // before the map entry is overwritten.
        DeviceController newDeviceController = new OperationModeRequestController().getControllerFromDeviceModeType(bleSupportedDevice, mode, this._deviceControllers.get(bleSupportedDevice));
        _deviceControllers.put(bleSupportedDevice, newDeviceController);
        // The new controller is initialized with the given context before scanning restarts on it
        // with interval 0; from here on the map no longer refers to the old controller.
        _deviceControllers.get(bleSupportedDevice).initialize(context);
        startUserScan(bleSupportedDevice,0);
    }

    @Override
    public void writeDeviceData(BLESupportedDevices deviceType, BLEAbstractWriteDeviceData deviceData) throws OperationNotSupported {
        String currMsg = "requestDeviceData:  deviceType - "+deviceType+" deviceData - "+deviceData;
        Logger.addRecordToLog(TAG+currMsg);
        if(this._deviceControllers!=null){
            // As in requestDeviceData, only OperationNotSupported is passed on to the caller.
            try {
                // Goes to whatever controller the map holds now, which may be one set by
                // setOperationalMode.
                this._deviceControllers.get(deviceType).writeDeviceData(deviceData);
            } catch (OperationNotSupported e) {
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
