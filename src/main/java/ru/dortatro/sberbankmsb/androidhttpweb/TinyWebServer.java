/*
 * Accepts HTTP connections on one address and answers each with a JSON body. The path and query of
 * the request line become a terminal command through runCommand. The answer goes out with status
 * 200, with 404 for an unknown path, or with 500 and an "error" field when the command throws.
 * startServer blocks its thread in the accept loop and handles each connection fully, closing it
 * after one response. stopServer closes the shared static socket, which makes the blocked accept
 * fail and ends startServer.
 */
package ru.dortatro.sberbankmsb.androidhttpweb;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import ru.dortatro.SBERBANKconnect;

/**
 * HTTP/1.1 сервер: каждый GET запрос выполняет одну команду терминала через SBERBANKconnect и
 * отвечает её JSON. Запросы обслуживаются по одному.
 */
public class TinyWebServer {

    public static final String LOGS_MESSAGE = "Default log";
    public static final String ACTION_LOGS_MESSAGE = TinyWebServer.class.getName() + "LogsBroadcast";

    /**
     * Set only after bind succeeds, so calling stopServer before a successful start has nothing to
     * close.
     */
    private static ServerSocket serverSocket;

    private static void sendBroadcastMessage(String message) {
        Intent intent = new Intent(ACTION_LOGS_MESSAGE);
        intent.putExtra(LOGS_MESSAGE, message);
        LocalBroadcastManager.getInstance(SBERBANKconnect.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Обслуживает запросы до вызова stopServer(). Файлы из publicDir не отдаются.
     */
    public static void startServer(String ip, int port, String publicDir) {
        try {
            ServerSocket server = new ServerSocket();
            // Lets a restarted server bind the same port while connections of the earlier socket
            // are still closing.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(ip, port));
            serverSocket = server;
            sendBroadcastMessage("Веб-сервер запущен: " + ip + ":" + port);
            while (true) {
                try (Socket client = server.accept()) {
                    handleRequest(client);
                } catch (IOException e) {
                    if (server.isClosed()) throw e;
                    sendBroadcastMessage("Ошибка запроса: " + e);
                }
            }
        } catch (IOException e) {
            // Also reached when bind fails, for example on a port already in use.
            sendBroadcastMessage("Веб-сервер остановлен: " + e.getMessage());
        }
    }

    public static void stopServer() throws IOException {
        if (serverSocket != null) {
            serverSocket.close();
        }
    }

    private static void handleRequest(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        String requestLine = in.readLine();
        if (requestLine == null) return;
        // Заголовки не используются
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) { }
        sendBroadcastMessage("Запрос: " + requestLine);

        // For example, "GET /refund?amount=15000&rrn=1 HTTP/1.1" gives path "/refund" and params
        // amount=15000 and rrn=1. A line without a space falls back to "/".
        String[] parts = requestLine.split(" ");
        String target = parts.length > 1 ? parts[1] : "/";
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> params = new HashMap<>();
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                // Pairs with no '=' or with an empty name (eq is 0) are skipped. A repeated name
                // keeps its last value.
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }

        int status;
        JSONObject answer;
        try {
            answer = SBERBANKconnect.runCommand(path, params);
            status = 200;
            if (answer == null) {
                status = 404;
                answer = new JSONObject().put("error", "Неизвестный запрос: " + path);
            }
        } catch (Exception e) {
            status = 500;
            answer = new JSONObject();
            try {
                // A null message becomes the text "null" through String.valueOf. The inner catch
                // exists because JSONObject.put declares JSONException.
                answer.put("error", String.valueOf(e.getMessage()));
            } catch (Exception ignored) { }
        }
        sendBroadcastMessage("Ответ " + status + ": " + answer);

        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        OutputStream out = client.getOutputStream();
        // Content-Length counts UTF-8 bytes, not characters, because each Cyrillic letter takes
        // two bytes. "Connection: close" matches the socket being closed after this one response.
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : status == 404 ? " Not Found" : " Internal Server Error") + "\r\n"
                + "Content-Type: application/json; charset=utf-8\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }
}
