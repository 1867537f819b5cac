/*
 * Shared singleton through which every device controller reaches Bluetooth LE. It keeps one data
 * handler per profile, keyed by upper-case service UUID, and records which ScanCallback scans each
 * profile. It also remembers the address last seen for each advertised name, plus the name and
 * profile of the last connect. initialize must run first: it sets the context the adapter and
 * location checks use, registers the broadcast receiver and binds BluetoothLeService. Until the
 * bind completes, connect returns false and reads return null. Scan results reach the handler of
 * the profile they advertise, while every broadcast from the service goes to the handler of the
 * last connected profile.
 */
package com.cat.csmw_ble.ble_abstraction;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import com.cat.csmw_ble.data_controller.data_interface.DeviceDataHandler;
import com.cat.csmw_ble.data_model.NotificationModel.NotificationData;
import com.cat.csmw_ble.public_api.BLEConnectionState;
import com.cat.csmw_ble.public_api.BLEErrorConstants;
import com.cat.csmw_ble.public_api.BLEErrorObject;
import com.cat.csmw_ble.public_api.BLESupportedDevices;
import com.cat.csmw_ble.utility.DeviceConstants;
import com.cat.csmw_ble.utility.Logger;
import com.cat.csmw_ble.utility.SmartCanEnrollmentDeviceConstant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The Bluetooth LE layer shared by every device controller. It scans for the controllers'
 * profiles (service UUIDs), connects through the bound {@link BluetoothLeService} and turns the
 * service's broadcasts into events for the data handler of the profile concerned.
 */
public class BLEManager {

    private static final String TAG = BLEManager.class.getSimpleName() + ": ";
    /**
     * Passed to scanStatusChanged when a profile's scan begins and when it ends.
     */
    private static final String SCAN_STARTED = "SCAN_STARTED";
    private static final String SCAN_STOPPED = "SCAN_STOPPED";

    /**
     * Created lazily under the class lock by getInstance; the private constructor makes every
     * controller share the maps below.
     */
    private static BLEManager instance;

    /**
     * Application context from initialize; null until then, and getBluetoothAdapter and
     * isLocationEnabled dereference it.
     */
    private Context mContext;
    /**
     * Set by onServiceConnected once the bind completes, and cleared on service disconnect or
     * re-initialise. Every forwarding method checks it for null first.
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * Runs the delayed scan stops on the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // One data handler for each profile, keyed by its upper-case service UUID.
    private final Map<String, DeviceDataHandler> profileHandlers = new ConcurrentHashMap<>();
    // Handler and profile used when no profile is named.
    private DeviceDataHandler mDeviceDataHandler;
    /**
     * Upper-cased when looked up. A null profileID becomes the key "NULL", which matches no
     * handler, so the default handler is used.
     */
    private String profileID;

    // Running scans by profile; a scan over several profiles is kept under each of them.
    private final Map<String, ScanCallback> runningScans = new ConcurrentHashMap<>();
    // Address of each device seen in a scan, by its advertised name.
    private final Map<String, String> deviceAddresses = new ConcurrentHashMap<>();

    /**
     * Name and profile of the last connect call. They are not cleared on disconnect, so later
     * broadcasts, including the disconnection itself, still reach that profile's handler.
     */
    private String connectedDeviceName;
    private String connectedProfileID;

    public static synchronized BLEManager getInstance() {
        if (instance == null) {
            instance = new BLEManager();
        }
        return instance;
    }

    private BLEManager() {
    }

    /**
     * Keeps the handler for the profile of the given device constants. The first call for an
     * application binds BluetoothLeService and registers for its broadcasts.
     */
    public synchronized void initialize(Context context, DeviceDataHandler handler, DeviceConstants deviceConstant) {
        Logger.addRecordToLog(TAG + "initialize: profile - " + deviceConstant.getSERVICE_UUID());
        // Stored before the context check, so a later controller initialising with the same
        // application only adds its handler.
        profileHandlers.put(deviceConstant.getSERVICE_UUID().toUpperCase(), handler);
        Context appContext = context.getApplicationContext();
        // The same application context as before means the receiver is already registered and the
        // service already bound; they are set up once per context.
        if (appContext == mContext) {
            return;
        }
        // A new context drops the service reference and the scan and address records made under
        // the previous one.
        mContext = appContext;
        mBluetoothLeService = null;
        runningScans.clear();
        deviceAddresses.clear();
        // RECEIVER_NOT_EXPORTED limits gattUpdateReceiver to broadcasts from within the app.
        ContextCompat.registerReceiver(appContext, gattUpdateReceiver, gattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        // BIND_AUTO_CREATE starts the service if needed. The binding completes later in
        // onServiceConnected, so a connect straight after initialize returns false.
        appContext.bindService(new Intent(appContext, BluetoothLeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void setmDeviceDataHandler(DeviceDataHandler deviceDataHandler) {
        this.mDeviceDataHandler = deviceDataHandler;
    }

    public void setProfileID(String profileID) {
        this.profileID = profileID;
    }

    /**
     * Scans for devices advertising the profile's service for durationInSecs seconds; 0 scans
     * until stopped.
     */
    public void startScheduledScan(String profileId, long durationInSecs) {
        // A single-profile scan is just the multi-profile scan with a one-element list.
        ArrayList<String> profileIds = new ArrayList<>();
        profileIds.add(profileId);
        startMultipleDeviceScheduledScan(profileIds, durationInSecs);
    }

    /**
     * One scan over several profiles. Each result goes to the handler of the profile it
     * advertises.
     */
    public void startMultipleDeviceScheduledScan(ArrayList<String> profileIds, long durationInSecs) {
        Logger.addRecordToLog(TAG + "startMultipleDeviceScheduledScan: profiles - " + profileIds + " duration - " + durationInSecs);
        // The profiles list holds the upper-case keys the maps use. The filters take the UUID as
        // given, since UUID parsing ignores case.
        final List<String> profiles = new ArrayList<>();
        List<ScanFilter> filters = new ArrayList<>();
        for (String profile : profileIds) {
            profiles.add(profile.toUpperCase());
            filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(profile)).build());
        }
        // Requires at least one profile. Bluetooth and location failures go only to the first
        // profile's handler, even when several profiles were asked for.
        DeviceDataHandler handler = handlerFor(profiles.get(0));
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            handler.bleStatusChanged(BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_BLE_REQUEST_FAILED, BLEErrorConstants.BLUETOOTH_DISABLED));
            return;
        }
        // Either the GPS or the network provider being on is enough.
        if (!isLocationEnabled()) {
            handler.locationPermissionStatusChanged(BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_BLE_REQUEST_FAILED, BLEErrorConstants.LOCATION_DISABLED));
            return;
        }
        // Any earlier scan covering one of these profiles is stopped first, together with every
        // other profile that scan covered. This keeps at most one callback per profile.
        for (String profile : profiles) {
            stopProfileScan(profile);
        }
        final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                onAdvertisement(profiles, result);
            }
        };
        // The same callback is stored under every profile, which is how stopScanCallback later
        // finds all the profiles one scan covered.
        for (String profile : profiles) {
            runningScans.put(profile, scanCallback);
            handlerFor(profile).scanStatusChanged(SCAN_STARTED);
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // Default settings; a result matching any one of the filters' service UUIDs is reported.
        scanner.startScan(filters, new ScanSettings.Builder().build(), scanCallback);
        // The duration is in seconds: 30 posts the stop 30000 ms later, while 0 or less posts
        // nothing and the scan runs until stopped. A delayed stop for a scan already stopped or
        // replaced finds no entry for its callback and does nothing.
        if (durationInSecs > 0) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopScanCallback(scanCallback);
                }
            }, durationInSecs * 1000);
        }
    }

    /**
     * Stops the scans of the device type; for SmartCAN the enrollment profile's scan too.
     */
    public void stopScan(BLESupportedDevices deviceType) {
        Logger.addRecordToLog(TAG + "stopScan: deviceType - " + deviceType);
        // SmartCAN has a second, enrollment profile, and its scan is stopped together with the
        // main one.
        stopProfileScan(DeviceConstants.getDeviceConstantsFromDeviceType(deviceType).getSERVICE_UUID().toUpperCase());
        if (deviceType == BLESupportedDevices.SmartCAN) {
            stopProfileScan(new SmartCanEnrollmentDeviceConstant().getSERVICE_UUID().toUpperCase());
        }
    }

    public void stopMultipleDeviceScan(BLESupportedDevices[] deviceTypes) {
        for (BLESupportedDevices deviceType : deviceTypes) {
            stopScan(deviceType);
        }
    }

    private void stopProfileScan(String profile) {
        ScanCallback scanCallback = runningScans.get(profile);
        if (scanCallback != null) {
            stopScanCallback(scanCallback);
        }
    }

    /**
     * Finds every profile this callback scans and removes them all. The platform scan is stopped
     * only while the adapter is on, since getBluetoothLeScanner returns null when Bluetooth is
     * off. Each removed profile's handler then gets SCAN_STOPPED.
     */
    private void stopScanCallback(ScanCallback scanCallback) {
        List<String> stopped = new ArrayList<>();
        for (Map.Entry<String, ScanCallback> entry : runningScans.entrySet()) {
            if (entry.getValue() == scanCallback) {
                stopped.add(entry.getKey());
            }
        }
        // Nothing recorded means the scan was already stopped, so no second SCAN_STOPPED is sent.
        if (stopped.isEmpty()) {
            return;
        }
        runningScans.keySet().removeAll(stopped);
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter != null && adapter.isEnabled()) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        for (String profile : stopped) {
            handlerFor(profile).scanStatusChanged(SCAN_STOPPED);
        }
    }

    private void onAdvertisement(List<String> profiles, ScanResult result) {
        ScanRecord record = result.getScanRecord();
        // Advertisements without a name are dropped, because addresses are stored and connections
        // made by name.
        if (record == null || record.getDeviceName() == null) {
            return;
        }
        // Defaults to the first profile. A scanned profile UUID found in the record overrides it,
        // and the last match wins if several are advertised.
        String profile = profiles.get(0);
        List<ParcelUuid> serviceUuids = record.getServiceUuids() == null ? Collections.<ParcelUuid>emptyList() : record.getServiceUuids();
        for (ParcelUuid uuid : serviceUuids) {
            if (profiles.contains(uuid.toString().toUpperCase())) {
                profile = uuid.toString().toUpperCase();
            }
        }
        SparseArray<byte[]> manufacturerData = record.getManufacturerSpecificData();
        // Only the first manufacturer-specific entry is passed on; a record without one gives null
        // data.
        byte[] data = manufacturerData != null && manufacturerData.size() > 0 ? manufacturerData.valueAt(0) : null;
        // A later advertisement under the same name overwrites the address, so connect uses the
        // latest one seen.
        deviceAddresses.put(record.getDeviceName(), result.getDevice().getAddress());
        handlerFor(profile).onReceiveAdvertisement(record.getDeviceName(), data, result.getRssi());
    }

    /**
     * Connects to the device last seen under that name in a scan.
     *
     * @return false when the device is unknown or the connection could not be started
     */
    public boolean connect(String deviceName, String profileId) {
        Logger.addRecordToLog(TAG + "connect: deviceName - " + deviceName + " profile - " + profileId);
        // A null name, or a name not seen in any scan since initialize, is reported to the
        // profile's handler as ERR_DEVICE_NOT_FOUND.
        String address = deviceName == null ? null : deviceAddresses.get(deviceName);
        if (address == null) {
            handlerFor(profileId.toUpperCase()).onErrorReceived(BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_DEVICE_NOT_FOUND, null));
            return false;
        }
        // Returns false without telling any handler while the service is unbound.
        if (mBluetoothLeService == null) {
            Logger.addRecordToLog(TAG + "connect: BluetoothLeService is not bound yet.");
            return false;
        }
        // Recorded before the service call, so the broadcasts the connection triggers are routed
        // to this profile's handler.
        connectedDeviceName = deviceName;
        connectedProfileID = profileId.toUpperCase();
        return mBluetoothLeService.connect(address);
    }

    public void disconnect(String deviceName) {
        // The name is only logged; the service is told to disconnect without being given a device.
        Logger.addRecordToLog(TAG + "disconnect: deviceName - " + deviceName);
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
        }
    }

    public void closeAllConnection() {
        disconnect(connectedDeviceName);
    }

    public void writeData(String serviceUUID, String characteristicUUID, byte[] data) {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.writeCharacteristic(serviceUUID, characteristicUUID, data);
        }
    }

    public byte[] readData(String serviceUUID, String characteristicUUID) {
        // Null when the service is not bound.
        return mBluetoothLeService == null ? null : mBluetoothLeService.readCharacteristic(serviceUUID, characteristicUUID);
    }

    public void setCharacteristicNotification(String serviceUUID, String characteristicUUID, boolean enabled) {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.setCharacteristicNotification(serviceUUID, characteristicUUID, enabled);
        }
    }

    public void enableHighPriorityConnection(boolean isEnabled) {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.enableHighPriorityConnection(isEnabled);
        }
    }

    public void readRemoteRssi() {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.readRemoteRssi();
        }
    }

    /**
     * Error object for a controller's error code or a GATT status.
     */
    public JSONObject createErrorJSONObject(int errorCode) {
        // Codes 1123 to 1136 map to the listed constants. The hex GATT statuses become
        // ERR_CONN_FAILED with a detail constant, e.g. 0x85 gives GATT_ERROR. Any other code, such
        // as 1124 or 0x01, becomes ERR_BLE_REQUEST_FAILED.
        switch (errorCode) {
            case 1123:
                return BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_WRITE_BUSY, null);
            case 1125:
                return BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_BLE_MDID_ROLE_RSP_NO_SELF_DELETE, null);
            case 1126:
                return BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_BLE_MDID_ROLE_RSP_NO_OTHER_ADMIN, null);
            case 1127:
                return BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_BLE_MDID_ROLE_RSP_NOT_ADMIN, null);
            case 1128:
                return BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_BLE_MDID_ROLE_RSP_DUPLICATED, null);
            case 1130:
                return BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_BLE_MDID_ROLE_RSP_DELETED, null);
            case 1131:
                return BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_BLE_SERIAL_MDID_ROLE_RSP_INVALID, null);
            case 1133:
                return BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_OPERATION_NOT_PERMITTED, null);
            case 1134:
                return BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_INVALID_INPUT, null);
            case 1135:
                return BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_INVALID_DEVICE, null);
            case 1136:
                return BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_REQ_REJECTED, null);
            case 0x16:
                return BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_CONN_FAILED, BLEErrorConstants.GATT_CONN_TERMINATE_LOCAL_HOST);
            case 0x13:
                return BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_CONN_FAILED, BLEErrorConstants.GATT_CONN_TERMINATE_PEER_USER);
            case 0x08:
                return BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_CONN_FAILED, BLEErrorConstants.GATT_CONN_TIMEOUT);
            case 0x84:
                return BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_CONN_FAILED, BLEErrorConstants.GATT_BUSY);
            case 0x85:
                return BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_CONN_FAILED, BLEErrorConstants.GATT_ERROR);
            case 0x81:
                return BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_CONN_FAILED, BLEErrorConstants.GATT_INTERNAL_ERROR);
            case 0x82:
                return BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_CONN_FAILED, BLEErrorConstants.GATT_WRONG_STATE);
            default:
                return BLEErrorObject.createErrorObject(BLEErrorConstants.ERR_BLE_REQUEST_FAILED, null);
        }
    }

    /**
     * The handler of the profile, or of the default profile when none is named, else the default
     * handler.
     */
    private DeviceDataHandler handlerFor(String profile) {
        // Keys are not upper-cased here, so callers pass upper-case profiles. A profile with no
        // handler falls back to mDeviceDataHandler, which may itself be null.
        DeviceDataHandler handler = profileHandlers.get(profile != null ? profile : String.valueOf(profileID).toUpperCase());
        return handler != null ? handler : mDeviceDataHandler;
    }

    private BluetoothAdapter getBluetoothAdapter() {
        // Needs mContext, so initialize must have run.
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Logger.addRecordToLog(TAG + "onServiceConnected: " + componentName);
            BluetoothLeService bluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The service is initialised with the stored context before it is published, so
            // connect and the forwarding calls never reach an uninitialised service.
            bluetoothLeService.initialize(mContext);
            mBluetoothLeService = bluetoothLeService;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.addRecordToLog(TAG + "onServiceDisconnected: " + componentName);
            mBluetoothLeService = null;
        }
    };

    private static IntentFilter gattUpdateIntentFilter() {
        // Lists every action gattUpdateReceiver handles; an action missing here never reaches
        // onReceive.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothLeService.DESCRPTOR_WRITE_COMPLETE);
        intentFilter.addAction(BluetoothLeService.ACTION_NOTIFY_WRITE_ACK);
        intentFilter.addAction(BluetoothLeService.ACTION_NOTIFY_ERROR);
        intentFilter.addAction(BluetoothLeService.EXTRA_DATA);
        return intentFilter;
    }

    /**
     * Hands each broadcast of BluetoothLeService to the handler of the connected profile.
     */
    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String deviceName = connectedDeviceName;
            // Before any connect, connectedProfileID is null and handlerFor falls back to the
            // default profile, then to the default handler.
            DeviceDataHandler handler = handlerFor(connectedProfileID);
            Logger.addRecordToLog(TAG + "onReceive: action - " + action + " deviceName - " + deviceName);
            // With no handler at all, the broadcast is ignored.
            if (handler == null) {
                return;
            }
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                handler.ConnectionStatusChanged(deviceName, BLEConnectionState.CONNECTED, null);
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                // A STATE of 0, or no STATE extra, passes no error. Any other status goes through
                // createErrorJSONObject, e.g. 0x08 gives ERR_CONN_FAILED with GATT_CONN_TIMEOUT.
                int status = intent.getIntExtra("STATE", 0);
                handler.ConnectionStatusChanged(deviceName, BLEConnectionState.DISCONNECTED, status == 0 ? null : createErrorJSONObject(status));
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                // The payload arrives as a parcelable extra; a broadcast without it reaches no
                // handler.
                NotificationData notificationData = intent.getParcelableExtra("VERIFICATION_EXTRA_DATA");
                if (notificationData != null) {
                    handler.receivedNotificationData(notificationData);
                }
            } else if (BluetoothLeService.DESCRPTOR_WRITE_COMPLETE.equals(action)) {
                handler.onCompletedDescriptorWrite(deviceName, intent.getStringExtra("Descriptor_Characteristic"), intent.getIntExtra("STATE", 0), null);
            } else if (BluetoothLeService.ACTION_NOTIFY_WRITE_ACK.equals(action)) {
                handler.didWriteOnCharacteristics(intent.getStringExtra("CharacteristicUuid"), intent.getIntExtra("Status", 0));
            } else if (BluetoothLeService.ACTION_NOTIFY_ERROR.equals(action)) {
                String errorString = intent.getStringExtra("ErrorString");
                // Without an ErrorString the error is ERR_SERVICE_NOT_FOUND; otherwise the string
                // is taken as a constant's name through valueOf.
                handler.onErrorReceived(BLEErrorObject.createErrorObject(errorString == null
                        ? BLEErrorConstants.ERR_SERVICE_NOT_FOUND : BLEErrorConstants.valueOf(errorString), null));
            } else if (BluetoothLeService.EXTRA_DATA.equals(action)) {
                // The RSSI reads as 0 when the extra is missing.
                handler.receivedRSSIValue(deviceName, intent.getIntExtra("RSSI_VALUE", 0));
            }
        }
    };
}
