/*
 * Lists the roles a role update can carry: ADMIN, RESTRICTED or DELETE.
 */
package com.cat.csmw_ble.data_model.configuration_model;

public enum DeviceUserRole {
    ADMIN,
    RESTRICTED,
    DELETE
}
