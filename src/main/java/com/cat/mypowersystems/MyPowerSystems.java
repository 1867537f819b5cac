/*
 * Bridges calls from a Cordova web layer to a BLE middleware for SmartCAN devices. `execute`
 * dispatches on the action string, and each branch calls
 * `PluginClass.icsmwBLEDeviceCommunication`; it then either answers once or stores the
 * `CallbackContext` so that later events can be pushed to it with keepCallback set. State shared
 * across calls includes `deviceList` (names already seen or forwarded), `_connectedEngine` (names
 * passed to connect, which decides whether startScan scans or sets the operational mode) and
 * `userMDID` (which routes user-role responses). `libInitialize` creates `_connectedEngine`, so it
 * has to run before startScan, connect or disconnect. Property requests are walked one by one on a
 * fixed-rate timer, while incoming responses release the request controller's lock.
 */
package com.cat.mypowersystems;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cat.csmw_ble.data_model.ApplicationResponseData;
import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.BLESmartCanDeviceData;
import com.cat.csmw_ble.data_model.EnrollmentDeviceData;
import com.cat.csmw_ble.data_model.UserRoleIDData;
import com.cat.csmw_ble.data_model.configuration_model.BLEDeviceSetOperationalModeData;
import com.cat.csmw_ble.data_model.configuration_model.BLEUpdateDeviceRole;
import com.cat.csmw_ble.data_model.configuration_model.DeviceUserRole;
import com.cat.csmw_ble.data_model.configuration_model.OperationalMode;
import com.cat.csmw_ble.data_model.configuration_model.WriteDataType;
import com.cat.csmw_ble.public_api.BLEConnectionState;
import com.cat.csmw_ble.public_api.BLESupportedDevices;
import com.cat.csmw_ble.public_api.public_interface.BLEConnectedDeviceDataCallback;
import com.cat.csmw_ble.public_api.public_interface.BLEConnectionCallback;
import com.cat.csmw_ble.public_api.public_interface.BLEErrorCallback;
import com.cat.csmw_ble.utility.OperationNotSupported;
import com.cat.mypowersystems.controller.CanRequestController;
import com.cat.mypowersystems.controller.MasterListController;
import com.cat.mypowersystems.data_model.AdvDataCache;
import com.cat.mypowersystems.data_model.CanProperty;
import com.cat.mypowersystems.data_model.CanRequest;
import com.cat.mypowersystems.data_model.PropertyKey;
import com.cat.mypowersystems.utility.MPSConstants;
import com.cat.mypowersystems.utility.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova keeps one instance of this plugin and calls `execute` for each action, so every field
 * below persists between calls from the web layer.
 */
public class MyPowerSystems extends CordovaPlugin {
    private static final String TAG = "MPSPlugin";

    /**
     * Action names are matched exactly against the action string in `execute`; any name not listed
     * makes `execute` return false.
     */
    private static final String REGISTER_CONN_CALLBACK = "registerConnectionCallback";
    private static final String REGISTER_ERROR_CALLBACK = "registerErrorCallback";
    private static final String REGISTER_CONNECTED_DEVICE_DATA_CALLBACK = "registerConnectedDeviceDataCallback";
    private static final String DEREGISTER_CONNECTED_DEVICE_DATA_CALLBACK = "deregisterConnectedDeviceDataCallback";
    private static final String START_SCAN = "startScan";
    private static final String GET_DEVICE_LIST = "getDeviceListFromMiddleware";
    private static final String STOP_SCAN = "stopScan";
    private static final String CONNECT = "connect";
    private static final String DISCONNECT = "disconnect";
    private static final String UPDATE_ROLE = "updateUserRole";
    private static final String CONFIGURE = "configure";
    private static final String LIB_INITIALIZE = "libInitialize";
    /**
     * Compared with argument 0 of connect; any other value leaves the device type null when it is
     * handed to the middleware.
     */
    private static final String CAN_DEVICE_TYPE = "SMARTCAN";
    private static final String REQUEST_DEVICE_DATA = "requestDeviceData";
    private static final String PLUG_SMARTCAN_DATA = "plugSmartCanData";
    private static final String UNPLUG_SMARTCAN_DATA = "unplugSmartCanData";
    private static final String SPECIAL = "special";
    private static final String NORMAL = "NORMAL";
    /**
     * startScan compares this case-insensitively, but connect requires an exact match.
     */
    private static final String ENROLLEMENT = "ENROLLMENT";


    private static final String EXIT_APP = "exitApp";
    private static final String ENABLE_LOGS = "enableLogs";

    private static final int PERMISSION_DENIED_ERROR = 20;
    // To access Location
    private static final String ACCESS_COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final String RESPONSE_TAG = "CAN_REQ_CONTROLLER";

    private static final String READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Request code passed with the Bluetooth scan and connect permission request made on the first
     * `execute` call.
     */
    public static final int RequestPermissionCode = 2;

    private static boolean islogEnabled;
    /**
     * Names of devices passed to connect. It is cleared by the disconnect action and by any
     * connection state other than CONNECTED, and stays null until libInitialize runs.
     */
    private ArrayList<String> _connectedEngine;
    /**
     * Pending delayed request. Each non-app-data request cancels the previous timer and makes a
     * new one, so only the latest request in a burst runs after the pause.
     */
    private Timer requestProceed;

    CallbackContext connCallback;
    CallbackContext errorCallback;
    CallbackContext dataCallback;
    BluetoothAdapter bluetoothAdapter;
    /**
     * Names already seen, used to report each device once. startScan and stopScan replace it with
     * an empty list, so a new scan reports every device again.
     */
    private ArrayList<String> deviceList = new ArrayList<>();
    /**
     * Keyed by device name, each entry holds the last time that device appeared in a device list,
     * in whole seconds since the epoch.
     */
    private HashMap<String, AdvDataCache> advPacketsCache = new HashMap<>();
    /**
     * Drives the walk through the current property requests; it is null whenever no walk is
     * running.
     */
    private Timer requestParameterTimer;
    private TimerTask requestParameterTimerTask;
    /**
     * Position of the next request in the walk. It is shared by the timer task and the
     * property-request branch, which resets it to 0 before each new walk.
     */
    private int currentParameterRequestIndex;

    /**
     * Both controllers are process-wide singletons, so other code sees the properties and requests
     * this plugin sets on them.
     */
    MasterListController masterListController = MasterListController.getInstance();

    CanRequestController canRequestController = CanRequestController.getInstance();

    /**
     * Mirrored into the request controller before each request kind, true only for property
     * requests.
     */
    private boolean isCanRequest = false;
    private Timer connRequestTimer;
    /**
     * Hex MDID of a pending updateUserRole. While it is non-empty, the next `UserRoleIDData` is
     * treated as that update's answer; the value is reset after that answer or on any error event.
     */
    private String  userMDID = "";
    /**
     * Period in milliseconds of the request walk. With 10 requests, the ticks at 0, 300 … 2700 ms
     * send them and the tick at 3000 ms stops the timer.
     */
    private long canRequestFixedTime = 300;

    /**
     * Returns true for every recognised action, even when its work fails later on a background
     * thread. It returns false for an unknown action or when BLE is unsupported. Several branches
     * never answer `callbackContext`; their outcome reaches the web layer only through the
     * registered connection, error or data callbacks.
     */
    @Override
    public boolean execute(final String action, final CordovaArgs reqArgs, final CallbackContext callbackContext) throws JSONException {
        LOG.d(TAG, "action = " + action);
        boolean result = true;
        final Activity activity = cordova.getActivity();
        boolean isble = true;

        // Runs only until an adapter is cached. It checks for BLE hardware and API level 18 or
        // above, asks for scan and connect permissions if scan is not granted, then caches the
        // adapter. The permission request is asynchronous, so the action continues without waiting
        // for the user's answer.
        if (bluetoothAdapter == null) {
            isble = activity.getApplicationContext().getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && Build.VERSION.SDK_INT >= 18;

            if (!isble) {
                LOG.w(TAG, "This hardware does not support Bluetooth Low Energy.");
                callbackContext.error("This hardware does not support Bluetooth Low Energy.");
                return false;
            }
            if (ContextCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {


                // Both branches make the same request; the rationale check does not change which
                // permissions are requested.
                if (ActivityCompat.shouldShowRequestPermissionRationale(cordova.getActivity(),
                        Manifest.permission.BLUETOOTH_SCAN)) {
                    ActivityCompat.requestPermissions(cordova.getActivity(),
                            new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, RequestPermissionCode);

                } else {
                    ActivityCompat.requestPermissions(cordova.getActivity(),
                            new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, RequestPermissionCode);
                }
            }
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        // Argument 0 is the seed for the middleware. A fresh empty `_connectedEngine` is created
        // on every initialization, which forgets any earlier connect calls.
        if (action.equals(LIB_INITIALIZE)) {
            _connectedEngine = new ArrayList<String>();
            final String seed = reqArgs.getString(0);
            final BLESupportedDevices deviceType = BLESupportedDevices.SmartCAN;
            // With Bluetooth on, initialization runs at once on the thread pool. OK is sent only
            // if `libInitialize` returns; an `IllegalAccessException` is printed and the web layer
            // gets no reply.
            if (bluetoothAdapter.isEnabled()) {
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PluginClass.icsmwBLEDeviceCommunication.libInitialize(seed, new BLESupportedDevices[]{deviceType}, cordova.getActivity().getApplicationContext());
                            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
                            callbackContext.sendPluginResult(pluginResult);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                    // With Bluetooth off, initialization is deferred by 2000 ms on a `Handler` of
                    // the calling thread. The adapter state is not checked again before
                    // `libInitialize` runs.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cordova.getThreadPool().execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        PluginClass.icsmwBLEDeviceCommunication.libInitialize(seed, new BLESupportedDevices[]{deviceType}, cordova.getActivity().getApplicationContext());
                                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
                                        callbackContext.sendPluginResult(pluginResult);
                                    } catch (IllegalAccessException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }, 2000);
            }
        } else if (action.equals(REGISTER_CONNECTED_DEVICE_DATA_CALLBACK)) {
            // Middleware logging is switched off each time the data callback is registered.
            PluginClass.icsmwBLEDeviceCommunication.enableLogs(false);

            // Every result pushed through this context sets keepCallback, so one registration
            // receives all later data events.
            dataCallback = callbackContext;
            PluginClass.icsmwBLEDeviceCommunication.registerConnectedDeviceDataCallback(BLESupportedDevices.SmartCAN, new BLEConnectedDeviceDataCallback() {
                @Override
                public void OnConnectedDeviceDataChanged(BLEDeviceData data) {

                    // Branches compare exact runtime class names, so an instance of a subclass of
                    // these types matches no branch and is dropped.
                    if (data.getClass().getName().equals(EnrollmentDeviceData.class.getName())) { //If data is of instance EnrollmentDeviceData then call Enrollment callback
                        executeEnrollmentCallback(data);
                    } else if (data.getClass().getName().equals(ApplicationResponseData.class.getName())) { //If data is of instance ApplicationResponseData then call AppData callback
                        executeAppDataRequest(data);
                    } else if (data.getClass().getName().equals(UserRoleIDData.class.getName())) { //If data is of instance UserRoleData then call User Role Operation callback

                        // A non-empty `userMDID` means an updateUserRole is pending, and the data
                        // is reported as USERROLEDATA. Otherwise it is reported as the connected
                        // engine's role.
                        if(userMDID != ""){
                            executeUserRoleOperation((UserRoleIDData) data);
                            userMDID = "";
                        }else{
                            executeUpdateConnectedEngineUserRoleCallback((UserRoleIDData) data);
                        }
                    } else if (data.getClass().getName().equals(BLESmartCanDeviceData.class.getName())) {
                        BLESmartCanDeviceData smartCanData = (BLESmartCanDeviceData) data;
                        // Data without a request type only records the device name in
                        // `deviceList`. A repeated name returns at once, and a new name also sends
                        // nothing to the web layer from this branch.
                        if (smartCanData.getCanRequestType() == null) {
                            if (deviceList.indexOf(smartCanData.getName()) == -1) {
                                deviceList.add(smartCanData.getName());
                            } else {
                                return;
                            }
                        } else {
                            // Each response kind frees the controller lock so that the next queued
                            // request can go out. Diagnostic data and the first diagnostic summary
                            // also trigger the next CAN data request.
                            switch (smartCanData.getCanRequestType()) {
                                case ECAN_DATA_REQ:
                                    canRequestController.releaseLock();
                                    // Only forward responses that carry a property value
                                    if (smartCanData.getCanPropertyData() == null || smartCanData.getCanPropertyData().getCanPropertyValue() == null || smartCanData.getCanPropertyData().getCanPropertyValue().length <= 0) {
                                        return;
                                    }
                                    break;
                                case ECAN_DIAGNO_SUMRY:
                                    // The summary advances the request chain only once. Clearing
                                    // the flag means later summaries are still forwarded but start
                                    // no further requests.
                                    if (canRequestController.isDiagnosticSummaryRequested()) {  //Execute once
                                        canRequestController.releaseLock();
                                        canRequestController.requestCanData();
                                        canRequestController.setDiagnosticSummaryRequested(false);
                                    }
                                    break;
                                case ECAN_DIAGNO_DATA:
                                    canRequestController.releaseLock();
                                    canRequestController.requestCanData();
                                    break;
                            }

                            try {
                                // Responses that convert to dataType "ERR" are dropped instead of
                                // being sent.
                                JSONObject dataObj = Utility.generateDataCallbackResponse(smartCanData);
                                if(dataObj.getString("dataType").equals("ERR")){
                                    return;
                                }
                                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, dataObj);
                                pluginResult.setKeepCallback(true);
                                // `dataCallback` is set only by
                                // registerConnectedDeviceDataCallback, so data that arrives before
                                // that registration is discarded.
                                if (dataCallback != null) {
                                    dataCallback.sendPluginResult(pluginResult);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            },false);
        } else if (action.equals(DEREGISTER_CONNECTED_DEVICE_DATA_CALLBACK)) {
            try {
                // Reports success, or the fixed message "Err" if the middleware throws any
                // exception.
                PluginClass.icsmwBLEDeviceCommunication.deregisterConnectedDeviceDataCallback(BLESupportedDevices.SmartCAN);
                callbackContext.success();
            } catch (Exception e) {
                callbackContext.error("Err");
                e.printStackTrace();
            }
        } else if (action.equals(REGISTER_ERROR_CALLBACK)) {
            // Each error event clears `userMDID`, so a later role response is not mistaken for the
            // answer to an update that failed.
            errorCallback = callbackContext;
            PluginClass.icsmwBLEDeviceCommunication.registerErrorCallback(BLESupportedDevices.SmartCAN, new BLEErrorCallback() {
                @Override
                public void OnErrorReceived(JSONObject data) {
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data);
                    pluginResult.setKeepCallback(true);
                    userMDID = "";
                    if (errorCallback != null) {
                        errorCallback.sendPluginResult(pluginResult);
                    }
                }
            });
        } else if (action.equals(START_SCAN)) {
            // Argument 0 is the scan period as a decimal string, and `Long.valueOf` throws
            // `NumberFormatException` if it is not one. Argument 2 is the operational mode.
            // `deviceList` is reset so that devices are reported afresh.
            final long usereqscanPeriod = Long.valueOf(reqArgs.getString(0));
            final String operationalModetype = reqArgs.getString(2);
            deviceList = new ArrayList<String>();
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // With any device recorded by connect, a timed user scan runs. Otherwise the
                    // operational mode is set: ENROLLMENT in any letter case selects enrollment,
                    // and anything else selects NORMAL. Neither path answers `callbackContext`.
                    if (_connectedEngine.size() > 0) {
                        PluginClass.icsmwBLEDeviceCommunication.startUserScan(BLESupportedDevices.SmartCAN, usereqscanPeriod);
                    } else {
                        try {
                            PluginClass.icsmwBLEDeviceCommunication.setOperationalMode(BLESupportedDevices.SmartCAN, new BLEDeviceSetOperationalModeData() {
                                @Override
                                public OperationalMode getOperationalMode() {
                                    if (operationalModetype.equalsIgnoreCase(ENROLLEMENT)) {
                                        return OperationalMode.ENROLLMENT;
                                    }
                                    return OperationalMode.NORMAL;
                                }
                            }, cordova.getActivity().getApplicationContext());
                        } catch (OperationNotSupported e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else if (action.equals(UPDATE_ROLE)) {
            // Argument 0 is the MDID in hex and is kept until the answer arrives. Argument 2
            // selects DELETE or RESTRICTED, and any other text gives ADMIN. A device type other
            // than SMARTCAN leaves `devices` null.
            userMDID   = reqArgs.getString(0); //MDID as HEX String

            String deviceType = reqArgs.getString(1);
            String userRole = reqArgs.getString(2);
            DeviceUserRole role = DeviceUserRole.ADMIN;

            if (userRole.equals("DELETE")) {
                role = DeviceUserRole.DELETE;
            } else if (userRole.equals("RESTRICTED")) {
                role = DeviceUserRole.RESTRICTED;
            }

            BLESupportedDevices devices = null;
            if (deviceType.equals("SMARTCAN")) {
                devices = BLESupportedDevices.SmartCAN;
            }

            // The MDID is decoded once and captured, together with the role, by the anonymous role
            // object. The middleware's answer comes back later through the data callback, not
            // through `callbackContext`.
            final byte[] mdid = Utility.getDataFromHex(userMDID);
            final DeviceUserRole drUser = role;
            final BLEUpdateDeviceRole deviceRoleData = new BLEUpdateDeviceRole() {
                @Override
                public WriteDataType getWriteDataType() {
                    return WriteDataType.UPADTE_ROLE_WRITE;
                }

                @Override
                public byte[] getMobileDeviceID() {
                    return mdid;
                }

                @Override
                public DeviceUserRole getUserRole() {
                    return drUser;
                }
            };
            try {
                PluginClass.icsmwBLEDeviceCommunication.writeDeviceData(devices,deviceRoleData);
            } catch (OperationNotSupported e) {
                e.printStackTrace();
            }
        } else if (action.equals(GET_DEVICE_LIST)) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // Each SmartCAN entry refreshes its cache timestamp, is added to `deviceList`
                    // if new, and is forwarded as JSON. Unlike the data callback, this forwards
                    // devices already in `deviceList` too. The first entry of any other class ends
                    // the whole loop.
                    List<BLEDeviceData> devices = PluginClass.icsmwBLEDeviceCommunication.getDeviceList(new BLESupportedDevices[]{BLESupportedDevices.SmartCAN});
                    for (int i = 0; i < devices.size(); i++) {
                        BLEDeviceData advData = devices.get(i);
                        if (advData.getClass().getName().equals(BLESmartCanDeviceData.class.getName())) {
                            BLESmartCanDeviceData canAdvData = (BLESmartCanDeviceData) advData;
                            String key = canAdvData.getName();
                            if (advPacketsCache.get(key) != null) {
                                AdvDataCache cachedEntry = advPacketsCache.get(key);
                                // Milliseconds are truncated to whole seconds, e.g. 12345 ms
                                // becomes 12.
                                cachedEntry.setLastDetectedSeconds(new Date().getTime() / 1000);
                                advPacketsCache.put(key, cachedEntry);
                            } else {
                                AdvDataCache newEntry = new AdvDataCache(canAdvData.getName(), key, new Date().getTime() / 1000);
                                advPacketsCache.put(key, newEntry);
                            }
                            if (deviceList.indexOf(canAdvData.getName()) == -1) {
                                deviceList.add(canAdvData.getName());
                            }
                            try {
                                JSONObject dataObj = Utility.generateDataCallbackResponse(canAdvData);
                                if(dataObj.getString("dataType").equals("ERR")){
                                    continue;
                                }
                                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, dataObj);
                                pluginResult.setKeepCallback(true);
                                if (dataCallback != null) {
                                    dataCallback.sendPluginResult(pluginResult);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            return;
                        }
                    }
                }
            });
        } else if (action.equals(STOP_SCAN)) {
            // Argument 0 is passed through to the middleware unchanged, and the seen-device list
            // is emptied.
            deviceList = new ArrayList<String>();
            PluginClass.icsmwBLEDeviceCommunication.stopUserScan(reqArgs.getString(0), BLESupportedDevices.SmartCAN);
        } else if (action.equals(EXIT_APP)) {
            // Closes every activity in the task, then ends the process with status 0; no reply is
            // sent.
            activity.finishAffinity();
            System.exit(0);
        } else if (action.equals(UNPLUG_SMARTCAN_DATA)) {
            // Stops the controller's broadcasting and any property-request walk in progress.
            canRequestController.stopBroadcasting();
            cancelParamRequestTimer();
        } else if (action.equals(CONFIGURE)) {
            // Argument 1 is an array of property objects. Each one becomes a `CanProperty` in the
            // master list; a missing key throws a `JSONException` out of `execute`, leaving
            // earlier entries updated and later ones not.
            JSONArray jsonarray = reqArgs.getJSONArray(1);
            for (int i = 0; i < jsonarray.length(); i++){
                JSONObject jsonobject = (JSONObject) jsonarray.get(i);
                final CanProperty canProperty = new CanProperty(
                        jsonobject.getString(PropertyKey.CODE.getKey()),
                        jsonobject.getInt(PropertyKey.PGN.getKey()),
                        jsonobject.getInt(PropertyKey.SPN.getKey()),
                        jsonobject.getInt(PropertyKey.PID.getKey()),
                        jsonobject.getDouble(PropertyKey.MIN_RANGE.getKey()),
                        jsonobject.getDouble(PropertyKey.MAX_RANGE.getKey()),
                        jsonobject.getDouble(PropertyKey.SPN_SCALING_FACTOR.getKey()),
                        jsonobject.getDouble(PropertyKey.PID_SCALING_FACTOR.getKey()),
                        jsonobject.getDouble(PropertyKey.SPN_OFFSET_FACTOR.getKey()),
                        jsonobject.getDouble(PropertyKey.PID_OFFSET_FACTOR.getKey()),
                        jsonobject.getInt(PropertyKey.SPN_BYTE_LENGTH.getKey()),
                        jsonobject.getInt(PropertyKey.PID_BYTE_LENGTH.getKey()),
                        jsonobject.getInt(PropertyKey.SPN_START_BIT.getKey()),
                        jsonobject.getInt(PropertyKey.SPN_START_BYTE.getKey()),
                        jsonobject.getInt(PropertyKey.SPN_RESPONSE_LENGTH.getKey()),
                        jsonobject.getInt(PropertyKey.PID_RESPONSE_LENGTH.getKey()),
                        1,
                        jsonobject.getInt(PropertyKey.SOURCE_COMPONENT.getKey())
                );
                masterListController.updateProperty(canProperty);
            }
        } else if (action.equals(CONNECT)) {
            // Arguments: 0 is the device type, 1 the name, 2 the MDID in hex, 3 the encrypted key
            // in hex, 4 the user role as a decimal string, 5 the mode. The name is recorded before
            // connecting, so a later startScan runs a user scan.
            final String deviceName = reqArgs.getString(1);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
            deviceList.add(deviceName);
            _connectedEngine.add(deviceName);
            BLESupportedDevices deviceType = null;
            if (reqArgs.getString(0).equals(CAN_DEVICE_TYPE)) {
                deviceType = BLESupportedDevices.SmartCAN;
            }
            OperationalMode operationalMode = null;
            if (reqArgs.getString(5).equals(ENROLLEMENT)) {
                operationalMode = OperationalMode.ENROLLMENT;
            } else {
                operationalMode = OperationalMode.NORMAL;
            }
            // Enrollment connects with no MDID, no key and role 0; arguments 2 to 4 are not read
            // in that case.
            if (OperationalMode.ENROLLMENT == operationalMode) {
                PluginClass.icsmwBLEDeviceCommunication.connectDevice(deviceType, deviceName, null, null, 0);
            } else {
                String encryptedKeyString = reqArgs.getString(3);
                String mdidString = reqArgs.getString(2);
                byte[] encryptedKey = Utility.getDataFromHex(encryptedKeyString);
                byte[] mdid = Utility.getDataFromHex(mdidString);
                int userRole = Integer.parseInt(reqArgs.getString(4));

                if (deviceName != null) {
                    PluginClass.icsmwBLEDeviceCommunication.connectDevice(deviceType, deviceName, mdid, encryptedKey, userRole);
                } else {
                    Log.e("Error", "Device name is null.");
                }
            }
            // OK is sent as soon as the connect call returns; the real connection state arrives
            // through the connection callback.
            callbackContext.sendPluginResult(pluginResult);
        } else if (action.equals(REGISTER_CONN_CALLBACK)) {
            connCallback = callbackContext;
            // Copies every key the middleware supplies, then adds deviceName and state. A copied
            // key with the same name is overwritten by these two.
            PluginClass.icsmwBLEDeviceCommunication.registerConnectionCallback(BLESupportedDevices.SmartCAN, new BLEConnectionCallback() {
                @Override
                public void OnConnectionStateChanged(String deviceName, BLEConnectionState connectionState, JSONObject data) {
                    JSONObject connectionCallbackData = new JSONObject();
                    if (data != null) {
                        Iterator<String> iterator = data.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            try {
                                connectionCallbackData.put(key, data.get(key));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    String connectionStateName = "";
                    try {
                        // Any state other than CONNECTED is reported as DISCONNECTED and clears
                        // `_connectedEngine`, so the next startScan sets the operational mode
                        // instead of scanning.
                        if (connectionState == BLEConnectionState.CONNECTED) {
                            connectionStateName = "CONNECTED";
                        } else {
                            _connectedEngine.clear();
                            connectionStateName = "DISCONNECTED";
                        }
                        connectionCallbackData.put("deviceName", deviceName);
                        connectionCallbackData.put("state", connectionStateName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, connectionCallbackData);
                    pluginResult.setKeepCallback(true);
                    if (connCallback != null) {
                        connCallback.sendPluginResult(pluginResult);
                    }
                }

                @Override
                public void encryptionKeyCallback() {

                }
            });
        } else if (action.equals(DISCONNECT)) {
            // Argument 1 is the device name. The local list is cleared at once, before the
            // thread-pool disconnect runs, and no reply is sent.
            final String deviceName = reqArgs.getString(1);
            _connectedEngine.clear();

            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    PluginClass.icsmwBLEDeviceCommunication.disconnectDevice(BLESupportedDevices.SmartCAN, deviceName);
                }
            });
        } else if (action.equals(REQUEST_DEVICE_DATA)) {

            // App-data requests go to the controller at once with the CAN flag off. Every other
            // kind waits `WAIT_FOR_REQUEST_PAUSE` on a new timer that replaces any pending one.
            if (reqArgs.getString(2).equals(MPSConstants.UI_REQ_TYPE_APP_DATA_REQUEST)) {
                canRequestController.setCordova(cordova);

                isCanRequest = false;
                canRequestController.setCanRequest(isCanRequest);
                canRequestController.initiateCanRequest(reqArgs);
            } else {
                if (requestProceed != null) {
                    requestProceed.cancel();
                }
                requestProceed = new Timer("requestTimerMps");
                requestProceed.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        canRequestController.setCordova(cordova);
                        canRequestController.setPendindRequest(reqArgs);
                        try {
                            // A property request stops the current walk, clears old requests,
                            // rebuilds the list from the arguments and starts a new walk from
                            // index 0.
                            if (reqArgs.getString(2).equals(MPSConstants.UI_REQ_TYPE_PROPERTY)) {
                                //Stop parameter request scene if already in action
                                cancelParamRequestTimer();
                                //Clear existing requests
                                canRequestController.clearRequestedCans();
                                //init parameter request process
                                currentParameterRequestIndex = 0;
                                isCanRequest = true;
                                canRequestController.setCanRequest(isCanRequest);
                                canRequestController.initiateCanRequest(reqArgs);
                                ArrayList<CanRequest> requests = canRequestController.getRequestedCans();
                                // A new `Timer` is needed because a cancelled `java.util.Timer`
                                // cannot schedule again. `reqInit` must run before scheduling,
                                // since it creates the task that is scheduled.
                                requestParameterTimer = new Timer();
                                //initiate request parameter timer task
                                reqInit(requests);
                                requestParameterTimer.scheduleAtFixedRate(requestParameterTimerTask, 0, canRequestFixedTime);
                            } else {
                                // Any other request kind ends a running walk and asks the
                                // controller for CAN data directly.
                                cancelParamRequestTimer();
                                isCanRequest = false;
                                canRequestController.setCanRequest(isCanRequest);
                                canRequestController.requestCanData();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, MPSConstants.WAIT_FOR_REQUEST_PAUSE);
            }
        } else {
            // Unknown action names make Cordova report the call as not handled.
            result = false;
        }
        return result;
    }

    /**
     * Cancels and forgets the walk timer; it does nothing when no walk is running, so callers need
     * not check first.
     */
    private void cancelParamRequestTimer() {
        if (requestParameterTimer != null) {
            requestParameterTimer.cancel();
            requestParameterTimer = null;
        }
    }

    /**
     * Each tick sends the property request at `currentParameterRequestIndex` and advances it. When
     * the index equals the list size, it resets to 0 and the timer is cancelled. With 3 requests,
     * ticks 1 to 3 send indexes 0, 1 and 2, and tick 4 stops the walk; an empty list stops on the
     * first tick.
     */
    private void reqInit(final ArrayList<CanRequest> canRequests) {
        requestParameterTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (currentParameterRequestIndex == canRequests.size()) {
                    currentParameterRequestIndex = 0;
                    cancelParamRequestTimer();
                } else {
                    CanRequest currentRequest = canRequests.get(currentParameterRequestIndex);
                    canRequestController.initiatePropertyRequest(currentRequest.getCanProperty());
                    currentParameterRequestIndex++;
                    Log.e(RESPONSE_TAG, "------- REQUEST PROCEED --------- CAN" + currentRequest.getCanProperty().getCode().toString());
                }
            }
        };
    }


    /**
     * Sends ENROLLMENTDATA with the MDID and key converted by `Utility`, plus the role. Any
     * exception, including an unset `dataCallback`, is printed and nothing is sent.
     */
    private void executeEnrollmentCallback(BLEDeviceData enrollmentDeviceData){
        EnrollmentDeviceData data = (EnrollmentDeviceData) enrollmentDeviceData;
        try {
            JSONObject dataObj = new JSONObject();
            dataObj.put("dataType", "ENROLLMENTDATA");
            String mdid = Utility.getByteArrayFromData(data.getMDID());
            String mdKey = Utility.getByteArrayFromData(data.getMDkey());


            dataObj.put("mdid", mdid);
            dataObj.put("mdKey", mdKey);
            dataObj.put("userRole", data.getUserRole());
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, dataObj);
            pluginResult.setKeepCallback(true);
            dataCallback.sendPluginResult(pluginResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends APPDATA with the response bytes as lowercase hex, the response length and the request
     * ID that the middleware reports.
     */
    private void executeAppDataRequest(BLEDeviceData appDataResponse){
        ApplicationResponseData data = (ApplicationResponseData) appDataResponse;
        try {
            JSONObject dataObj = new JSONObject();
            dataObj.put("dataType", "APPDATA");

            byte[] responseArray= data.getResponseData();
            String hexString = byteArrayToHex(responseArray);

            dataObj.put("responseData", hexString);
            dataObj.put("responseLength", data.getResponseLength());
            dataObj.put("requestID", data.getRequestID());

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, dataObj);
            pluginResult.setKeepCallback(true);
            dataCallback.sendPluginResult(pluginResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes two lowercase hex digits per byte, with negative bytes formatted unsigned. For
     * example, `{0x0A, (byte) 0xFF}` gives "0aff", and an empty array gives "".
     */
    public static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for (byte b : a)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Answer to a pending updateUserRole: the MDID converted by `Utility`, the role reported by
     * the device, and isError always "0".
     */
    private void executeUserRoleOperation(UserRoleIDData data) {
        try {
            JSONObject dataObj = new JSONObject();
            dataObj.put("dataType", "USERROLEDATA");
            dataObj.put("isError", "0");
            dataObj.put("mdid", Utility.getByteArrayFromData(data.getMDID()));
            dataObj.put("userRole", data.getUserRole());

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, dataObj);
            pluginResult.setKeepCallback(true);
            dataCallback.sendPluginResult(pluginResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same shape as the role-update answer but under its own dataType, with the role under
     * connectedEngineUserRole, for role data that arrives while no update is pending.
     */
    private void executeUpdateConnectedEngineUserRoleCallback(UserRoleIDData data) {
        try {
            JSONObject dataObj = new JSONObject();
            dataObj.put("dataType", "CONNECTEDENGINEUSERROLEDATA");
            dataObj.put("isError", "0");
            dataObj.put("mdid", Utility.getByteArrayFromData(data.getMDID()));
            dataObj.put("connectedEngineUserRole", data.getUserRole());

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, dataObj);
            pluginResult.setKeepCallback(true);
            dataCallback.sendPluginResult(pluginResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
