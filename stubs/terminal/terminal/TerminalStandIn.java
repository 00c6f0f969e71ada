/*
 * Stand-in for the bank card terminal and the bank host it calls: a device cannot be had here and
 * is not rebuilt. It listens on a loopback TCP port and speaks the terminal's wire protocol (MSB
 * frames carrying UPOS messages), computing every answer from the request: GetReady, and the
 * Transaction with its MasterCalls (ping info, LAN to its bank host, RunScreen when asked for,
 * printer with the slip and its copy). The bank host listens on another loopback port and
 * approves with a code computed from the authorization request. A journal of the approved
 * operations of this run gives totals, reports, refunds and cancels by RRN.
 *
 * Start: java -cp target/test-classes terminal.TerminalStandIn [port]   (0 or none: a free port)
 */
package terminal;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class TerminalStandIn implements Closeable {

    private static final int STX = 2, ETX = 3, EOT = 4, ACK = 6, BEL = 7, NAK = 0x15, SYN = 0x16;
    private static final int RESPONSE = 0x00, GET_READY = 0x50, TRANSACTION = 0x6D, MASTER_CALL = 0xA0, RUN_SCREEN = 0xC0;
    private static final int OPEN = 1, READ = 2, WRITE = 3, CLOSE = 4, PRINTER = 0x03, LAN = 0x19, PING_INFO = 0x27;
    private static final int FRAME_DATA = 200;
    private static final String VERSION = "STAND-IN TERMINAL 1.0";
    private static final String CARD = "220000******0019";
    private static final Charset CP866 = Charset.forName("cp866");

    private final ServerSocket server;
    private final ServerSocket bank;
    private final List<Operation> journal = new ArrayList<>();
    private long ownId = 0;
    private InputStream in;
    private OutputStream out;

    private static class Operation {
        final int type;
        final long amount;
        final String rrn;
        boolean cancelled;

        Operation(int type, long amount, String rrn) {
            this.type = type;
            this.amount = amount;
            this.rrn = rrn;
        }
    }

    public TerminalStandIn(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        bank = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        start(this::serveTerminal);
        start(this::serveBank);
    }

    private static void start(Runnable r) {
        Thread thread = new Thread(r);
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
        bank.close();
    }

    public static void main(String[] args) throws Exception {
        TerminalStandIn terminal = new TerminalStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Terminal stand-in on 127.0.0.1:" + terminal.getPort() + ", its bank host on 127.0.0.1:" + terminal.bank.getLocalPort());
        Thread.currentThread().join();
    }

    private static void log(String text) {
        System.out.println("[terminal stand-in] " + text);
    }

    // ---- the bank host ----

    private void serveBank() {
        while (!bank.isClosed()) {
            try (Socket socket = bank.accept()) {
                byte[] buf = new byte[256];
                int len = socket.getInputStream().read(buf);
                String request = new String(buf, 0, Math.max(len, 0), StandardCharsets.US_ASCII);
                String code = String.format("%06d", (request.hashCode() & 0x7FFFFFFF) % 1000000);
                log("bank host: " + request + " -> APPROVED " + code);
                socket.getOutputStream().write(("APPROVED " + code).getBytes(StandardCharsets.US_ASCII));
                // the terminal closes the connection
                while (socket.getInputStream().read(buf) >= 0) { }
            } catch (IOException e) {
                if (!bank.isClosed()) log("bank host: " + e);
            }
        }
    }

    // ---- frames ----

    static int crc16(byte[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    static byte[] frame(int id, byte[] data) {
        byte[] block = new byte[data.length + 4];
        block[0] = (byte) id;
        block[1] = (byte) data.length;
        System.arraycopy(data, 0, block, 2, data.length);
        int crc = crc16(block, data.length + 2);
        block[data.length + 2] = (byte) crc;
        block[data.length + 3] = (byte) (crc >> 8);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(STX);
        frame.write('#');
        frame.writeBytes(Base64.getEncoder().encode(block));
        frame.write(ETX);
        return frame.toByteArray();
    }

    /** The decoded block of the next frame (status bytes before it are skipped), null at the end of the stream. */
    private byte[] readFrame() throws IOException {
        int b;
        do {
            if ((b = in.read()) < 0) return null;
        } while (b != STX);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        while ((b = in.read()) != ETX) {
            if (b < 0) return null;
            text.write(b);
        }
        byte[] t = text.toByteArray();
        try {
            return (t.length > 0 && t[0] == '#') ? Base64.getDecoder().decode(Arrays.copyOfRange(t, 1, t.length)) : new byte[0];
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    /** Receives one message, answering each frame alone; null when the client has gone. */
    private byte[] receiveMessage() throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int next = 0;
        while (true) {
            byte[] block = readFrame();
            if (block == null) return null;
            int len = block.length - 4;
            if (len < 0 || (block[1] & 0xFF) != len
                    || crc16(block, len + 2) != ((block[len + 2] & 0xFF) | (block[len + 3] & 0xFF) << 8)) {
                send(NAK);
                continue;
            }
            int id = block[0] & 0xFF;
            if ((id & 0x7F) != next) {
                message.reset();
                next = 0;
                send(NAK);
                continue;
            }
            message.write(block, 2, len);
            if (id < 0x80) {
                send(EOT);
                return message.toByteArray();
            }
            send(id % 2 == 1 ? BEL : ACK);
            next++;
        }
    }

    private void send(int status) throws IOException {
        out.write(status);
        out.flush();
    }

    private int readStatus() throws IOException {
        int b = in.read();
        if (b < 0) throw new IOException("Connection closed");
        return b;
    }

    /** Sends one message frame by frame, each after the client has acknowledged the one before. */
    private void sendMessage(byte[] message) throws IOException {
        try {
            // the client reads its EOT alone before the next frame comes
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        int parts = Math.max(1, (message.length + FRAME_DATA - 1) / FRAME_DATA);
        for (int i = 0; i < parts; i++) {
            boolean last = i == parts - 1;
            byte[] frame = frame(last ? i : 0x80 | i, Arrays.copyOfRange(message, i * FRAME_DATA, last ? message.length : (i + 1) * FRAME_DATA));
            int status;
            do {
                out.write(frame);
                out.flush();
                status = readStatus();
            } while (status == NAK);
            if (status == SYN) {
                i = -1;
            } else if (status != (last ? EOT : (i % 2 == 1 ? BEL : ACK))) {
                throw new IOException("Unexpected status " + status);
            }
        }
    }

    // ---- messages ----

    static long le32(byte[] data, int offset) {
        long value = 0;
        for (int i = 3; i >= 0; i--) value = (value << 8) | (data[offset + i] & 0xFF);
        return value;
    }

    static byte[] message(int command, long id, byte[] body) {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write(command);
        message.write(body.length);
        message.write(body.length >> 8);
        for (int i = 0; i < 4; i++) message.write((int) (id >> (8 * i)));
        message.writeBytes(body);
        return message.toByteArray();
    }

    private void serveTerminal() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setTcpNoDelay(true);
                in = new BufferedInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                for (byte[] message; (message = receiveMessage()) != null; ) {
                    if (message.length < 7 || (message[1] & 0xFF | (message[2] & 0xFF) << 8) != message.length - 7) {
                        log("bad message length");
                        continue;
                    }
                    long id = le32(message, 3);
                    byte[] body = Arrays.copyOfRange(message, 7, message.length);
                    if ((message[0] & 0xFF) == GET_READY) {
                        log("GetReady");
                        sendMessage(message(RESPONSE, 0x80000000L | id, VERSION.getBytes(StandardCharsets.US_ASCII)));
                    } else if ((message[0] & 0xFF) == TRANSACTION && body.length >= 64) {
                        transaction(id, body);
                    } else {
                        log(String.format("ignored command %02X", message[0]));
                    }
                }
            } catch (IOException e) {
                if (!server.isClosed()) log("connection: " + e);
            }
        }
    }

    /** Sends a request of the terminal's own and returns the body of the reply that carries its id, null for an error reply. */
    private byte[] request(int command, byte[] body) throws IOException {
        long id = ++ownId;
        sendMessage(message(command, id, body));
        while (true) {
            byte[] reply = receiveMessage();
            if (reply == null) throw new IOException("Connection closed");
            if (reply.length >= 7 && le32(reply, 3) == (0x80000000L | id)) {
                return reply[0] == RESPONSE ? Arrays.copyOfRange(reply, 7, reply.length) : null;
            }
        }
    }

    private byte[] masterCall(int instruction, int device, byte[] payload) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(instruction);
        body.write(device);
        body.write(0);
        body.write(payload.length);
        body.write(payload.length >> 8);
        body.writeBytes(payload);
        byte[] reply = request(MASTER_CALL, body.toByteArray());
        // a reply that starts with the instruction and the device carries a status
        return (reply != null && reply.length >= 3 && reply[0] == instruction && reply[2] != 0) ? null : reply;
    }

    /** The model (tag C4) of the ping info in an E2 template, or null. */
    static String findModel(byte[] pingInfo) {
        if (pingInfo == null || pingInfo.length < 2 || (pingInfo[0] & 0xFF) != 0xE2) return null;
        int i = ((pingInfo[1] & 0xFF) == 0x81) ? 3 : 2;
        while (i + 1 < pingInfo.length) {
            int tag = pingInfo[i] & 0xFF;
            int len = pingInfo[i + 1] & 0xFF;
            int skip = 2;
            if (len == 0x81) {
                len = pingInfo[i + 2] & 0xFF;
                skip = 3;
            }
            if (tag == 0xC4) return new String(pingInfo, i + skip, len, StandardCharsets.US_ASCII);
            i += skip + len;
        }
        return null;
    }

    /** Authorization at the bank host over the client's LAN: its approval code, null without one. */
    private String authorize(String request) throws IOException {
        byte[] address = bank.getInetAddress().getAddress();
        int port = bank.getLocalPort();
        int timeout = 5000;
        byte[] open = {0, 0, address[0], address[1], address[2], address[3], (byte) port, (byte) (port >> 8),
                (byte) timeout, (byte) (timeout >> 8), 0, 0};
        if (masterCall(OPEN, LAN, open) == null) return null;
        String code = null;
        if (masterCall(WRITE, LAN, request.getBytes(StandardCharsets.US_ASCII)) != null) {
            byte[] read = masterCall(READ, LAN, new byte[]{(byte) 200, 0, (byte) timeout, (byte) (timeout >> 8), 0, 0});
            if (read != null && read.length >= 5) {
                String answer = new String(read, 5, read.length - 5, StandardCharsets.US_ASCII);
                if (answer.startsWith("APPROVED ")) code = answer.substring(9).trim();
            }
        }
        masterCall(CLOSE, LAN, new byte[0]);
        return code;
    }

    private static String name(int type) {
        switch (type) {
            case 1: return "ОПЛАТА";
            case 2: return "ВЫДАЧА НАЛИЧНЫХ";
            case 3: return "ВОЗВРАТ";
            case 7: return "СВЕРКА ИТОГОВ";
            case 8: return "ОТМЕНА";
            case 9: return "ОТЧЕТ";
            case 13: return "ОТМЕНА ПОСЛЕДНЕЙ ОПЕРАЦИИ";
            case 61: return "ОПЛАТА С ВЫДАЧЕЙ НАЛИЧНЫХ";
            default: return null;
        }
    }

    private static String money(long kopecks) {
        return String.format("%d.%02d", kopecks / 100, Math.abs(kopecks % 100));
    }

    private Operation lastApproved() {
        for (int i = journal.size() - 1; i >= 0; i--) {
            if (!journal.get(i).cancelled) return journal.get(i);
        }
        return null;
    }

    private void transaction(long id, byte[] body) throws IOException {
        long amount = le32(body, 0);
        int type = body[6] & 0xFF;
        String rrn = new String(body, 51, 13, StandardCharsets.US_ASCII).replace("\0", "").trim();
        long flags = body.length >= 68 ? le32(body, 64) : 0;
        long cashback = body.length >= 76 ? le32(body, 72) : 0;
        log("Transaction " + type + ", amount " + amount + (rrn.isEmpty() ? "" : ", RRN " + rrn) + String.format(", flags %08X", flags));

        String model = findModel(masterCall(READ, PING_INFO, new byte[]{1}));

        String decline = null;
        Operation target = null;
        if (name(type) == null) {
            decline = "Неизвестная операция";
        } else if (amount == 0 && (type == 1 || type == 2 || type == 3 || type == 61)) {
            decline = "Нулевая сумма";
        } else if (!rrn.isEmpty() && (type == 3 || type == 8)) {
            for (Operation op : journal) {
                if (op.rrn.equals(rrn) && !op.cancelled) target = op;
            }
            if (target == null) decline = "RRN не найден";
        } else if (type == 13 || type == 8) {
            target = lastApproved();
            if (target == null) decline = "Нет операции для отмены";
        }
        if (target != null && amount == 0) amount = target.amount;

        String authCode = "";
        if (decline == null) {
            String code = authorize("AUTH " + type + " " + (amount + cashback) + (rrn.isEmpty() ? "" : " " + rrn));
            if (code == null) decline = "Нет связи с банком";
            else authCode = code;
        }
        String newRrn = (decline == null) ? String.format("%04d%08d", journal.size() + 1, amount % 100000000L) : "";
        if (decline == null) {
            if (type == 8 || type == 13) target.cancelled = true;
            if (type == 1 || type == 2 || type == 3 || type == 61) journal.add(new Operation(type, amount + cashback, newRrn));
        }

        if ((flags & 0x80000000L) != 0) {
            request(RUN_SCREEN, "ОПЕРАЦИЯ ВЫПОЛНЕНА".getBytes(CP866));
            byte[] next;
            do {
                next = receiveMessage();
            } while (next != null && (next[0] & 0xFF) != GET_READY);
        }

        List<String> slip = new ArrayList<>();
        if (model != null) slip.add("ТЕРМИНАЛ " + model);
        slip.add(name(type) != null ? name(type) : "ОПЕРАЦИЯ " + type);
        if (type == 7 || type == 9) {
            long count = 0, sum = 0;
            for (Operation op : journal) {
                if (op.cancelled) continue;
                count++;
                sum += (op.type == 3) ? -op.amount : op.amount;
                if (type == 9 && body[4] == 1) slip.add(name(op.type) + " " + money(op.amount) + " RRN " + op.rrn);
            }
            slip.add("ОПЕРАЦИЙ: " + count);
            slip.add("ИТОГО: " + money(sum));
            amount = sum;
        } else {
            slip.add("СУММА: " + money(amount));
            if (cashback > 0) slip.add("НАЛИЧНЫМИ: " + money(cashback));
            slip.add("КАРТА: " + CARD);
        }
        if (decline == null) {
            slip.add("КОД АВТОРИЗАЦИИ: " + authCode);
            slip.add("RRN: " + newRrn);
            slip.add("ОДОБРЕНО");
        } else {
            slip.add("ОТКАЗ: " + decline);
        }
        for (int copy = 0; copy < 2; copy++) {
            masterCall(OPEN, PRINTER, new byte[]{(byte) copy, 0, 0});
            List<String> lines = new ArrayList<>(slip);
            if (copy == 1) lines.add(0, "КОПИЯ");
            for (int i = 0; i < lines.size(); i += 3) {
                ByteArrayOutputStream payload = new ByteArrayOutputStream();
                payload.write(0);
                payload.writeBytes((String.join("\n", lines.subList(i, Math.min(i + 3, lines.size()))) + "\n").getBytes(CP866));
                payload.write(0);
                masterCall(WRITE, PRINTER, payload.toByteArray());
            }
            masterCall(CLOSE, PRINTER, new byte[0]);
        }

        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        if ((flags & 0x400) != 0) {
            answer.write(0xFF);
            answer.write(0xFE);
            byte[] bcd = new byte[6];
            long rest = amount;
            for (int i = 5; i >= 0; i--, rest /= 100) bcd[i] = (byte) ((rest % 100 / 10) << 4 | rest % 10);
            tlv(answer, new byte[]{(byte) 0x9F, 0x02}, bcd);
            tlv(answer, new byte[]{(byte) 0x89}, authCode.getBytes(StandardCharsets.US_ASCII));
            tlv(answer, new byte[]{(byte) 0xDF, 0x01}, newRrn.getBytes(StandardCharsets.US_ASCII));
            tlv(answer, new byte[]{(byte) 0x8A}, (decline == null ? "00" : "05").getBytes(StandardCharsets.US_ASCII));
        } else {
            byte[] fixed = new byte[85];
            fixed[0] = (byte) (decline == null ? 0 : 5);
            put(fixed, 2, 7, authCode.getBytes(StandardCharsets.US_ASCII));
            put(fixed, 9, 13, newRrn.getBytes(StandardCharsets.US_ASCII));
            put(fixed, 27, 20, (type == 7 || type == 9) ? new byte[0] : CARD.getBytes(StandardCharsets.US_ASCII));
            put(fixed, 53, 32, decline == null ? new byte[0] : decline.getBytes(CP866));
            answer.writeBytes(fixed);
        }
        log((decline == null ? "approved " + authCode + ", RRN " + newRrn : "declined: " + decline));
        sendMessage(message(RESPONSE, 0x80000000L | id, answer.toByteArray()));
    }

    private static void tlv(ByteArrayOutputStream out, byte[] tag, byte[] value) {
        out.writeBytes(tag);
        out.write(value.length);
        out.writeBytes(value);
    }

    private static void put(byte[] to, int offset, int size, byte[] value) {
        System.arraycopy(value, 0, to, offset, Math.min(size, value.length));
    }
}
