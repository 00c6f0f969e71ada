/*
 * Opens a serial link over USB to the device whose vendor and product ids were given, using a CDC
 * ACM driver at 115200 baud, 8 data bits, one stop bit and no parity. It then moves raw bytes
 * across that link with 2500 ms timeouts. Calls must come in order: construct, connect, then reads
 * and writes, then disconnect, because port is set only by connect. Every step, and a hex dump of
 * each read and write, is sent out as a local broadcast for logging.
 */
package ttk;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.bind.DatatypeConverter;

import ru.dortatro.SBERBANKconnect;

public class Session {
    public Context context;
    UsbSerialPort port;
    public UsbDevice device;
    public static final String LOGS_MESSAGE = "Default log";
    /**
     * Action of the log broadcast: the class name plus a suffix, giving
     * "ttk.SessionLogsBroadcast". Receivers read the text under the LOGS_MESSAGE extra key.
     */
    public static final String ACTION_LOGS_MESSAGE = Session.class.getName() + "LogsBroadcast";
    /**
     * Size of the read buffer, so one read returns at most 65000 bytes.
     */
    public static final int maxTTKBufSize = 65000;

    /**
     * These four fields are static, so every Session shares the values from the latest constructor
     * call; connect matches and logs with those values.
     */
    private static String ManufacturerName;
    private static String ProductName;
    private static String VendorId;
    private static String ProductId;

    /**
     * Posts a log line through the application context from a static getter, not this session's
     * context; an empty message sends nothing.
     */
    private static void sendBroadcastMessage(String message) {
        if (message.isEmpty()) {
            return;
        }
        Intent intent = new Intent(ACTION_LOGS_MESSAGE);
        intent.putExtra(LOGS_MESSAGE, message);
        LocalBroadcastManager.getInstance(SBERBANKconnect.getAppContext()).sendBroadcast(intent);
    }

    public Session(Context context, String ManufacturerName, String ProductName, String VendorId, String ProductId) {
        this.context = context;
        this.ManufacturerName = ManufacturerName;
        this.ProductName = ProductName;
        this.VendorId = VendorId;
        this.ProductId = ProductId;
    }

    public boolean connect() throws Exception{
        UsbManager manager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        Iterator<UsbDevice> it = deviceList.values().iterator();

        // Ids are compared as decimal strings, so vendor id 1155 matches only "1155" and not a hex
        // form. An empty VendorId fails before any device is checked.
        if (VendorId.isEmpty()) throw new Exception("USB устройство не выбрано. Выберите устройство.");

        if (!it.hasNext()) throw new Exception("USB устройства не обнаружены");
        boolean FOUND = false;
        while (it.hasNext()){
            // device is assigned before the comparison, so after a failed search it holds the last
            // device that was checked.
            device = it.next();
            if (String.valueOf(device.getVendorId()).equals(VendorId) && String.valueOf(device.getProductId()).equals(ProductId))
            {
                FOUND = true;
                sendBroadcastMessage("USB устройство: "+ ManufacturerName + " " + ProductName + " VID:" + VendorId + " PID:" + ProductId);
                break;
            }
        }
        if (!FOUND) throw new Exception("Выбранное USB устройство не обнаружено. USB устройство: "+ ManufacturerName + " " + ProductName + " VID:" + VendorId + " PID:" + ProductId);
        UsbSerialDriver driver = new CdcAcmSerialDriver(device);
        UsbDeviceConnection connection = manager.openDevice(driver.getDevice());
        if (connection == null) throw new Exception("Невозможно подключиться к USB устройству");
        sendBroadcastMessage("USB устройство подключено" );
        // The first port of the driver is the one opened and configured.
        port = driver.getPorts().get(0);
        port.open(connection);
        port.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);


        if (port.isOpen()) {
            sendBroadcastMessage("USB PORT OPENED" );
            return true;
        } else {
            sendBroadcastMessage("USB PORT CANT OPEN" );
            return false;
        }
    }

    public boolean isClosed() {
        if (port == null) return true;
        return !port.isOpen();
    }

    public void disconnect() throws IOException {
        port.close();
        sendBroadcastMessage("USB PORT CLOSED" );
    }

    public byte[] readFromSocket() throws IOException {

        byte[] buffer = new byte[maxTTKBufSize];
        // Blocks for up to 2500 ms. len is the number of bytes received, and sendFrames in
        // CommandBase treats a zero-length result as an empty read.
        int len = port.read(buffer, 2500);
        sendBroadcastMessage("BYTES READED LEN:" + len );
        sendBroadcastMessage("<< " + DatatypeConverter.printHexBinary(Arrays.copyOf(buffer, len)));
        // The returned copy is trimmed to len, so callers see only the received bytes and can test
        // for length 0.
        return Arrays.copyOf(buffer, len);
    }

    public void writeToSocket(byte[] data) throws IOException {
        port.write(data, 2500);
        sendBroadcastMessage(">> " +  DatatypeConverter.printHexBinary(data));
    }

    /**
     * Single-byte form, used for the protocol control bytes such as ACK, NAK, SYN and EOT that
     * CommandBase sends.
     */
    public void writeToSocket(byte b) throws IOException {
        writeToSocket(new byte[]{b});
    }
}
