/*
 * Formats byte arrays for logging as hex or text and converts ids and amounts to and from four
 * little-endian bytes.
 */
package ru.landetia;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.DatatypeConverter;

public class UposUtils {

    private static final String logDateTimeFormat = "[HH:mm:ss,SSS]";

    public static String getDataHex(String name, byte[] data) {
        return name + ": " + DatatypeConverter.printHexBinary(data);
    }

    public static String getData(String name, byte[] data) {
        return name + ": " + new String(data);
    }

    /**
     * A new SimpleDateFormat on each call prefixes the dump with the local time in hours, minutes,
     * seconds and milliseconds.
     */
    public static String getTimeDataHex(String name, byte[] data) {
        return (new SimpleDateFormat(logDateTimeFormat).format(new Date())) + " " + (getDataHex(name, data));
    }


    /**
     * Writes the low four bytes least significant first, so 0x12345678 gives 78 56 34 12; higher
     * bits are dropped.
     */
    public static byte[] convertLongMsb(long source) {
        ByteArrayOutputStream msbLong = new ByteArrayOutputStream();
        for (int i = 0; i < 4; i ++) {
            msbLong.write(((int) ((source >> i * 8) & 0xFF)));
        }
        return msbLong.toByteArray();
    }

    /**
     * Reverses convertLongMsb by reading the first four bytes as unsigned, so the result is
     * between 0 and 0xFFFFFFFF.
     */
    public static long convertMsbLong(byte[] source) {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            value += (long) (source[i] & 0xFF) << (i * 8);
        }
        return value;
    }
}
