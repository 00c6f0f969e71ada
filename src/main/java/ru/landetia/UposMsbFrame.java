/*
 * Wraps data in a frame: id, one-byte length, data and a CRC are Base64-encoded without line
 * breaks and placed between STX and ETX after a marker byte. parseFrame reverses this and checks
 * the marker, the length and the CRC. isFinalFrame is true when bit 0x80 of the id is clear.
 */
package ru.landetia;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class UposMsbFrame {

    private static final byte newProtocol = AsciiCharacters.sharp.getValue();

    private byte id;

    private byte[] body;

    public byte[] getBody() {
        return body;
    }

    public byte getId() {
        return id;
    }

    /**
     * CRC-16 with polynomial 0x1021 and start value 0xFFFF, taking each byte's bits from most
     * significant down; the result is returned low byte first.
     */
    public static byte[] calcCrc(byte[] input) {
        ByteArrayOutputStream crc16data = new ByteArrayOutputStream();
        int crc16 = 0xFFFF;
        for (byte b : input) {
            for (int i = 0; i < 8; i++) {
                boolean Bit = ((b >> (7 - i)) & 1) == 1, c15 = ((crc16 >> 15 & 1) == 1);
                crc16 <<= 1;
                if (c15 ^ Bit) crc16 ^= 0x1021;
            }
        }
        crc16 &= 0xFFFF;
        crc16data.write(crc16 & 0xff);
        crc16data.write((crc16 & 0xff00) >> 8);
        return crc16data.toByteArray();
    }

    public UposMsbFrame() {
    }

    public UposMsbFrame(byte msgId) {
        id = msgId;
    }

    public byte[] createFrame(byte[] inData) throws IOException {
        ByteArrayOutputStream frameData = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(id);
        // Only the low eight bits of the length are written.
        data.write(inData.length);
        data.write(inData);
        data.write(calcCrc(data.toByteArray()));
        frameData.write(AsciiCharacters.stx.getValue());
        frameData.write(newProtocol);
        frameData.write(Base64.encode(data.toByteArray(), Base64.NO_WRAP));
        frameData.write(AsciiCharacters.etx.getValue());
        return frameData.toByteArray();
    }

    /**
     * Expects id, length, body and two CRC bytes, so the decoded size must equal the length plus
     * 4; the CRC covers the id, length and body.
     */
    private boolean parseUnwrapFrame(byte[] inData) {
        ByteArrayOutputStream inCrcData = new ByteArrayOutputStream();
        id = inData[0];
        int bodyLen = inData[1] & 0xFF;
        if ((inData.length - 4) != bodyLen) {
            return false;
        }
        inCrcData.write(inData, 0, bodyLen + 2);
        body = new byte[bodyLen];
        System.arraycopy(inData, 2, body, 0, bodyLen);
        byte[] calcCrc = calcCrc(inCrcData.toByteArray());
        return (calcCrc[0] == inData[inData.length - 2]) && (calcCrc[1] == inData[inData.length - 1]);
    }

    /**
     * Needs at least three bytes (STX, marker, ETX); everything between the marker and ETX is
     * decoded as Base64.
     */
    public boolean parseFrame(byte[] inData) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if ((inData[0] != AsciiCharacters.stx.getValue()) || (inData[1] != newProtocol) || (inData[inData.length - 1] != AsciiCharacters.etx.getValue()))
            return false;
        data.write(inData, 2, inData.length - 3);
        return parseUnwrapFrame(Base64.decode(data.toByteArray(), Base64.NO_WRAP));
    }

    public boolean isFinalFrame() {
        return (id & 0x80) != 0x80;
    }
}
