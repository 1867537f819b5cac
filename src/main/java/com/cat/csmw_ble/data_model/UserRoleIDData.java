/*
 * Pairs MDID bytes with a user role string on top of the common device fields, like
 * EnrollmentDeviceData but with no key.
 */
package com.cat.csmw_ble.data_model;

/**
 * Model data class for Role ID
 * {@link BLEDeviceData}
 */

public class UserRoleIDData extends BLEDeviceData
{
    byte[] MDID;
    String UserRole;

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
}
