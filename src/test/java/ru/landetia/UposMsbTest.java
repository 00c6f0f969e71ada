/*
 * Runs UposMsb.main as if from the command line against the terminal. socat makes a
 * pseudo-terminal linked as COM<n> in the working directory and bridges it to the terminal's TCP
 * port. Each test checks what main printed and the "receipt" file it wrote. setUp starts the
 * terminal on a free port and removes pinpad.ini, so port 9 is used unless a test writes its own
 * ini. tearDown kills socat and closes the terminal.
 */
package ru.landetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import terminal.TerminalStandIn;

/** UposMsb.main through TerminalConnection and jssc on socat's pseudo-terminal COM<n>, bridged to the terminal stand-in. */
public class UposMsbTest {

    private TerminalStandIn terminal;
    private Process socat;

    @Before
    public void setUp() throws Exception {
        terminal = new TerminalStandIn(0);
        Files.deleteIfExists(Paths.get("pinpad.ini"));
    }

    @After
    public void tearDown() throws Exception {
        if (socat != null) socat.destroy();
        terminal.close();
    }

    private void port(int com) throws Exception {
        port(com, terminal.getPort());
    }

    private void port(int com, int tcp) throws Exception {
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=COM" + com, "tcp:127.0.0.1:" + tcp).inheritIO().start();
        // Polls up to 100 times, 50 ms apart, for the COM link, because socat creates it only
        // after it starts.
        for (int i = 0; i < 100 && !new File("COM" + com).exists(); i++) Thread.sleep(50);
    }

    /** What UposMsb printed, its error stream after it. */
    private static String run(String... args) throws Exception {
        // Deleted first, so a receipt left by an earlier run cannot pass for this one.
        Files.deleteIfExists(Paths.get("receipt"));
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            System.setErr(new PrintStream(errors, true, "UTF-8"));
            UposMsb.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString("UTF-8") + errors.toString("UTF-8");
    }

    /** A terminal on COM9 that answers the first frame with EOT, sends the given bytes, the first of them alone, and falls silent. */
    private void brokenTerminal(byte[] sent) throws Exception {
        // Backlog of one on loopback. The thread serves one connection, then closes the server.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (server; Socket link = server.accept(); InputStream in = link.getInputStream()) {
                // Reads until byte 3. It then sends byte 4 with the first given byte, waits 300 ms
                // and sends the rest, so the program sees the bytes arrive in two parts. Draining
                // afterwards keeps the link open until the client closes it.
                while (in.read() != 3) { }
                link.getOutputStream().write(new byte[]{4, sent[0]});
                Thread.sleep(300);
                link.getOutputStream().write(sent, 1, sent.length - 1);
                while (in.read() >= 0) { }
            } catch (IOException | InterruptedException e) {
            }
        }).start();
        port(9, server.getLocalPort());
    }

    /** Descriptors of this process open on the pseudo-terminal behind COM9. */
    private static long openedPorts() throws IOException {
        // Linux only: each entry in /proc/self/fd is a link to what the descriptor has open,
        // compared with COM9's real pty path. A descriptor that closes during the listing throws
        // IOException and is not counted.
        Path pty = Paths.get("COM9").toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(pty);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    private static String receipt() throws Exception {
        return new String(Files.readAllBytes(Paths.get("receipt")), StandardCharsets.UTF_8);
    }

    @Test
    public void purchasePrintsTheTagsAndTheReceiptWithItsCopy() throws Exception {
        port(9);
        String printed = run("Purchase", "15000");
        assertTrue(printed, printed.contains("runCommand() result: true"));
        // Amount 15000 appears as tag 9F02, with 6 value bytes printed as 000000015000.
        assertTrue(printed, printed.contains("tag: 9F02 Amount, authorised (Terminal)\n\t\tlen: 06\n\t\tval: 000000015000"));
        assertTrue(printed, printed.contains("tag: 8A Authorisation response code (Issuer)\n\t\tlen: 02\n\t\tval: 3030"));
        String slip = "ОПЛАТА\nСУММА: 150.00\n";
        // The slip comes first and is repeated after the КОПИЯ line.
        assertTrue(receipt(), receipt().startsWith(slip) && receipt().contains("КОПИЯ\n" + slip));
    }

    @Test
    public void settlementSumsPurchaseCashAndRefundAndReversalTakesBackTheLast() throws Exception {
        port(9);
        run("1", "10000");
        run("Cash", "5000");
        run("3", "2000");
        run("PurchaseWithCashback", "3000", "700");
        // 3000 with 700 cash back prints as 30.00 and 7.00.
        assertTrue(receipt(), receipt().contains("СУММА: 30.00\nНАЛИЧНЫМИ: 7.00"));
        run("Reversal");
        // The reversal takes back the last operation, 30.00 + 7.00 = 37.00, so that operation
        // leaves the settlement.
        assertTrue(receipt(), receipt().contains("ОТМЕНА ПОСЛЕДНЕЙ ОПЕРАЦИИ\nСУММА: 37.00"));
        String printed = run("7");
        // 100.00 + 50.00 − 20.00 = 130.00 over three operations, so the operation given as "3" is
        // subtracted. The same total is printed as tag value 000000013000.
        assertTrue(receipt(), receipt().contains("СВЕРКА ИТОГОВ\nОПЕРАЦИЙ: 3\nИТОГО: 130.00"));
        assertTrue(printed, printed.contains("val: 000000013000"));
    }

    @Test
    public void pinpadIniPicksThePortAndShowScreensAnswersRunScreen() throws Exception {
        Files.write(Paths.get("pinpad.ini"), "ComPort=7\nShowScreens=1\n".getBytes(StandardCharsets.UTF_8));
        port(7);
        String printed = run("Purchase", "100");
        assertTrue(printed, printed.contains("COM port: 7\n"));
        // ShowScreens=1 sets the high flag bit, and the received RunScreen command then shows in
        // the output.
        assertTrue(printed, printed.contains("Flags: 80000400"));
        assertTrue(printed, printed.contains("<-: command RunScreen"));
        assertTrue(printed, printed.contains("runCommand() result: true"));
        assertTrue(receipt(), receipt().contains("СУММА: 1.00"));
    }

    /**
     * The timeout stops a run that waits forever on the broken link.
     */
    @Test(timeout = 60000)
    public void aBrokenOffFrameOrAnUnknownCommandEndsTheRunAndClosesThePort() throws Exception {
        brokenTerminal(new byte[]{2, 'A', 'B'});
        String printed = run("Purchase", "100");
        // First run: bytes that never complete a frame make the result false.
        assertTrue(printed, printed.contains("runCommand() result: false"));
        // socat is stopped and waited for, so the next brokenTerminal can link COM9 to its new
        // server.
        socat.destroy();
        socat.waitFor();

        // Second run: a complete frame whose body starts with command byte 0x7F must end the run
        // with that error and leave no descriptor of this process on the pty.
        brokenTerminal(new UposMsbFrame((byte) 0).createFrame(new byte[]{0x7F, 0, 0, 1, 0, 0, 0}));
        printed = run("Purchase", "100");
        assertTrue(printed, printed.contains("Unallowable command: 7F"));
        assertEquals(0, openedPorts());
    }

    @Test
    public void wrongArgumentsAreReported() throws Exception {
        // These runs have no port, and each fails on its arguments: an unknown name, Purchase
        // without an amount, and Settlement with an amount.
        assertTrue(run("Payment", "100").contains("Unknown operation"));
        assertTrue(run("Purchase").contains("Incorrect parameters num for operation Purchase"));
        assertTrue(run("Settlement", "100").contains("Incorrect parameters num for operation Settlement"));
    }
}
