/*
 * Stand-in for usb-serial-for-android's CDC-ACM driver: one port, whose bytes go over a loopback
 * TCP connection to the address in the system property "usbserial.address" (host:port), where the
 * terminal stand-in (stubs/terminal) listens. No USB bus is driven.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.List;

/**
 * One port reached over a socket; unlike the library, open ignores the UsbDeviceConnection, and
 * setParameters and write ignore their settings and timeout.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {

    private final UsbDevice device;
    private final UsbSerialPort port = new TcpPort();

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    private static class TcpPort implements UsbSerialPort {

        private Socket socket;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            String address = System.getProperty("usbserial.address");
            if (address == null) throw new IOException("usbserial.address (host:port) is not set");
            int colon = address.lastIndexOf(':');
            socket = new Socket();
            socket.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), 5000);
            socket.setTcpNoDelay(true);
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // The library sends these line settings to the device; this stub only checks that the
            // port is open.
            if (!isOpen()) throw new IOException("Port not open");
        }

        @Override
        public boolean isOpen() {
            return socket != null && !socket.isClosed();
        }

        @Override
        public void close() throws IOException {
            if (socket != null) socket.close();
        }

        @Override
        public int read(byte[] buffer, int timeoutMs) throws IOException {
            socket.setSoTimeout(timeoutMs);
            try {
                int len = socket.getInputStream().read(buffer);
                if (len < 0) throw new IOException("Connection closed");
                return len;
            } catch (SocketTimeoutException e) {
                return 0;
            }
        }

        @Override
        public void write(byte[] data, int timeoutMs) throws IOException {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        }
    }
}
