/*
 * Decodes a manufacturer payload of at least six bytes into a BLESmartCanDeviceData tied to this
 * handler's controller. A reversed copy is split into engine hours, a fault count and two
 * discovered-ECM bytes. These go into a SmartCanAdvertisementData attached to the result. Null or
 * short input, or a failure while decoding, returns the object without advertisement data.
 */
package com.cat.csmw_ble.data_controller;

import com.cat.csmw_ble.data_controller.data_interface.DeviceDataHandler;
import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.BLESmartCanDeviceData;
import com.cat.csmw_ble.data_model.SmartCanAdvertisementData;
import com.cat.csmw_ble.device_controller.device_interface.DeviceController;
import com.cat.csmw_ble.utility.Logger;
import com.cat.csmw_ble.utility.Utility;

import java.util.Arrays;

public class SmartCanDeviceHandler extends DeviceDataHandler {
    private static final String TAG = SmartCanDeviceHandler.class.getSimpleName() + ": ";

    /**
     * Holds the same controller given to the base class, so each data object is built with it.
     */
    private DeviceController smartCanDeviceController;

    final int MIN_ADV_DATA_LENGTH = 6;

    public SmartCanDeviceHandler(DeviceController deviceController) {
        super(deviceController);
        smartCanDeviceController = deviceController;
    }

    @Override
    protected BLEDeviceData CreateDataObject(byte[] manufacturerData) {

        BLESmartCanDeviceData scDeviceData = new BLESmartCanDeviceData(smartCanDeviceController);
        SmartCanAdvertisementData advertisementData = new SmartCanAdvertisementData();

        Logger.addRecordToLog(TAG + "CreateDataObject:  manufacturerData - "  +Arrays.toString(manufacturerData));

        if (manufacturerData != null && manufacturerData.length >= MIN_ADV_DATA_LENGTH) {
           // Any exception is only printed; if it happens before setSmartCanAdvertisementData the
           // object returns without advertisement data.
           try {
               //Reverse a copy of the data, so the caller's bytes stay as received
               manufacturerData = manufacturerData.clone();
               reverse(manufacturerData);

               // Reversed indices 3–5 are received bytes n-4, n-5 and n-6, which for a six-byte
               // payload are bytes 2, 1 and 0. Only the last six received bytes are read, so an
               // eight-byte payload ignores bytes 0 and 1.
               byte[] eh=Arrays.copyOfRange(manufacturerData,3,6);
               byte[] bytes = new byte[] {0, 0, 0, 0, 0, 0, 0, 0};
               // The three bytes fill the last three slots of a zeroed eight-byte array, so
               // Utility.toLong sees zero leading bytes.
               System.arraycopy(eh, 0, bytes, 5, 3);
               Double engineHours =Utility.toLong(bytes)*1.0;
               advertisementData.setEngineHours(engineHours);

               //Fault count
               byte[] faultCount = new byte[] {0, 0};
               // Reversed index 2 is received byte n-3; it goes into the second slot of a zeroed
               // two-byte array before Utility.toShort.
               System.arraycopy(manufacturerData, 2, faultCount, 1, 1);
               short faultCountValue =Utility.toShort(faultCount);
               advertisementData.setFaultCount(faultCountValue);

               //discovred ecms
               byte[] discoveredECMs = new byte[] {0, 0};
               // These are the last two received bytes, in reverse order.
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
     * Reverses in place, swapping from the ends inward; null input is ignored.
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
