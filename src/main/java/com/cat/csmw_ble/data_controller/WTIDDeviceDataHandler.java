/*
 * Builds a BLEWTIDDeviceData stamped with the current time. It fills the battery value from bytes
 * 0–1 and WTID hours from bytes 2–5 when the manufacturer payload is long enough. Null input gives
 * a timestamp only.
 */
package com.cat.csmw_ble.data_controller;

import com.cat.csmw_ble.data_controller.data_interface.DeviceDataHandler;
import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.BLEWTIDDeviceData;
import com.cat.csmw_ble.device_controller.device_interface.DeviceController;
import com.cat.csmw_ble.utility.Utility;

import java.util.Arrays;
import java.util.Date;

public class WTIDDeviceDataHandler extends DeviceDataHandler{
	
	public WTIDDeviceDataHandler(DeviceController deviceController) {
		super(deviceController);
	}

	final int MIN_ADV_DATA_LENGTH = 6;
	@Override
	protected BLEDeviceData CreateDataObject(byte[] manufacturerData) {

		BLEWTIDDeviceData wtidDeviceData = new BLEWTIDDeviceData();

		wtidDeviceData.setLastSeen(new Date());
		if (manufacturerData != null && manufacturerData.length >= 2) {
			// battery value is little-endian in the first two bytes
			final int battery_raw = (manufacturerData[0] & 0xFF) | ((manufacturerData[1] & 0xFF) << 8);
			// For example, bytes 0x10, 0x27 form 0x2710 = 10000, and 10000/2202.15 is about 4.541.
			wtidDeviceData.setBattery_value(battery_raw/2202.15);
		}

		// Payloads of two to five bytes get a battery value but no hours.
		if (manufacturerData != null && manufacturerData.length >= MIN_ADV_DATA_LENGTH) {

			byte[] wt_hours_four_bytes =Arrays.copyOfRange(manufacturerData, 2, 6);
			reverse(wt_hours_four_bytes);
			// Reversal puts bytes 2–5 in the order 5, 4, 3, 2, and indices 1–3 keep bytes 4, 3, 2,
			// so byte 5 is dropped.
			byte[] wt_hours_three_bytes =Arrays.copyOfRange(wt_hours_four_bytes,1,4);
			byte[] bytes = new byte[] {0, 0, 0, 0, 0, 0, 0, 0};
			// The three bytes fill the last three slots of a zeroed eight-byte array for
			// Utility.toLong.
			System.arraycopy(wt_hours_three_bytes, 0, bytes, 5, 3);
			final Double wthours =Utility.toLong(bytes)*1.0;
			wtidDeviceData.setWTIDHours(wthours);
		}

		return wtidDeviceData;
	}

	/**
	 * Swaps in place from both ends inward; null or one-element arrays are left as they are.
	 */
	public void reverse(byte[] array) {
		    if (array == null) {
		        return;
		    }
		    int i = 0;
		    int j = array.length - 1;
		    byte tmp;
		    while (j > i) {
		        tmp = array[j];
		        array[j] = array[i];
		        array[i] = tmp;
		        j--;
		        i++;
		    }
	}

}
