/*
 * Feeds raw SmartCAN frames, built with Bytes.of from unsigned byte values, to a parser and checks
 * the decoded models. Data and diagnostic-summary frames are written into a BLESmartCanDeviceData
 * passed in, which also records the request type and a notification flag. The other frame kinds
 * return a new model. Each case also feeds a frame that is too short, which must leave fields null
 * or zero, or keep the earlier data.
 */
package com.cat.csmw_ble.utility.Parser;

import com.cat.csmw_ble.data_model.ApplicationResponseData;
import com.cat.csmw_ble.data_model.BLESmartCanDeviceData;
import com.cat.csmw_ble.data_model.CanPropertyData;
import com.cat.csmw_ble.data_model.CanWriteAckData;
import com.cat.csmw_ble.data_model.SmartCanDiagnosticSumryData;
import com.cat.csmw_ble.data_model.SmartCanDignosticData;
import com.cat.csmw_ble.data_model.UserRoleIDData;
import com.cat.csmw_ble.data_model.configuration_model.RequestDataType;
import com.cat.csmw_ble.public_api.CanPropertyDataType;
import com.cat.example.Bytes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SmartCanParserTest {

    /**
     * JUnit builds a new test object for each test method, so every test starts with its own
     * parser.
     */
    private final SmartCanParser parser = new SmartCanParser();

    @Test
    public void canDataFrameGivesPropertyWithUnsignedIdAndSourceAndKeepsOldDataOnBadSize() {
        BLESmartCanDeviceData data = new BLESmartCanDeviceData();
        // Traced: byte 0 = 1 selects PID; bytes 1-4 read big-endian give 0x6E = 110; byte 5 = 0xC8
        // read unsigned gives source 200; byte 6 = 2 is the value size; the last two bytes are the
        // value.
        parser.parseSmartCanData(Bytes.of(0x01, 0x00, 0x00, 0x00, 0x6E, 0xC8, 0x02, 0x01, 0x2C), data);
        CanPropertyData property = data.getCanPropertyData();
        assertEquals(CanPropertyDataType.PID, property.getCanPropertyType());
        assertEquals(110, property.getCanPropertyID());
        assertEquals(200, property.getSourceComponent());
        assertEquals(2, property.getCanPropertyResponseSize());
        assertArrayEquals(Bytes.of(0x01, 0x2C), property.getCanPropertyValue());
        assertEquals(RequestDataType.ECAN_DATA_REQ, data.getCanRequestType());
        assertTrue(data.isNotification());

        // Byte 0 = 0 selects SPN. Four 0xFF ID bytes read as 4294967295, so the ID is an unsigned
        // 32-bit value held in a long. Size 0 gives an empty value array, not null.
        parser.parseSmartCanData(Bytes.of(0x00, 0xFF, 0xFF, 0xFF, 0xFF, 0x00, 0x00), data);
        assertEquals(CanPropertyDataType.SPN, data.getCanPropertyData().getCanPropertyType());
        assertEquals(4294967295L, data.getCanPropertyData().getCanPropertyID());
        assertEquals(0, data.getCanPropertyData().getCanPropertyValue().length);

        CanPropertyData kept = data.getCanPropertyData();
        // Cleared here, so the final assertion shows that the malformed frames set the flag again.
        data.setIsNotification(false);
        // Six bytes end before the size byte.
        parser.parseSmartCanData(Bytes.of(0x00, 0x00, 0x00, 0x00, 0x6E, 0x00), data);
        // The declared size 0 disagrees with the 11 bytes that follow it.
        parser.parseSmartCanData(new byte[18], data);
        // Neither malformed frame replaces the stored property object, yet both mark the data as a
        // notification.
        assertSame(kept, data.getCanPropertyData());
        assertTrue(data.isNotification());
    }

    @Test
    public void diagnosticDataFrameGivesOneFaultAndShortFrameAnEmptyOne() {
        // Traced: index 2; code 0x64 = 100 from bytes 1-4; FMI 3; WCI 1; OC 0x7F = 127; source
        // 0x80 read unsigned = 128.
        SmartCanDignosticData fault = parser.parseSmartCanDignosticData(Bytes.of(0x02, 0x00, 0x00, 0x00, 0x64, 0x03, 0x01, 0x7F, 0x80), null);
        assertEquals(2, fault.getfaultIndex());
        assertEquals(100, fault.getCode());
        assertEquals(3, fault.getFmi());
        assertEquals(1, fault.getWci());
        assertEquals(127, fault.getOc());
        assertEquals(128, fault.getSourceComponent());

        // One byte short of nine, the result is a model with index and code left at 0, not null.
        fault = parser.parseSmartCanDignosticData(Bytes.of(0x02, 0x00, 0x00, 0x00, 0x64, 0x03, 0x01, 0x7F), null);
        assertEquals(0, fault.getfaultIndex());
        assertEquals(0, fault.getCode());
    }

    @Test
    public void diagnosticSummaryFrameGivesCountTypeSourceAndEcmsAndShortFrameNone() {
        BLESmartCanDeviceData data = new BLESmartCanDeviceData();
        // Fault count 4, code type 2 and source 0x21 take the first three bytes; the remaining two
        // bytes become the discovered ECM list.
        parser.parseSmartCanDignosticSummery(Bytes.of(0x04, 0x02, 0x21, 0xFE, 0xFF), data);
        SmartCanDiagnosticSumryData summary = data.getSmartCanDiagnosticSumryData();
        assertEquals(4, summary.getFaultCount());
        assertEquals(2, summary.getCodeType());
        assertEquals(0x21, summary.getSourceComponent());
        assertArrayEquals(Bytes.of(0xFE, 0xFF), summary.getDiscoveredECMs());
        assertEquals(RequestDataType.ECAN_DIAGNO_SUMRY, data.getCanRequestType());
        assertTrue(data.isNotification());

        // A three-byte frame still parses, and the ECM list then comes back as two zero bytes.
        parser.parseSmartCanDignosticSummery(Bytes.of(0x03, 0x02, 0x21), data);
        assertEquals(3, data.getSmartCanDiagnosticSumryData().getFaultCount());
        assertArrayEquals(Bytes.of(0x00, 0x00), data.getSmartCanDiagnosticSumryData().getDiscoveredECMs());

        // A fresh holder shows that a two-byte frame stores no summary at all, yet still marks the
        // data as a notification.
        data = new BLESmartCanDeviceData();
        parser.parseSmartCanDignosticSummery(Bytes.of(0x04, 0x02), data);
        assertNull(data.getSmartCanDiagnosticSumryData());
        assertTrue(data.isNotification());
    }

    @Test
    public void userRoleFrameGivesMdidAndUnsignedRoleAndShortFrameNone() {
        // The first six bytes are the MDID; 0x83 is read unsigned as 131 and returned as a decimal
        // string.
        UserRoleIDData role = (UserRoleIDData) parser.parseSmartCanUserRoleID(Bytes.of(1, 2, 3, 4, 5, 6, 0x83));
        assertArrayEquals(Bytes.of(1, 2, 3, 4, 5, 6), role.getMDID());
        assertEquals("131", role.getUserRole());

        // Without the role byte, both MDID and role stay null.
        role = (UserRoleIDData) parser.parseSmartCanUserRoleID(Bytes.of(1, 2, 3, 4, 5, 6));
        assertNull(role.getMDID());
        assertNull(role.getUserRole());
    }

    @Test
    public void writeAcknowledgementFrameGivesPropertyAndAckAndShortFrameNone() {
        // Traced: type 0 = SPN; ID bytes 00 00 01 00 = 256; source 0x85; acknowledgement 1.
        CanWriteAckData ack = (CanWriteAckData) parser.parseSmartCanWriteAcknowledgement(Bytes.of(0x00, 0x00, 0x00, 0x01, 0x00, 0x85, 0x01));
        assertEquals(CanPropertyDataType.SPN, ack.getCanPropertyType());
        assertEquals(256, ack.getCanPropertyID());
        assertEquals(0x85, ack.getSourceComponent());
        assertEquals(1, ack.getWriteAck());

        // Six bytes lack the acknowledgement byte, so even the property type stays null.
        ack = (CanWriteAckData) parser.parseSmartCanWriteAcknowledgement(Bytes.of(0x01, 0x00, 0x00, 0x01, 0x00, 0x05));
        assertNull(ack.getCanPropertyType());
    }

    @Test
    public void applicationDataFrameGivesIdLengthAndPayloadAndShortFrameNone() {
        // Request ID 0x81 is read unsigned as 129, length 3, then exactly three payload bytes.
        ApplicationResponseData app = (ApplicationResponseData) parser.parseSmartCanAppData(Bytes.of(0x81, 0x03, 0x0A, 0x0B, 0x0C));
        assertEquals(0x81, app.getRequestID());
        assertEquals(3, app.getResponseLength());
        assertArrayEquals(Bytes.of(0x0A, 0x0B, 0x0C), app.getResponseData());

        // A lone ID byte gives no payload, leaving response data null.
        app = (ApplicationResponseData) parser.parseSmartCanAppData(Bytes.of(0x81));
        assertNull(app.getResponseData());
    }
}
