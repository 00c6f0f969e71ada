package ttk.commands;

import device.Pinpad;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.xml.bind.DatatypeConverter;

import org.json.JSONObject;

import ttk.Buffer;
import ttk.Session;

/*
 * Класс для описания работы команд
 */
public class CommandBase {

    /**
     * Single-byte link-control replies from the terminal.
     */
    private static final byte ACK = 6;
    private static final byte BEL = 7;
    private static final byte EOT = 4;
    private static final byte NAK = 21;
    private static final byte SYN = 22;

    /**
     * These fields are static and shared by every command. exchange() sends whatever the last
     * prepare() stored, so commands must not be prepared and run interleaved.
     */
    public static int messageID;

    public static byte command;

    public static byte[] message;

    private Pinpad device;

    CommandBase(Pinpad device) {
        this.device = device;
    }

    protected void genID() {
        // The upper bound is exclusive, so IDs range from 1 to 999998.
        messageID = ThreadLocalRandom.current().nextInt(1, 999999);
    }

    /**
     * Отправляет переданный список фреймов на терминал и ожидает подтверждения.
     *
     * На каждый фрейм реализована тройная попытка прислать подверждение.
     * В случае если терминал просит прислать все фреймы заново, возвращается в начало цикла.
     *
     * @param session Сессия с ТТК устройством для получения данных
     * @param frames Список сформированных фреймов
     * @throws Exception
     */
    protected void sendFrames(Session session, List<byte[]> frames) throws Exception {
        // After the last frame is acknowledged, the loop starts again from the first frame. Only
        // EOT or an exception ends the method.
        outer:
        while(true) {
            for(byte[] f: frames) {
                Buffer.sendBroadcastMessage("FRAME TO SEND: " + DatatypeConverter.printHexBinary(f));
                session.writeToSocket(f);

                // Counts down 2, 1, 0, so the third empty read or unrecognised status byte for one
                // frame throws.
                int i = 2;
                byte[] data;
                while(true) {
                    data = session.readFromSocket();
                    if (data.length == 0) {
                        if (i <= 0) {
                            throw new Exception("Три раза ничего не смогли прочитать от терминала, буфер пуст.");
                        }
                    }
                    else {
                        if (data.length > 1) {
                            Buffer.sendBroadcastMessage("Длина ответа больше одного байта, это не сообщение о статусе приема");
                            // Multi-byte replies are skipped without using up an attempt.
                            continue;
                        }

                        byte b = data[0];

                        if (b == EOT) {
                            Buffer.sendBroadcastMessage("EOT(04) терминал успешно принял все фреймы");
                            break outer;
                        }
                        else if (b == ACK) {
                            Buffer.sendBroadcastMessage("ACK(06) терминал успешно принял фрейм");
                            break;
                        }
                        else if (b == BEL) {
                            Buffer.sendBroadcastMessage("BEL(07) терминал успешно принял фрейм");
                            break;
                        }
                        else if (b == SYN) {
                            Buffer.sendBroadcastMessage("SYN(22) терминал просит отправить все заново");
                            // Resends from the first frame, with a fresh attempt counter.
                            continue outer;
                        }
                        else if (i <= 0) {
                            throw new Exception("Терминал три раза ответил ошибкой на прием фрейма.");
                        }
                        else {
                            // Ошибка приёма (например, NAK): фрейм отправляется заново
                            session.writeToSocket(f);
                        }
                    }
                    i--;
                }
            }
        }
    }


    /**
     * Общий метод для работы с протоколом обмена сообщения между терминалом ТТК и ПЭВМ.
     * Должен вызываться во всех дочерних классах если дочерний класс требует
     * фрейминг сообщения и отправку на ТТК устройство.
     *
     * @param session Сессия с ТТК устройством для получения данных
     * @return Объект json c данными после чтения сообщений с устройства.
     * @throws Exception
     */
    protected JSONObject exchange(Session session) throws Exception {

        // Built from the static messageID and command that prepare() set.
        Buffer buffer = new Buffer(messageID, command);


        sendFrames(session, buffer.makeFrames(this.message));


        where:
        while(true) {
            // Counts reads that yield no recognised frame, up to 300. It is reset only after a
            // final frame has been handled.
            int timeout = 300;
            // Starts as NAK so that the first FrameNext is answered with ACK. Later ones alternate
            // BEL, ACK, BEL.
            int lastSend = NAK;

            while(true) {
                // Reset after every FrameNext or FrameSync, so three errors are allowed per frame,
                // not per message.
                int i = 2;

                while(true) {
                    int typef = buffer.receiveFrame(session.readFromSocket());

                    if (typef == buffer.FrameFinal) {
                        session.writeToSocket(EOT);

                        // Обрабатываем полученные данные
                        int typea = buffer.parseAnswer();

                        if (typea == buffer.AnswerGood) {
                            return makeHumanReadableAnswer(buffer.answerCode, buffer.answerBody, buffer.answerForTerminalSlip.toByteArray());
                        } else if (typea == buffer.AnswerForTerminal) {
                            // Создаем фреймы с полученными параметрами
                            List<byte[]> frames = buffer.makeFrames(buffer.answerForTerminal, buffer.answerForTerminalMessageId, buffer.answerForTerminalCommand);
                            sendFrames(session, frames);
                        }

                        // Any answer other than AnswerGood restarts reception with fresh counters.
                        // This includes an answer whose frames were just sent back to the
                        // terminal.
                        continue where;
                    } else if (typef == buffer.FrameError) {
                        session.writeToSocket(NAK);
                        if (i <= 0) {
                            throw new Exception("Ошибка: ПЭВМ три раза не принял фрейм.");
                        }
                        i--;
                    } else if (typef == buffer.FrameNext) {
                        int next = (lastSend == ACK) ? BEL : ACK;
                        session.writeToSocket((byte) next);
                        lastSend = next;
                        break;
                    } else if (typef == buffer.FrameSync) {
                        session.writeToSocket(SYN);
                        break;
                    } else {
                        if (timeout <= 0) {
                            throw new Exception("Ошибка: Достигнут лимит ожидания сообщений от терминала");
                        }
                        timeout--;
                    }
                }
            }
        }
    }

    /**
     * Формирует человекочитаемое описание полученного ответа от устройства и возвращает его в виде JSON объекта
     *
     * @param responseCode Код ответа (Если 0 (zero) то операция выполнена успешно)
     * @param bodyBytes Тело сообщения в виде byte массива
     * @param slipBytes Слип-чек в виде byte массива, иначе null
     * @return Объект json c данными после чтения сообщений с устройства.
     * @throws Exception
     */
    protected JSONObject makeHumanReadableAnswer(byte responseCode, byte[] bodyBytes, byte[] slipBytes) throws Exception {
        // Default for commands with nothing to decode: an empty object.
        return new JSONObject();
    }

    /**
     * Выполняет предобработку данных для отправки
     * @throws Exception
     */
    protected void prepare() throws Exception {

    }

    /**
     * Основной метод класса для вызова всех команд работы с ТТК устройством
     * @return Объект json c данными после чтения сообщений с устройства.
     * @throws Exception
     */
    public JSONObject run() throws Exception {
        // prepare() must run first, because it fills the static fields that exchange() reads.
        prepare();
        return exchange(device.ttkSession);
    }
}
