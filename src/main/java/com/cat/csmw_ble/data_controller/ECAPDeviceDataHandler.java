/*
 * Decodes a manufacturer payload of at least six bytes into a BLEEPACDeviceData. Bytes 0–1 give
 * engine hours, the high nibble of byte 2 gives battery voltage, bytes 2–3 give start cycles, and
 * bytes 4–5 pack an eight-bucket frequency histogram. Null or short input yields an empty data
 * object.
 */
package com.cat.csmw_ble.data_controller;

import com.cat.csmw_ble.data_controller.data_interface.DeviceDataHandler;
import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.BLEEPACDeviceData;
import com.cat.csmw_ble.device_controller.device_interface.DeviceController;
import com.cat.csmw_ble.utility.Utility;

public class ECAPDeviceDataHandler extends DeviceDataHandler {

	final int MIN_ADV_DATA_LENGTH = 6;
	final int FRQ_HISTOGRAM_BYTE_DATA_SIZE = 2;

	final int ENG_HRS_RESOLUTION = 360;
	final int BAT_VOLT_RESOLUTION = 512;
	final double BAT_VOLT_DIVISION_FACT = 2202.15;
	final int NIBLE_LENGTH = 4;

	public ECAPDeviceDataHandler(DeviceController deviceController) {
		super(deviceController);
	}

	@Override
	protected BLEDeviceData CreateDataObject(byte[] manufacturerData) {

		BLEEPACDeviceData ecapDeviceData = new BLEEPACDeviceData();

		if (manufacturerData != null){
			// Returning before any index is read keeps the reads of bytes 2 to 5 in range.
			if (manufacturerData.length < MIN_ADV_DATA_LENGTH) 
				return ecapDeviceData;

			byte[] bytes = new byte[] {0, 0, 0, 0};
			System.arraycopy(manufacturerData, 0, bytes, 2, FRQ_HISTOGRAM_BYTE_DATA_SIZE);
			// The two bytes fill the last two slots of a zeroed four-byte array, so Utility.toInt
			// sees zero leading bytes. The result is scaled by 360, so a raw 10 becomes 3600.
			ecapDeviceData.setEngineHours(Utility.toInt(bytes) *ENG_HRS_RESOLUTION);


			// NIBLE_LENGTH/2 is index 2, whose top four bits give 0 to 15; 0xA3 gives 10, and
			// 10*512/2202.15 is about 2.325.
			ecapDeviceData.setBatteryVoltage( ((manufacturerData[NIBLE_LENGTH/2]&0xF0) >> NIBLE_LENGTH) * BAT_VOLT_RESOLUTION/BAT_VOLT_DIVISION_FACT);



			bytes = new byte[] {0, 0, 0, 0};
			System.arraycopy(manufacturerData, 2, bytes, 2, FRQ_HISTOGRAM_BYTE_DATA_SIZE);
			// Byte 2 also carries the voltage nibble, and the 0xFFF mask keeps only the low twelve
			// bits of the decoded value.
			ecapDeviceData.setEngineStartCycles(Utility.toInt(bytes)&0xFFF);
			
			bytes = new byte[] {0, 0, 0, 0};
			System.arraycopy(manufacturerData, 4, bytes, 2, FRQ_HISTOGRAM_BYTE_DATA_SIZE);
			int byteVal = 0;
			int[] freqHist = new int[8];
			int valueOfAllFreqHist = Utility.toInt(bytes);
			// each histogram bucket occupies two bits
			for (int i = 0; i <= 7; i++) {
				// Bucket i takes bits 2i and 2i+1, so a raw 14 (binary 1110) gives bucket 0 = 2,
				// bucket 1 = 3 and the rest 0.
				byteVal = (valueOfAllFreqHist >> (2 * i)) & 3;
				freqHist[i] = byteVal;
			}


			ecapDeviceData.setFrequencyHistograms(freqHist);
		}

		return ecapDeviceData;
	}
}
