/*
 * Encodes and decodes terminal messages: a seven-byte header (command id, two-byte body length and
 * four-byte message id, both little-endian) followed by the body. createMessage serializes a
 * message, building a GetReady or Transaction body from Parameters when none was set. parseMessage
 * splits a received message, and parseMessageBody then decodes MasterCall bodies into the caller's
 * DeviceInstructionProcess.
 */
package ru.landetia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class UposMessage {

    private UposCommand command;

    private long messageId;

    private byte[] messageBody;

    public UposMessage(UposCommand comm, long msgId) {
        command = comm;
        messageId = msgId;
    }

    public UposCommand getCommand() {
        return command;
    }

    public long getMessageId() {
        return messageId;
    }

    public byte[] getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(byte[] iMessageBody) {
        messageBody = iMessageBody;
    }

    private byte[] getCmdGetReady() throws IOException {
        ByteArrayOutputStream mBody = new ByteArrayOutputStream();
        mBody.write(new byte[]{0x00, 0x00, 0x00, 0x00});
        mBody.write(0);
        return mBody.toByteArray();
    }

    /**
     * A positive additional amount gives a fixed four-byte prefix plus the four-byte amount;
     * otherwise the result is a single zero byte.
     */
    private byte[] getDataAdditional(Parameters parameters) throws IOException {
        byte[] dataAdditionalNone = {0};
        byte[] dataAdditional = {0x07, (byte) 0xDF, 0x50, 0x04};
        ByteArrayOutputStream dataBuf = new ByteArrayOutputStream();
        if (parameters.getAmountAdditional() > 0) {
            dataBuf.write(dataAdditional);
            dataBuf.write(UposUtils.convertLongMsb(parameters.getAmountAdditional()));
        } else {
            dataBuf.write(dataAdditionalNone);
        }
        return dataBuf.toByteArray();
    }

    /**
     * Produces 68 bytes before the additional data: amount (4), two zeros, operation id (1), 40
     * zeros, the low four bytes of the current time with bit 31 set, 13 zeros and flags (4), with
     * multi-byte values least significant first. The id string is parsed as a decimal byte, so
     * "61" becomes 0x3D.
     */
    private byte[] getCmdTransaction(Parameters parameters) throws IOException {
        byte[] flags = UposUtils.convertLongMsb(parameters.getFlags());
        ByteArrayOutputStream mBody = new ByteArrayOutputStream();
        mBody.write(UposUtils.convertLongMsb(parameters.getAmount()));
        mBody.write(0);
        mBody.write(0);
        mBody.write(Byte.parseByte(parameters.getOperation().getOperationId()));
        mBody.write(new byte[]{0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0});
        mBody.write(UposUtils.convertLongMsb(System.currentTimeMillis() | 0xFFFFFFFF80000000L));
        mBody.write(new byte[]{0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0, 0});
        mBody.write(flags);
        mBody.write(getDataAdditional(parameters));
        return mBody.toByteArray();
    }

    private void createMessageBody(Parameters parameters) throws IOException {
        switch (command) {
            case GetReady:
                messageBody = getCmdGetReady();
                break;
            case Transaction:
                messageBody = getCmdTransaction(parameters);
                break;
        }
    }

    /**
     * A body already set, even an empty one, is sent as given. A GetReady with id 7 and the
     * default body becomes the command id, 05 00, 07 00 00 00 and five zeros.
     */
    public byte[] createMessage(Parameters parameters) throws IOException {
        ByteArrayOutputStream outMsg = new ByteArrayOutputStream();
        if (messageBody == null)
            createMessageBody(parameters);
        outMsg.write(command.getCommandId());
        outMsg.write(messageBody.length & 0xFF);
        outMsg.write((messageBody.length >> 8) & 0xFF);
        outMsg.write(UposUtils.convertLongMsb(messageId));
        outMsg.write(messageBody);
        return outMsg.toByteArray();
    }

    /**
     * True when length bytes starting at offset lie inside the body; a negative length always
     * fails.
     */
    private boolean isPayloadInBody(int offset, int length) {
        return length >= 0 && offset + length <= messageBody.length;
    }

    /**
     * Body bytes 3 and 4 hold the little-endian payload length, with the payload starting at byte
     * 5. Open needs exactly 12 bytes: IPv4 address in bytes 7 to 10, port in 11 to 12 and timeout
     * from 13, leaving bytes 5 and 6 unread. Read needs 6: maximum length in 5 to 6 and timeout
     * from 7. Write copies the whole payload. A wrong size leaves the instruction's earlier values
     * in place.
     */
    private void parseCmdMastercallLan(DeviceInstructionProcess instruction) {
        int payloadLen = ((messageBody[3] & 0xFF) | ((messageBody[4] << 8) & 0xFF00));
        byte[] tmpValue;
        switch (instruction.getInstruction()) {
            case Open:
                if (payloadLen == 12 && isPayloadInBody(5, payloadLen)) {
                    instruction.setIpAddress(String.format("%d.%d.%d.%d", messageBody[7] & 0xFF, messageBody[8] & 0xFF, messageBody[9] & 0xFF, messageBody[10] & 0xFF));
                    instruction.setIpPort((messageBody[11] & 0xFF) | ((messageBody[12] << 8) & 0xFF00));
                    tmpValue = new byte[4];
                    System.arraycopy(messageBody, 13, tmpValue, 0, 4);
                    instruction.setTimeout(UposUtils.convertMsbLong(tmpValue));
                }
                break;
            case Read:
                if (payloadLen == 0x06 && isPayloadInBody(5, payloadLen)) {
                    instruction.setMaxDataLen((messageBody[5] & 0xFF) | ((messageBody[6] << 8) & 0xFF00));
                    tmpValue = new byte[4];
                    System.arraycopy(messageBody, 7, tmpValue, 0, 4);
                    instruction.setTimeout(UposUtils.convertMsbLong(tmpValue));
                }
                break;
            case Write:
                if (isPayloadInBody(5, payloadLen)) {
                    tmpValue = new byte[payloadLen];
                    System.arraycopy(messageBody, 5, tmpValue, 0, payloadLen);
                    instruction.setData(tmpValue);
                }
                break;
            case Close:
                break;
        }
    }

    /**
     * Open needs a 3-byte payload and sets copy receipt only when byte 5 is 0x01. Write drops the
     * first payload byte and copies the other payloadLen - 1 bytes from byte 6; a zero length
     * becomes -1 and is rejected.
     */
    private void parseCmdMastercallPrinter(DeviceInstructionProcess instruction) {
        int payloadLen = ((messageBody[3] & 0xFF) | ((messageBody[4] << 8) & 0xFF00));
        byte[] tmpValue;
        switch (instruction.getInstruction()) {
            case Open:
                if (payloadLen == 3 && isPayloadInBody(5, payloadLen)) {
                    instruction.setCopyReceipt(false);
                    if (messageBody[5] == 0x01)
                        instruction.setCopyReceipt(true);
                }
                break;
            case Write:
                if (isPayloadInBody(6, payloadLen - 1)) {
                    tmpValue = new byte[payloadLen - 1];
                    System.arraycopy(messageBody, 6, tmpValue, 0, payloadLen - 1);
                    instruction.setData(tmpValue);
                }
                break;
            case Close:
                break;
        }
    }

    // The wait timer parameters are read but not used
    private void parseCmdMastercallWaitTimer(DeviceInstructionProcess instruction) {
        int timeLen = (messageBody[3] & 0xFF) | ((messageBody[4] << 8) & 0xFF00);
        switch (instruction.getInstruction()) {
            case Open:
            case Close:
                break;
        }
    }

    /**
     * Byte 0 selects the instruction and byte 1 the device, and both are stored on the shared
     * instruction before the device parser runs. Devices without a case, such as PingInfo, get no
     * further parsing.
     */
    private void parseCmdMastercall(DeviceInstructionProcess instruction) throws Exception {
        instruction.setInstruction(DeviceInstruction.getInstruction(messageBody[0]));
        DeviceCode devCode = DeviceCode.getDeviceCode(messageBody[1]);
        instruction.setDeviceCode(devCode);
        switch (devCode) {
            case Lan:
                parseCmdMastercallLan(instruction);
                break;
            case Printer:
                parseCmdMastercallPrinter(instruction);
                break;
            case WaitTimer:
                parseCmdMastercallWaitTimer(instruction);
                break;
        }

    }

    private void parseCmdRunScreen() {
    }

    /**
     * Only MasterCall changes the instruction; other commands leave it as it was.
     */
    public void parseMessageBody(DeviceInstructionProcess instruction) throws Exception {
        switch (command) {
            case MasterCall:
                parseCmdMastercall(instruction);
                break;
            case RunScreen:
                parseCmdRunScreen();
                break;
        }
    }

    /**
     * Returns false unless the length field equals the message length minus the seven header
     * bytes. Even then the command is updated, while the id and body keep their earlier values.
     * Example: xx 02 00 0A 00 00 00 AA BB gives id 10 and body AA BB.
     */
    public boolean parseMessage(byte[] iMessage) throws Exception {
        command = UposCommand.getCommand(iMessage[0]);
        int bodyLen = (iMessage[2] << 8) & 0xFF00 | iMessage[1] & 0xFF;
        if (bodyLen != iMessage.length - 7) {
            return false;
        }
        byte[] tmpValue = new byte[4];
        System.arraycopy(iMessage, 3, tmpValue, 0, 4);
        messageId = UposUtils.convertMsbLong(tmpValue);
        messageBody = new byte[bodyLen];
        System.arraycopy(iMessage, 7, messageBody, 0, bodyLen);
        return true;
    }
}
