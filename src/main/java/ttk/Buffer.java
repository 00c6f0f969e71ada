/*
 * Converts between whole terminal messages and the framed wire format, and carries out the device
 * requests the terminal sends back. makeFrames splits an outgoing message into STX '#' base64 ETX
 * frames, each holding a sequence byte, a length byte, the payload and a CRC16, with a 7-byte
 * header in the first frame only. receiveFrame checks each incoming frame and appends its payload
 * to the shared answer stream until a final frame arrives; parseAnswer then consumes that stream.
 * parseAnswer either accepts a reply whose id matches messageID, or routes a MASTERCALL request to
 * CMD_MASTERCALL, which leaves its reply in answerForTerminal and answerForTerminalCommand. The
 * LAN socket and its streams are fields kept between MASTERCALL requests, so a LAN open must come
 * before read, write and close, and progress is reported as local broadcasts throughout.
 */
package ttk;

import android.content.Intent;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.DatatypeConverter;

import ru.dortatro.SBERBANKconnect;
import ru.landetia.AsciiCharacters;
import ru.landetia.DeviceCode;
import ru.landetia.DeviceInstruction;
import ru.landetia.UposCommand;
import ru.landetia.UposPingInfo;

public class Buffer {
    /**
     * Reply payload built by CMD_MASTERCALL; null means the reply has no payload.
     */
    public byte[] answerForTerminal;
    public byte answerForTerminalCommand;
    /**
     * Id for the MASTERCALL reply: the request id with its top byte forced to 0x80.
     */
    public int answerForTerminalMessageId;
    /**
     * Collects frame payloads across receiveFrame calls; parseAnswer takes the bytes and resets
     * it.
     */
    public ByteArrayOutputStream answer = new ByteArrayOutputStream();
    /**
     * Printer data from MASTERCALL writes is appended here across requests; nothing in this class
     * clears it.
     */
    public ByteArrayOutputStream answerForTerminalSlip = new ByteArrayOutputStream();
    public byte answerCode;
    public byte [] answerBody;

    /**
     * Distinct result codes of receiveFrame; callers compare against these fields rather than
     * their numeric values.
     */
    public int FrameNext = 555;
    public int FrameFinal = 556;
    public int FrameError = 557;
    public int FrameSync = 558;

    /**
     * Result codes of parseAnswer.
     */
    public int AnswerGood = 666;
    public int AnswerNotForUs = 667;
    public int AnswerForTerminal = 668;

    public Socket socket;
    public InputStream sInputStream;
    public OutputStream sOutputStream;

    /**
     * Counts consecutive LAN read timeouts; a successful read, an IOException, an open or a write
     * sets it back to zero.
     */
    public int SocketReadFailsCount = 0;
    public int SocketReadFailsMax = 5;

    static public final String LOGS_MESSAGE = "Default log";
    /**
     * Index the next frame must carry; returned to zero after a sync error or a final frame.
     */
    private byte nextFrameNumber = 0x00;
    /**
     * Action is derived from the class name; receivers register for it and read the text under the
     * LOGS_MESSAGE extra.
     */
    static public final String ACTION_LOGS_MESSAGE = Buffer.class.getName() + "LogsBroadcast";
    public int messageID;
    public byte command;

    /**
     * Empty text is dropped; a null message throws on isEmpty, and the application context must
     * already be available.
     */
    public static void sendBroadcastMessage(String message)
    {
        if (!message.isEmpty()) {
            Intent intent = new Intent(ACTION_LOGS_MESSAGE);
            intent.putExtra(LOGS_MESSAGE, message);
            LocalBroadcastManager.getInstance(SBERBANKconnect.getAppContext()).sendBroadcast(intent);
        }
    }

    /**
     * The id and command become the defaults for makeFrames(byte[]), and the id is what
     * parseAnswer matches replies against.
     */
    public Buffer(int id, byte cmd)
    {
        command = cmd;
        messageID = id;
    }

    /**
     * pAnswer layout: byte 0 is the code, bytes 1-2 the little-endian length, bytes 3-6 the
     * little-endian id, and the body starts at 7. In the body, byte 0 is DO, byte 1 is DEVICE,
     * bytes 3-4 are the little-endian parameter length and the parameters start at byte 5.
     */
    private void CMD_MASTERCALL(byte [] pAnswer) throws Exception
    {
        byte [] data;

        data = Arrays.copyOfRange(pAnswer, 1, 3);
        sendBroadcastMessage("MASTERCALL LEN: " +  DatatypeConverter.printHexBinary(data));
        // The length is reversed to big-endian for logging only; nothing below uses it.
        Util.reverseBytes(data);
        sendBroadcastMessage("MASTERCALL LEN REVERSED: " +  DatatypeConverter.printHexBinary(data));
        BigInteger i = new BigInteger(data);
        sendBroadcastMessage("MASTERCALL LEN EXPECTED: " +  i.intValue());

        data = Arrays.copyOfRange(pAnswer, 3, 7);
        sendBroadcastMessage("MASTERCALL IDb REVERSED: " +  DatatypeConverter.printHexBinary(data));
        // The reversed id has its top byte replaced. For example, id bytes 05 00 00 00 become 00
        // 00 00 05 and then 80 00 00 05, so intValue is the signed int 0x80000005.
        Util.reverseBytes(data);
        sendBroadcastMessage("MASTERCALL IDb: " +  DatatypeConverter.printHexBinary(data));
        data[0] = (byte) 0x80;
        sendBroadcastMessage("MASTERCALL ANSWER IDb: " +  DatatypeConverter.printHexBinary(data));
        i = new BigInteger(data);

        answerForTerminalMessageId = i.intValue();
        sendBroadcastMessage("MASTERCALL ANSWER IDint: " +  answerForTerminalMessageId);

        data = Arrays.copyOfRange(pAnswer, 7, pAnswer.length);
        sendBroadcastMessage("MASTERCALL LEN: " +  data.length);
        sendBroadcastMessage("MASTERCALL CLEAR: " +  DatatypeConverter.printHexBinary(data));

        // The bytes are passed high byte first, so for example body bytes 0C 00 give a parameter
        // length of 12.
        i = new BigInteger(new byte[]{data[4], data[3]});
        int LEN = i.intValue();
        sendBroadcastMessage("MASTERCALL PARAMS LEN: " +  LEN);

        byte DO = data[0];
        byte DEVICE = data[1];
        byte [] params = Arrays.copyOfRange(data, 5, data.length);


        if (DO == DeviceInstruction.Open.getCode() && DEVICE == DeviceCode.Lan.getCode())
        {/*
            MMCMD_OPEN and MDC_LAN
            Открыть TCP-соединение с адресом, портом и таймаутом подключения из параметров.

            DO=1 (включить)
            DEVICE=25 (MDC_LAN)
        */
            sendBroadcastMessage("MASTERCALL MMCMD_OPEN and MDC_LAN");
            try
            {
                // The leading zero keeps each octet unsigned, so (byte)0xC0 reads as 192 rather
                // than -64. Parameters hold the IPv4 octets at 2-5, the little-endian port at 6-7
                // and the little-endian connect timeout in ms at 8-11.
                BigInteger pIP1 = new BigInteger(new byte[] {0x00, params[2]});
                BigInteger pIP2 = new BigInteger(new byte[] {0x00, params[3]});
                BigInteger pIP3 = new BigInteger(new byte[] {0x00, params[4]});
                BigInteger pIP4 = new BigInteger(new byte[] {0x00, params[5]});
                // For example, params[6]=0x50 and params[7]=0x1F give port 0x1F50, which is 8016.
                BigInteger pPORT = new BigInteger(new byte[] {0x00, params[7], params[6]});
                BigInteger pSOCKETTIMEOUT = new BigInteger(new byte[] {params[11], params[10], params[9], params[8]});
                sendBroadcastMessage("MASTERCALL IP: " + pIP1.intValue() + "." + pIP2.intValue() + "." + pIP3.intValue() + "." + pIP4.intValue());
                sendBroadcastMessage("MASTERCALL PORT: " + pPORT.intValue());
                sendBroadcastMessage("MASTERCALL SOCKET TIMEOUT: " + pSOCKETTIMEOUT.intValue());
                // Повторное открытие закрывает прежнее соединение, в том числе неудавшееся
                if (socket != null) socket.close();
                socket = new Socket();
                socket.connect(new InetSocketAddress(pIP1.intValue() + "." + pIP2.intValue() + "." + pIP3.intValue() + "." + pIP4.intValue(), pPORT.intValue()), pSOCKETTIMEOUT.intValue());
                // Reads default to a 1 s timeout until a LAN read sets its own.
                socket.setSoTimeout(1000);
                SocketReadFailsCount = 0;
                sInputStream = socket.getInputStream();
                sOutputStream = socket.getOutputStream();
                sendBroadcastMessage("MASTERCALL SOCKET CONNECTED");
                // A successful open replies with DO and DEVICE followed by three zero bytes.
                answerForTerminal = new byte[]{DO, DEVICE, 0, 0, 0};
                answerForTerminalCommand = 0;
            }
            catch (SocketTimeoutException se)
            {
                sendBroadcastMessage("MASTERCALL SOCKET !NOT! CONNECTED - TIMEOUT");
                // Connect timeouts and I/O failures both give 99 with no payload. Other
                // exceptions, such as parameters too short for the indexes above, reach the last
                // handler and give -3.
                answerForTerminalCommand = 99;
                answerForTerminal = null;
            }
            catch (IOException ioe)
            {
                sendBroadcastMessage("MASTERCALL SOCKET !NOT! CONNECTED - IOException");
                answerForTerminalCommand = 99;
                answerForTerminal = null;
            }
            catch (Exception e){
                answerForTerminalCommand = -3;
                answerForTerminal = null;
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                sendBroadcastMessage(sw.toString());
            }
        }
        else if (DO == DeviceInstruction.Read.getCode() && DEVICE == DeviceCode.Lan.getCode())
        {/*
            MMCMD_READ and MDC_LAN
            Получить данные от устройства (ожидать сообщение от подключенного по локальной
            сети устройства)

            DO=2 (получить данные)
            DEVICE=25 (MDC_LAN)

            MAXSIZE
            Предельный размер сообщения

            TIMEOUT
            Время ожидания, мс
        */
            sendBroadcastMessage("MASTERCALL MMCMD_READ and MDC_LAN");
            try
                {
                    // Parameters hold MAXSIZE little-endian at 0-1 and the wait time in ms
                    // little-endian at 2-5.
                    int MAXSIZE = 0;
                    int TIMEOUT = 499;

                    BigInteger pMAXSIZE = new BigInteger(new byte[] {params[1], params[0]});
                    MAXSIZE = pMAXSIZE.intValue();

                    try {
                        // The timeout is optional: if params is too short, this inner catch leaves
                        // the default of 499.
                        BigInteger pTIMEOUT = new BigInteger(new byte[]{params[5], params[4], params[3], params[2]});
                        TIMEOUT = pTIMEOUT.intValue();
                    } catch (Exception e){}

                    // A zero timeout is replaced because setSoTimeout(0) would block without
                    // limit.
                    if (TIMEOUT == 0) TIMEOUT = 501;

                    // The buffer size caps how much one read can return; with MAXSIZE 0 the read
                    // returns 0 at once.
                    byte[] buffer = new byte[MAXSIZE];
                    int readed = 0;

                    sendBroadcastMessage("MASTERCALL MAXLEN " + MAXSIZE);
                    sendBroadcastMessage("MASTERCALL TIMEOUT " + TIMEOUT);

                    socket.setSoTimeout(TIMEOUT);
                    byte [] d;
                    try {
                        // A successful read resets the failure counter.
                        readed = sInputStream.read(buffer);
                        d = new byte[readed];

                        if (readed > 0) {
                            System.arraycopy(buffer, 0, d, 0, readed);
                            SocketReadFailsCount = 0;
                        }
                    } catch(SocketTimeoutException ste){
                        // A timeout is reported to the terminal as zero bytes read and adds one to
                        // the failure counter.
                        readed = 0;
                        d = new byte[readed];
                        SocketReadFailsCount++;
                        sendBroadcastMessage("SOCKET READ TIMEOUT!");
                    } catch(IOException ioe){
                        // An I/O error is reported as a count of -1, which goes out as FF FF.
                        readed = -1;
                        d = new byte[0];
                        SocketReadFailsCount = 0;
                        sendBroadcastMessage("SOCKET READ IOException! SET -1");
                    }

                    sendBroadcastMessage("BYTES READED FROM SOCKET: " + DatatypeConverter.printHexBinary(d));

                    ByteArrayOutputStream a = new ByteArrayOutputStream();
                    a.write(DeviceInstruction.Read.getCode());
                    a.write(DeviceCode.Lan.getCode());
                    a.write(new byte[]{(byte) 0});
                    // The count is sent as two little-endian bytes. For example, 300 formats as
                    // "012C" and is sent as 2C 01; -1 & 0xFFFF gives FF FF. The full reply is DO,
                    // DEVICE, 0, count, then the data.
                    byte[] READED = DatatypeConverter.parseHexBinary(String.format("%04X", readed & 0xFFFF));
                    Util.reverseBytes(READED);
                    a.write(READED);
                    a.write(d);

                    answerForTerminal = a.toByteArray();
                    answerForTerminalCommand = 0;
                }
                catch (Exception e)
                {
                    sendBroadcastMessage("SOCKET READ Exception 99 нет связи");
                    answerForTerminalCommand = 99;
                    answerForTerminal = null;
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    sendBroadcastMessage(sw.toString());
                }
        }
        else if (DO == DeviceInstruction.Write.getCode() && DEVICE == DeviceCode.Lan.getCode())
        {/*
            MMCMD_WRITE and MDC_LAN
            Отправить данные на устройство (подключенное по локальной сети)

            DO=3 (передать данные)
            DEVICE=25 (MDC_LAN)
        */
            sendBroadcastMessage("MASTERCALL MMCMD_WRITE and MDC_LAN");
            // Writing counts as activity, so the read-timeout counter starts again.
            SocketReadFailsCount = 0;
            try
            {
                // Only the first LEN parameter bytes are sent to the socket.
                sOutputStream.write(params, 0, LEN);
                // The length bytes are echoed in the little-endian order in which they were
                // received.
                answerForTerminal = new byte[]{DO,
                           DEVICE,
                           0,
                           0,
                           2,
                           data[3], data[4] // длина переданных данных
                            };
                answerForTerminalCommand = 0;
                sendBroadcastMessage("DATA SENT TO SBERBANK");
            }
            catch (Exception e)
            {
                sendBroadcastMessage("DATA FAILED TO SEND TO SBERBANK");
                answerForTerminalCommand = 99;
                answerForTerminal = null;
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                sendBroadcastMessage(sw.toString());
            }
        }
        else if (DO == DeviceInstruction.Close.getCode() && DEVICE == DeviceCode.Lan.getCode())
        {/*
            MMCMD_CLOSE and MDC_LAN
            Закрыть соединение с устройством

            DO=4 (выключить)
            DEVICE=25 (MDC_LAN)
        */
            sendBroadcastMessage("MASTERCALL MMCMD_CLOSE and MDC_LAN");
            try
            {
                // Closing an already closed socket is skipped and still answered with success. If
                // no open has happened, socket is null and the resulting exception gives 99.
                if (socket.isClosed() == false) {
                    socket.close();
                    sInputStream.close();
                    sOutputStream.close();
                }
                answerForTerminal = new byte[]{DO, DEVICE, 0, 0, 0};
                answerForTerminalCommand = 0;
            }
            catch (Exception e)
            {
                answerForTerminalCommand = 99;
                answerForTerminal = null;
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                sendBroadcastMessage(sw.toString());
            }
        }
        else if (DO == DeviceInstruction.Open.getCode() && DEVICE == DeviceCode.Printer.getCode())
        {/*
            MMCMD_OPEN and MDC_PRINTER
            DO=1 (включить)
            DEVICE=3 (MDC_PRINTER)
        */
            sendBroadcastMessage("MASTERCALL MMCMD_OPEN and MDC_PRINTER");
            // The printer needs no setup, so open and close are acknowledged without any action.
            answerForTerminal = new byte[]{DO, DEVICE, 0, 0, 0};
            answerForTerminalCommand = 0;
        }
        else if (DO == DeviceInstruction.Close.getCode() && DEVICE == DeviceCode.Printer.getCode())
        {/*
            MMCMD_CLOSE and MDC_PRINTER
            DO=4 (выключить)
            DEVICE=3 (MDC_PRINTER)
        */
            sendBroadcastMessage("MASTERCALL MMCMD_CLOSE and MDC_PRINTER");
            answerForTerminal = new byte[]{DO, DEVICE, 0, 0, 0};
            answerForTerminalCommand = 0;
        }
        else if (DO == DeviceInstruction.Write.getCode() && DEVICE == DeviceCode.Printer.getCode())
        {/*
            MMCMD_WRITE and MDC_PRINTER
            DO=3 (передать данные)
            DEVICE=3 (MDC_PRINTER)
            Данные добавляются в слип.
        */
            sendBroadcastMessage("MASTERCALL MMCMD_WRITE and MDC_PRINTER");
            try
            {
                answerForTerminal = new byte[]{DO, DEVICE, 0, 0, 0};
                answerForTerminalCommand = 0;
                // Appends parameter bytes from index 1 up to LEN-1 to the slip. For example, LEN
                // 10 appends params[1..8], which is 8 bytes.
                answerForTerminalSlip.write(Arrays.copyOfRange(params, 1, LEN - 1));
            }
            catch (Exception e)
            {
                answerForTerminalCommand = -3;
                answerForTerminal = null;
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                sendBroadcastMessage(sw.toString());
            }
        }
        else if (DO == DeviceInstruction.Read.getCode() && DEVICE == DeviceCode.PingInfo.getCode())
        {/*MMCMD_READ and MDC_PINGINFO*/
            sendBroadcastMessage("MASTERCALL MMCMD_READ and MDC_PINGINFO");
            // An empty request gets a single zero byte; otherwise the ping data from UposPingInfo
            // is returned.
            if (LEN == 0)
            {
                answerForTerminal = new byte[] {0};
                answerForTerminalCommand = 0;
            }
            else
            {
                answerForTerminal = UposPingInfo.getPingInfoData();
                answerForTerminalCommand = 0;
            }
        }
        else if (DO == DeviceInstruction.Write.getCode() && DEVICE == DeviceCode.PingInfo.getCode())
        {
            /*MMCMD_WRITE and MDC_PINGINFO*/
            sendBroadcastMessage("MASTERCALL MMCMD_WRITE and MDC_PINGINFO");
            // Accepted with status 0 and no payload.
            answerForTerminal = null;
            answerForTerminalCommand = 0;
        }
        else
        {
            sendBroadcastMessage("MASTERCALL NOT SUPPORTED. DO: " + DO + " DEVICE: " + DEVICE);
            answerForTerminal = null;
            // Any other DO/DEVICE pair gives -4 with no payload.
            answerForTerminalCommand = -4;
        }
    }

    /**
     * Needs at least 7 bytes in answer, or the index of byte 6 throws to the caller. The stream is
     * emptied before any check, so a message that is skipped is not kept.
     */
    public int parseAnswer() throws Exception
    {
        // Ответ от терминала очистить
        byte[] pAnswer = answer.toByteArray();
        sendBroadcastMessage("ANSWER FULL: " + DatatypeConverter.printHexBinary(pAnswer));
        answer.reset();

        // Первый байт это ANSWERCODE всегда
        answerCode = pAnswer[0];
        sendBroadcastMessage("ANSWER CODE: " + DatatypeConverter.printHexBinary(new byte[] {answerCode}));

        // Byte 6 is the top byte of the little-endian id. Replies to ids sent by makeFrames with
        // the 0x80 top byte carry 0x80 here; any other message is handled only if it is a
        // MASTERCALL.
        if (pAnswer[6] != (byte)0x80)
        {
            sendBroadcastMessage("ANSWER NOT FOR US. NO HIGH BYTE.");
            // 0xA0 - MASTERCALL
            if (answerCode == UposCommand.MasterCall.getCommandId())
            {
                sendBroadcastMessage("BUT IT IS MASTERCALL. WORK");
                CMD_MASTERCALL(pAnswer);
                return AnswerForTerminal;
            }
            return AnswerNotForUs;
        }

        // byte 1,2 это LEN
        byte [] data = Arrays.copyOfRange(pAnswer, 1, 3);
        sendBroadcastMessage("ANSWER LEN: " +  DatatypeConverter.printHexBinary(data));
        Util.reverseBytes(data);
        sendBroadcastMessage("ANSWER LEN REVERSED: " +  DatatypeConverter.printHexBinary(data));
        // Logging only; the sum is built from signed bytes.
        sendBroadcastMessage("ANSWER LEN EXPECTED: " +  ((data[0]<<8) + (data[1]<<0)));
        // byte 3,4,5 это IDb но ANSWERCODE вначале добавил 0x80
        data = Arrays.copyOfRange(pAnswer, 3, 6);
        sendBroadcastMessage("ANSWER IDb REVERSED: " +  DatatypeConverter.printHexBinary(data));
        Util.reverseBytes(data);
        sendBroadcastMessage("ANSWER IDb: " +  DatatypeConverter.printHexBinary(data));
        sendBroadcastMessage("MESSAGE ID: " + String.format("%06X", messageID));

        if (!Objects.equals(DatatypeConverter.printHexBinary(data), String.format("%06X", messageID)))
        {
            sendBroadcastMessage("ANSWER NOT FOR US. SKIP");

            // Ответ не нам? Тогда просто пока не будем его трогать
            return AnswerNotForUs;
        }

        // начиная с 7 информация
        answerBody = Arrays.copyOfRange(pAnswer, 7, pAnswer.length);

        sendBroadcastMessage("ANSWER LEN: " + answerBody.length);
        sendBroadcastMessage("ANSWER CLEAR: " +  DatatypeConverter.printHexBinary(answerBody));

        return AnswerGood;
    }

    /**
     * Returns 0 for empty input, FrameNext while more frames are expected, FrameFinal once the
     * message is complete, FrameSync on a sequence break and FrameError on a malformed frame.
     * After base64 decoding, a data block is [sequence][length][payload][CRC16 low byte first].
     */
    public int receiveFrame(byte[] frame)
    {
        // Обработка полученного фрейма из сбербанка

        // frame = STX + '#' + строка в кодировке base64 + ETX
        try
        {
            // A one-byte frame makes frame[1] throw, which the catch turns into FrameError.
            if (frame.length == 0) return 0;

            if (frame[0] != AsciiCharacters.stx.getValue()) return FrameError;
            if (frame[1] != AsciiCharacters.sharp.getValue()) return FrameError;
            if (frame[frame.length-1] != AsciiCharacters.etx.getValue()) return FrameError;

            //Получаем base 64 наш пакет
            byte[] baseFrame = Arrays.copyOfRange(frame, 2, frame.length-1);
            sendBroadcastMessage("DATA BLOCK BASE64: " +  DatatypeConverter.printHexBinary(baseFrame));

            //DataBlock
            byte[] datablock = Base64.decode(baseFrame, Base64.NO_WRAP);
            sendBroadcastMessage("DATA BLOCK: " +  DatatypeConverter.printHexBinary(datablock));

            byte[] CRC16c = Arrays.copyOfRange(datablock, datablock.length - 2, datablock.length);
            sendBroadcastMessage("CRC16 REVERSED: " +  DatatypeConverter.printHexBinary(CRC16c));
            // The CRC travels low byte first, so it is reversed before comparing it with
            // Util.CRC16.
            Util.reverseBytes(CRC16c);
            sendBroadcastMessage("CRC16: " +  DatatypeConverter.printHexBinary(CRC16c));

            byte[] DATABLOCKWOCRC16 = Arrays.copyOfRange(datablock, 0, datablock.length - 2);
            sendBroadcastMessage("DATA BLOCK WO CRC16: " +  DatatypeConverter.printHexBinary(DATABLOCKWOCRC16));

            byte[] CRC16n = Util.CRC16(DATABLOCKWOCRC16);
            sendBroadcastMessage("CRC16N: " +  DatatypeConverter.printHexBinary(CRC16n));

            if (!Arrays.equals(CRC16c, CRC16n))
            {
                return FrameError;
            }

            // Formatting with %02X and parsing back makes the signed byte unsigned; for example,
            // (byte)0xF8 becomes 248.
            int EXPECTEDframeLength = Integer.parseInt(String.format("%02X", DATABLOCKWOCRC16[1]), 16);
            byte[] frameData = Arrays.copyOfRange(DATABLOCKWOCRC16, 2, DATABLOCKWOCRC16.length);

            sendBroadcastMessage("RECEIVED frameLength: " +  EXPECTEDframeLength);
            sendBroadcastMessage("EXPECTED frameLength: " +  frameData.length);

            if (frameData.length != EXPECTEDframeLength)
            {
                return FrameError;
            }

            int frameNumber = Integer.parseInt(String.format("%02X", DATABLOCKWOCRC16[0]), 16);
            sendBroadcastMessage("RECEIVED frameNumber: " +  frameNumber);
            sendBroadcastMessage("EXPECTED nextFrameNumber: " +  nextFrameNumber);

            boolean frameFinal = false;
            // The 0x80 bit marks that more frames follow, and the low bits must equal
            // nextFrameNumber. For example, frames 80, 81, 02 are accepted as indexes 0 and 1 with
            // more to come, then index 2 as the final frame.
            if (frameNumber >= 0x80)
            {
                if ((frameNumber - 0x80) != nextFrameNumber)
                {
                    // Пришел неправильный следующий пакет.
                    nextFrameNumber = (byte)0x00;
                    // On a sequence mismatch the partial message is dropped and counting restarts
                    // from zero.
                    answer.reset();
                    return FrameSync;
                }
                nextFrameNumber++;
            }
            else
            {
                if (frameNumber != nextFrameNumber)
                {
                    // Пришел неправильный !последний! пакет.
                    nextFrameNumber = (byte)0x00;
                    answer.reset();
                    return FrameSync;
                }
                frameFinal = true;
            }

            answer.write(frameData);

            //Пок не получили последний фрэйм - пишем буфер и ждем дальше.
            if (!frameFinal)
            {
                return FrameNext;
            }
            else
            {
                // answer is kept so that parseAnswer can read the assembled message.
                nextFrameNumber = (byte)0x00;
                //Обнулять буфер не надо тут
            }
        }
        catch (Exception e){e.printStackTrace(); return FrameError;}
        return FrameFinal;
    }

    public List<byte[]> makeFrames(byte[] message) throws Exception
    {
        // Uses the id and command passed to the constructor.
        return makeFrames(message, messageID, command);
    }

    public List<byte[]> makeFrames(byte[] message, int MESSAGE_ID, byte MESSAGE_COMMAND) throws Exception
    {
        //Данные одного фрейма ограничены 255 байтами, в первом из них 7 байт заголовка.

        ByteArrayOutputStream s = new ByteArrayOutputStream();
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        List<byte []> frames = new ArrayList<>();

        final int messageLen = message != null ? message.length : 0;

        boolean isEnd;
        byte [] frameData;

        // Число фреймов после первого: в первом помещается 248 байт сообщения, в остальных по 255
        int step = (messageLen + 6) / 255;
        int currentStep = 0;

        // Frames:
        isEnd = false;
        while (!isEnd)
        {
            // Начало контента фрейма
            isEnd = currentStep == step;
            int chunk;

            if (messageLen > 0)
            {
                // Frame n starts at n*255-7 because the first frame lost 7 bytes to the header;
                // max keeps frame 0 at offset 0.
                chunk = Math.max(0, currentStep * 255 - 7);
                frameData = Arrays.copyOfRange(message, chunk, isEnd ? messageLen : currentStep * 255 + 248);
            }
            else
            {
                // A null or empty message still produces one frame holding only the header.
                frameData = null; //пустой пакет
            }

            int frameDataLen = frameData == null ? 0 : frameData.length;

            // Начало заполнения фрейма
            // STX
            s.write(AsciiCharacters.stx.getValue());
            // #
            s.write(AsciiCharacters.sharp.getValue());
            // цифра фрейма (с флагом продолжения)
            d.write(DatatypeConverter.parseHexBinary(String.format("%02X", isEnd ? currentStep : currentStep + 0x80)));
            // длина фрейма
            byte[] frameLen;

            //Добавляем длинну бинарного пакета 7 байт для первого фрейма
            if (currentStep == 0)
            {
                // The first frame's length includes the 7 header bytes, so a full first frame is
                // 7+248 = 255.
                frameLen = DatatypeConverter.parseHexBinary(String.format("%02X",(0x00000007 + frameDataLen)));
            }
            else
            {
                frameLen = DatatypeConverter.parseHexBinary(String.format("%02X", frameDataLen));
            }

            sendBroadcastMessage("FRAME LEN: " + DatatypeConverter.printHexBinary(frameLen));
            d.write(frameLen);

            //DO DEVICE LEN ID, MSG
            if (currentStep == 0)
            {
                //DO DEVICE
                d.write(MESSAGE_COMMAND);

                //LEN
                byte[] LEN = DatatypeConverter.parseHexBinary(String.format("%04X",messageLen));
                Util.reverseBytes(LEN);
                sendBroadcastMessage("BODY LEN: " + DatatypeConverter.printHexBinary(LEN));
                d.write(LEN);

                //ID
                byte[] ID = DatatypeConverter.parseHexBinary(String.format("%08X",MESSAGE_ID));
                sendBroadcastMessage("ID: " + DatatypeConverter.printHexBinary(ID));
                // For example, id 0x80000005 is written as 05 00 00 80, which puts 0x80 at byte 6,
                // where parseAnswer looks for it.
                Util.reverseBytes(ID);
                sendBroadcastMessage("ID REVERSED: " + DatatypeConverter.printHexBinary(ID));
                d.write(ID);
            }

            if (frameDataLen > 0)
            {
                sendBroadcastMessage("MESSAGE: " + DatatypeConverter.printHexBinary(frameData));
                d.write(frameData);
            }

            sendBroadcastMessage("DATABLOCK WO CRC16: " +  DatatypeConverter.printHexBinary(d.toByteArray()));

            //CRC16
            byte[] CRC16 = Util.CRC16(d.toByteArray());
            sendBroadcastMessage("CRC16: " +  DatatypeConverter.printHexBinary(CRC16));
            Util.reverseBytes(CRC16);
            sendBroadcastMessage("CRC16 REVERSED: " +  DatatypeConverter.printHexBinary(CRC16));
            d.write(CRC16);

            sendBroadcastMessage("DATABLOCK: " +  DatatypeConverter.printHexBinary(d.toByteArray()));

            sendBroadcastMessage("BASE64: " +  DatatypeConverter.printHexBinary(Base64.encode(d.toByteArray(), Base64.NO_WRAP)));
            // NO_WRAP keeps line breaks out of the encoded text between STX and ETX.
            s.write(Base64.encode(d.toByteArray(), Base64.NO_WRAP));

            // Конец контента фрейма
            s.write(AsciiCharacters.etx.getValue());
            // Добавляем сформированный фрейм в общий массив фреймов
            frames.add(s.toByteArray());

            // Очистим потоки для следующего фрейма
            s.reset();
            // Both streams are reused by the next iteration and would otherwise carry this frame's
            // bytes into it.
            d.reset();

            // Продолжим цикл
            currentStep++;
        }

        return frames;
    }
}
