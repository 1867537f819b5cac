/*
 * Turns a manufacturer payload of at least three bytes into a BLEOpIDDeviceData holding a
 * disconnection reason and a product key. The payload is logged, copied and reversed. The reason
 * is then the first received byte, and the key is the last two received bytes read in reverse
 * order. Null or short input gives an empty object.
 */
package com.cat.csmw_ble.data_controller;

import com.cat.csmw_ble.data_controller.data_interface.DeviceDataHandler;
import com.cat.csmw_ble.data_model.BLEDeviceData;
import com.cat.csmw_ble.data_model.BLEOpIDDeviceData;
import com.cat.csmw_ble.device_controller.device_interface.DeviceController;
import com.cat.csmw_ble.utility.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class OpIDDeviceDataHandler extends DeviceDataHandler {
    private static final String TAG = OpIDDeviceDataHandler.class.getSimpleName() + ": ";

    final int MIN_ADV_DATA_LENGTH = 3;

    public OpIDDeviceDataHandler(DeviceController deviceController) {
        super(deviceController);
    }

    @Override
    protected BLEDeviceData CreateDataObject(byte[] manufacturerData) {
        Logger.addRecordToLog(TAG + "CreateDataObject:  manufacturerData - " + Arrays.toString(manufacturerData));

        BLEOpIDDeviceData opIdDeviceData = new BLEOpIDDeviceData();

        if (manufacturerData != null){
            if (manufacturerData.length < MIN_ADV_DATA_LENGTH)
                return opIdDeviceData;
            // Reverses a copy, so the caller's array stays as received.
            manufacturerData = manufacturerData.clone();
            reverse(manufacturerData);
            // After reversal the last element is the first byte received.
            byte DisconnectionReason = manufacturerData[manufacturerData.length-1];
            opIdDeviceData.setDisconnectionReason(DisconnectionReason);

            byte[] bytes = new byte[] {0, 0, 0, 0};

            // Reversed bytes 0–1 are received bytes n-1 and n-2. For a payload ending 0x12, 0x34
            // the array becomes {0,0,0x34,0x12}, and the key is 0x3412 = 13330.
            System.arraycopy(manufacturerData, 0, bytes, 2, 2);
            int productKey= toInt(bytes);
            Logger.addRecordToLog(TAG + "CreateDataObject:  productKey - "  +productKey);

            opIdDeviceData.setProductKey(productKey);
        }

        return opIdDeviceData;
    }

    public static int toInt(byte[] bytes) {
        // getInt reads the first four bytes, most significant first; an array shorter than four
        // throws BufferUnderflowException.
        return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).getInt();
    }
    /**
     * Swaps elements from both ends toward the middle in place; null is ignored, and arrays of
     * length 0 or 1 stay unchanged.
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
