/*
 * Drives one payment operation against a terminal on a serial port. runCommand accepts the
 * transaction operations, and runTransaction opens "COM" plus the configured port number, sends
 * GetReady and then a Transaction request, and closes the port. While the transaction runs, the
 * terminal sends MasterCall and RunScreen requests. These are answered with Response messages
 * built from the shared DeviceInstructionProcess, until the terminal sends its own Response.
 */
package ru.landetia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class UposCommandProcess {

    /**
     * Log prefixes: "->" marks bytes sent to the terminal and "<-" marks bytes received.
     */
    private static final String sendHeader = "->";

    private static final String recvHeader = "<-";

    private static final String tlvHeader = "\ttlv";

    private static final String valHeader = "\t\tval";

    /**
     * Seeded from the current time in runTransaction. GetReady uses its current id, and the
     * Transaction request uses the next one.
     */
    private MessageId messageId;

    private Parameters parameters;

    private DeviceInstructionProcess instruction;

    public UposCommandProcess(Parameters param) {
        parameters = new Parameters(param);
    }

    /**
     * Lan reply: instruction code, device code and a zero byte. Then comes two zero bytes for Open
     * and Close; a two-byte little-endian length plus the data for Read (300 bytes gives 2C 01);
     * or a fixed 02 00 pair plus the length of the received data for Write.
     */
    private byte[] createResultMessageLan() throws IOException {
        ByteArrayOutputStream outMsg = new ByteArrayOutputStream();
        outMsg.write(instruction.getInstruction().getCode());
        outMsg.write(instruction.getDeviceCode().getCode());
        outMsg.write(0);
        switch (instruction.getInstruction()) {
            case Open:
            case Close:
                outMsg.write(0);
                outMsg.write(0);
                break;
            case Read:
                outMsg.write(instruction.getData().length & 0xFF);
                outMsg.write((instruction.getData().length >> 8) & 0xFF);
                outMsg.write(instruction.getData());
                break;
            case Write:
                outMsg.write(0x02);
                outMsg.write(0x00);
                outMsg.write(instruction.getData().length & 0xFF);
                outMsg.write((instruction.getData().length >> 8) & 0xFF);
                break;
        }
        return outMsg.toByteArray();
    }

    /**
     * PingInfo replies carry only the instruction code, device code and a zero byte.
     */
    private byte[] createResultMessagePingInfo() {
        ByteArrayOutputStream outMsg = new ByteArrayOutputStream();
        outMsg.write(instruction.getInstruction().getCode());
        outMsg.write(instruction.getDeviceCode().getCode());
        outMsg.write(0);
        return outMsg.toByteArray();
    }

    /**
     * Open, Close and Write add two zero bytes; other instructions keep only the three leading
     * bytes.
     */
    private byte[] createResultMessagePrinter() {
        ByteArrayOutputStream outMsg = new ByteArrayOutputStream();
        outMsg.write(instruction.getInstruction().getCode());
        outMsg.write(instruction.getDeviceCode().getCode());
        outMsg.write(0);
        switch (instruction.getInstruction()) {
            case Open:
            case Close:
            case Write:
                outMsg.write(0);
                outMsg.write(0);
                break;
        }
        return outMsg.toByteArray();
    }

    private byte[] createMessageBodyRunScreen() throws IOException {
        ByteArrayOutputStream outMsg = new ByteArrayOutputStream();
        outMsg.write(UposRunScreenResult.Continue.getResultMsb());
        return outMsg.toByteArray();
    }

    /**
     * Runs the parsed instruction before the body is built, so Read data is ready. OR-ing with
     * 0xFFFFFFFF80000000 sets bit 31 and all higher bits, and createMessage writes only the low
     * four bytes, so request id 0x00000005 is answered with 0x80000005.
     */
    private UposMessage createResultMessage(UposMessage inputMsg) throws IOException {
        instruction.runInstruction();
        UposMessage outputMsg = new UposMessage(UposCommand.Response, (0xFFFFFFFF80000000L | inputMsg.getMessageId()));
        switch (instruction.getDeviceCode()) {
            case Lan:
                outputMsg.setMessageBody(createResultMessageLan());
                break;
            case PingInfo:
                outputMsg.setMessageBody(createResultMessagePingInfo());
                break;
            case Printer:
                outputMsg.setMessageBody(createResultMessagePrinter());
                break;
        }
        return outputMsg;
    }

    /**
     * Answers a RunScreen with the Continue result and the same bit-31 reply id; no device
     * instruction is run.
     */
    private UposMessage createResultMessageRunScreen(UposMessage inputMsg) throws IOException {
        UposMessage outputMsg = new UposMessage(UposCommand.Response, (0xFFFFFFFF80000000L | inputMsg.getMessageId()));
        outputMsg.setMessageBody(createMessageBodyRunScreen());
        return outputMsg;
    }

    /**
     * The empty body must be set, since createMessage builds the default five-byte GetReady body
     * only when the body is null.
     */
    private UposMessage createMessageEmptyGetReady() {
        UposMessage outputMsg = new UposMessage(UposCommand.GetReady, 0L);
        outputMsg.setMessageBody(new byte[0]);
        return outputMsg;
    }

    /**
     * Sends GetReady with the current message id and waits for the reply, closing the port and
     * returning false if sending or receiving fails. Returns true only when the terminal answers
     * with a Response.
     */
    private boolean runGetReadyCommand(TerminalConnection connection) throws Exception {
        UposMessage requestMessage = new UposMessage(UposCommand.GetReady, messageId.getMessageId());
        UposMessage responseMessage = new UposMessage(UposCommand.Response, 0);
        connection.setRequest(requestMessage.createMessage(parameters));
        System.out.println(UposUtils.getTimeDataHex(sendHeader, connection.getRequest()));
        if (!connection.sendRequest()) {
            connection.closeTerminal();
            return false;
        }
        if (!connection.receiveResponse()) {
            connection.closeTerminal();
            return false;
        }
        responseMessage.parseMessage(connection.getResponse());
        System.out.println(UposUtils.getTimeDataHex(recvHeader, connection.getResponse()));
        System.out.println(UposUtils.getData("\t" + recvHeader, responseMessage.getMessageBody()));
        return responseMessage.getCommand() == UposCommand.Response;
    }

    /**
     * Bits 0xFE of the second byte must all be set, so both FF FE and FF FF mark a TLV reply; the
     * body needs at least two bytes.
     */
    private boolean isResponseWithTags(byte[] outMsgBody) {
        return (((outMsgBody[0] & 0xFF) == 0xFF) && ((outMsgBody[1] & 0xFE) == 0xFE));
    }

    /**
     * TLV replies drop the two marker bytes and print each item. Otherwise bytes 0 to 3 and 4 to 5
     * are read least significant byte first: body 78 56 34 12 05 00 prints RequestId 0x12345678
     * and Error 0x0005.
     */
    private void logResponseTags(byte[] outMsgBody) throws Exception {
        if (isResponseWithTags(outMsgBody)) {
            System.out.println("Response format is TLV");
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            buf.write(outMsgBody, 2, outMsgBody.length - 2);
            for (TLV item : TLV.parseBinaryBuffer(buf.toByteArray())) {
                System.out.println(UposUtils.getDataHex(tlvHeader, item.getFullTLV()));
                System.out.println(String.format("\t\ttag: %X %s", item.getTag().getTag(), item.getTag().getName()));
                System.out.println(String.format("\t\tlen: %02X", item.getLength()));
                System.out.println(UposUtils.getDataHex(valHeader, item.getValue()));
            }
        } else {
            System.out.println(String.format("RequestId: 0x%02X%02X%02X%02X", outMsgBody[3], outMsgBody[2], outMsgBody[1], outMsgBody[0]));
            System.out.println(String.format("Error: 0x%02X%02X", outMsgBody[5], outMsgBody[4]));
        }
    }

    /**
     * Adds the instruction and device from the last parsed MasterCall to sent messages and to
     * received ones other than Response. A received Response is followed by a blank line.
     */
    private void logMessage(String indicator, byte[] data, String cmdName) {
        System.out.println(UposUtils.getTimeDataHex(indicator, data));
        System.out.print("\t" + indicator + ": command " + cmdName);
        if (!"Response".equals(cmdName) || sendHeader.equals(indicator)) {
            if (instruction.getInstruction() != null) {
                System.out.print(", instruction " + instruction.getInstruction().name());
            }
            if (instruction.getDeviceCode() != null) {
                System.out.print(", device " + instruction.getDeviceCode().name());
            }
        }
        System.out.println();
        if ("Response".equals(cmdName)) {
            System.out.println();
        }
    }

    /**
     * Each pass handles one terminal message and replaces the request in the connection with the
     * reply, so the next pass sends it. The loop ends on the terminal's Response. Send or receive
     * failures return false without closing the port, which runTransaction does instead.
     */
    private boolean runTransactionCommand(TerminalConnection connection) throws Exception {
        UposMessage requestMessage = new UposMessage(UposCommand.Transaction, messageId.getNextMesageId());
        UposMessage responseMessage = new UposMessage(UposCommand.Response, 0);
        // Set after a WaitTimer MasterCall so the next pass only receives, without resending; it
        // is cleared again after each receive.
        boolean skipSendCommand = false;
        // Only the first RunScreen reply is sent here, followed by a 10 second pause and an empty
        // GetReady queued for the next pass. Later RunScreen replies are sent by the loop.
        boolean beepPlayed = false;
        connection.setRequest(requestMessage.createMessage(parameters));
        do {
            if (!skipSendCommand) {
                logMessage(sendHeader, connection.getRequest(), requestMessage.getCommand().name());
            }
            if (!skipSendCommand && !connection.sendRequest()) {
                return false;
            }
            if (!connection.receiveResponse()) {
                return false;
            }
            skipSendCommand = false;
            responseMessage.parseMessage(connection.getResponse());
            responseMessage.parseMessageBody(instruction);
            logMessage(recvHeader, connection.getResponse(), responseMessage.getCommand().name());
            switch (responseMessage.getCommand()) {
                case MasterCall:
                    if (instruction.getDeviceCode() == DeviceCode.WaitTimer) {
                        skipSendCommand = true;
                    } else {
                        requestMessage = createResultMessage(responseMessage);
                        connection.setRequest(requestMessage.createMessage(parameters));
                    }
                    break;
                case RunScreen:
                    requestMessage = createResultMessageRunScreen(responseMessage);
                    connection.setRequest(requestMessage.createMessage(parameters));
                    if (!beepPlayed) {
                        System.out.println(UposUtils.getTimeDataHex(sendHeader, connection.getRequest()));
                        if (!connection.sendRequest()) {
                            return false;
                        }
                        beepPlayed = true;
                        TimeUnit.MILLISECONDS.sleep(10 * 1000);
                        requestMessage = createMessageEmptyGetReady();
                        connection.setRequest(requestMessage.createMessage(parameters));
                    }
                    break;
            }
        } while (responseMessage.getCommand() != UposCommand.Response);
        logResponseTags(responseMessage.getMessageBody());
        return true;
    }

    /**
     * Starts a fresh MessageId and connection on each call. Once the port is open, it is closed on
     * every path, including before rethrowing an exception; if it cannot be opened, false is
     * returned at once.
     */
    private boolean runTransaction() throws Exception {
        messageId = new MessageId(System.currentTimeMillis());
        TerminalConnection connection = new TerminalConnection();
        if (!connection.initializeTerminal("COM" + parameters.getSerialPort())) {
            return false;
        }
        try {
            if (!runGetReadyCommand(connection)) {
                connection.closeTerminal();
                return false;
            }
            if (!runTransactionCommand(connection)) {
                connection.closeTerminal();
                return false;
            }
        } catch (Exception e) {
            // The port is closed also when the terminal's message can't be handled
            connection.closeTerminal();
            throw e;
        }
        connection.closeTerminal();
        return true;
    }

    /**
     * Replaces the shared instruction and logs the parameters on every call. The listed operations
     * run a transaction; any other value returns false without opening the port.
     */
    public boolean runCommand() throws Exception {
        instruction = new DeviceInstructionProcess();
        parameters.logParameters();
        switch (parameters.getOperation()) {
            case Purchase:
            case Cash:
            case Refund:
            case Settlement:
            case Reversal:
            case PurchaseWithCashback:
                return runTransaction();
            default:
                return false;
        }
    }
}
