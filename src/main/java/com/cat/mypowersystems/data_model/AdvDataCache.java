package com.cat.mypowersystems.data_model;

/**
 * When an advertised engine was last returned by the middleware's device list.
 */
public class AdvDataCache {

    private String deviceName;
    private String key;
    /**
     * Seconds since the epoch.
     */
    private long lastDetectedSeconds;

    public AdvDataCache(String deviceName, String key, long lastDetectedSeconds) {
        this.deviceName = deviceName;
        this.key = key;
        this.lastDetectedSeconds = lastDetectedSeconds;
    }

    public void setLastDetectedSeconds(long lastDetectedSeconds) {
        this.lastDetectedSeconds = lastDetectedSeconds;
    }
}
