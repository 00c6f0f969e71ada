/*
 * Checks the main screen under Robolectric. It covers the screen's views and permission request,
 * and saving the chosen USB device into the "USB" preferences that runCommand reads. It also
 * covers the switch that starts and stops MyService and is remembered in "Prefs", and the log area
 * that collects broadcasts from every sender.
 */
package ru.dortatro.sberbankmsb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import host.AppStart;
import ru.dortatro.SBERBANKconnect;
import ru.dortatro.sberbankmsb.androidhttpweb.TinyWebServer;
import terminal.TerminalStandIn;
import ttk.Buffer;
import ttk.Session;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application application = RuntimeEnvironment.getApplication();

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void screenShowsItsViewsUnderTheActionBarAndAsksForNotifications() {
        MainActivity activity = start();
        assertNotNull(activity.getSupportActionBar());
        assertEquals("SberbankMSB", activity.getSupportActionBar().getTitle().toString());
        assertNotNull((TextView) activity.findViewById(R.id.LogsArea));
        assertNotNull((Switch) activity.findViewById(R.id.switch1));
        assertEquals("Выбрать USB устройство", ((Button) activity.findViewById(R.id.ChooseUsbDlg1)).getText().toString());
        // The screen asks for POST_NOTIFICATIONS when it starts, and the shadow records the last
        // request.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void chosenUsbDeviceIsSaved() throws Exception {
        try (TerminalStandIn terminal = AppStart.attachTerminal()) {
            MainActivity activity = start();
            AppStart.chooseUsbDevice(activity);
            // The dialog item shows manufacturer, product and both ids. Choosing it saves the same
            // values as strings under the keys that runCommand passes to Session.
            assertEquals("Stand-in Card terminal VID:4617 PID:1",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
            SharedPreferences usb = application.getSharedPreferences("USB", Context.MODE_PRIVATE);
            assertEquals("Stand-in", usb.getString("ManufacturerName", null));
            assertEquals("Card terminal", usb.getString("ProductName", null));
            assertEquals("4617", usb.getString("VendorId", null));
            assertEquals("1", usb.getString("ProductId", null));
        }
    }

    @Test
    public void switchStartsAndStopsTheServiceAndIsRemembered() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.switch1).performClick();
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        assertTrue(application.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getBoolean("serviceEnabledSwitch", false));

        // The started intent is used to build the service, which must go to the foreground with
        // notification id 9000.
        ServiceController<MyService> service = Robolectric.buildService(MyService.class, started).create();
        assertEquals(9000, shadowOf(service.get()).getLastForegroundNotificationId());

        // A new screen restores the switch from "Prefs" and starts the service again. That started
        // intent is taken from the queue before the click.
        MainActivity again = start();
        assertTrue(((Switch) again.findViewById(R.id.switch1)).isChecked());
        assertNotNull(shadowOf(application).getNextStartedService());

        // Clicking the checked switch stops the service. After it is destroyed, no further start
        // is requested.
        again.findViewById(R.id.switch1).performClick();
        assertEquals(MyService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void logAreaShowsTheLogsOfEverySource() {
        // This screen is destroyed before the broadcasts, and its empty log at the end shows it no
        // longer receives them.
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        TextView closedLog = closed.get().findViewById(R.id.LogsArea);
        closed.pause().stop().destroy();
        MainActivity activity = start();
        String[] actions = {MyService.ACTION_LOGS_MESSAGE, TinyWebServer.ACTION_LOGS_MESSAGE,
                SBERBANKconnect.ACTION_LOGS_MESSAGE, Buffer.ACTION_LOGS_MESSAGE, Session.ACTION_LOGS_MESSAGE};
        for (String action : actions) {
            // Every sender uses the extra key "Default log", so one intent shape fits all five
            // actions.
            LocalBroadcastManager.getInstance(application).sendBroadcast(new Intent(action).putExtra("Default log", action));
        }
        // Local broadcasts are delivered on the main looper, so it is idled before the log is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Each message is appended with a newline, in sending order.
        assertEquals(String.join("\n", actions) + "\n", ((TextView) activity.findViewById(R.id.LogsArea)).getText().toString());
        assertEquals("", closedLog.getText().toString());
    }
}
