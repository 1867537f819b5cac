package com.cat.csmw_ble.utility;

/**
 * CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF, no reflection, no final XOR.
 */
public class CRCGenerator {

    private static final int POLYNOMIAL = 0x1021;
    private static final int INITIAL_VALUE = 0xFFFF;

    /**
     * Returns the CRC of the data as two bytes, high byte first.
     */
    public byte[] generateCRCBytes(byte[] data) {
        int crc = INITIAL_VALUE;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ POLYNOMIAL : crc << 1;
            }
        }
        return new byte[] { (byte) (crc >> 8), (byte) crc };
    }
}
