/*
 * Carries out one device instruction at a time. A caller sets the device code, the instruction and
 * its parameters through the setters, then calls runInstruction. That call sends Lan instructions
 * to a HostConnection and Printer instructions to a PrinterEmulation. Both objects are kept in
 * fields between calls, so an Open must come before the Read, Write and Close that use it. Data
 * read from the host is left in the data field for getData.
 */
package ru.landetia;

import java.io.IOException;

public class DeviceInstructionProcess {

    private DeviceInstruction instruction;
    private DeviceCode deviceCode;
    private String ipAddress;
    private int ipPort;
    private long timeout;
    private int maxDataLen;
    private byte[] data;
    private boolean isCopyReceipt;

    /**
     * Created on the first Printer Open and kept afterwards, so later Opens reuse the same
     * emulator and its file state.
     */
    private PrinterEmulation printer = null;
    /**
     * Replaced on every Lan Open, and used by the following Read, Write and Close calls.
     */
    private HostConnection hostConnection;

    public DeviceInstruction getInstruction() {
        return instruction;
    }

    public void setInstruction(DeviceInstruction instruction) {
        this.instruction = instruction;
    }

    public DeviceCode getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(DeviceCode deviceCode) {
        this.deviceCode = deviceCode;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setIpPort(int ipPort) {
        this.ipPort = ipPort;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setMaxDataLen(int maxDataLen) {
        this.maxDataLen = maxDataLen;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setCopyReceipt(boolean copyReceipt) {
        isCopyReceipt = copyReceipt;
    }

    // Обмен с хостом по сети
    private boolean runInstructionLan() throws IOException {

        boolean sts = true;
        switch (instruction) {
            case Open:
                hostConnection = new HostConnection();
                sts = hostConnection.createSocket(ipAddress, ipPort);
                break;
            case Read:
                // maxDataLen sizes the read buffer, so it caps how many bytes one Read can return.
                sts = hostConnection.read(maxDataLen, timeout);
                // The received bytes are copied into data even when the read fails, so data is an
                // empty array rather than a stale one.
                setData(hostConnection.getData());
                break;
            case Write:
                hostConnection.write(data);
                break;
            case Close:
                hostConnection.closeSocket();
                break;
            default:
                sts = false;
        }
        return sts;
    }

    private boolean runInstructionPingInfo() {
        boolean sts = false;
        switch (instruction) {
            case Open:
                break;
            case Read:
                break;
            case Write:
                break;
            case Close:
                break;
        }
        return sts;
    }

    // Печать чека в файл
    private boolean runInstructionPrinter() throws IOException {
        boolean sts = true;
        switch (instruction) {
            case Open:
                // The emulator is created once and then reused, so an Open after a Close appends
                // the copy to the same receipt file.
                if (printer == null) {
                    printer = new PrinterEmulation();
                }
                sts = printer.open(isCopyReceipt);
                break;
            case Write:
                printer.write(data);
                break;
            case Close:
                printer.close();
                break;
            default:
                sts = false;
        }
        return sts;
    }

    /**
     * Picks the handler by device code. Lan and Printer are the only codes handled, and any other
     * code returns false without touching either connection.
     */
    public boolean runInstruction() throws IOException {

        boolean sts;
        switch (deviceCode) {
            case Lan:
                sts = runInstructionLan();
                break;
            case Printer:
                sts = runInstructionPrinter();
                break;

            default:
                sts = false;
        }
        return sts;
    }
}
