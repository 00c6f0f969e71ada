/*
 * Turns one web request path and its query parameters into a terminal command and runs it over a
 * USB session built from the device saved in the "USB" preferences. getCommand picks the command
 * and reads its amount and RRN before runCommand opens the port, so an unknown path or a bad
 * amount fails without touching USB. Progress is sent as local broadcasts under
 * ACTION_LOGS_MESSAGE, with the text in the LOGS_MESSAGE extra.
 */
package ru.dortatro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

import java.util.Map;

import device.Pinpad;
import ru.dortatro.sberbankmsb.MainActivity;
import ttk.Session;
import ttk.commands.Cancel;
import ttk.commands.CommandBase;
import ttk.commands.Payment;
import ttk.commands.Ping;
import ttk.commands.Refund;
import ttk.commands.Report;
import ttk.commands.Totals;

/**
 * Выполняет одну команду терминала на запрос веб-сервера: через USB устройство, выбранное на
 * главном экране.
 */
public class SBERBANKconnect {

    public static final String LOGS_MESSAGE = "Default log";
    /**
     * The action is this class's name followed by LogsBroadcast, so it differs from the actions of
     * other senders that use the same extra key.
     */
    public static final String ACTION_LOGS_MESSAGE = SBERBANKconnect.class.getName() + "LogsBroadcast";

    public static Context getAppContext() {
        return MainActivity.context;
    }

    private static void sendBroadcastMessage(String message) {
        Intent intent = new Intent(ACTION_LOGS_MESSAGE);
        intent.putExtra(LOGS_MESSAGE, message);
        LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(intent);
    }

    /**
     * A missing "amount" raises an error that names the parameter. A value such as "abc" makes
     * parseInt throw, so the caller gets an error instead of a command.
     */
    private static int getAmount(Map<String, String> params) throws Exception {
        String amount = params.get("amount");
        if (amount == null) throw new Exception("Не указана сумма (amount)");
        return Integer.parseInt(amount);
    }

    /**
     * Any other path gives null, which runCommand passes on. "/refund?amount=15000&rrn=1" gives a
     * Refund for 15000 with the RRN's bytes, and without rrn the RRN stays unset. "/report" is
     * full only when full is exactly "1".
     */
    private static CommandBase getCommand(String path, Map<String, String> params, Pinpad pinpad) throws Exception {
        String rrn = params.get("rrn");
        switch (path) {
            case "/ping":
                return new Ping(pinpad);
            case "/payment":
                return new Payment(pinpad, getAmount(params));
            case "/refund":
                Refund refund = new Refund(pinpad, getAmount(params));
                if (rrn != null) refund.setRrn(rrn.getBytes());
                return refund;
            case "/cancel":
                Cancel cancel = new Cancel(pinpad, getAmount(params));
                if (rrn != null) cancel.setRrn(rrn.getBytes());
                return cancel;
            case "/report":
                return new Report(pinpad, "1".equals(params.get("full")));
            case "/totals":
                return new Totals(pinpad);
            default:
                return null;
        }
    }

    /**
     * Команды хранят данные в статических полях, поэтому одновременно выполняется одна команда.
     * @return ответ команды или null, если запрос неизвестен
     */
    public static synchronized JSONObject runCommand(String path, Map<String, String> params) throws Exception {
        // The session is rebuilt on every call, with empty strings for any field not saved, so the
        // next request uses a device newly chosen on the main screen.
        Context context = getAppContext();
        SharedPreferences usb = context.getSharedPreferences("USB", Context.MODE_PRIVATE);
        Session session = new Session(context, usb.getString("ManufacturerName", ""), usb.getString("ProductName", ""),
                usb.getString("VendorId", ""), usb.getString("ProductId", ""));
        CommandBase command = getCommand(path, params, new Pinpad(session));
        if (command == null) return null;

        sendBroadcastMessage("Команда " + command.getClass().getSimpleName() + ": подключение к терминалу");
        // A failed connect throws before the try, so disconnect runs only for a session that was
        // opened.
        if (!session.connect()) throw new Exception("Невозможно открыть USB порт");
        try {
            JSONObject answer = command.run();
            sendBroadcastMessage("Команда " + command.getClass().getSimpleName() + " выполнена: " + answer);
            return answer;
        } finally {
            session.disconnect();
        }
    }
}
