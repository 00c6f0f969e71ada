/*
 * Tests the protocol pieces without a terminal. It covers TLV writing and parsing, frame CRC
 * checks and message id wrapping. It also covers command-line parameters with pinpad.ini,
 * operation lookup, message parsing and refusal of unknown bytes.
 */
package ru.landetia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class RulesTest {

    /**
     * fail throws AssertionError, which is not an Exception, so a missing exception escapes the
     * catch and fails the test. Any Exception that is thrown must contain the expected text.
     */
    private static void assertThrows(String message, ThrowingRunnable r) {
        try {
            r.run();
            fail("no exception");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void tlvParsingReadsBackWhatWasWritten() throws Exception {
        // Tags of one to four bytes, with values of 5, 200, 300 and 0 bytes, cover the short
        // length form, both long forms and an empty value.
        int[] tags = {0xC4, 0x9F02, 0xDF8101, 0x1F818101};
        int[] lengths = {5, 200, 300, 0};
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        for (int i = 0; i < tags.length; i++) {
            byte[] value = new byte[lengths[i]];
            // The last byte of each value is set to i + 1, so a shifted or truncated value is
            // caught. The empty value has no byte to mark.
            if (value.length > 0) value[value.length - 1] = (byte) (i + 1);
            buffer.write(new TLV(Tag.getTag(tags[i]), value.length, value).getFullTLV());
        }
        byte[] bytes = buffer.toByteArray();
        // The first TLV takes 1 tag byte, 1 length byte and 5 value bytes, and 0x9F02 then takes 2
        // bytes, so index 9 is the second TLV's length. 200 is above 127 and needs the long form:
        // 0x81, then one length byte.
        assertEquals(0x81, bytes[1 + 1 + 5 + 2] & 0xFF);
        List<TLV> parsed = TLV.parseBinaryBuffer(bytes);
        assertEquals(tags.length, parsed.size());
        for (int i = 0; i < tags.length; i++) {
            assertEquals(tags[i], parsed.get(i).getTag().getTag());
            assertEquals(lengths[i], parsed.get(i).getValue().length);
        }
        // The last byte of the second value, set to 2 above.
        assertEquals(2, parsed.get(1).getValue()[199]);
        assertEquals("Model name (Terminal)", parsed.get(0).getTag().getName());
        assertEquals("Unknown tag (Unknown)", parsed.get(2).getTag().getName());
        // Writing the parsed list out again must give back the same bytes.
        assertArrayEquals(bytes, concat(parsed));

        // Three inputs are refused: a tag with no length byte, a length of 5 with only 2 value
        // bytes, and a two-byte long-form length with only one byte after it.
        assertThrows("ends before length", () -> TLV.parseBinaryBuffer(new byte[]{(byte) 0x9F, 0x02}));
        assertThrows("Incorrect TLV length 5 for tag 5A", () -> TLV.parseBinaryBuffer(new byte[]{0x5A, 0x05, 1, 2}));
        assertThrows("Incorrect TLV length", () -> TLV.parseBinaryBuffer(new byte[]{0x5A, (byte) 0x82, 1}));
    }

    private static byte[] concat(List<TLV> tlvs) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (TLV tlv : tlvs) out.write(tlv.getFullTLV());
        return out.toByteArray();
    }

    @Test
    public void frameWithBadCrcOrWrongLengthIsRefused() throws Exception {
        byte[] frame = new UposMsbFrame((byte) 0x81).createFrame(new byte[]{1, 2, 3});
        UposMsbFrame parsed = new UposMsbFrame();
        assertTrue(parsed.parseFrame(frame));
        assertFalse(parsed.isFinalFrame());
        assertArrayEquals(new byte[]{1, 2, 3}, parsed.getBody());
        // Changing one byte of the built frame breaks its CRC, so the frame is refused. It is also
        // refused after its first byte is zeroed.
        frame[4] ^= 1;
        assertFalse(new UposMsbFrame().parseFrame(frame));
        frame[0] = 0;
        assertFalse(new UposMsbFrame().parseFrame(frame));
    }

    @Test
    public void messageIdsStayBetweenOneAnd999999() {
        // Ids are kept within 1..999999. 1000005 wraps to 5, zero and negative values become 1,
        // and the id after 999999 is 1.
        assertEquals(5, new MessageId(1000005).getMessageId());
        assertEquals(1, new MessageId(0).getMessageId());
        assertEquals(1, new MessageId(-7).getMessageId());
        assertEquals(1, new MessageId(999999).getNextMesageId());
        assertEquals(11, new MessageId(10).getNextMesageId());
    }

    @Test
    public void parametersCheckTheCountAndReadPinpadIni() throws Exception {
        // pinpad.ini is read from the working directory, so any leftover copy is removed first.
        Files.deleteIfExists(Paths.get("pinpad.ini"));
        Parameters defaults = new Parameters();
        // Operation id "61" with amount 500 and additional amount 20. With no ini file, the serial
        // port is 9 and the flags are 0x400.
        defaults.parseParams(new String[]{"61", "500", "20"});
        assertEquals(9, defaults.getSerialPort());
        assertEquals(UposOperation.PurchaseWithCashback, defaults.getOperation());
        assertEquals(20, defaults.getAmountAdditional());
        assertEquals(0x400L, defaults.getFlags());

        // ComPort sets the port, and ShowScreens=1 adds the 0x80000000 bit to the flags.
        Files.write(Paths.get("pinpad.ini"), "ComPort=3\nShowScreens=1\n".getBytes(StandardCharsets.UTF_8));
        Parameters ini = new Parameters();
        ini.parseParams(new String[]{"Refund", "700"});
        assertEquals(3, ini.getSerialPort());
        assertEquals(700, ini.getAmount());
        assertEquals(0x80000400L, ini.getFlags());

        // A port of 300 is not taken, and the default of 9 stays.
        Files.write(Paths.get("pinpad.ini"), "ComPort=300\n".getBytes(StandardCharsets.UTF_8));
        Parameters bad = new Parameters();
        bad.parseParams(new String[]{"Settlement"});
        assertEquals(9, bad.getSerialPort());
        Files.delete(Paths.get("pinpad.ini"));

        assertThrows("Incorrect parameters num for operation Cash", () -> new Parameters().parseParams(new String[]{"2"}));
        assertThrows("Unknown operation", () -> new Parameters().parseParams(new String[]{"Purchase1", "5"}));
    }

    @Test
    public void operationsAreFoundByNameOrId() throws Exception {
        assertEquals(UposOperation.Reversal, UposOperation.getUposOperation("Reversal"));
        // "13" finds the same operation as its name does; "4" finds none.
        assertEquals(UposOperation.Reversal, UposOperation.getUposOperation("13"));
        assertThrows("Unknown operation", () -> UposOperation.getUposOperation("4"));
    }

    @Test
    public void messageLengthMustMatchItsBody() throws Exception {
        UposMessage message = new UposMessage(UposCommand.Response, 0);
        // A good parse sets the command and the id. The refused parse that follows leaves the id
        // at 9 from the earlier one.
        assertTrue(message.parseMessage(new byte[]{(byte) 0xA0, 2, 0, 9, 0, 0, 0, 4, 3}));
        assertEquals(UposCommand.MasterCall, message.getCommand());
        assertEquals(9, message.getMessageId());
        assertFalse(message.parseMessage(new byte[]{0x00, 3, 0, 10, 0, 0, 0, 4, 3}));
        assertEquals(9, message.getMessageId());
    }

    @Test
    public void unknownDeviceInstructionAndCommandBytesAreRefused() throws Exception {
        assertThrows("Unallowable device code", () -> DeviceCode.getDeviceCode((byte) 0x55));
        assertThrows("Unallowable instruction", () -> DeviceInstruction.getInstruction((byte) 5));
        assertThrows("Unallowable command: 6E", () -> UposCommand.getCommand((byte) 0x6E));
        UposMessage masterCall = new UposMessage(UposCommand.Response, 0);
        // The message itself parses, but its body carries device code 0x55, which fails only in
        // parseMessageBody.
        masterCall.parseMessage(new byte[]{(byte) 0xA0, 5, 0, 1, 0, 0, 0, 1, 0x55, 0, 0, 0});
        assertThrows("Unallowable device code", () -> masterCall.parseMessageBody(new DeviceInstructionProcess()));
    }
}
