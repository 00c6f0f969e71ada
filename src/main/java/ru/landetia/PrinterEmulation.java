package ru.landetia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PrinterEmulation {

    private static final String fileName = "receipt";

    private File file = null;
    private FileOutputStream buf;

    /**
     * The first call creates or truncates the file. A call after close() opens it again for
     * appending, so a copy of the receipt follows the receipt; a call while open reuses the stream.
     */
    public boolean open(boolean isFiscal) throws IOException {
        // если уже открыт для записи - не надо создавать
        if (buf == null) {
            boolean append = (file != null);
            // создаём файл, если он не существует
            file = new File(fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            buf = new FileOutputStream(file, append);
        }
        return (file.exists());
    }

    public void write(byte[] data) throws IOException {
        // Decodes the terminal's CP866 text, drops NUL padding and re-encodes it with the platform
        // default charset.
        String rcptStr = new String(data, "cp866").replaceAll("\0", "");
        buf.write(rcptStr.getBytes());
    }

    public void close() throws IOException {
        buf.close();
        buf = null;
    }
}
