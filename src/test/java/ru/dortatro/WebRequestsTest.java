package ru.dortatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import host.AppStart;
import ru.dortatro.sberbankmsb.MainActivity;
import ru.dortatro.sberbankmsb.R;
import ru.dortatro.sberbankmsb.androidhttpweb.TinyWebServer;
import terminal.TerminalStandIn;

/** Each web request through MainActivity, MyService, TinyWebServer, SBERBANKconnect, ttk and the terminal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebRequestsTest {

    /**
     * The tests call its playSystem while waiting for the server and before reading the log.
     */
    private final AppStart system = new AppStart();
    private TerminalStandIn terminal;
    private MainActivity activity;
    /**
     * Holds the HTTP status of the last get, because get returns only the body.
     */
    private int status;

    @Before
    public void setUp() throws Exception {
        terminal = AppStart.attachTerminal();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        TinyWebServer.stopServer();
        terminal.close();
    }

    /**
     * Polls at most 100 times, 50 ms apart (about 5 s), for the server's start line. It does not
     * fail on timeout, so a server that never starts shows up later as a failed request.
     */
    private void switchOn() throws InterruptedException {
        activity.findViewById(R.id.switch1).performClick();
        for (int i = 0; i < 100 && !log().contains("Веб-сервер запущен"); i++) {
            system.playSystem();
            Thread.sleep(50);
        }
    }

    private String log() {
        return ((TextView) activity.findViewById(R.id.LogsArea)).getText().toString();
    }

    /**
     * HttpURLConnection throws from getInputStream for statuses of 400 and above, so error bodies
     * are read from getErrorStream. Every answer, errors included, must carry the JSON content
     * type.
     */
    private JSONObject get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18889" + path).openConnection();
        status = connection.getResponseCode();
        assertEquals("application/json; charset=utf-8", connection.getContentType());
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
        }
    }

    private JSONObject ready(String path) throws Exception {
        JSONObject answer = get(path);
        // The answer itself is the failure message, so an unexpected error shows its text.
        assertEquals(answer.toString(), 200, status);
        return answer;
    }

    @Test
    public void pingAnswersTheTerminalVersionAndLogsTheSteps() throws Exception {
        AppStart.chooseUsbDevice(activity);
        switchOn();
        JSONObject answer = ready("/ping");
        assertEquals(0, answer.getInt("code"));
        assertEquals("STAND-IN TERMINAL 1.0", answer.getString("version"));
        system.playSystem();
        assertTrue(log().contains("Запрос: GET /ping HTTP/1.1"));
        assertTrue(log().contains("USB PORT OPENED"));
        assertTrue(log().contains("Ответ 200: {\"code\":0"));
    }

    @Test
    public void paymentSlipCarriesTheAmountAndTheTerminalModel() throws Exception {
        AppStart.chooseUsbDevice(activity);
        switchOn();
        JSONObject answer = ready("/payment?amount=12345");
        assertEquals(0, answer.getInt("code"));
        assertEquals(6, answer.getString("authcode").length());
        // The expected RRN ends with the amount, 12345.
        assertEquals("000100012345", answer.getString("rrn"));
        String slip = answer.getString("slip");
        assertTrue(slip, slip.contains("ТЕРМИНАЛ SAMPLEPOS\nОПЛАТА\nСУММА: 123.45"));
        assertTrue(slip, slip.contains("КОПИЯ"));
        // the bank host's code is computed from the request
        assertFalse(answer.getString("authcode").equals(ready("/payment?amount=500").getString("authcode")));
    }

    @Test
    public void refundByRrnIsApprovedOnlyForAnApprovedPayment() throws Exception {
        AppStart.chooseUsbDevice(activity);
        switchOn();
        String rrn = ready("/payment?amount=40000").getString("rrn");
        JSONObject refund = ready("/refund?amount=15000&rrn=" + rrn);
        assertEquals(0, refund.getInt("code"));
        assertTrue(refund.getString("slip").contains("ВОЗВРАТ\nСУММА: 150.00"));

        // A refusal by the terminal is still HTTP 200, with code 5 in the body; only exceptions
        // give 500. A refund with amount 0 and no RRN is refused the same way.
        JSONObject unknown = ready("/refund?amount=15000&rrn=999999999999");
        assertEquals(5, unknown.getInt("code"));
        assertEquals("RRN не найден", unknown.getString("error"));
        assertEquals(5, ready("/refund?amount=0").getInt("code"));
    }

    @Test
    public void cancelTakesBackThePaymentItNames() throws Exception {
        AppStart.chooseUsbDevice(activity);
        switchOn();
        ready("/payment?amount=1000");
        String rrn = ready("/payment?amount=2000").getString("rrn");
        JSONObject cancel = ready("/cancel?amount=2000&rrn=" + rrn);
        assertEquals(0, cancel.getInt("code"));
        assertTrue(cancel.getString("slip").contains("ОТМЕНА\nСУММА: 20.00"));
        // 10.00 and 20.00 were paid and 20.00 was cancelled, which leaves one operation of 10.00.
        assertTrue(ready("/totals").getString("slip").contains("ОПЕРАЦИЙ: 1\nИТОГО: 10.00"));
        // without an RRN the last approved operation is taken back
        assertEquals(0, ready("/cancel?amount=1000").getInt("code"));
        // The first cancel takes back the only remaining payment, so a second cancel has nothing
        // to take back and gets code 5.
        assertEquals(5, ready("/cancel?amount=1000").getInt("code"));
    }

    @Test
    public void fullReportListsTheOperationsAndShortReportOnlyTheirSum() throws Exception {
        AppStart.chooseUsbDevice(activity);
        switchOn();
        ready("/payment?amount=1500");
        ready("/payment?amount=2550");
        String full = ready("/report?full=1").getString("slip");
        // 15.00 + 25.50 = 40.50 over two operations. The full slip lists each one with its RRN,
        // and the brief slip shows only the count and the sum.
        assertTrue(full, full.contains("ОПЛАТА 15.00 RRN 000100001500\nОПЛАТА 25.50 RRN 000200002550\nОПЕРАЦИЙ: 2\nИТОГО: 40.50"));
        String brief = ready("/report?full=0").getString("slip");
        assertTrue(brief, brief.contains("ОТЧЕТ\nОПЕРАЦИЙ: 2\nИТОГО: 40.50"));
    }

    @Test
    public void totalsCountAndSumTheApprovedOperations() throws Exception {
        AppStart.chooseUsbDevice(activity);
        switchOn();
        ready("/payment?amount=10000");
        ready("/payment?amount=2500");
        JSONObject totals = ready("/totals");
        assertEquals(0, totals.getInt("code"));
        // 100.00 + 25.00 = 125.00 over two operations.
        assertTrue(totals.getString("slip"), totals.getString("slip").contains("СВЕРКА ИТОГОВ\nОПЕРАЦИЙ: 2\nИТОГО: 125.00"));
    }

    @Test
    public void errorsComeBackAsAnswers() throws Exception {
        // With no device chosen yet, the server still answers: status 500 and a message asking to
        // choose a device.
        switchOn();
        assertEquals("USB устройство не выбрано. Выберите устройство.", get("/ping").getString("error"));
        assertEquals(500, status);

        AppStart.chooseUsbDevice(activity);
        // A missing or non-numeric amount fails before the port is opened. An unknown path gives
        // 404, and its error names the path.
        assertTrue(get("/payment").getString("error").contains("amount"));
        assertEquals(500, status);
        assertTrue(get("/payment?amount=abc").has("error"));
        assertEquals(500, status);
        assertTrue(get("/nothing").getString("error").contains("/nothing"));
        assertEquals(404, status);

        // A saved product id that no longer matches the attached terminal makes the device lookup
        // fail with 500.
        RuntimeEnvironment.getApplication().getSharedPreferences("USB", Context.MODE_PRIVATE).edit().putString("ProductId", "77").commit();
        assertTrue(get("/ping").getString("error").startsWith("Выбранное USB устройство не обнаружено"));
        assertEquals(500, status);
    }

    /**
     * The second screen shows the switch as on from the saved state, so its click turns the server
     * off. The test passes only if a connection to the port is then refused, which shows that the
     * stop reaches the server started from the first screen.
     */
    @Test(expected = ConnectException.class)
    public void switchingOffClosesThePortAlsoAfterTheScreenWasOpenedAgain() throws Exception {
        switchOn();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        system.playSystem();
        Thread.sleep(500);
        again.findViewById(R.id.switch1).performClick();
        system.playSystem();
        Thread.sleep(500);
        new Socket("127.0.0.1", 18889).close();
    }
}
