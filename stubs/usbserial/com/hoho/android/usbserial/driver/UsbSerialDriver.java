/*
 * Stand-in for usb-serial-for-android (no registry here serves it): only the members that
 * ttk.Session calls. With no USB bus here, a port carries its bytes over a loopback TCP
 * connection to the terminal stand-in (stubs/terminal), at the address that the system property
 * "usbserial.address" (host:port) gives.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {

    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
