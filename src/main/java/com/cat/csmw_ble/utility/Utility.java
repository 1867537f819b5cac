/*
 * Static helpers that convert between primitives, strings, hex text and byte arrays. All
 * multi-byte conversions go through ByteBuffer in big-endian order. The parsers' zero-padded
 * arrays depend on toInt and toLong reading exactly the first 4 or 8 bytes.
 */
package com.cat.csmw_ble.utility;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Utility {

    private static final String TAG = Utility.class.getSimpleName();
    public static String applicationPackagename;
    static Logger logger;

    public static byte[] toByteArray(byte value) {
        return ByteBuffer.allocate(1).put(value).array();
    }

    /**
     * Writes the most significant byte first, so 272 becomes {0,0,1,16}.
     */
    public static byte[] toByteArray(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static byte[] toByteArray(short value) {
        return ByteBuffer.allocate(2).putShort(value).array();
    }

    public static byte[] toByteArray(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    /**
     * Encodes with the platform default charset.
     */
    public static byte[] toByteArray(String value) {
        return value.getBytes();
    }


    public static byte toByte(byte[] value) {
        return value[0];
    }

    /**
     * Reads only the first 2 bytes; a shorter array throws BufferUnderflowException, and extra
     * bytes are ignored.
     */
    public static short toShort(byte[] value) {
        return ByteBuffer.wrap(value).order(ByteOrder.BIG_ENDIAN).getShort();
    }


    /**
     * Reads the first 4 bytes under the same rule as toShort.
     */
    public static int toInt(byte[] value) {
        return ByteBuffer.wrap(value).order(ByteOrder.BIG_ENDIAN).getInt();

    }

    public static long toLong(byte[] value) {
        return ByteBuffer.wrap(value).order(ByteOrder.BIG_ENDIAN).getLong();
    }

    /**
     * Builds uppercase hex with no separators and logs the partial string after every byte, so
     * {0x0A,0xFF} logs "0A" and then "0AFF".
     */
    public static String convertByteData(byte[] byteData) {
        StringBuffer sbu = new StringBuffer();
        if (byteData.length >= 0) {
            for (int i = 0; i < byteData.length; i++) {
                sbu = sbu.append(String.format("%02X", byteData[i]));
                Logger.addRecordToLog(TAG+sbu);
            }
        }
        return sbu.toString();
    }

    /**
     * Repeats the key cyclically: input {1,2,3} with key {1,2} gives {0,0,2}. An empty key makes i
     * % 0 throw, which is caught and returns null.
     */
    public static byte[] bin_Xor(byte[] input, byte[] key)
    {
        try {
            byte[] c = new byte[input.length];
            int keyLen = key.length;
            for (int i = 0; i < input.length; i++) {
                c[i] = (byte) (input[i] ^ key[i % keyLen]);
            }
            return c;
        }
        catch (Exception e) {
            return null;
        }
    }


    /**
     * Lowercase counterpart of convertByteData, without logging.
     */
    public static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for (byte b : a)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Turns each character pair into one byte, so "0A1f" gives {0x0A,0x1F}. An odd-length string
     * throws at the last charAt(i+1), which is caught and returns null.
     */
    public static byte[] hexStringToByteArray(String s) {
        try {
            int len = s.length();
            byte[] data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                        + Character.digit(s.charAt(i+1), 16));
            }
            return data;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
        }
    }
