/*
 * Drives the BLE middleware library from start to finish under Robolectric, the way an app would.
 * Four simulated devices advertise, the library is initialised for their four types, and one
 * connection callback and one error callback per type print every event. The connection callbacks
 * also record each event in a shared states list. A scan runs for 600 ms of phone time and the
 * devices found are printed. The OpID tag is then connected and disconnected, and the SmartCAN
 * engine is connected, written to, asked for its serial number and closed. Each step that depends
 * on a connection waits through Await.until on the states list.
 */
package com.cat.example;

import android.app.Activity;

import com.cat.csmw_ble.communication.csmwBLEDeviceCommunication;
import com.cat.csmw_ble.data_model.AssetData;
import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.BLEEPACDeviceData;
import com.cat.csmw_ble.data_model.BLEOpIDDeviceData;
import com.cat.csmw_ble.data_model.BLESmartCanDeviceData;
import com.cat.csmw_ble.data_model.BLEWTIDDeviceData;
import com.cat.csmw_ble.data_model.CanWriteAckData;
import com.cat.csmw_ble.data_model.UserRoleIDData;
import com.cat.csmw_ble.data_model.configuration_model.BLEAssetSerialNoRequestParams;
import com.cat.csmw_ble.data_model.configuration_model.BLECanWriteDeviceData;
import com.cat.csmw_ble.data_model.configuration_model.RequestDataType;
import com.cat.csmw_ble.data_model.configuration_model.WriteDataType;
import com.cat.csmw_ble.public_api.BLEConnectionState;
import com.cat.csmw_ble.public_api.BLESupportedDevices;
import com.cat.csmw_ble.public_api.CanPropertyDataType;
import com.cat.csmw_ble.public_api.public_interface.BLEConnectionCallback;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import devices.OpIDTag;
import devices.Peripheral;

import static com.cat.csmw_ble.public_api.BLESupportedDevices.ECAP;
import static com.cat.csmw_ble.public_api.BLESupportedDevices.OpID;
import static com.cat.csmw_ble.public_api.BLESupportedDevices.SmartCAN;
import static com.cat.csmw_ble.public_api.BLESupportedDevices.WTID;

/**
 * The middleware library's start, as an app calls it: a phone with an ECAP and a WTID tag, an OpID
 * tag and the SmartCAN engine of PluginExample nearby; the library scans for all four, signs in
 * to the OpID tag and to the engine, and every result is printed as it comes.
 * Run it with: mvn -q test -Dtest=MiddlewareExample
 */
@RunWith(RobolectricTestRunner.class)
public class MiddlewareExample {

    /**
     * This one array goes to libInitialize, the callback loop, the scan, getDeviceList and the
     * stop, so a type added here is covered by every step.
     */
    private static final BLESupportedDevices[] TYPES = { ECAP, WTID, OpID, SmartCAN };
    /**
     * The same MDID and key arrays build the OpID tag and are later passed to connectDevice, so
     * the connection presents exactly what the tag was given.
     */
    private static final byte[] TAG_MDID = { 1, 2, 3, 4, 5, 6 };
    /**
     * Sixteen US-ASCII bytes, one per character of the string.
     */
    private static final byte[] TAG_KEY = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void run() throws Exception {
        // Must come first: it switches Bluetooth and both location providers on and binds
        // BluetoothLeService. BLEManager's scan refuses to start without Bluetooth and location.
        Activity activity = Phone.start();
        // All four devices advertise before the library starts, so the first scan can see each of
        // them.
        new Peripheral("ECAP-1", "00:00:00:00:00:01", "C359EBF0-3F3F-41E3-A739-EF94CCBB8924",
                new byte[] { 0x00, 0x0A, (byte) 0xF1, 0x23, 0x00, 0x0D }).startAdvertising();
        new Peripheral("WTID-1", "00:00:00:00:00:02", "C359FDF0-3F3F-41E3-A739-EF94CCBB8924",
                new byte[] { 0x10, 0x27, 0x39, 0x30, 0x00, (byte) 0x99 }).startAdvertising();
        new OpIDTag("OPID-1", "00:00:00:00:00:03", new byte[] { 0x05, 0x12, 0x34 }, TAG_MDID, TAG_KEY).startAdvertising();
        // The same engine PluginExample builds, already enrolled with PluginExample.MDID and KEY,
        // which the SmartCAN connectDevice below presents.
        PluginExample.engine().startAdvertising();

        csmwBLEDeviceCommunication library = new csmwBLEDeviceCommunication();
        // The result is printed, not checked, so the run continues whatever libInitialize returns.
        System.out.println("libInitialize: " + library.libInitialize("LIBRARY_SEED_PLACEHOLDER", TYPES, activity));
        // The callbacks add to this list from other threads, so it is synchronized. Each entry is
        // the name plus the state, e.g. "OPID-1 CONNECTED", the exact form the Await conditions
        // below look for.
        final List<String> states = Collections.synchronizedList(new ArrayList<String>());
        // Both callbacks are registered for every type before any scan or connect, so early state
        // changes and errors are printed too.
        for (final BLESupportedDevices type : TYPES) {
            library.registerConnectionCallback(type, new BLEConnectionCallback() {
                @Override
                public void OnConnectionStateChanged(String name, BLEConnectionState state, JSONObject data) {
                    System.out.println(type + " connection: " + name + " " + state + (data == null ? "" : " " + data));
                    states.add(name + " " + state);
                }

                @Override
                public void encryptionKeyCallback() {
                }
            });
            library.registerErrorCallback(type, error -> System.out.println(type + " error: " + error));
        }

        // The scan is stopped explicitly once Phone.run has let 600 ms pass with the main looper
        // turning.
        library.startMultipleDeviceUserScan(TYPES, 0);
        Phone.run(600);
        System.out.println("getDeviceList:");
        for (BLEDeviceData device : library.getDeviceList(TYPES)) {
            System.out.println("  " + describe(device));
        }
        library.stopMultipleDeviceUserScan("", TYPES);

        // The tag is named by its advertised name. BLEManager.connect only finds names whose
        // address it recorded during a scan, so the scan above has to have seen OPID-1.
        library.connectDevice(OpID, "OPID-1", TAG_MDID, TAG_KEY, 0);
        Await.until(() -> states.contains("OPID-1 CONNECTED"));
        System.out.println("getConnectedDeviceList(OpID): " + names(library.getConnectedDeviceList(OpID)));
        library.disconnectDevice(OpID, "OPID-1");
        Await.until(() -> states.contains("OPID-1 DISCONNECTED"));

        // Registered before connecting, so data arriving as soon as the engine connects is already
        // printed through describe.
        library.registerConnectedDeviceDataCallback(SmartCAN, data -> System.out.println("SmartCAN data: " + describe(data)), true);
        library.connectDevice(SmartCAN, PluginExample.ENGINE_NAME, PluginExample.MDID, PluginExample.KEY, 0);
        Await.until(() -> states.contains(PluginExample.ENGINE_NAME + " CONNECTED"));
        // Writes the single byte 0x64 to CAN property 110, typed as an SPN of size 1. An
        // acknowledgement that arrives is printed by describe as CanWriteAckData.
        library.writeDeviceData(SmartCAN, new BLECanWriteDeviceData() {
            public int getSourceComponent() { return 0; }
            public int getCanPropertyID() { return 110; }
            public byte[] getCanPropertyData() { return new byte[] { 0x64 }; }
            public CanPropertyDataType getCanPropertyDataType() { return CanPropertyDataType.SPN; }
            public int getCanPropertyDataSize() { return 1; }
            public WriteDataType getWriteDataType() { return WriteDataType.ECAN_DATA_WRITE; }
        });
        // The cast gives the lambda its target type: a BLEAssetSerialNoRequestParams whose one
        // method returns ASSET_SER_NO_REQ.
        library.requestDeviceData(SmartCAN, (BLEAssetSerialNoRequestParams) () -> RequestDataType.ASSET_SER_NO_REQ);
        // Gives the write and the request one second of phone time to be answered before the
        // connected list is read.
        Phone.run(1000);
        System.out.println("getConnectedDeviceList(SmartCAN): " + names(library.getConnectedDeviceList(SmartCAN)));
        // The method returns only after the engine's DISCONNECTED state has been recorded.
        library.closeAllConnections();
        Await.until(() -> states.contains(PluginExample.ENGINE_NAME + " DISCONNECTED"));
    }

    /** The device's type and name, and the fields its data class decodes. */
    private static String describe(BLEDeviceData data) {
        // Starts from the RSSI every device's data carries. The first matching class in the chain
        // replaces it with its decoded fields; any other class keeps only the RSSI.
        String fields = "RSSI " + data.getRssi();
        if (data instanceof BLEEPACDeviceData) {
            BLEEPACDeviceData ecap = (BLEEPACDeviceData) data;
            fields = "engine hours " + ecap.getEngineHours() + ", battery " + ecap.getBatteryVoltage() + " V, start cycles " + ecap.getEngineStartCycles();
        } else if (data instanceof BLEWTIDDeviceData) {
            BLEWTIDDeviceData wtid = (BLEWTIDDeviceData) data;
            fields = "hours " + wtid.getWTIDHours() + ", battery " + wtid.getBattery_value();
        } else if (data instanceof BLEOpIDDeviceData) {
            fields = "product key " + ((BLEOpIDDeviceData) data).getProductKey();
        } else if (data instanceof BLESmartCanDeviceData) {
            BLESmartCanDeviceData engine = (BLESmartCanDeviceData) data;
            fields = "engine hours " + engine.getSmartCanAdvertisementData().getEngineHours()
                    + ", faults " + engine.getSmartCanAdvertisementData().getFaultCount();
        } else if (data instanceof CanWriteAckData) {
            CanWriteAckData ack = (CanWriteAckData) data;
            fields = "CAN write of " + ack.getCanPropertyType() + " " + ack.getCanPropertyID() + ", ack " + ack.getWriteAck();
        } else if (data instanceof UserRoleIDData) {
            fields = "user role " + ((UserRoleIDData) data).getUserRole();
        } else if (data instanceof AssetData) {
            // The serial number bytes are read as US-ASCII text.
            fields = "serial number " + new String(((AssetData) data).getAssetSerialNo(), StandardCharsets.US_ASCII);
        }
        // The name is left out when getName is null, e.g. "AssetData: serial number …".
        return data.getClass().getSimpleName() + (data.getName() == null ? "" : " " + data.getName()) + ": " + fields;
    }

    /**
     * Keeps list order; a null name stays null and prints as "null".
     */
    private static List<String> names(List<BLEDeviceData> devices) {
        List<String> names = new ArrayList<>();
        for (BLEDeviceData device : devices) {
            names.add(device.getName());
        }
        return names;
    }
}
