/*
 * Holds one TCP connection to a host. createSocket opens the socket and keeps its input and output
 * streams. read and write then use those streams, and closeSocket closes both, so createSocket
 * must succeed before the other calls.
 */
package ru.landetia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class HostConnection {

    private InputStream sin;
    private OutputStream sout;
    private byte[] data;

    public byte[] getData() {
        return data;
    }

    /**
     * The host name is resolved through InetAddress, so a name or a dotted address both work. Any
     * connect or lookup failure is printed and returned as false.
     */
    public boolean createSocket(String host_name, int port) {
        Socket s;
        boolean sts;
        try {
            s = new Socket(InetAddress.getByName(host_name), port);
            sin = s.getInputStream();
            sout = s.getOutputStream();
            sts = true;
        } catch (IOException ex) {
            ex.printStackTrace();
            sts = false;
        }
        return sts;
    }

    /**
     * The loop repeats only while read returns 0, which a blocking stream does only for a
     * zero-length buffer. Otherwise the read waits until at least one byte or end of stream
     * arrives, and the timeout does not limit that wait.
     */
    public boolean read(int maxDataLen, long timeout) throws IOException {
        byte[] buf = new byte[maxDataLen];
        int len;
        long ts1 = System.currentTimeMillis();
        do {
            len = sin.read(buf);
        } while ((len == 0) && ((System.currentTimeMillis() - ts1) < timeout));
        // при конце потока read() возвращает -1
        data = new byte[Math.max(len, 0)];
        if (len > 0) {
            System.arraycopy(buf, 0, data, 0, len);
        }
        // The result is false only for a zero-byte read. At end of stream len is -1, so the method
        // returns true with empty data.
        return (len != 0);
    }

    public void write(byte[] buf) throws IOException {
        sout.write(buf);
    }

    public void closeSocket() throws IOException {
        sin.close();
        sout.close();
    }
}
