/*
 * Tests the BLE manager through the public library object. Before each test the library is
 * initialized for three profiles. Every profile's errors go into one synchronized list, and OpID
 * connection changes go into two parallel lists. Each test then starts advertising peripherals or
 * changes phone settings, and checks what reaches those lists. The tests cover scan filtering by
 * profile, an OpID connect followed by a dropped link, errors from Bluetooth or location being off
 * or from an unknown name, and the table that maps numeric codes to error objects.
 */
package com.cat.csmw_ble.ble_abstraction;

import android.app.Activity;

import com.cat.csmw_ble.communication.csmwBLEDeviceCommunication;
import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.BLEEPACDeviceData;
import com.cat.csmw_ble.public_api.BLEConnectionState;
import com.cat.csmw_ble.public_api.BLESupportedDevices;
import com.cat.csmw_ble.public_api.public_interface.BLEConnectionCallback;
import com.cat.example.Await;
import com.cat.example.Phone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import devices.OpIDTag;
import devices.Peripheral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BLEManagerTest {

    /**
     * libInitialize must accept this exact seed; the other suite shows that any other seed throws.
     */
    static final String SEED = "LIBRARY_SEED_PLACEHOLDER";
    private static final byte[] MDID = { 1, 2, 3, 4, 5, 6 };
    /**
     * getBytes() with no charset uses the platform default, which gives these 16 ASCII characters
     * as 16 bytes.
     */
    private static final byte[] KEY = "0123456789ABCDEF".getBytes();

    private final csmwBLEDeviceCommunication library = new csmwBLEDeviceCommunication();
    /**
     * The lists are synchronized because callbacks add to them while the test thread polls and
     * reads them. Code that iterates over a list must hold its lock, as the scan test does.
     */
    private final List<JSONObject> errors = Collections.synchronizedList(new ArrayList<>());
    private final List<String> states = Collections.synchronizedList(new ArrayList<>());
    private final List<JSONObject> stateData = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startLibrary() throws Exception {
        Activity activity = Phone.start();
        BLESupportedDevices[] devices = { BLESupportedDevices.ECAP, BLESupportedDevices.WTID, BLESupportedDevices.OpID };
        // A null result means initialization succeeded, and an error object means it failed, so a
        // bad setup stops every test here.
        assertNull(library.libInitialize(SEED, devices, activity));
        for (BLESupportedDevices device : devices) {
            // All three profiles report into the same list, so the errors test reads them in the
            // order they were raised, whatever their profile.
            library.registerErrorCallback(device, errors::add);
        }
        // Only OpID gets a connection callback, so states never holds ECAP or WTID entries.
        library.registerConnectionCallback(BLESupportedDevices.OpID, new BLEConnectionCallback() {
            @Override
            public void OnConnectionStateChanged(String name, BLEConnectionState state, JSONObject data) {
                // states and stateData are appended together, so index i of one matches index i of
                // the other; the connection test reads stateData.get(1) for the second state.
                states.add(name + " " + state);
                stateData.add(data);
            }

            @Override
            public void encryptionKeyCallback() {
            }
        });
        // The phone runs for 20 after the callbacks are registered, before any test step begins.
        Phone.run(20);
    }

    @Test
    public void scanDeliversOnlyAdvertisementsOfTheScannedProfile() {
        List<BLEDeviceData> received = Collections.synchronizedList(new ArrayList<>());
        library.registerDataCallback(BLESupportedDevices.ECAP, received::add, false);
        // The WTID device advertises under a different service UUID, so if it appeared in an ECAP
        // scan the name assertion below would fail.
        new Peripheral("WTID-7", "00:00:00:00:00:07", "C359FDF0-3F3F-41E3-A739-EF94CCBB8924", new byte[6]).startAdvertising();
        new Peripheral("ECAP-1", "00:00:00:00:00:01", "C359EBF0-3F3F-41E3-A739-EF94CCBB8924", new byte[] { 0, 10, 0, 0, 0, 0 }).startAdvertising();
        library.startUserScan(BLESupportedDevices.ECAP, 0);
        // The test waits for three reports, not one, to show that repeated advertisements keep
        // arriving and that each one is still ECAP.
        Await.until(() -> received.size() >= 3);
        // The callback may still be adding while the loop runs, so the list's lock is held for the
        // whole iteration.
        synchronized (received) {
            assertTrue(received.size() >= 3);
            for (BLEDeviceData data : received) {
                assertEquals("ECAP-1", data.getName());
                // The cast succeeds only if the ECAP handler built a BLEEPACDeviceData. 3600 is
                // the hours value decoded from the manufacturer bytes { 0, 10, 0, 0, 0, 0 }.
                assertEquals(3600, ((BLEEPACDeviceData) data).getEngineHours());
            }
        }
    }

    @Test
    public void opIdConnectionReportsConnectedThenDisconnectedWithTheGattStatus() throws Exception {
        // The tag is built with the same MDID and KEY that connectDevice passes below.
        OpIDTag tag = new OpIDTag("OPID-1", "00:00:00:00:00:11", new byte[] { 1, 0, 1 }, MDID, KEY);
        tag.startAdvertising();
        library.startUserScan(BLESupportedDevices.OpID, 0);
        // The scan runs before the connect because connectDevice finds devices by name, and a name
        // that was never seen gives ERR_DEVICE_NOT_FOUND, as the errors test shows.
        Phone.run(300);
        assertNull(library.connectDevice(BLESupportedDevices.OpID, "OPID-1", MDID, KEY, 0));
        Await.until(() -> states.contains("OPID-1 CONNECTED"));
        // Comparing the whole list, not just checking that it contains CONNECTED, rejects a
        // duplicate or extra state report.
        assertEquals(Collections.singletonList("OPID-1 CONNECTED"), states);
        // A successful connection reports null data, and only a failure carries an error object.
        assertNull(stateData.get(0));
        // A write to a characteristic the tag does not have is dropped.
        BLEManager.getInstance().writeData("C359FBF0-3F3F-41E3-A739-EF94CCBB8924", "C359FBF9-3F3F-41E3-A739-EF94CCBB8924", MDID);

        // Status 0x08 is the value the error table maps to GATT_CONN_TIMEOUT, so the disconnection
        // must carry that detail under ERR_CONN_FAILED.
        tag.dropConnection(0x08);
        Await.until(() -> states.size() == 2);
        assertEquals("OPID-1 DISCONNECTED", states.get(1));
        assertEquals("ERR_CONN_FAILED", stateData.get(1).getString("error_constant"));
        assertEquals("GATT_CONN_TIMEOUT", stateData.get(1).getJSONObject("detailed_error").getString("det_err_const"));
    }

    @Test
    public void scanWithBluetoothOrLocationOffAndConnectToAnUnknownNameReportErrors() throws Exception {
        // Each setting is turned off only around the one call that should fail and is turned back
        // on before the next, so each call raises exactly one distinct error.
        Phone.setBluetooth(false);
        library.startUserScan(BLESupportedDevices.ECAP, 0);
        Phone.setBluetooth(true);
        Phone.setLocation(false, false);
        library.startUserScan(BLESupportedDevices.WTID, 0);
        Phone.setLocation(true, false);
        library.connectDevice(BLESupportedDevices.OpID, "NOBODY", MDID, KEY, 0);
        // The three errors arrive in the order of the calls: Bluetooth, then location, then the
        // unknown name.
        Await.until(() -> errors.size() == 3);
        assertEquals("BLUETOOTH_DISABLED", errors.get(0).getJSONObject("detailed_error").getString("det_err_const"));
        assertEquals("LOCATION_DISABLED", errors.get(1).getJSONObject("detailed_error").getString("det_err_const"));
        assertEquals("ERR_DEVICE_NOT_FOUND", errors.get(2).getString("error_constant"));
        // An unknown name produces an error but never a connected state.
        assertFalse(states.contains("NOBODY CONNECTED"));
    }

    @Test
    public void errorCodesMapToTheirErrorObjects() throws Exception {
        // Each row gives an input code, the expected error_constant and the expected
        // det_err_const. An empty string means the detailed_error object is present but its
        // constant is empty. Codes 1123 to 1136 map to their own constants, GATT statuses map to
        // ERR_CONN_FAILED with a detail, and 0x99 gives ERR_BLE_REQUEST_FAILED.
        Object[][] table = {
                { 1123, "ERR_WRITE_BUSY", "" }, { 1125, "ERR_BLE_MDID_ROLE_RSP_NO_SELF_DELETE", "" },
                { 1126, "ERR_BLE_MDID_ROLE_RSP_NO_OTHER_ADMIN", "" }, { 1127, "ERR_BLE_MDID_ROLE_RSP_NOT_ADMIN", "" },
                { 1128, "ERR_BLE_MDID_ROLE_RSP_DUPLICATED", "" }, { 1130, "ERR_BLE_MDID_ROLE_RSP_DELETED", "" },
                { 1131, "ERR_BLE_SERIAL_MDID_ROLE_RSP_INVALID", "" }, { 1133, "ERR_OPERATION_NOT_PERMITTED", "" },
                { 1134, "ERR_INVALID_INPUT", "" }, { 1135, "ERR_INVALID_DEVICE", "" }, { 1136, "ERR_REQ_REJECTED", "" },
                { 0x16, "ERR_CONN_FAILED", "GATT_CONN_TERMINATE_LOCAL_HOST" }, { 0x13, "ERR_CONN_FAILED", "GATT_CONN_TERMINATE_PEER_USER" },
                { 0x08, "ERR_CONN_FAILED", "GATT_CONN_TIMEOUT" }, { 0x84, "ERR_CONN_FAILED", "GATT_BUSY" },
                { 0x85, "ERR_CONN_FAILED", "GATT_ERROR" }, { 0x81, "ERR_CONN_FAILED", "GATT_INTERNAL_ERROR" },
                { 0x82, "ERR_CONN_FAILED", "GATT_WRONG_STATE" }, { 0x99, "ERR_BLE_REQUEST_FAILED", "" },
        };
        for (Object[] row : table) {
            // getJSONObject throws if detailed_error is absent, so every code, even one with no
            // GATT detail, must produce that object.
            JSONObject error = BLEManager.getInstance().createErrorJSONObject((Integer) row[0]);
            assertEquals(row[1], error.getString("error_constant"));
            assertEquals(row[2], error.getJSONObject("detailed_error").getString("det_err_const"));
        }
    }
}
