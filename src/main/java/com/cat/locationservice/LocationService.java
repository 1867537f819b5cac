/*
 * Reports whether the device's location providers are on and fetches a current location fix for
 * JavaScript callers. execute dispatches two actions. checkLocationService reports a provider
 * status, may show a settings dialog, requests fine-location permission and may start a short
 * listening session. getCurrentLocation listens on the network, GPS and passive providers, keeps
 * the best fix via isBetterLocation, and lets a 40-second timer deliver it. Both sessions share
 * locationManager, the fix fields and the single _loctimeout, which each new session ends first;
 * every result goes out with OK status, and errors start with "Error".
 */
package com.cat.locationservice;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class LocationService extends CordovaPlugin {

  /**
   * Minimum distance in meters between updates, passed to every requestLocationUpdates call.
   */
  private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10L;
  private static final long MIN_TIME_BW_UPDATES = 1000L;//1sec
  /**
   * Age gap in milliseconds (60000 = one minute) past which isBetterLocation decides by time
   * alone.
   */
  private static final int ACCEPTABLE_INTERVAL = 60000;
  private static final int ACCURACY_DIFFER = 1000; // 1 km
  /**
   * Request code passed with the fine-location permission request.
   */
  static final Integer LOCATION = 0x1;
  static final Integer blueperm = 0x2;
  static final Integer WRITE_EXST = 0x3;
  Context _context = null;
  LocationManager locationManager;
  /**
   * Accuracy threshold in meters; getCurrentLocation overwrites it with its first argument and
   * otherwise keeps the previous value.
   */
  float accuracy=1000.f;
  Location _lastLocation = null;
  /**
   * Fix that a getCurrentLocation timeout reports: the best live fix, or failing that the last
   * known network fix.
   */
  Location _lastTempLocation = null;
  private static Location _currentbestlocation = null; // which is better than _lastTempLocation
  /**
   * The one running timer; each new session ends the previous one before replacing it.
   */
  CountDownTimer _loctimeout = null;
  /**
   * Listener of the session started by checkLocationService.
   */
  LocationListener _locationListener = null;

  @Override
  protected void pluginInitialize() {

  }

  /**
   * Returning false tells Cordova the action name is unknown.
   */
  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    if (action.equals("checkLocationService")) {
      checkLocationService(callbackContext, args);
      return true;
    } else if (action.equals("getCurrentLocation")) {
      getCurrentLocation(callbackContext, args);
      return true;
    }
    return false;
  }

  /**
   * Reads args as [showsettings, runtime]; a missing or non-boolean entry leaves its flag true, so
   * args [false] gives showsettings false and runtime true.
   */
  public void checkLocationService(final CallbackContext callbackContext, final JSONArray args) {

    _context = cordova.getActivity();
    boolean showsettings = true;
    boolean runtime = true;

    try {
      showsettings = args.getBoolean(0);
      runtime = args.getBoolean(1);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // A provider whose check throws is treated as off.
    LocationManager lm = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
    boolean gps_enabled = false;
    boolean network_enabled = false;
    try {
      gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    } catch (Exception ex) {
    }
    try {
      network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    } catch (Exception ex) {
    }
    // The dialog appears only when both providers are off and showsettings is true.
    if (!gps_enabled && !network_enabled && showsettings == true) {

      // The dialog is shown only in this case. Open Settings opens the system location settings,
      // Cancel only closes it, and setCancelable(false) forces a button choice.
      AlertDialog.Builder builder = new AlertDialog.Builder(_context);
      builder.setTitle("Location Services");
      builder.setMessage("Location Services Not Enabled");
      builder.setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
          _context.startActivity(myIntent);
        }
      });
      builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
      });
      builder.setCancelable(false);
      builder.show();
    }
    // True when either provider is on, for example GPS off and network on.
    boolean status = (!gps_enabled && !network_enabled) ? false: true;

    // The status goes out before the permission request, so it reflects provider state only, not
    // whether permission is granted.
    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,status));
    // Both branches make the same asynchronous request, and this method does not wait for the
    // user's answer.
    if(ContextCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      // Permission is not granted
      if (ActivityCompat.shouldShowRequestPermissionRationale(cordova.getActivity(),
          Manifest.permission.ACCESS_FINE_LOCATION)) {
        ActivityCompat.requestPermissions(cordova.getActivity(), new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION);

      } else {
        ActivityCompat.requestPermissions(cordova.getActivity(), new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION);
      }
    }
    // The listening session starts only when runtime is set and a provider is on, whatever the
    // permission result.
    if(runtime && (gps_enabled || network_enabled)){
      startLocationforRunTimePermission();
    }
  }
  /**
   * Clears both fix fields and listens on all three providers; the first fix is stored without
   * comparison and the listener removes itself, otherwise the 10-second timer removes it.
   */
  private void startLocationforRunTimePermission() {

    _context = cordova.getActivity();
    _lastTempLocation = null;
    _currentbestlocation = null;
    LocationManager lm = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
    boolean gps_enabled = false;
    boolean network_enabled = false;
    try {
      gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    } catch (Exception ex) {
    }
    try {
      network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    } catch (Exception ex) {
    }

    if (gps_enabled || network_enabled) {
      _locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
          // The first fix is taken as best, which seeds the fields a later getCurrentLocation
          // timeout may report.
          _currentbestlocation = location;
          _lastTempLocation = _currentbestlocation;
          try {
            locationManager.removeUpdates(this);
          } catch ( SecurityException e) {
            Log.i("removeUpdates", "fail to removeUpdates, ignore", e);
          } catch (IllegalArgumentException e) {
            Log.d("removeUpdates", "Illegal - fail to removeUpdates, ignore" + e.getMessage());
          }
        }
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
      };
      // Stored in the field because the listener and the timer use it to remove updates.
      locationManager = (LocationManager)_context.getSystemService(Context.LOCATION_SERVICE);
      try {
        // All three requests share one try block, so a SecurityException here skips the GPS and
        // passive requests and the last-known lookup.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, _locationListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES , MIN_DISTANCE_CHANGE_FOR_UPDATES, _locationListener);
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, MIN_TIME_BW_UPDATES , MIN_DISTANCE_CHANGE_FOR_UPDATES, _locationListener);
        // The last known network fix is used only if no live fix has arrived yet.
        Location lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (lastLocation != null) {
          if(_lastTempLocation == null) {
            _lastLocation = lastLocation;
            _lastTempLocation = lastLocation;
          }
        }
      } catch (SecurityException e) {
        Log.e("requestLocationUpdates", "fail to request location update, ignore", e);
      } catch (IllegalArgumentException e) {
        Log.e("requestLocationUpdates", "provider does not exist, "+ e.getMessage());
      }

      // An earlier check or location request is ended now: its listener is removed and a pending
      // request gets its result.
      if (_loctimeout != null) {
        _loctimeout.cancel();
        _loctimeout.onFinish();
        _loctimeout = null;
      }
      // Captured in a final local so the timer removes this session's listener even if
      // _locationListener is reassigned later.
      final LocationListener runtimeListener = _locationListener;
      // Runs 10000 ms with ignored ticks every 2000 ms; onFinish only stops the listener and sends
      // nothing.
      _loctimeout = new CountDownTimer(10000, 2000) {
        @Override
        public void onTick(long l) {
        }
        @Override
        public void onFinish() {
          try {
            locationManager.removeUpdates(runtimeListener);
          } catch (SecurityException e) {
            Log.i("removeUpdates", "fail to removeUpdates, ignore", e);
          } catch (IllegalArgumentException e) {
            Log.d("removeUpdates", "Illegal - fail to removeUpdates, ignore" + e.getMessage());
          }
        }
      };
      _loctimeout.start();
    }
  }

  /**
   * Clears both fix fields, then either sends an immediate error or starts a listening session
   * whose timer sends the result.
   */
  public void getCurrentLocation(final CallbackContext callbackContext, final JSONArray args ){


    _context = cordova.getActivity();
    _lastTempLocation = null;
    _currentbestlocation = null;

    try {
      args.getBoolean(0);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    LocationManager lm = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
    boolean gps_enabled = false;
    boolean network_enabled = false;
    try {
      gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    } catch (Exception ex) {
    }
    try {
      network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    } catch (Exception ex) {
    }

    if (gps_enabled || network_enabled) {
      try {
        // First argument is the accuracy in meters; if it is not an int, the earlier value stays
        // (initially 1000).
        accuracy = args.getInt(0);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      // Keeps the better of each new fix and the current best, and mirrors the best into
      // _lastTempLocation for the timeout path.
      final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
          if(isBetterLocation(location, _currentbestlocation)){
            _currentbestlocation = location;
          }
          _lastTempLocation = _currentbestlocation;
          if(location.getAccuracy() <= accuracy ){
          }
        }
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
      };
      // Shared with the timer callbacks below, which remove this listener through it.
      locationManager = (LocationManager)_context.getSystemService(Context.LOCATION_SERVICE);
      try {
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES , MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, MIN_TIME_BW_UPDATES , MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
        // Seeds the timeout fallback with the last known network fix when no live fix has arrived
        // yet.
        Location lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (lastLocation != null) {
          if(_lastTempLocation == null) {
            _lastLocation = lastLocation;
            _lastTempLocation = lastLocation;
          }
        }
      } catch (SecurityException e) {
        Log.i("requestLocationUpdates", "fail to request location update, ignore", e);
        // Error results are two-element arrays: the marker "Error" and a message.
        JSONArray result = new JSONArray();
        result.put("Error");
        result.put("Error: requestLocationUpdates - fail to request location update");
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
      } catch (IllegalArgumentException e) {
        JSONArray result = new JSONArray();
        result.put("Error");
        result.put("Error: requestLocationUpdates - provider does not exist");
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
        Log.d("requestLocationUpdates", "provider does not exist, "+ e.getMessage());
      }

      // Only one timer exists at a time. Starting a new call ends an earlier timer at once, so
      // that earlier call's listener is removed and its callback gets the result known by then.
      if (_loctimeout != null) {
        _loctimeout.cancel();
        _loctimeout.onFinish();
        _loctimeout = null;
      }
      // Checks every 2000 ms over 40000 ms; the first tick that finds a best fix sends it, so a
      // fix arriving at 3 s is reported at about the 4 s tick.
      _loctimeout = new CountDownTimer(40000, 2000) {
        @Override
        public void onTick(long l) {
          if (_currentbestlocation != null) {
            try {
              locationManager.removeUpdates(locationListener);
            } catch (SecurityException e) {
              Log.i("removeUpdates", "fail to removeUpdates, ignore", e);
            } catch (IllegalArgumentException e) {
              Log.d("removeUpdates", "Illegal - fail to removeUpdates, ignore" + e.getMessage());
            }

            // Array order is latitude, longitude, accuracy, time in epoch milliseconds, provider,
            // then a tag; the first four are strings.
            JSONArray result = new JSONArray();
            String lat = "" + _currentbestlocation.getLatitude();
            String lng = "" + _currentbestlocation.getLongitude();
            String atime = "" + _currentbestlocation.getTime();
            String accu = "" + _currentbestlocation.getAccuracy();

            result.put(lat);
            result.put(lng);
            result.put(accu);
            result.put(atime);
            result.put(_currentbestlocation.getProvider());
            result.put("CurrentBestLocation");
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
            // Cancelling stops onFinish from sending a second result, and clearing the field keeps
            // the next call from ending this timer.
            _loctimeout.cancel();
            _loctimeout = null;
          }
        }

        @Override
        public void onFinish() {
          try {
            locationManager.removeUpdates(locationListener);
          } catch (SecurityException e) {
            Log.i("removeUpdates", "fail to removeUpdates, ignore", e);
          } catch (IllegalArgumentException e) {
            Log.d("removeUpdates", "Illegal - fail to removeUpdates, ignore" + e.getMessage());
          }
          JSONArray result = new JSONArray();
          if (_lastTempLocation != null) {

            String lat = "" + _lastTempLocation.getLatitude();
            String lng = "" + _lastTempLocation.getLongitude();
            String atime = "" + _lastTempLocation.getTime();
            String accu = "" + _lastTempLocation.getAccuracy();

            result.put(lat);
            result.put(lng);
            result.put(accu);
            result.put(atime);
            result.put(_lastTempLocation.getProvider());
            // The tag tells the caller this fix came from the timeout path, not a tick.
            result.put("LastLocation");

          }
          else{
            result.put("Error");
            result.put("Error: Location fetching got timeOut");
          }

          callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));

        }
      };
      _loctimeout.start();
    } else {

      // Neither GPS nor network is on, so no listener or timer starts.
      JSONArray result = new JSONArray();
      result.put("Error");
      result.put("Error: Location Service Not Enabled");
      callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
    }

  }
  /**
   * Asks for the best enabled provider meeting high accuracy, high power, speed and no cost; the
   * result may be null. _context must be set by an earlier action call.
   */
  String getProviderName() {

    LocationManager locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);

    Criteria criteria = new Criteria();
    criteria.setPowerRequirement(Criteria.POWER_HIGH);
    criteria.setAccuracy(Criteria.ACCURACY_HIGH);
    criteria.setSpeedRequired(true);
    criteria.setAltitudeRequired(false);
    criteria.setBearingRequired(false);
    criteria.setCostAllowed(false);

    return locationManager.getBestProvider(criteria, true);
  }

  /**
   * Decides by age, then accuracy. A fix 90 s newer wins outright and one 2 minutes older loses;
   * otherwise a more accurate fix wins. A fix 10 s newer but 1100 m worse loses, while one 500 m
   * worse wins only from the same provider.
   */
  protected boolean isBetterLocation(Location location, Location currentBestLocation) {
    if (currentBestLocation == null) {
      return true;
    }

    // Check whether the new location fix is newer or older
    long timeDelta = location.getTime() - currentBestLocation.getTime();
    boolean isSignificantlyNewer = timeDelta > ACCEPTABLE_INTERVAL;
    boolean isSignificantlyOlder = timeDelta < -ACCEPTABLE_INTERVAL;
    boolean isNewer = timeDelta > 0;

    if (isSignificantlyNewer) {
      return true;
    } else if (isSignificantlyOlder) {
      return false;
    }
    // Check whether the new location fix is more or less accurate
    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
    boolean isLessAccurate = accuracyDelta > 0;
    boolean isMoreAccurate = accuracyDelta < 0;
    boolean isSignificantlyLessAccurate = accuracyDelta > ACCURACY_DIFFER;
    boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

    if (isMoreAccurate) {
      return true;
    } else if (isNewer && !isLessAccurate) {
      return true;
    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
      return true;
    }

    return false;
  }

  /**
   * Null-safe: two null providers count as the same, one null as different.
   */
  private boolean isSameProvider(String provider1, String provider2) {
    if (provider1 == null) {
      return provider2 == null;
    }
    return provider1.equals(provider2);
  }
}
