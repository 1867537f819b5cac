/*
 * Runs checkLocationService and getCurrentLocation through a CordovaHost page and checks the
 * replies, the dialog, the permission request and the registered location listeners. The service's
 * timers are reached by moving the main looper's clock. A runtime check's one-off fix is dropped
 * after ten seconds. getCurrentLocation waits about forty seconds before it sends a last known fix
 * or a timeout error. The last test calls isBetterLocation directly on hand-made fixes.
 */
package com.cat.locationservice;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.cat.example.CordovaHost;
import com.cat.example.Phone;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Both LocationService actions as an app's page calls them, on Robolectric's location shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    private Activity activity;
    private CordovaHost host;
    private LocationManager locationManager;

    @Before
    public void startApp() {
        activity = Phone.start();
        host = new CordovaHost(activity, System.out);
        // This manager's shadow is both probe and source: its update listeners show whether a fix
        // request is still running, and simulateLocation and setLastKnownLocation feed it fixes.
        locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private CordovaHost.Page exec(String action, String args) {
        return host.exec("LocationService", action, args);
    }

    /**
     * Advances the main looper's clock by whole seconds and runs each task due in that span, which
     * is how the service's delayed timeouts fire.
     */
    private static void runFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Every fix sits at one position; only provider, time in milliseconds and accuracy in metres
     * vary, since those are what the service compares and reports.
     */
    private static Location fix(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(47.5);
        location.setLongitude(8.25);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void checkLocationServiceIsTrueWhileAProviderIsOn() {
        Phone.setLocation(false, true);
        // Any one provider on is enough for true. With both off the answer is false, and because
        // the first argument is false no dialog is shown.
        assertEquals("[true]", exec("checkLocationService", "[true, false]").messages().toString());
        Phone.setLocation(false, false);
        assertEquals("[false]", exec("checkLocationService", "[false, false]").messages().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void bothProvidersOffWithShowSettingsOffersToOpenTheLocationSettings() {
        Phone.setLocation(false, false);
        // The first argument true asks for the settings dialog when both providers are off.
        exec("checkLocationService", "[true, false]");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location Services", shadowOf(dialog).getTitle().toString());
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Open Settings", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The activity started by the click is only recorded once the main looper has run its
        // queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void checkLocationServiceAsksForFineLocationWhenNotGranted() {
        // With fine location denied, the check requests that single permission with request code
        // 1.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        exec("checkLocationService", "[true, false]");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, request.requestedPermissions);
        assertEquals(1, request.requestCode);
    }

    @Test
    public void runtimeCheckStartsAOneOffFixAndStopsItAfterTenSeconds() {
        // The second argument true starts a one-off fix. Its listener is still there at nine
        // seconds and gone by eleven, so the ten-second timer removes it.
        exec("checkLocationService", "[true, true]");
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        runFor(9);
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        runFor(2);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aNewerRequestOrCheckEndsTheEarlierOneAndAnswersIt() {
        // Starting a second request answers the first one at once with the timeout error.
        CordovaHost.Page first = exec("getCurrentLocation", "[50]");
        CordovaHost.Page second = exec("getCurrentLocation", "[50]");
        assertEquals("[[\"Error\",\"Error: Location fetching got timeOut\"]]", first.messages().toString());
        // A runtime check ends the pending request, which then holds exactly one answer.
        exec("checkLocationService", "[false, true]");
        assertEquals(1, second.messages().size());
        // The fix started by this last check is still stopped by its own ten-second timer, leaving
        // no listener.
        exec("checkLocationService", "[false, true]");
        runFor(11);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void currentLocationSendsTheFixThatComes() {
        CordovaHost.Page page = exec("getCurrentLocation", "[50]");
        // The fix is sent as strings: latitude, longitude, accuracy, time, provider and the tag
        // CurrentBestLocation. Its listener is removed after delivery.
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 1000, 4));
        runFor(2);
        assertEquals("[[\"47.5\",\"8.25\",\"4.0\",\"1000\",\"gps\",\"CurrentBestLocation\"]]", page.messages().toString());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void currentLocationFallsBackToTheLastKnownNetworkFixAfterFortySeconds() {
        // With no live fix, nothing is sent by 38 seconds. By 41 seconds the stored network fix
        // with accuracy 300 is sent, tagged LastLocation.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 2000, 300));
        CordovaHost.Page page = exec("getCurrentLocation", "[50]");
        runFor(38);
        assertTrue(page.messages().isEmpty());
        runFor(3);
        assertEquals("[[\"47.5\",\"8.25\",\"300.0\",\"2000\",\"network\",\"LastLocation\"]]", page.messages().toString());
    }

    @Test
    public void currentLocationWithoutAnyFixOrProviderIsAnError() {
        CordovaHost.Page noFix = exec("getCurrentLocation", "[50]");
        runFor(41);
        assertEquals("[[\"Error\",\"Error: Location fetching got timeOut\"]]", noFix.messages().toString());

        // With both providers off, the error comes at once, with no timer involved.
        Phone.setLocation(false, false);
        CordovaHost.Page noProvider = exec("getCurrentLocation", "[50]");
        assertEquals("[[\"Error\",\"Error: Location Service Not Enabled\"]]", noProvider.messages().toString());
    }

    @Test
    public void betterLocationIsMuchNewerOrMoreAccurateOrANewerOneOnlySomewhatWorseFromTheSameProvider() {
        LocationService service = new LocationService();
        Location best = fix("gps", 100000, 50);
        assertTrue(service.isBetterLocation(best, null));
        // Against best at time 100000 and accuracy 50: a fix 60001 ms newer wins even at accuracy
        // 5000, and one 60001 ms older loses even at accuracy 1.
        assertTrue(service.isBetterLocation(fix("network", 160001, 5000), best));
        assertFalse(service.isBetterLocation(fix("gps", 39999, 1), best));
        // Within a minute either way, a fix that is more accurate wins even though it is older. A
        // newer fix that is no less accurate also wins.
        assertTrue(service.isBetterLocation(fix("network", 50000, 10), best));
        assertTrue(service.isBetterLocation(fix("network", 100001, 50), best));
        // A newer fix from the same provider may be less accurate by up to 1000 m (1050 against
        // 50) and still win; 1051 loses.
        assertTrue(service.isBetterLocation(fix("gps", 100001, 1050), best));
        assertFalse(service.isBetterLocation(fix("gps", 100001, 1051), best));
        // A newer, slightly less accurate fix from another provider loses, and so does an older,
        // less accurate one.
        assertFalse(service.isBetterLocation(fix("network", 100001, 60), best));
        assertFalse(service.isBetterLocation(fix("gps", 99999, 60), best));
    }
}
