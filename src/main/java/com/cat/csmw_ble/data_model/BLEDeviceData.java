/*
 * Holds what the library keeps for one BLE device: its advertised name, a display name, when it
 * was last seen, its manufacturer data, signal strength and whether it is connected. Each field
 * changes only through its setter, and none of them validates input. Subclasses such as
 * ApplicationResponseData add the fields of a particular kind of report.
 */
package com.cat.csmw_ble.data_model;

import java.util.Date;

/**
 * Base model class for the data of every BLE device: what was last advertised by it, and whether
 * it is connected.
 */
public class BLEDeviceData {

    private String name;
    private String displayName;
    private Date lastSeen;
    /**
     * This field is separate from lastSeen, and neither setter updates the other. A caller that
     * records a sighting must set both if readers use both.
     */
    private long lastSeenInMilliseconds;
    private byte[] manufacturerData;
    private int rssi;
    private boolean connected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Devices are identified by their advertised name.
     */
    public String getDeviceID() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Date getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(Date lastSeen) {
        this.lastSeen = lastSeen;
    }

    public long getLastSeenInMilliseconds() {
        return lastSeenInMilliseconds;
    }

    public void setLastSeenInMilliseconds(long lastSeenInMilliseconds) {
        this.lastSeenInMilliseconds = lastSeenInMilliseconds;
    }

    public byte[] getManufacturerData() {
        return manufacturerData;
    }

    public void setManufacturerData(byte[] manufacturerData) {
        // The array reference is stored, not copied, so later changes to the caller's array show
        // through getManufacturerData.
        this.manufacturerData = manufacturerData;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
