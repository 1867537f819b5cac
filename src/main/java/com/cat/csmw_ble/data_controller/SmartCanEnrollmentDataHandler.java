/*
 * Decodes the same six-byte-minimum payload layout as the regular SmartCan handler, but builds the
 * BLESmartCanDeviceData with a null controller. A reversed copy of the payload yields engine
 * hours, a fault count and two discovered-ECM bytes. These are set on a SmartCanAdvertisementData
 * and attached to the result. Null or short input, or an exception while decoding, returns the
 * object without advertisement data.
 */
package com.cat.csmw_ble.data_controller;

import com.cat.csmw_ble.data_controller.data_interface.DeviceDataHandler;
import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.BLESmartCanDeviceData;
import com.cat.csmw_ble.data_model.SmartCanAdvertisementData;
import com.cat.csmw_ble.device_controller.SmartCanEnrollmentController;
import com.cat.csmw_ble.device_controller.device_interface.DeviceController;
import com.cat.csmw_ble.utility.Logger;
import com.cat.csmw_ble.utility.Utility;

import java.util.Arrays;

public class SmartCanEnrollmentDataHandler extends DeviceDataHandler {
    /**
     * Log lines from this handler carry SmartCanEnrollmentController's class name.
     */
    private static final String TAG = SmartCanEnrollmentController.class.getSimpleName() + ": ";
    /**
     * Set by the constructor; CreateDataObject does not pass it on to the data object.
     */
    DeviceController smartCanDeviceController;

    final int MIN_ADV_DATA_LENGTH = 6;

    public SmartCanEnrollmentDataHandler(DeviceController deviceController) {
        super(deviceController);
        smartCanDeviceController = deviceController;
    }

    @Override
    protected BLEDeviceData CreateDataObject(byte[] manufacturerData) {

        // The data object gets null rather than the stored controller.
        BLESmartCanDeviceData scDeviceData = new BLESmartCanDeviceData(null);
        SmartCanAdvertisementData advertisementData = new SmartCanAdvertisementData();

        Logger.addRecordToLog(TAG + "CreateDataObject:  manufacturerData - "  +Arrays.toString(manufacturerData));

        if (manufacturerData != null && manufacturerData.length >= MIN_ADV_DATA_LENGTH) {
           // Exceptions are only printed; a failure before setSmartCanAdvertisementData leaves
           // advertisement data unset.
           try {
               //Reverse a copy of the data, so the caller's bytes stay as received
               manufacturerData = manufacturerData.clone();
               reverse(manufacturerData);

               //EngineHour
               byte[] eh=Arrays.copyOfRange(manufacturerData,3,6);
               byte[] bytes = new byte[] {0, 0, 0, 0, 0, 0, 0, 0};
               // Filling the last three of eight zeroed slots gives Utility.toLong zero leading
               // bytes.
               System.arraycopy(eh, 0, bytes, 5, 3);
               Double engineHours =Utility.toLong(bytes)*1.0;
               advertisementData.setEngineHours(engineHours);

               //Fault count
               byte[] faultCount = new byte[] {0, 0};
               // Received byte n-3 goes into the second slot of a zeroed two-byte array.
               System.arraycopy(manufacturerData, 2, faultCount, 1, 1);
               short faultCountValue =Utility.toShort(faultCount);
               advertisementData.setFaultCount(faultCountValue);

               //discovred ecms
               byte[] discoveredECMs = new byte[] {0, 0};
               // Takes the last two received bytes, swapped.
               System.arraycopy(manufacturerData, 0, discoveredECMs, 0, 2);
               advertisementData.setDiscoveredECMs(discoveredECMs);

               scDeviceData.setSmartCanAdvertisementData(advertisementData);

               Logger.addRecordToLog(TAG + "CreateDataObject:  faultCount - "  +faultCountValue + " engineHrs - " + engineHours + " discoveredECMs - " + Arrays.toString(discoveredECMs));

           }catch (Exception e){
               e.printStackTrace();
           }
        }

        return scDeviceData;
    }

    /**
     * Reverses in place; CreateDataObject passes it a copy of manufacturerData.
     */
    public void reverse(byte[] array) {
        if (array == null) {
            return;
        }
        int i = 0;
        int j = array.length - 1;
        byte tmp;
        // The loop stops when the indices meet, so the middle element of an odd-length array stays
        // put.
        while (j > i) {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }

}
