/*
 * Holds enrollment inputs on top of the common device fields: MDID bytes, a user role string and
 * MDkey bytes.
 */
package com.cat.csmw_ble.data_model;

/**
 * Model data class for device enrollment.
 * {@link BLEDeviceData}
 */
public class EnrollmentDeviceData extends BLEDeviceData {

    byte[] MDID;
    String UserRole;
    /**
     * Stored by reference, so a caller clearing its own array also clears what this object holds.
     */
    byte[] MDkey;

    public byte[] getMDID() {
        return MDID;
    }

    public void setMDID(byte[] MDID) {
        this.MDID = MDID;
    }

    public String getUserRole() {
        return UserRole;
    }

    public void setUserRole(String userRole) {
        this.UserRole = userRole;
    }

    public byte[] getMDkey() {
        return MDkey;
    }

    public void setMDkey(byte[] MDkey) {
        this.MDkey = MDkey;
    }
}
