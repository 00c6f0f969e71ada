/*
 * Start of the app on this machine. Robolectric stands in for the Android system (a host that is
 * not rebuilt), and this class plays the system's part and no more: it starts the terminal
 * stand-in (stubs/terminal) and attaches it as a USB device, creates MyService when the activity
 * starts it (a running one gets the start command again) and destroys it when the activity stops
 * it, idles the main looper so that broadcasts reach the log area, and prints each new line of
 * the log area. Then, as a user would, it picks the stand-in on the dialog of the Choose-USB
 * button, turns the switch on, lets the web server serve on port 18889 for the given seconds, and
 * turns the switch off.
 *
 * Start (see README.md): java -cp ... host.AppStart <seconds>
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.dortatro.sberbankmsb.MainActivity;
import ru.dortatro.sberbankmsb.MyService;
import ru.dortatro.sberbankmsb.R;
import terminal.TerminalStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static final int VENDOR_ID = 0x1209;
    public static final int PRODUCT_ID = 0x0001;

    private ServiceController<MyService> service;
    private int startId = 0;
    private int printed = 0;

    public static void main(String[] args) {
        System.setProperty("app.seconds", args.length > 0 ? args[0] : "60");
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Starts the terminal stand-in and attaches it to the USB bus; usbserial.address points the port at it. */
    public static TerminalStandIn attachTerminal() throws Exception {
        TerminalStandIn terminal = new TerminalStandIn(0);
        System.setProperty("usbserial.address", "127.0.0.1:" + terminal.getPort());
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, 2, 0, 0,
                "Stand-in", "Card terminal", "1.0", new UsbConfiguration[0], "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        return terminal;
    }

    /** The user's choice of the first device on the dialog of the Choose-USB button. */
    public static void chooseUsbDevice(MainActivity activity) {
        activity.findViewById(R.id.ChooseUsbDlg1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);
    }

    /** The system's part: services that the activity started or stopped, then the main looper. */
    public void playSystem() {
        Application application = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(application).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(MyService.class, started).create();
            service.startCommand(0, ++startId);
        }
        if (shadowOf(application).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void printLog(MainActivity activity) {
        String text = ((TextView) activity.findViewById(R.id.LogsArea)).getText().toString();
        if (text.length() > printed) {
            System.out.print(text.substring(printed));
            printed = text.length();
        }
    }

    private void run(MainActivity activity, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            playSystem();
            printLog(activity);
        }
    }

    @Test
    public void serve() throws Exception {
        long seconds = Long.parseLong(System.getProperty("app.seconds", "0"));
        try (TerminalStandIn terminal = attachTerminal()) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            chooseUsbDevice(activity);
            activity.findViewById(R.id.switch1).performClick();
            System.out.println("Serving on port 18889 for " + seconds + " s");
            run(activity, seconds * 1000);
            activity.findViewById(R.id.switch1).performClick();
            run(activity, 1000);
        }
    }
}
