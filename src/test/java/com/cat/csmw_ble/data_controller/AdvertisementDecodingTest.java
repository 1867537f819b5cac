/*
 * Calls each device handler directly, with a null constructor argument, to turn advertised
 * manufacturer bytes into a data object. It checks the decoded fields and what happens when the
 * input is one byte short, where fields come back zero or null instead of throwing. One test also
 * checks that decoding leaves the caller's array unchanged.
 */
package com.cat.csmw_ble.data_controller;

import com.cat.csmw_ble.data_model.BLEEPACDeviceData;
import com.cat.csmw_ble.data_model.BLEOpIDDeviceData;
import com.cat.csmw_ble.data_model.BLESmartCanDeviceData;
import com.cat.csmw_ble.data_model.BLEWTIDDeviceData;
import com.cat.csmw_ble.data_model.SmartCanAdvertisementData;
import com.cat.example.Bytes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AdvertisementDecodingTest {

    @Test
    public void ecapAdvertisementGivesHoursBatteryStartCyclesAndHistogram() {
        ECAPDeviceDataHandler handler = new ECAPDeviceDataHandler(null);
        // These six bytes are the same ECAP advertisement the other suites use; the battery
        // voltage is compared within 1e-9 because it comes from a division.
        BLEEPACDeviceData data = (BLEEPACDeviceData) handler.CreateDataObject(Bytes.of(0x00, 0x0A, 0xF1, 0x23, 0x00, 0x0D));
        assertEquals(3600, data.getEngineHours());
        assertEquals(15 * 512 / 2202.15, data.getBatteryVoltage(), 1e-9);
        assertEquals(0x123, data.getEngineStartCycles());
        assertArrayEquals(new int[] { 1, 3, 0, 0, 0, 0, 0, 0 }, data.getFrequencyHistograms());

        // With only five bytes, the hours come back as 0 and the battery voltage as null.
        data = (BLEEPACDeviceData) handler.CreateDataObject(Bytes.of(0x00, 0x0A, 0xF1, 0x23, 0x00));
        assertEquals(0, data.getEngineHours());
        assertNull(data.getBatteryVoltage());
    }

    @Test
    public void opIdAdvertisementGivesProductKeyAndDisconnectionReason() {
        OpIDDeviceDataHandler handler = new OpIDDeviceDataHandler(null);
        BLEOpIDDeviceData data = (BLEOpIDDeviceData) handler.CreateDataObject(Bytes.of(0x05, 0x12, 0x34));
        // Byte 0 is the disconnection reason, 5, and bytes 1 and 2 read low byte first give 0x34
        // << 8 | 0x12 = 0x3412.
        assertEquals(0x3412, data.getProductKey());
        assertEquals(5, data.getDisconnectionReason());

        // With two bytes, the product key cannot be read and stays 0.
        data = (BLEOpIDDeviceData) handler.CreateDataObject(Bytes.of(0x05, 0x12));
        assertEquals(0, data.getProductKey());
    }

    @Test
    public void smartCanAdvertisementIsReadBackToFront() {
        SmartCanDeviceHandler handler = new SmartCanDeviceHandler(null);
        // In these bytes, 0xD2, 0x04 read low byte first give 0x04D2 = 1234 hours, and 0x03 is the
        // fault count.
        BLESmartCanDeviceData data = (BLESmartCanDeviceData) handler.CreateDataObject(Bytes.of(0xD2, 0x04, 0x00, 0x03, 0xFF, 0xF5));
        SmartCanAdvertisementData advertisement = data.getSmartCanAdvertisementData();
        assertEquals(1234.0, advertisement.getEngineHours(), 0);
        assertEquals(3, advertisement.getFaultCount());
        // The last two bytes come back in reverse order as the discovered ECMs.
        assertArrayEquals(Bytes.of(0xF5, 0xFF), advertisement.getDiscoveredECMs());
        // An object built from an advertisement has no CAN request type.
        assertNull(data.getCanRequestType());

        // With five bytes, the whole advertisement object is null rather than partly filled.
        data = (BLESmartCanDeviceData) handler.CreateDataObject(Bytes.of(0xD2, 0x04, 0x00, 0x03, 0xFF));
        assertNull(data.getSmartCanAdvertisementData());
    }

    @Test
    public void decodingLeavesTheAdvertisedBytesAsReceived() {
        // The same array goes through three handlers, so any handler that reverses or slices bytes
        // must work on its own copy.
        byte[] received = Bytes.of(0xD2, 0x04, 0x00, 0x03, 0xFF, 0xF5);
        new SmartCanDeviceHandler(null).CreateDataObject(received);
        new SmartCanEnrollmentDataHandler(null).CreateDataObject(received);
        new OpIDDeviceDataHandler(null).CreateDataObject(received);
        assertArrayEquals(Bytes.of(0xD2, 0x04, 0x00, 0x03, 0xFF, 0xF5), received);
    }

    @Test
    public void wtidAdvertisementGivesBatteryFromTwoBytesAndHoursFromSix() {
        WTIDDeviceDataHandler handler = new WTIDDeviceDataHandler(null);
        BLEWTIDDeviceData data = (BLEWTIDDeviceData) handler.CreateDataObject(Bytes.of(0x10, 0x27, 0x39, 0x30, 0x00, 0x99));
        // Bytes 0x10, 0x27 read low byte first give 0x2710 = 10000, and the battery value is 10000
        // / 2202.15.
        assertEquals(10000 / 2202.15, data.getBattery_value(), 1e-9);
        // Bytes 0x39, 0x30, 0x00 read low byte first give 0x003039 = 12345 hours.
        assertEquals(12345.0, data.getWTIDHours(), 0);

        // With only two bytes, the battery is still decoded, but the hours are null.
        data = (BLEWTIDDeviceData) handler.CreateDataObject(Bytes.of(0x10, 0x27));
        assertEquals(10000 / 2202.15, data.getBattery_value(), 1e-9);
        assertNull(data.getWTIDHours());
    }
}
