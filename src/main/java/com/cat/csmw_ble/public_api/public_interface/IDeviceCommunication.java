/*
 * Defines the library's public API: initialization, device scans, connecting and disconnecting,
 * device data reads and writes, display names, logging, and registering host callbacks. Most
 * methods take a BLESupportedDevices value or array to choose the device type. Only libInitialize,
 * connectDevice, getMiddlewareVersion and the two list getters return a value; the rest return
 * void.
 */
package com.cat.csmw_ble.public_api.public_interface;

import android.content.Context;

import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.configuration_model.BLEAbstractRequestParameters;
import com.cat.csmw_ble.data_model.configuration_model.BLEAbstractWriteDeviceData;
import com.cat.csmw_ble.data_model.configuration_model.BLEDeviceSetModeData;
import com.cat.csmw_ble.public_api.BLESupportedDevices;
import com.cat.csmw_ble.utility.OperationNotSupported;

import java.util.List;

import org.json.JSONObject;

/**
 * Library Interface to connect to library and expose all APIs
 * Connections with the Library is exposed to Clients
 */
public interface IDeviceCommunication {
    /**
     * Every caller must catch or rethrow the checked IllegalAccessException.
     */
    JSONObject libInitialize(String fileName , BLESupportedDevices[] supportedDevices,
                             Context context) throws IllegalAccessException;

    /**
     * The scan duration is a long count of seconds.
     */
    void startUserScan(BLESupportedDevices devices, long durationInSecs);
    void startMultipleDeviceUserScan(BLESupportedDevices[] devices, long durationInSecs);

    /**
     * Stopping needs a scan id string, yet the start methods return void, so the id does not come
     * from them.
     */
    void stopMultipleDeviceUserScan(String mScanId, BLESupportedDevices[] devices);
    void stopUserScan(String mScanId, BLESupportedDevices devices);
    void setEncryptionKey(BLESupportedDevices deviceType,byte[] encryptionkey);

    void disconnectDevice(BLESupportedDevices mDevice,String mDeviceKey);

    void closeAllConnections();

    /**
     * mMdid and mMdidKey are raw byte arrays, and requestTimeOut carries no unit in the signature.
     */
    JSONObject connectDevice(BLESupportedDevices mDevice,String mDeviceKey, byte[] mMdid, byte[] mMdidKey, int requestTimeOut);

    void enableLogs(boolean enable);

    String getMiddlewareVersion();

    List<BLEDeviceData> getConnectedDeviceList(BLESupportedDevices devices);

    List<BLEDeviceData> getDeviceList(BLESupportedDevices[] devices);

    void setDisplayName(BLESupportedDevices deviceType, String deviceKey, String displayName);

    /**
     * These three methods declare the checked OperationNotSupported, which callers must catch or
     * declare.
     */
    void setOperationalMode(BLESupportedDevices deviceType, BLEDeviceSetModeData data, Context context) throws OperationNotSupported;

    void requestDeviceData(BLESupportedDevices deviceType, BLEAbstractRequestParameters modeData) throws OperationNotSupported;

    void writeDeviceData(BLESupportedDevices deviceType, BLEAbstractWriteDeviceData data) throws OperationNotSupported;

    void registerScanStateCallback(BLESupportedDevices deviceType, BLEScanCallback btCallback);

    /**
     * Connection and data deregistration take only the device type, while deregisterErrorCallback
     * also takes the callback instance.
     */
    void deregisterConnectionCallback(BLESupportedDevices mDevice);

    void registerDataCallback(BLESupportedDevices mDevice, BLEDeviceDataCallback deviceDataCallBack, boolean isCallbackRequired);

    void registerConnectionCallback(BLESupportedDevices mDevice, BLEConnectionCallback mBTConnectionCallback);

    void registerErrorCallback(BLESupportedDevices mDevice, BLEErrorCallback mBTErrorCallback);

    void deregisterErrorCallback(BLESupportedDevices mDevice,BLEErrorCallback mBTErrorCallback);

    void deregisterDataCallback(BLESupportedDevices mDevice);
}
