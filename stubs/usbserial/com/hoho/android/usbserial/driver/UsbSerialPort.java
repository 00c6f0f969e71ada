/*
 * Stand-in for usb-serial-for-android: one serial port of a USB device, carried over loopback TCP
 * to the terminal stand-in (see UsbSerialDriver).
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {

    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    boolean isOpen();

    void close() throws IOException;

    /**
     * @return the count of bytes read, 0 when timeoutMs passed with nothing to read
     */
    int read(byte[] buffer, int timeoutMs) throws IOException;

    void write(byte[] data, int timeoutMs) throws IOException;
}
