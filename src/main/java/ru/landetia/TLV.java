package ru.landetia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Класс, представляющий собой тэг и данные в обобщённом виде
 */
public class TLV {
    private Tag tag;
    private int length;
    private byte[] value;

    /**
     * length is stored apart from data and is what getFullTLV encodes, so it must equal
     * data.length.
     */
    public TLV(Tag tag, int length, byte[] data) {
        this.tag = tag;
        this.length = length;
        this.value = data;
    }

    public Tag getTag() {
        return tag;
    }

    public int getLength() {
        return length;
    }

    public byte[] getValue() {
        return value;
    }

    /**
     * Выдаёт массив байт, содержащий тэг в виде 1-4 байт
     * @return массив байт тэга
     */
    private byte[] getTagBytes() {
        // The tag is written big-endian in the fewest bytes that hold it. For example, 0x9F02
        // gives 9F 02 and 0x5A gives 5A.
        int len;
        if (tag.getTag() > 0xFFFFFF) {
            len = 4;
        } else if (tag.getTag() > 0xFFFF) {
            len = 3;
        } else if (tag.getTag() > 0xFF) {
            len = 2;
        } else {
            len = 1;
        }

        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) ((tag.getTag() >> (((len-i) - 1) * 8)) & 0xFF);
        }
        return bytes;
    }

    /**
     * Выдаёт массив байт, содержащий длину TLV в виде 1-4 байт
     * @return массив байт длины TLV
     */
    private byte[] getLengthBytes() {
        // BER length form: a value up to 0x7F takes one byte. Otherwise the first byte is 0x80
        // plus the count of big-endian bytes that follow. For example, 200 gives 81 C8 and 300
        // gives 82 01 2C.
        int len;
        if (length > 0xFFFF) {
            len = 4;
        } else if (length > 0xFF) {
            len = 3;
        } else if (length > 0x7F) {
            len = 2;
        } else {
            len = 1;
        }

        byte[] bytes = new byte[len];
        switch (len) {
            case 1:
                bytes[0] = (byte) length;
                break;

            case 2:
            case 3:
            case 4:
                bytes[0] = (byte) (0x80 | (len - 1));
                for (int i = 0; i < (len - 1); i++) {
                    bytes[i + 1] = (byte) ((length >> (((len-i) - 2) * 8)) & 0xFF);
                }
                break;

                default:
                    break;
        }
        return bytes;
    }

    /**
     * Получает количество байт тэга из первых четырёх байт бинарного массива
     * @param buf первые четыре байта, содержащие тэг
     * @return количество байт тэга
     */
    private static int parseTagId(byte[] buf) {
        // If the low five bits of the first byte are all set, more tag bytes follow, and each
        // following byte with bit 0x80 set continues the tag. For example, 9F 02 gives 2. The
        // result is at most 4.
        int len = 1;
        if ((buf[0] & 0x1F) == 0x1F) {
            len = 2;
            if ((buf[1] & 0x80) == 0x80) {
                len = 3;
                if ((buf[2] & 0x80) == 0x80) {
                    len = 4;
                }
            }
        }
        return len;
    }

    /**
     * Получает значение тэга из четырёх байт бинарного массива
     * @param buf первые четыре байта, содержащие тэг
     * @param len количество байт тэга
     * @return значение тэга
     */
    private static int getTagId(byte[] buf, int len) {
        // Big-endian join of the tag bytes, so 9F 02 gives 0x9F02.
        int res = (buf[0] & 0xFF);
        for (int i = 1; i < len; i++) {
            res = (res << 8) | (buf[i] & 0xFF);
        }
        return res;
    }

    /**
     * Получает количество байт длины TLV из первых четырёх байт бинарного массива
     * @param buf первые четыре байта, содержащие длину TLV
     * @return количество байт длины TLV
     */
    private static int parseTagLen(byte[] buf) {
        // A first byte below 0x80 is the length itself. Otherwise its low four bits count the
        // length bytes that follow, so 82 01 2C gives 3.
        int len = 1;
        if ((buf[0] & 0x80) == 0x80) {
            len += (buf[0] & 0x0F);
        }
        return len;
    }

    /**
     * Получает значение длины TLV из четырёх байт бинарного массива
     * @param buf первые четыре байта, содержащие длину TLV
     * @param len количество байт длины TLV
     * @return значение длины TLV
     */
    private static int getTagLen(byte[] buf, int len) {
        // The length bytes are unsigned, so 81 C8 gives 200. A count above 3 returns the negative
        // buf[0], which parseBinaryBuffer rejects.
        int res = buf[0];
        switch (len) {
            case 2:
            case 3:
            case 4:
                res = buf[1] & 0xFF;
                for (int i = 2; i < len; i++) {
                    res = (res << 8) | (buf[i] & 0xFF);
                }
        }
        return res;
    }

    /**
     * Получает список TLV из бинарного массива
     * @param buf бинарный массив
     * @return список тэгов (экземпляров TLV) для которых определены значения
     * @throws Exception общее исключение
     */
    public static ArrayList<TLV> parseBinaryBuffer(byte[] buf) throws Exception {
        // Reads consecutive tag, length and value records to the end of buf; an empty buffer gives
        // an empty list.
        ArrayList<TLV> tlvs = new ArrayList<>();
        int i = 0;
        while (i < buf.length) {
            byte[] bytes = new byte[4];
            // в конце буфера может остаться меньше четырёх байт
            System.arraycopy(buf, i, bytes, 0, Math.min(4, buf.length - i));
            int lenId = parseTagId(bytes);
            int id = getTagId(bytes, lenId);
            i += lenId;
            if (i >= buf.length) {
                throw new Exception("TLV buffer ends before length field");
            }

            // bytes is reused here, so when fewer than four bytes remain, its tail still holds
            // stale tag bytes.
            System.arraycopy(buf, i, bytes, 0, Math.min(4, buf.length - i));
            int lenLen = parseTagLen(bytes);
            int len = getTagLen(bytes, lenLen);
            i += lenLen;
            // If the length field itself runs past the end, buf.length - i is negative, so this
            // check catches that case too.
            if ((len < 0) || (len > buf.length - i)) {
                throw new Exception(String.format("Incorrect TLV length %d for tag %X", len, id));
            }
            byte[] value = new byte[len];
            System.arraycopy(buf, i, value, 0, len);
            i += len;
            tlvs.add(new TLV(Tag.getTag(id), len, value));
        }
        return tlvs;
    }

    /**
     * Получает бинарный массив TLV
     * @return бинарный массив TLV
     * @throws IOException общее исключение
     */
    public byte[] getFullTLV() throws IOException {
        // The output is the tag bytes, then length bytes built from the stored length, then the
        // value.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(getTagBytes());
        stream.write(getLengthBytes());
        stream.write(value);
        return stream.toByteArray();
    }
}
