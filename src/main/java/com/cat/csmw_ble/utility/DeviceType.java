/*
 * Two device kinds, OPID and SMARTCAN, as plain constants.
 */
package com.cat.csmw_ble.utility;

@SuppressWarnings({"WeakerAccess", "CanBeFinal"})
public enum DeviceType {
	OPID,

	SMARTCAN
}
