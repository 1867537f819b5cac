package com.cat.example;

import android.app.Activity;

import com.cat.locationservice.LocationService;
import com.cat.mypowersystems.MyPowerSystems;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

/**
 * Cordova's part: the app's plug-ins created and initialised as Cordova's PluginManager does, and
 * each cordova.exec of the app's page handed to the plug-in's execute.
 */
public class CordovaHost {

    private final Map<String, CordovaPlugin> plugins = new LinkedHashMap<>();
    private final PrintStream out;
    private int nextCallbackId = 1;

    public CordovaHost(Activity activity, PrintStream out) {
        this.out = out;
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
        CordovaPreferences preferences = new CordovaPreferences();
        plugins.put("MyPowerSystems", new MyPowerSystems());
        plugins.put("LocationService", new LocationService());
        for (Map.Entry<String, CordovaPlugin> plugin : plugins.entrySet()) {
            plugin.getValue().privateInitialize(plugin.getKey(), cordova, null, preferences);
        }
    }

    /** cordova.exec(success, error, service, action, args), with the args as their JSON text. */
    public Page exec(String service, String action, String rawArgs) {
        Page callback = new Page(service + nextCallbackId++);
        try {
            if (!plugins.get(service).execute(action, rawArgs, callback)) {
                callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
        }
        return callback;
    }

    /** The page's end of one call: every result it is given, printed as it comes. */
    public class Page extends CallbackContext {
        private final List<PluginResult> results = Collections.synchronizedList(new ArrayList<PluginResult>());
        private boolean finished;

        Page(String callbackId) {
            super(callbackId, null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            synchronized (this) {
                // As in Cordova, a callback that was not kept takes no further results.
                if (finished) {
                    return;
                }
                finished = !result.getKeepCallback();
            }
            results.add(result);
            out.println("< " + getCallbackId() + " " + PluginResult.Status.values()[result.getStatus()]
                    + (result.getKeepCallback() ? " keep " : " ") + result.getMessage());
        }

        /** The messages given so far, as the page reads them. */
        public List<String> messages() {
            List<String> messages = new ArrayList<>();
            synchronized (results) {
                for (PluginResult result : results) {
                    messages.add(result.getMessage());
                }
            }
            return messages;
        }
    }
}
