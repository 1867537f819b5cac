/*
 * Exercises the MyPowerSystems plug-in actions end to end. Calls go from a CordovaHost page
 * through the plug-in and the phone's Bluetooth to a SmartCanEngine, and replies come back as
 * messages on pages. Setup resets the plug-in's library object and the CanRequestController state.
 * It then registers connection, error and data callbacks, whose pages collect every later message.
 * Most tests run libInitialize until it answers, then startScan, connect and wait for user-role
 * data, then request data; each test ends by closing all connections.
 */
package com.cat.mypowersystems;

import android.app.Activity;
import android.os.Looper;

import com.cat.csmw_ble.communication.csmwBLEDeviceCommunication;
import com.cat.example.Await;
import com.cat.example.CordovaHost;
import com.cat.example.Phone;
import com.cat.example.PluginExample;
import com.cat.mypowersystems.controller.CanRequestController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import devices.SmartCanEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each plug-in action as an app's page calls it, through Cordova's part and the phone's, on the
 * SmartCAN engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MyPowerSystemsTest {

    private static final String ENGINE = PluginExample.ENGINE_NAME;
    /**
     * The MDID and key are 12 and 32 hex digits (6 and 16 bytes); connectNormal signs in with
     * them, while a different key ends disconnected.
     */
    private static final String MDID = "0A0B0C0D0E0F";
    private static final String KEY = "000102030405060708090A0B0C0D0E0F";

    private SmartCanEngine engine;
    private CordovaHost host;
    /**
     * Registered in setup, these pages keep collecting every message their callbacks get, so tests
     * count and filter them later.
     */
    private CordovaHost.Page connection;
    private CordovaHost.Page errors;
    private CordovaHost.Page data;

    @Before
    public void startApp() {
        // A new app process: the plug-in's library instance and request controller start afresh.
        PluginClass.icsmwBLEDeviceCommunication = new csmwBLEDeviceCommunication();
        // Each reset targets request state a previous test may have left mid-cycle: a running
        // timer, a held lock, a queued request, and the abort and summary flags.
        CanRequestController requests = CanRequestController.getInstance();
        requests.clearRequestTimer();
        requests.releaseLock();
        requests.setPendindRequest(null);
        requests.setAbortPropertyRequest(false);
        requests.setDiagnosticSummaryRequested(false);

        Activity activity = Phone.start();
        engine = PluginExample.engine();
        // Scans can list the engine only after it has started advertising.
        engine.startAdvertising();
        host = new CordovaHost(activity, System.out);
        connection = exec("registerConnectionCallback", "[]");
        errors = exec("registerErrorCallback", "[]");
        data = exec("registerConnectedDeviceDataCallback", "[]");
    }

    @After
    public void endConnection() {
        // The short run after closing lets the disconnect work finish before the next test's
        // setup.
        PluginClass.icsmwBLEDeviceCommunication.closeAllConnections();
        Phone.run(20);
    }

    private CordovaHost.Page exec(String action, String args) {
        CordovaHost.Page page = host.exec("MyPowerSystems", action, args);
        // Twenty milliseconds of phone time let an action's immediate replies reach the page
        // before the caller looks at it.
        Phone.run(20);
        return page;
    }

    /**
     * Parses every message as a JSON object; a message that is not JSON throws and fails the test.
     */
    private static List<JSONObject> json(CordovaHost.Page page) throws Exception {
        List<JSONObject> objects = new ArrayList<>();
        for (String message : page.messages()) {
            objects.add(new JSONObject(message));
        }
        return objects;
    }

    /**
     * optString returns an empty string when dataType is missing, so such messages are dropped,
     * not matched.
     */
    private static List<JSONObject> ofType(CordovaHost.Page page, String dataType) throws Exception {
        List<JSONObject> objects = new ArrayList<>();
        for (JSONObject object : json(page)) {
            if (dataType.equals(object.optString("dataType"))) {
                objects.add(object);
            }
        }
        return objects;
    }

    /**
     * Wraps checked exceptions, so the count can be used inside the BooleanSupplier lambdas given
     * to Await.until.
     */
    private static int count(CordovaHost.Page page, String dataType) {
        try {
            return ofType(page, dataType).size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void scan(String mode) {
        // Repeats libInitialize until one call's page holds its answer, then scans for 600 ms so
        // the engine's advertisements are seen.
        Await.until(() -> exec("libInitialize", "[\"LIBRARY_SEED_PLACEHOLDER\"]").messages().size() == 1);
        exec("startScan", "[\"0\", \"SMARTCAN\", \"" + mode + "\"]");
        Phone.run(600);
    }

    private void connect(String mdid, String key) {
        exec("connect", "[\"SMARTCAN\", \"" + ENGINE + "\", \"" + mdid + "\", \"" + key + "\", \"1\", \"NORMAL\"]");
    }

    private void connectNormal() throws Exception {
        scan("NORMAL");
        connect(MDID, KEY);
        // Signing in has finished when the user-role data arrives, and the first connection
        // message must then be CONNECTED.
        Await.until(() -> count(data, "CONNECTEDENGINEUSERROLEDATA") == 1);
        assertEquals("CONNECTED", json(connection).get(0).getString("state"));
    }

    /**
     * Builds one configure entry; only code, SPN, PID, SPN scale and offset, and range vary, and
     * the other fields are fixed.
     */
    private static String property(String code, int spn, int pid, double scale, double offset, double min, double max) {
        return "{\"paramId\": \"" + code + "\", \"pgnValue\": 0, \"spnValue\": " + spn + ", \"pidValue\": " + pid + ", \"minRange\": " + min
                + ", \"maxRange\": " + max + ", \"spnScalingFactor\": " + scale + ", \"pidScalingFactor\": 1, \"spnOffsetValue\": " + offset
                + ", \"pidOffsetValue\": 0, \"spnByteLength\": 1, \"pidByteLength\": 1, \"spnStartBit\": 0, \"spnStartByte\": 0,"
                + " \"spnResponseLength\": 2, \"pidResponseLength\": 1, \"sourceComponent\": 0}";
    }

    private void configure() {
        // Sets the engine's raw answers: SPN 100 gives 251 and PID 84 gives 40, which the
        // properties below scale.
        engine.setSpnValue(100, new byte[] { (byte) 251 });
        engine.setPidValue(84, new byte[] { 40 });
        exec("configure", "[\"SMARTCAN\", [" + property("COOLANT_TEMP", 110, 0, 1, -40, -40, 210) + ", "
                + property("ENGINE_SPEED", 190, 0, 0.125, 0, 0, 8031.875) + ", " + property("OIL_PRESSURE", 100, 0, 4, 0, 0, 1000) + ", "
                + property("VEHICLE_SPEED", 0, 84, 1, 0, 0, 250) + "]]");
    }

    private CordovaHost.Page request(String type, int count, String codes) {
        // Arguments are device type, engine name, request type, a count, and a JSON array of codes
        // or request objects.
        return exec("requestDeviceData", "[\"SMARTCAN\", \"" + ENGINE + "\", \"" + type + "\", " + count + ", " + codes + "]");
    }

    @Test
    public void libInitializeAnswersOkForTheLibrarySeedAndNothingForAnother() {
        // An unrecognised seed gets no answer at all, not an error.
        CordovaHost.Page wrong = exec("libInitialize", "[\"SOME_OTHER_SEED\"]");
        CordovaHost.Page right = exec("libInitialize", "[\"LIBRARY_SEED_PLACEHOLDER\"]");
        Await.until(() -> right.messages().size() == 1);
        Phone.run(200);
        assertEquals("[\"OK\"]", right.messages().toString());
        assertTrue(wrong.messages().isEmpty());
    }

    @Test
    public void scanInNormalModeListsTheEngineUntilStopped() throws Exception {
        scan("NORMAL");
        // After stopScan the engine must still be listed once, with the advertised serial, hours
        // and fault count.
        exec("stopScan", "[\"\"]");
        exec("getDeviceListFromMiddleware", "[]");
        Await.until(() -> count(data, "Advertisement") == 1);
        JSONObject advertisement = ofType(data, "Advertisement").get(0);
        assertEquals(ENGINE, advertisement.getString("deviceName"));
        assertEquals("SN000001", advertisement.getString("serialNumber"));
        assertEquals(1234, advertisement.getInt("engineHours"));
        assertEquals(2, advertisement.getInt("faultCount"));

        // Another listing 600 ms after scanning stopped adds no second Advertisement message.
        Phone.run(600);
        exec("getDeviceListFromMiddleware", "[]");
        Phone.run(300);
        assertEquals(1, count(data, "Advertisement"));
    }

    @Test
    public void scanInEnrollmentModeFindsOnlyAnEngineInEnrollmentMode() throws Exception {
        // An engine advertising normally is not found by an enrollment scan; once it switches to
        // enrollment mode, the still-running scan finds it.
        scan("ENROLLMENT");
        exec("getDeviceListFromMiddleware", "[]");
        Phone.run(300);
        assertEquals(0, count(data, "Advertisement"));

        engine.setEnrollmentMode(true);
        Phone.run(600);
        exec("getDeviceListFromMiddleware", "[]");
        Await.until(() -> count(data, "Advertisement") > 0);
        assertEquals(ENGINE, ofType(data, "Advertisement").get(0).getString("deviceName"));
    }

    @Test
    public void connectInNormalModeSignsInWithTheEngineAndGivesTheUserRole() throws Exception {
        connectNormal();
        JSONObject role = ofType(data, "CONNECTEDENGINEUSERROLEDATA").get(0);
        assertEquals(MDID, role.getString("mdid"));
        assertEquals("1", role.getString("connectedEngineUserRole"));
        assertEquals(ENGINE, json(connection).get(0).getString("deviceName"));
    }

    @Test
    public void connectWithAWrongKeyEndsDisconnectedWithAnError() throws Exception {
        scan("NORMAL");
        // A key other than the enrolled one ends in a single DISCONNECTED state with
        // ERR_CONN_FAILED and no role data. The extra 300 ms shows that no later state follows.
        connect(MDID, "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
        Await.until(() -> connection.messages().size() == 1);
        Phone.run(300);
        assertEquals(1, connection.messages().size());
        JSONObject state = json(connection).get(0);
        assertEquals("DISCONNECTED", state.getString("state"));
        assertEquals("ERR_CONN_FAILED", state.getString("error_constant"));
        assertEquals(0, count(data, "CONNECTEDENGINEUSERROLEDATA"));
    }

    @Test
    public void deregisteredDataCallbackGetsNoMoreData() throws Exception {
        // After deregistering, the connection still completes but the data page receives nothing.
        CordovaHost.Page deregister = exec("deregisterConnectedDeviceDataCallback", "[]");
        assertEquals("[\"OK\"]", deregister.messages().toString());
        scan("NORMAL");
        connect(MDID, KEY);
        Await.until(() -> connection.messages().size() == 1);
        Phone.run(300);
        assertEquals("CONNECTED", json(connection).get(0).getString("state"));
        assertTrue(data.messages().isEmpty());
    }

    @Test
    public void configuredPropertiesAreRequestedScaledAndRangeChecked() throws Exception {
        configure();
        connectNormal();
        request("CAN_DATA", 0, "[\"COOLANT_TEMP\", \"ENGINE_SPEED\", \"OIL_PRESSURE\", \"VEHICLE_SPEED\"]");
        Await.until(() -> count(data, "Property") == 4);
        List<JSONObject> properties = ofType(data, "Property");
        // Oil pressure traced: raw 251 times scale 4 gives 1004, over the 1000 maximum, and the
        // reply carries 1000.0 with isValid false. Vehicle speed is PID 84: raw 40 times 1 plus 0
        // gives 40.0.
        assertEquals("COOLANT_TEMP", properties.get(0).getString("propertyCode"));
        assertEquals(90.0, properties.get(0).getDouble("propertyValue"), 1e-9);
        assertEquals(1000.0, properties.get(1).getDouble("propertyValue"), 1e-9);
        assertTrue(properties.get(1).getBoolean("isValid"));
        assertEquals("OIL_PRESSURE", properties.get(2).getString("propertyCode"));
        assertFalse(properties.get(2).getBoolean("isValid"));
        assertEquals(1000.0, properties.get(2).getDouble("propertyValue"), 1e-9);
        assertEquals(ENGINE, properties.get(2).getString("deviceName"));
        assertEquals("PID", properties.get(3).getString("propertyType"));
        assertEquals(40.0, properties.get(3).getDouble("propertyValue"), 1e-9);
    }

    @Test
    public void unplugEndsTheCanDataCycle() throws Exception {
        configure();
        connectNormal();
        request("CAN_DATA", 0, "[\"COOLANT_TEMP\", \"ENGINE_SPEED\", \"OIL_PRESSURE\"]");
        Await.until(() -> count(data, "Property") == 1);
        // After unplugging, none of the other requested properties arrives within 1.5 s, although
        // three codes were asked for.
        exec("unplugSmartCanData", "[]");
        Phone.run(1500);
        assertEquals(1, count(data, "Property"));
    }

    @Test
    public void diagnosticSummaryGivesTheFaultCount() throws Exception {
        connectNormal();
        request("DIAGNOSTIC_SUMMARY", 0, "[\"0\"]");
        Await.until(() -> count(data, "DiagnosticSummary") == 1);
        JSONObject summary = ofType(data, "DiagnosticSummary").get(0);
        assertEquals(2, summary.getInt("faultCount"));
        assertEquals("SPN", summary.getString("faultCodeType"));
        assertEquals("0", summary.getString("isError"));
    }

    @Test
    public void diagnosticDataGivesEveryFault() throws Exception {
        connectNormal();
        // A count of 2 gives one DiagnosticData message whose faultData string holds both faults.
        request("DIAGNOSTIC_DATA", 2, "[\"0\"]");
        Await.until(() -> count(data, "DiagnosticData") == 1);
        String faults = ofType(data, "DiagnosticData").get(0).getString("faultData");
        assertTrue(faults, faults.contains("\"faultIndex\":1,\"code\":100,\"fmi\":1,\"oc\":3,\"wci\":0"));
        assertTrue(faults, faults.contains("\"faultIndex\":2,\"code\":110,\"fmi\":16,\"oc\":1,\"wci\":1"));
    }

    @Test
    public void diagnosticDataIsSentOnceAtItsTimeoutWhenTheCipherIsRenewedMeanwhile() throws Exception {
        connectNormal();
        // Three faults are asked for, and the engine sends a new verification number mid-request.
        // The 13 s idle lets the request's timer fire, and exactly one message follows, holding
        // fault 2.
        request("DIAGNOSTIC_DATA", 3, "[\"0\"]");
        Phone.run(300);
        engine.sendVerificationNumber();
        Phone.run(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        Phone.run(300);
        assertEquals(1, count(data, "DiagnosticData"));
        assertTrue(ofType(data, "DiagnosticData").get(0).getString("faultData").contains("\"faultIndex\":2"));
    }

    @Test
    public void applicationDataRequestGivesTheEnginesAnswer() throws Exception {
        connectNormal();
        // Request ID 7 with length 0; the answer is three bytes, shown as six hex digits.
        request("APP_DATA_REQUEST", 0, "[{\"applicationRequestID\": 7, \"applicationRequestLength\": 0}]");
        Await.until(() -> count(data, "APPDATA") == 1);
        JSONObject answer = ofType(data, "APPDATA").get(0);
        assertEquals(7, answer.getInt("requestID"));
        assertEquals(3, answer.getInt("responseLength"));
        assertEquals("123456", answer.getString("responseData"));
    }

    @Test
    public void updateUserRoleChangesAnotherUserAndReportsARefusalAsAnError() throws Exception {
        byte[] other = { 1, 2, 3, 4, 5, 6 };
        // Enrolls a second MDID as RESTRICTED so the signed-in user has another user whose role it
        // can change.
        engine.enroll(other, new byte[16], SmartCanEngine.RESTRICTED);
        connectNormal();
        exec("updateUserRole", "[\"010203040506\", \"SMARTCAN\", \"ADMIN\"]");
        Await.until(() -> count(data, "USERROLEDATA") == 1);
        JSONObject reply = ofType(data, "USERROLEDATA").get(0);
        assertEquals("010203040506", reply.getString("mdid"));
        // The reply reports role "1", and the engine now stores ADMIN for that MDID.
        assertEquals("1", reply.getString("userRole"));
        assertEquals(SmartCanEngine.ADMIN, engine.roleOf(other));

        // Deleting one's own MDID is refused: the refusal arrives on the error page, and no
        // further USERROLEDATA is sent.
        exec("updateUserRole", "[\"" + MDID + "\", \"SMARTCAN\", \"DELETE\"]");
        Await.until(() -> errors.messages().size() == 1);
        assertEquals("ERR_BLE_MDID_ROLE_RSP_NO_SELF_DELETE", json(errors).get(0).getString("error_constant"));
        assertEquals(1, count(data, "USERROLEDATA"));
    }

    @Test
    public void disconnectEndsTheConnection() throws Exception {
        connectNormal();
        // A requested disconnect gives a second state, DISCONNECTED, without error_constant,
        // unlike the wrong-key failure.
        exec("disconnect", "[\"SMARTCAN\", \"" + ENGINE + "\"]");
        Await.until(() -> connection.messages().size() == 2);
        assertEquals("DISCONNECTED", json(connection).get(1).getString("state"));
        assertFalse(json(connection).get(1).has("error_constant"));
    }

    @Test
    public void enrollmentGivesAnMdidAndKeyThatThenSignIn() throws Exception {
        engine.setEnrollmentMode(true);
        scan("ENROLLMENT");
        // Enrollment connects with an empty MDID and key and mode ENROLLMENT; the engine returns a
        // 6-byte MDID and a 16-byte key with role "2".
        exec("connect", "[\"SMARTCAN\", \"" + ENGINE + "\", \"\", \"\", \"0\", \"ENROLLMENT\"]");
        Await.until(() -> count(data, "ENROLLMENTDATA") == 1);
        JSONObject enrollment = ofType(data, "ENROLLMENTDATA").get(0);
        assertEquals("2", enrollment.getString("userRole"));
        String mdid = enrollment.getString("mdid");
        String key = enrollment.getString("mdKey");
        assertEquals(12, mdid.length());
        assertEquals(32, key.length());

        exec("disconnect", "[\"SMARTCAN\", \"" + ENGINE + "\"]");
        engine.setEnrollmentMode(false);
        Await.until(() -> connection.messages().size() == 2);
        // Only startScan is repeated here, since libInitialize already answered during the first
        // scan.
        exec("startScan", "[\"0\", \"SMARTCAN\", \"NORMAL\"]");
        Phone.run(600);
        connect(mdid, key);
        Await.until(() -> count(data, "CONNECTEDENGINEUSERROLEDATA") == 1);
        JSONObject role = ofType(data, "CONNECTEDENGINEUSERROLEDATA").get(0);
        assertEquals(mdid, role.getString("mdid"));
        assertEquals("2", role.getString("connectedEngineUserRole"));
        // The connection page must show exactly three states in order: enrollment connect,
        // disconnect, then sign-in.
        assertEquals(new JSONArray().put("CONNECTED").put("DISCONNECTED").put("CONNECTED").toString(), states());
    }

    /**
     * Collects the connection states in arrival order as a JSON array string, for one exact
     * comparison.
     */
    private String states() throws Exception {
        JSONArray states = new JSONArray();
        for (JSONObject state : json(connection)) {
            states.put(state.getString("state"));
        }
        return states.toString();
    }
}
