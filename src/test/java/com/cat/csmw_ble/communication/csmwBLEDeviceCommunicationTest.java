/*
 * Exercises the library's public API the way an app calls it. Before each test, an ECAP, a WTID,
 * an OpID tag and a SmartCAN engine start advertising. Each test then initializes only the
 * profiles it needs and registers callbacks that record into shared synchronized lists, and every
 * connection is closed afterwards. The tests cover seed checking and location errors, single- and
 * multi-profile scans, scan state events, the polled device list, display names, OpID and SmartCAN
 * connections with their requests and acknowledgements, log file output, and callback
 * deregistration.
 */
package com.cat.csmw_ble.communication;

import android.app.Activity;

import com.cat.csmw_ble.data_model.AssetData;
import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.BLEEPACDeviceData;
import com.cat.csmw_ble.data_model.BLEOpIDDeviceData;
import com.cat.csmw_ble.data_model.BLESmartCanDeviceData;
import com.cat.csmw_ble.data_model.BLEWTIDDeviceData;
import com.cat.csmw_ble.data_model.CanWriteAckData;
import com.cat.csmw_ble.data_model.configuration_model.BLEAssetSerialNoRequestParams;
import com.cat.csmw_ble.data_model.configuration_model.BLECanWriteDeviceData;
import com.cat.csmw_ble.data_model.configuration_model.RequestDataType;
import com.cat.csmw_ble.data_model.configuration_model.WriteDataType;
import com.cat.csmw_ble.public_api.BLEConnectionState;
import com.cat.csmw_ble.public_api.BLESupportedDevices;
import com.cat.csmw_ble.public_api.CanPropertyDataType;
import com.cat.csmw_ble.public_api.public_interface.BLEConnectionCallback;
import com.cat.csmw_ble.public_api.public_interface.BLEErrorCallback;
import com.cat.csmw_ble.utility.OperationNotSupported;
import com.cat.example.Await;
import com.cat.example.Bytes;
import com.cat.example.Phone;
import com.cat.example.PluginExample;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import devices.OpIDTag;
import devices.Peripheral;
import devices.SmartCanEngine;

import static com.cat.csmw_ble.public_api.BLESupportedDevices.ECAP;
import static com.cat.csmw_ble.public_api.BLESupportedDevices.OpID;
import static com.cat.csmw_ble.public_api.BLESupportedDevices.SmartCAN;
import static com.cat.csmw_ble.public_api.BLESupportedDevices.WTID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The middleware's public calls as an app makes them, for each device type, on stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class csmwBLEDeviceCommunicationTest {

    private static final String SEED = "LIBRARY_SEED_PLACEHOLDER";
    /**
     * The user-scan test reads its result lists by position in this order: 0 ECAP, 1 OpID, 2
     * SmartCAN, 3 WTID.
     */
    private static final BLESupportedDevices[] ALL = { ECAP, OpID, SmartCAN, WTID };
    private static final byte[] MDID = { 1, 2, 3, 4, 5, 6 };
    /**
     * Naming US_ASCII makes the 16-byte key the same on every platform.
     */
    private static final byte[] KEY = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);

    private final csmwBLEDeviceCommunication library = new csmwBLEDeviceCommunication();
    private final List<String> states = Collections.synchronizedList(new ArrayList<>());
    private final List<JSONObject> errors = Collections.synchronizedList(new ArrayList<>());
    /**
     * The callback is kept in a field so that the exact same reference can be passed to
     * deregisterErrorCallback; a second errors::add expression would be a separate object.
     */
    private final BLEErrorCallback errorCallback = errors::add;
    private Activity activity;
    /**
     * The tag is kept so tests can poll isAuthenticated to see that the sign-in finished.
     */
    private OpIDTag tag;

    @Before
    public void startPhoneWithDevicesAround() {
        activity = Phone.start();
        // All four devices advertise before any test body runs. The ECAP and WTID bytes here are
        // the ones behind the hour values asserted in the user-scan test.
        new Peripheral("ECAP-1", "00:00:00:00:00:01", "C359EBF0-3F3F-41E3-A739-EF94CCBB8924", Bytes.of(0x00, 0x0A, 0xF1, 0x23, 0x00, 0x0D)).startAdvertising();
        new Peripheral("WTID-1", "00:00:00:00:00:02", "C359FDF0-3F3F-41E3-A739-EF94CCBB8924", Bytes.of(0x10, 0x27, 0x39, 0x30, 0x00, 0x99)).startAdvertising();
        tag = new OpIDTag("OPID-1", "00:00:00:00:00:03", Bytes.of(0x05, 0x12, 0x34), MDID, KEY);
        tag.startAdvertising();
        // This is the SmartCAN engine that connectToEngine later reaches, using the engine's own
        // name, MDID and key.
        PluginExample.engine().startAdvertising();
    }

    @After
    public void endConnections() {
        // Closing every link after each test stops a connection from carrying into the next one,
        // whose state counts assume a fresh start.
        library.closeAllConnections();
        Phone.run(20);
    }

    /**
     * The error and state lists are shared across profiles, so a test that counts states sees the
     * events of every profile it initialized.
     */
    private void initialize(BLESupportedDevices... devices) throws Exception {
        assertNull(library.libInitialize(SEED, devices, activity));
        for (BLESupportedDevices device : devices) {
            library.registerErrorCallback(device, errorCallback);
            library.registerConnectionCallback(device, new BLEConnectionCallback() {
                @Override
                public void OnConnectionStateChanged(String name, BLEConnectionState state, JSONObject data) {
                    states.add(name + " " + state);
                }

                @Override
                public void encryptionKeyCallback() {
                }
            });
        }
        Phone.run(20);
    }

    /**
     * This must be called before the scan starts so the list catches the first reports.
     * Registering a data callback also means reports no longer collect for getDeviceList.
     */
    private List<BLEDeviceData> dataOf(BLESupportedDevices device) {
        List<BLEDeviceData> received = Collections.synchronizedList(new ArrayList<>());
        library.registerDataCallback(device, received::add, false);
        return received;
    }

    /**
     * The lock keeps size and get consistent while callbacks add. An empty list throws, so callers
     * wait until the list is non-empty before calling this.
     */
    private static <T> T last(List<T> list) {
        synchronized (list) {
            return list.get(list.size() - 1);
        }
    }

    @Test
    public void libInitializeTakesOnlyTheLibrarySeedAndReportsLocationOff() throws Exception {
        // A wrong seed is refused with an exception, not an error object.
        assertThrows(IllegalAccessException.class, () -> library.libInitialize("OTHER", ALL, activity));
        // With location off, the seed is accepted, but libInitialize returns an error object
        // instead of null.
        Phone.setLocation(false, false);
        JSONObject error = library.libInitialize(SEED, ALL, activity);
        assertEquals("ERR_INIT_FAILED_DEVICE", error.getString("error_constant"));
        assertEquals("LOCATION_DISABLED", error.getJSONObject("detailed_error").getString("det_err_const"));
    }

    @Test
    public void userScanDeliversEachTypesDecodedAdvertisement() throws Exception {
        initialize(ALL);
        // Positions in received follow the order of ALL, which the assertions below rely on.
        List<List<BLEDeviceData>> received = new ArrayList<>();
        for (BLESupportedDevices device : ALL) {
            received.add(dataOf(device));
            // Each data callback is registered before its own scan starts.
            library.startUserScan(device, 0);
        }
        Await.until(() -> received.stream().allMatch(list -> !list.isEmpty()));
        assertEquals(3600, ((BLEEPACDeviceData) last(received.get(0))).getEngineHours());
        // The tag's advertised bytes 0x05, 0x12, 0x34 give the product key from bytes 1 and 2, low
        // byte first: 0x34 << 8 | 0x12 = 0x3412.
        assertEquals(0x3412, ((BLEOpIDDeviceData) last(received.get(1))).getProductKey());
        assertEquals(1234.0, ((BLESmartCanDeviceData) last(received.get(2))).getSmartCanAdvertisementData().getEngineHours(), 0);
        // WTID bytes 0x39, 0x30, 0x00, read low byte first, give 0x003039 = 12345. A delta of 0
        // requires an exact match.
        assertEquals(12345.0, ((BLEWTIDDeviceData) last(received.get(3))).getWTIDHours(), 0);
        assertEquals("WTID-1", last(received.get(3)).getName());
    }

    @Test
    public void multipleDeviceScanFeedsEachTypesHandlerUntilStopped() throws Exception {
        initialize(ECAP, WTID);
        List<BLEDeviceData> ecap = dataOf(ECAP);
        List<BLEDeviceData> wtid = dataOf(WTID);
        // A single multi-device scan must route each advertisement to the data handler of its own
        // type.
        library.startMultipleDeviceUserScan(new BLESupportedDevices[] { ECAP, WTID }, 0);
        Await.until(() -> !ecap.isEmpty() && !wtid.isEmpty());
        assertTrue(last(ecap) instanceof BLEEPACDeviceData);
        assertTrue(last(wtid) instanceof BLEWTIDDeviceData);

        // After stopping both, WTID is scanned alone to show that a single-profile scan still
        // works after a multi-device stop.
        library.stopMultipleDeviceUserScan("", new BLESupportedDevices[] { ECAP, WTID });
        // The phone runs before the list is cleared so that reports already under way land first
        // and are not counted as leaks afterwards.
        Phone.run(100);
        wtid.clear();
        library.startUserScan(WTID, 0);
        Await.until(() -> !wtid.isEmpty());
        library.stopUserScan("", WTID);
        Phone.run(100);
        ecap.clear();
        wtid.clear();
        // 600 with no reports from either profile shows that nothing is still scanning after both
        // stops.
        Phone.run(600);
        assertTrue(ecap.isEmpty() && wtid.isEmpty());
    }

    @Test
    public void scanStateCallbackSeesTheScanStartAndEndAfterItsDuration() throws Exception {
        initialize(ECAP);
        List<String> scanStates = Collections.synchronizedList(new ArrayList<>());
        library.registerScanStateCallback(ECAP, scanStates::add);
        // A duration of 1 ends the scan by itself. SCAN_STARTED is already recorded when
        // startUserScan returns, as the next line asserts.
        library.startUserScan(ECAP, 1);
        assertEquals(Collections.singletonList("SCAN_STARTED"), scanStates);
        Phone.run(1100);
        // SCAN_STOPPED appears within 1100 of run time, so a duration of 1 means about one second.
        assertEquals(List.of("SCAN_STARTED", "SCAN_STOPPED"), scanStates);
    }

    /**
     * With no data callback registered, reports collect for getDeviceList, and each call drains
     * them.
     */
    @Test
    public void deviceListHoldsWhatWasSeenSinceTheLastCallWhenNoDataCallbackIsRegistered() throws Exception {
        initialize(ECAP, OpID);
        library.startUserScan(ECAP, 0);
        library.startUserScan(OpID, 0);
        // Over 600 of repeated advertising, each device still appears only once in the list,
        // because the names must equal exactly two entries.
        Phone.run(600);
        List<String> names = new ArrayList<>();
        for (BLEDeviceData data : library.getDeviceList(new BLESupportedDevices[] { ECAP, OpID })) {
            names.add(data.getName());
        }
        assertEquals(List.of("ECAP-1", "OPID-1"), names);
        // The second call right after the first finds nothing, because the first call emptied the
        // list.
        assertTrue(library.getDeviceList(new BLESupportedDevices[] { ECAP, OpID }).isEmpty());
    }

    @Test
    public void displayNameReachesTheDataOfTheNextAdvertisement() throws Exception {
        initialize(ECAP);
        List<BLEDeviceData> ecap = dataOf(ECAP);
        library.startUserScan(ECAP, 0);
        Await.until(() -> !ecap.isEmpty());
        // The display name stays null until setDisplayName is called.
        assertNull(ecap.get(0).getDisplayName());
        library.setDisplayName(ECAP, "ECAP-1", "Pump 3");
        // The name appears only on reports built after the call, so the test waits for a new
        // advertisement instead of rereading an old object.
        Await.until(() -> "Pump 3".equals(last(ecap).getDisplayName()));
        assertEquals("Pump 3", last(ecap).getDisplayName());
    }

    @Test
    public void opIdConnectionSignsInWithTheTagAndListsItUntilDisconnected() throws Exception {
        initialize(ALL);
        library.startUserScan(OpID, 0);
        Phone.run(300);
        // connectDevice returns null when it accepts the request; the outcome arrives through the
        // callbacks.
        assertNull(library.connectDevice(OpID, "OPID-1", MDID, KEY, 0));
        // The tag counts as authenticated only after the sign-in with MDID and KEY completes.
        Await.until(() -> tag.isAuthenticated());
        assertTrue(tag.isAuthenticated());
        // All four profiles have connection callbacks, yet only the OpID connect is reported.
        assertEquals(List.of("OPID-1 CONNECTED"), states);
        assertEquals("OPID-1", library.getConnectedDeviceList(OpID).get(0).getName());

        library.disconnectDevice(OpID, "OPID-1");
        Await.until(() -> states.size() == 2);
        assertEquals("OPID-1 DISCONNECTED", states.get(1));
        assertTrue(library.getConnectedDeviceList(OpID).isEmpty());

        // A null key is reported through the error callback as ERR_INVALID_INPUT, not returned or
        // thrown.
        library.connectDevice(OpID, "OPID-1", MDID, null, 0);
        Await.until(() -> !errors.isEmpty());
        assertEquals("ERR_INVALID_INPUT", errors.get(0).getString("error_constant"));
        // Connecting is unsupported for ECAP and WTID and throws UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> library.connectDevice(ECAP, "ECAP-1", MDID, KEY, 0));
        assertThrows(UnsupportedOperationException.class, () -> library.connectDevice(WTID, "WTID-1", MDID, KEY, 0));
        // Requesting or writing data on a profile that lacks the operation throws
        // OperationNotSupported. Each lambda implements an interface whose only method returns the
        // request or write type.
        assertThrows(OperationNotSupported.class, () -> library.requestDeviceData(ECAP, (BLEAssetSerialNoRequestParams) () -> RequestDataType.ASSET_SER_NO_REQ));
        assertThrows(OperationNotSupported.class, () -> library.writeDeviceData(WTID, () -> WriteDataType.ECAN_DATA_WRITE));
    }

    /**
     * Leaves one SmartCAN connection open for the caller and returns the list of reports from the
     * connected device.
     */
    private List<BLEDeviceData> connectToEngine() throws Exception {
        initialize(SmartCAN);
        List<BLEDeviceData> connected = Collections.synchronizedList(new ArrayList<>());
        // The callback is registered before connecting so that no report from the link is missed.
        library.registerConnectedDeviceDataCallback(SmartCAN, connected::add, true);
        // The scan comes first because the engine must have been seen before it can be connected
        // by name.
        library.startUserScan(SmartCAN, 0);
        Phone.run(300);
        library.connectDevice(SmartCAN, PluginExample.ENGINE_NAME, PluginExample.MDID, PluginExample.KEY, 0);
        // The wait ends as soon as CONNECTED is recorded, so states.size() is 1 when this returns;
        // the close test relies on this when it waits for size 2.
        Await.until(() -> states.contains(PluginExample.ENGINE_NAME + " CONNECTED"));
        return connected;
    }

    /**
     * The match is by exact class, not instanceof. With BLEDeviceData.class it returns only plain
     * BLEDeviceData objects, such as the RSSI report, and skips the CanWriteAckData and AssetData
     * reports, which are also in the list.
     */
    private static <T> T firstOf(List<BLEDeviceData> list, Class<T> type) {
        synchronized (list) {
            for (BLEDeviceData data : list) {
                if (data.getClass() == type) {
                    return type.cast(data);
                }
            }
        }
        // Returning null instead of throwing lets Await poll this until a report of that class
        // arrives.
        return null;
    }

    @Test
    public void smartCanWriteAndSerialNumberRequestAreAnsweredAndRssiIsReported() throws Exception {
        List<BLEDeviceData> connected = connectToEngine();
        // The write sends one byte, 0x64, to CAN property 110 as an SPN of size 1 from source
        // component 0.
        library.writeDeviceData(SmartCAN, new BLECanWriteDeviceData() {
            public int getSourceComponent() { return 0; }
            public int getCanPropertyID() { return 110; }
            public byte[] getCanPropertyData() { return new byte[] { 0x64 }; }
            public CanPropertyDataType getCanPropertyDataType() { return CanPropertyDataType.SPN; }
            public int getCanPropertyDataSize() { return 1; }
            public WriteDataType getWriteDataType() { return WriteDataType.ECAN_DATA_WRITE; }
        });
        library.requestDeviceData(SmartCAN, (BLEAssetSerialNoRequestParams) () -> RequestDataType.ASSET_SER_NO_REQ);
        // Three distinct report types must arrive: the write acknowledgement, the asset serial
        // number, and a plain report carrying RSSI.
        Await.until(() -> firstOf(connected, CanWriteAckData.class) != null && firstOf(connected, AssetData.class) != null
                && firstOf(connected, BLEDeviceData.class) != null);
        CanWriteAckData ack = firstOf(connected, CanWriteAckData.class);
        assertEquals(110, ack.getCanPropertyID());
        // The acknowledgement echoes property 110 and a write result of 1.
        assertEquals(1, ack.getWriteAck());
        // The serial number is compared as raw ASCII bytes, not as a string.
        assertArrayEquals("SN000001".getBytes(StandardCharsets.US_ASCII), firstOf(connected, AssetData.class).getAssetSerialNo());
        BLEDeviceData rssi = firstOf(connected, BLEDeviceData.class);
        assertEquals(PluginExample.ENGINE_NAME, rssi.getName());
        // The plain report names the connected engine and carries its RSSI, -50.
        assertEquals(-50, rssi.getRssi());
    }

    /**
     * The close must produce a second state event, after the CONNECTED left by connectToEngine.
     */
    @Test
    public void closeAllConnectionsEndsTheLinkAndRequestsAreThenRefused() throws Exception {
        connectToEngine();
        assertEquals(PluginExample.ENGINE_NAME, library.getConnectedDeviceList(SmartCAN).get(0).getName());
        // closeAllConnections reports the disconnection through the connection callback and
        // removes the device from the connected list.
        library.closeAllConnections();
        Await.until(() -> states.size() == 2);
        assertEquals(PluginExample.ENGINE_NAME + " DISCONNECTED", states.get(1));
        assertTrue(library.getConnectedDeviceList(SmartCAN).isEmpty());
        // With no connection, the request is refused through the error callback with
        // ERR_OPERATION_NOT_PERMITTED, not by an exception.
        library.requestDeviceData(SmartCAN, (BLEAssetSerialNoRequestParams) () -> RequestDataType.ASSET_SER_NO_REQ);
        Await.until(() -> !errors.isEmpty());
        assertEquals("ERR_OPERATION_NOT_PERMITTED", errors.get(0).getString("error_constant"));
    }

    /**
     * Logging goes to a fixed file, and it is checked by comparing contents and length before and
     * after logging is turned off.
     */
    @Test
    public void logsAreWrittenToTheLogFileOnlyWhileEnabled() throws Exception {
        // The test code hardcodes this path, and the sdcard directory is two levels up from the
        // file.
        File log = new File("/sdcard/CS_Middleware/CS_Middleware_Logs.txt");
        File sdcard = log.getParentFile().getParentFile();
        // The test records whether the sdcard directory existed so that cleanup removes only what
        // the test created.
        boolean existed = sdcard.exists();
        try {
            library.enableLogs(true);
            assertEquals("1.16.3", library.getMiddlewareVersion());
            String written = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            assertTrue(written.contains("getMiddlewareVersion:  VERSION_NUMBER - 1.16.3"));
            library.enableLogs(false);
            // The length is taken after logging is disabled; a later call must leave it unchanged,
            // which shows that nothing more was written.
            long length = log.length();
            library.getMiddlewareVersion();
            assertEquals(length, log.length());
        } finally {
            // Logging is disabled again in finally so that a failed assertion does not leave it on
            // for later tests.
            library.enableLogs(false);
            // File.delete fails on a non-empty directory, so the two directory deletions remove
            // only directories that this test's file left empty.
            if (!existed) {
                log.delete();
                log.getParentFile().delete();
                sdcard.delete();
            }
        }
    }

    /**
     * After deregistration, the removed callbacks must stay silent while a scan, a failed connect
     * and a successful connect all take place.
     */
    @Test
    public void deregisteredCallbacksAreNoLongerCalled() throws Exception {
        initialize(OpID);
        List<BLEDeviceData> data = dataOf(OpID);
        // Data and connection callbacks are removed by profile alone, but the error callback is
        // removed by its reference, which is why errorCallback is a field.
        library.deregisterDataCallback(OpID);
        library.deregisterConnectionCallback(OpID);
        library.deregisterErrorCallback(OpID, errorCallback);
        JSONObject[] lastError = new JSONObject[1];
        // A new error callback registered after the removal must still receive errors.
        library.registerErrorCallback(OpID, error -> lastError[0] = error);
        library.startUserScan(OpID, 0);
        Phone.run(300);
        // The unknown name comes first, so its error reaches only the new callback, and the OPID-1
        // connect then follows.
        library.connectDevice(OpID, "NOBODY", MDID, KEY, 0);
        library.connectDevice(OpID, "OPID-1", MDID, KEY, 0);
        Await.until(() -> tag.isAuthenticated());
        // The extra run after authentication gives late callbacks time to arrive, so empty lists
        // really mean silence.
        Phone.run(200);
        assertTrue(data.isEmpty());
        assertTrue(states.isEmpty());
        assertTrue(errors.isEmpty());
        assertEquals("ERR_DEVICE_NOT_FOUND", lastError[0].getString("error_constant"));
    }
}
