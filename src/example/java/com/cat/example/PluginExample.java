package com.cat.example;

import android.app.Activity;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import devices.SmartCanEngine;

/**
 * The plug-in's start, as an app's page drives it: a phone with an engine nearby (the SmartCAN
 * stand-in) and a GPS fix, the plug-ins set up by Cordova's part, and then one cordova.exec per
 * line of a call file ("Service action [JSON args]", "wait ms", or "engine enrollment" / "engine
 * normal" to switch the engine's mode), each result printed as the
 * page gets it. Run it with: mvn -q test -Dtest=PluginExample [-Dexample.calls=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    public static final String ENGINE_NAME = "ENGSN000001";
    public static final byte[] MDID = { 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F };
    public static final byte[] KEY = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };

    /** The engine of the example: 1234 hours, coolant at 90 °C, 1000 rpm, two faults. */
    public static SmartCanEngine engine() {
        SmartCanEngine engine = new SmartCanEngine(ENGINE_NAME, "00:11:22:33:44:55", 1234, new byte[] { (byte) 0xFE, (byte) 0xFF });
        engine.enroll(MDID, KEY, SmartCanEngine.ADMIN);
        engine.setSpnValue(110, new byte[] { (byte) 130 });
        engine.setSpnValue(190, new byte[] { 0x1F, 0x40 });
        engine.addFault(100, 1, 0, 3, 0);
        engine.addFault(110, 16, 1, 1, 0);
        engine.setApplicationData(7, new byte[] { 0x12, 0x34, 0x56 });
        return engine;
    }

    @Test
    public void run() throws Exception {
        Activity activity = Phone.start();
        Phone.startGps(52.5200, 13.4050);
        SmartCanEngine engine = engine();
        engine.startAdvertising();
        CordovaHost host = new CordovaHost(activity, System.out);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("example.calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] call = line.split("\\s+", 3);
            if (call[0].equals("wait")) {
                Phone.run(Long.parseLong(call[1]));
            } else if (call[0].equals("engine")) {
                engine.setEnrollmentMode(call[1].equals("enrollment"));
            } else {
                host.exec(call[0], call[1], call.length > 2 ? call[2] : "[]");
                Phone.run(100);
            }
        }
    }
}
