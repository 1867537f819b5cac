/*
 * Routes SmartCan calls between two sub-controllers, one for normal operation and one for
 * enrollment. Setup calls reach both: initialize, every callback registration, OnDataChanged,
 * InitializeBLEhandler and getProfileID. Per-link calls go only to the controller picked by the
 * current mode: connect, disconnect, scanning, notifications, state and error events, device lists
 * and data requests. The mode starts as NORMAL. setOperationalMode switches it and gives the newly
 * selected controller a fresh data handler, so it should be called before routed calls that depend
 * on that handler.
 */
package com.cat.csmw_ble.device_controller;

import android.content.Context;

import com.cat.csmw_ble.data_controller.SmartCanDeviceHandler;
import com.cat.csmw_ble.data_controller.SmartCanEnrollmentDataHandler;
import com.cat.csmw_ble.data_controller.data_interface.DeviceDataHandler;
import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.NotificationModel.NotificationData;
import com.cat.csmw_ble.data_model.configuration_model.BLEAbstractRequestParameters;
import com.cat.csmw_ble.data_model.configuration_model.BLEDeviceSetModeData;
import com.cat.csmw_ble.data_model.configuration_model.BLEDeviceSetOperationalModeData;
import com.cat.csmw_ble.data_model.configuration_model.OperationalMode;
import com.cat.csmw_ble.device_controller.device_interface.DeviceController;
import com.cat.csmw_ble.public_api.BLEConnectionState;
import com.cat.csmw_ble.public_api.BLESupportedDevices;
import com.cat.csmw_ble.public_api.public_interface.BLEConnectionCallback;
import com.cat.csmw_ble.public_api.public_interface.BLEDeviceDataCallback;
import com.cat.csmw_ble.public_api.public_interface.BLEErrorCallback;
import com.cat.csmw_ble.public_api.public_interface.BLEScanCallback;
import com.cat.csmw_ble.utility.OperationNotSupported;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Routes SmartCan calls to the controller matching the current operational mode (normal or enrollment).
 */
public class SmartCanBaseController extends DeviceController {

    /**
     * The order is fixed: index 0 holds the normal controller and index 1 the enrollment
     * controller. getDeviceControllerFromMode relies on these positions, so reordering
     * initDeviceList would swap which controller serves each mode.
     */
    ArrayList<DeviceController> smartCanControllerList;
    /**
     * Decides which sub-controller receives routed calls; only setOperationalMode changes it after
     * construction.
     */
    OperationalMode mode;

    public SmartCanBaseController() {
        initDeviceList();
        mode = OperationalMode.NORMAL;
    }

    private void initDeviceList() {
        smartCanControllerList = new ArrayList<DeviceController>();
        smartCanControllerList.add(new SmartCanDeviceController());
        smartCanControllerList.add(new SmartCanEnrollmentController());
    }

    /**
     * Maps a mode to its list position. Any mode other than NORMAL or ENROLLMENT yields null, and
     * every routed call that uses it would then throw NullPointerException.
     */
    private DeviceController getDeviceControllerFromMode(OperationalMode mode) {
        DeviceController deviceController = null;
        switch (mode) {
            case NORMAL:
                deviceController = smartCanControllerList.get(0);
                break;
            case ENROLLMENT:
                deviceController = smartCanControllerList.get(1);
                break;
            default:
                break;
        }

        return deviceController;

    }
    /**
     * Builds a new handler on every call and wraps the controller for the same mode.
     * SmartCanDeviceHandler therefore pairs with the normal controller and
     * SmartCanEnrollmentDataHandler with the enrollment one.
     */
    private DeviceDataHandler getDeviceHandlerFromMode(OperationalMode mode) {
        DeviceDataHandler deviceHandler = null;
        switch (mode) {
            case NORMAL:
                deviceHandler =  new SmartCanDeviceHandler(getDeviceControllerFromMode(mode));
                break;
            case ENROLLMENT:
                deviceHandler = new SmartCanEnrollmentDataHandler(getDeviceControllerFromMode(mode));
                break;
            default:
                break;
        }

        return deviceHandler;

    }

    /**
     * The data must be a BLEDeviceSetOperationalModeData, or the cast throws ClassCastException
     * before the mode changes. The mode is stored first, so routing switches at once, and then the
     * newly selected controller receives its new handler.
     */
    public void setOperationalMode(BLESupportedDevices supportedDevices, BLEDeviceSetModeData data) {
        mode = ((BLEDeviceSetOperationalModeData) data).getOperationalMode();
       DeviceController deviceController = getDeviceControllerFromMode(mode);
        deviceController.setmDeviceDataHandler(getDeviceHandlerFromMode(mode));

    }

    /**
     * Empty body, so the flag reaches neither sub-controller and getRssiEnableFlag reports the
     * selected controller's own value.
     */
    @Override
    public void setRssiEnableFlag(boolean rssiEnableFlag) {

    }

    /**
     * Empty body, so the key is not passed to either sub-controller.
     */
    @Override
    public void setEncryptionKey(byte[] mKeyBytes) {

    }

    /**
     * Each sub-controller builds a handler, but those handlers are discarded and the caller gets
     * null. In this class a sub-controller gets a handler only through setOperationalMode.
     */
    @Override
    public DeviceDataHandler InitializeBLEhandler(DeviceController deviceController) {
        for (DeviceController smartCanController : smartCanControllerList) {
            smartCanController.InitializeBLEhandler(deviceController);
        }
        return null;
    }

    /**
     * Queries both sub-controllers, ignores their IDs and returns null.
     */
    @Override
    public String getProfileID() {
        for (DeviceController smartCanController : smartCanControllerList) {
            smartCanController.getProfileID();
        }
        return null;
    }

    /**
     * Goes to the controller for the current mode. In ENROLLMENT mode the link opens with the
     * enrollment profile.
     */
    @Override
    public void connect(String deviceName, byte[] encryptionKey, byte[] mdid, boolean autoConnect) throws UnsupportedOperationException {
        getDeviceControllerFromMode(mode).connect(deviceName,encryptionKey,mdid,autoConnect);
    }

    @Override
    public void disconnect(String deviceName) throws UnsupportedOperationException {
        getDeviceControllerFromMode(mode).disconnect(deviceName);

    }

    @Override
    public void receiveNotificationData(NotificationData notificationData) {
        getDeviceControllerFromMode(mode).receiveNotificationData(notificationData);
    }

    /**
     * Starts periodic scanning on the controller for the current mode.
     *
     * @param scanInterval - Interval between the scans
     */
    @Override
    public void startScheduledScan(long scanInterval) {
        getDeviceControllerFromMode(mode).startScheduledScan(scanInterval);

    }
    @Override
    public boolean getRssiEnableFlag() {
        return getDeviceControllerFromMode(mode).getRssiEnableFlag();
    }
    @Override
    public void stopScan(BLESupportedDevices remoteDevice) {
        getDeviceControllerFromMode(mode).stopScan(remoteDevice);

    }

    /**
     * Initialization and callback registration reach both controllers, so either one is ready to
     * serve after a mode switch without registering again.
     */
    @Override
    public void initialize(Context context) {
        for (DeviceController smartCanController : smartCanControllerList) {
            smartCanController.initialize(context);
        }
    }
    @Override
    public void registerCallback(BLEDeviceDataCallback callback) {
        for (DeviceController smartCanController : smartCanControllerList) {
            smartCanController.registerCallback(callback);
        }
    }
    @Override
    public void registerConnectionCallBack(BLEConnectionCallback connectionCallback) {
        for (DeviceController smartCanController : smartCanControllerList) {
            smartCanController.registerConnectionCallBack(connectionCallback);
        }
    }
    @Override
    public void deRegisterCallback() {
        for (DeviceController smartCanController : smartCanControllerList) {
            smartCanController.deRegisterCallback();
        }
    }
    /**
     * Data changes reach both controllers, unlike connection-state and error events, which reach
     * only the selected one.
     */
    @Override
    public void OnDataChanged(String deviceName, BLEDeviceData deviceData) {
        for (DeviceController smartCanController : smartCanControllerList) {
            smartCanController.OnDataChanged(deviceName,deviceData);
        }
    }

    /**
     * Only the current mode's controller sees the state change. For the enrollment controller,
     * CONNECTED starts its notification setup.
     */
    @Override
    public void OnConnectionStateChange(String deviceName, BLEConnectionState connectionStateObj, JSONObject errorObj) {
        getDeviceControllerFromMode(mode).OnConnectionStateChange(deviceName,connectionStateObj,errorObj);
    }
    @Override
    public void OnErrorReceived(JSONObject errorObject) {
        getDeviceControllerFromMode(mode).OnErrorReceived(errorObject);
    }

    /**
     * Both lists come from the selected controller only, so switching modes changes which devices
     * are reported.
     */
    @Override
    public List<BLEDeviceData> getDeviceList() {
        return getDeviceControllerFromMode(mode).getDeviceList();
    }

    @Override
    public List<BLEDeviceData> getConnectedDeviceList() {
        return getDeviceControllerFromMode(mode).getConnectedDeviceList();
    }

    @Override
    public void registerErrorCallBack(BLEErrorCallback errorCallback) {
        for (DeviceController smartCanController : smartCanControllerList) {
            smartCanController.registerErrorCallBack(errorCallback);
        }
    }
    @Override
    public void registerScanCallback(BLEScanCallback scanCallback) {
        for (DeviceController smartCanController : smartCanControllerList) {
            smartCanController.registerScanCallback(scanCallback);
        }
    }
    /**
     * Exceptions from the selected controller, including OperationNotSupported, propagate
     * unchanged.
     */
    @Override
    public void requestDeviceData(BLEAbstractRequestParameters requestParameters) throws OperationNotSupported {
        getDeviceControllerFromMode(mode).requestDeviceData(requestParameters);
    }
}
