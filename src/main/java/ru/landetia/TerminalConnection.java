package ru.landetia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

/**
 * Exchanges requests and responses with the terminal over a serial port in MSB frames. Each frame
 * is acknowledged with ACK or BEL by id parity, and with EOT after the last frame.
 */
public class TerminalConnection {

    private static final String sendHeader = ">";
    private static final String recvHeader = "<";

    /**
     * Maximum request bytes per frame, so a 400-byte request goes out as 180, 180 and 40.
     */
    private static final int maxFrameLen = 180;
    /**
     * Milliseconds. The rest of a frame after STX may take 1.5 s, a frame resent after NAK 2.5 s,
     * and the first STX of a response up to 140 s.
     */
    private static final int etxTimeout = 1500;
    private static final int repeatTimeout = 2500;
    private static final int operationTimeout = 140000;

    private byte[] request;
    private byte[] response;
    private SerialPort terminal;

    /**
     * Кладёт в качестве запроса заданный бинарный массив
     * @param request бинарный массив запроса
     */
    public void setRequest(byte[] request) {
        // Copied so that later changes to the caller's array don't alter what is sent.
        this.request = Arrays.copyOf(request, request.length);
    }

    /**
     * Выдаёт запрос
     * @return запрос в бинарном виде
     */
    public byte[] getRequest() {
        return request;
    }

    /**
     * Операции по подключению к COM-порту: создание экземпляра класса, открытие порта и т. д.
     * @param port строка, описывающая порт
     * @return успЕх/неуспех подключения к COM-порту
     * @throws SerialPortException общее исключение функций jSSC
     */
    public boolean initializeTerminal(String port) throws SerialPortException {
        terminal = new SerialPort(port);
        if (!terminal.openPort()) {
            return false;
        }
        // 115200 baud, 8 data bits, 1 stop bit, no parity.
        if (!terminal.setParams(SerialPort.BAUDRATE_115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE)) {
            terminal.closePort();
            return false;
        }
        // Drains and purges buffered bytes so that stale input is not taken as the reply to the
        // first frame.
        terminal.readBytes();
        terminal.purgePort(SerialPort.PURGE_RXCLEAR);
        terminal.purgePort(SerialPort.PURGE_TXCLEAR);
        terminal.purgePort(SerialPort.PURGE_RXABORT);
        terminal.purgePort(SerialPort.PURGE_TXABORT);
        return true;
    }

    /**
     * Операции по отключению от COM-порта: закрытие порта и т. д.
     * @throws SerialPortException общее исключение функций jSSC
     */
    public void closeTerminal() throws SerialPortException {
        // A port already closed after a failed step is left as it is
        if (terminal.isOpened()) terminal.closePort();
    }

    /**
     * Проверка символа, полученного в ответ на запрос при отправке данных на терминал
     * @param msbId текущий номер фрейма
     * @param lastFrame признак, что это последний фрейм
     * @param symbol символ, полученный от терминала
     * @return Symbol-check result
     */
    private boolean checkResponseSymbol(byte msbId, boolean lastFrame, byte symbol) {
        boolean sts = false;
        // Parity comes from the whole id byte, and the 0x80 flag on non-final ids doesn't change
        // it. This must stay in step with getAckSymbol.
        boolean odd = (((msbId & 0xFF) % 2) == 1);

        if ((lastFrame && (symbol == AsciiCharacters.eot.getValue())) ||
                (!lastFrame && odd && (symbol == AsciiCharacters.bel.getValue())) ||
                (!lastFrame && !odd && (symbol == AsciiCharacters.ack.getValue()))) {
            sts = true;
        }
        return sts;
    }

    /**
     * Отправляет запрос на терминал (в соответствии с протоколом MSB)
     * @return Send result
     * @throws IOException общее исключение
     * @throws SerialPortException общее исключение функций jSSC
     * @throws SerialPortTimeoutException исключение при таймауте
     */
    public boolean sendRequest() throws IOException, SerialPortException, SerialPortTimeoutException {
        int currentLen;
        boolean lastFrame;

        int fullLen = request.length;
        // Ceiling division. An empty request still goes out as one empty final frame.
        int nParts = (fullLen > maxFrameLen) ? ((fullLen + maxFrameLen - 1) / maxFrameLen) : 1;
        for (int i = 0; i < nParts; i++) {
            // Non-final frames carry 0x80 plus the index and the final one carries the bare index,
            // so three parts give 0x80, 0x81, 0x02.
            byte msbId = (byte)(0x80 | i);
            if (i == (nParts - 1)) {
                msbId = (byte) i;
                currentLen = fullLen - i * maxFrameLen;
                lastFrame = true;
            } else {
                currentLen = maxFrameLen;
                lastFrame = false;
            }

            byte[] currentBytes = new byte[currentLen];
            System.arraycopy(request, i * maxFrameLen, currentBytes,0, currentLen);

            UposMsbFrame frame = new UposMsbFrame(msbId);
            byte[] sendBytes = frame.createFrame(currentBytes);
            if (!terminal.writeBytes(sendBytes)) {
                return false;
            }

            // Waits 1 s for the single reply byte; jSSC throws SerialPortTimeoutException if none
            // arrives.
            byte[] bytes = terminal.readBytes(1, 1000);
            // A wrong reply ends sending with false, and the frame is not resent.
            if (!checkResponseSymbol(msbId, lastFrame, bytes[0])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Получение стартового тэга от терминала
     * @param isAlreadyStarted признак повторного приёма фрейма после NAK
     * @return полученный символ либо 0 по таймауту
     * @throws SerialPortException общее исключение функций jSSC
     */
    private byte receiveStx(boolean isAlreadyStarted) throws SerialPortException {
        // Discards any byte that isn't STX until the timeout passes; a return of 0 means none
        // came.
        long tm = System.currentTimeMillis();
        long opTimeout = isAlreadyStarted ? repeatTimeout : operationTimeout;

        do {
            byte[] bytes = readByte(tm, opTimeout);
            if ((bytes.length == 1) && (bytes[0] == AsciiCharacters.stx.getValue())) {
                return bytes[0];
            }
        } while ((System.currentTimeMillis() - tm) <= opTimeout);
        return 0;
    }

    /**
     * Получение byte-массива, дополняющего STX до ETX-фрейма
     * @param isAlreadyStarted признак повторного приёма фрейма после NAK
     * @return byte-массив данных
      * @throws IOException общее исключение
     * @throws SerialPortException общее исключение функций jSSC
     */
    private byte[] receiveEtx(boolean isAlreadyStarted) throws IOException, SerialPortException {
        // Reads byte by byte up to ETX or the timeout, and anything read is kept.
        long tm = System.currentTimeMillis();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        long opTimeout = isAlreadyStarted ? repeatTimeout : etxTimeout;

        byte[] bytes;
        do {
            bytes = readByte(tm, opTimeout);
            stream.write(bytes);
        } while (((System.currentTimeMillis() - tm) <= opTimeout) &&
                (bytes.length == 1) && (bytes[0] != AsciiCharacters.etx.getValue()));

        return stream.toByteArray();
    }

    /**
     * Ожидание одного байта не дольше, чем осталось до таймаута
     * @param tm время начала ожидания
     * @param opTimeout таймаут, мс
     * @return массив из полученного байта либо пустой массив по таймауту
     * @throws SerialPortException общее исключение функций jSSC
     */
    private byte[] readByte(long tm, long opTimeout) throws SerialPortException {
        // Polls every 10 ms: jSSC's plain read blocks for good, and its timed read spins
        while (terminal.getInputBufferBytesCount() == 0) {
            if ((System.currentTimeMillis() - tm) > opTimeout) {
                return new byte[0];
            }
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(10));
        }
        return terminal.readBytes(1);
    }

    /**
     * Выбор символа подтверждения для полученного фрейма
     * @param msbId текущий номер фрейма
     * @param lastFrame признак, что это последний фрейм
     * @return ASCII-символ для отправки на терминал
     */
    private byte getAckSymbol(byte msbId, boolean lastFrame) {
        byte symbol;
        boolean odd = (((msbId & 0xFF) % 2) == 1);

        if (lastFrame) {
            symbol = AsciiCharacters.eot.getValue();
        } else if (odd) {
            symbol = AsciiCharacters.bel.getValue();
        } else {
            symbol = AsciiCharacters.ack.getValue();
        }
        return symbol;
    }

    /**
     * Получает ответ от терминала в бинарном виде, оформленный в соответствии с протоколом MSB
     * @return Получен ли ответ
     * @throws IOException IO handling
     * @throws SerialPortException SerialPort handling
     * @throws SerialPortTimeoutException SerialPort timeout handling
     */
    public boolean receiveResponse() throws IOException, SerialPortException, SerialPortTimeoutException {
        boolean alreadyStarted = false;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ByteArrayOutputStream fullAssembleStream = new ByteArrayOutputStream();

        while (true) {
            byte stx = receiveStx(alreadyStarted);
            if (stx != AsciiCharacters.stx.getValue()) {
                return false;
            }

            // stream holds one frame at a time, while fullAssembleStream collects bodies across
            // frames.
            stream.reset();
            stream.write(stx);
            byte[] bytes = receiveEtx(alreadyStarted);
            // An incomplete frame is answered with NAK, and from then on both waits use the
            // shorter repeat timeout.
            if ((bytes.length == 0) || (bytes[bytes.length - 1] != AsciiCharacters.etx.getValue())) {
                alreadyStarted = true;
                terminal.writeByte(AsciiCharacters.nak.getValue());
                continue;
            }

            stream.write(bytes);
            UposMsbFrame frame = new UposMsbFrame();
            // A frame that fails to parse ends reception, and no NAK or acknowledgement is sent.
            if (!frame.parseFrame(stream.toByteArray())) {
                return false;
            }

            // The acknowledgement goes out before the body is kept. The final frame gets EOT and
            // completes the response.
            byte symbol = getAckSymbol(frame.getId(), frame.isFinalFrame());
            terminal.writeByte(symbol);
            fullAssembleStream.write(frame.getBody());
            if (frame.isFinalFrame()) {
                response = fullAssembleStream.toByteArray();
                return true;
            }
        }
    }

    /**
     * Выдаёт ответ
     * @return ответ в бинарном виде
     */
    public byte[] getResponse() {
        return response;
    }
}
