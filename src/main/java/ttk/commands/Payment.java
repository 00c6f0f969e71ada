/*
 * Builds a purchase request (transaction method 1) for the given amount and turns the terminal's
 * reply into JSON. prepare fills the static messageID, command and message fields, which exchange
 * in CommandBase then frames and sends. The layout is 4 amount bytes, 2 zero bytes, the method
 * byte, 40 zero bytes, 4 id bytes, an empty 13-byte RRN field and 4 zero bytes, 68 bytes in all.
 */
package ttk.commands;

import device.Pinpad;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import javax.xml.bind.DatatypeConverter;

import org.json.JSONObject;

import ru.landetia.UposCommand;

import ttk.Util;

public class Payment extends CommandBase{

    private int amount;

    public Payment(Pinpad device, int amount) {
        super(device);
        this.amount = amount;
    }

    @Override
    protected void prepare(){

        try {
            // Picks a new random id from 1 to 999998; it is negated when written into the request
            // below.
            genID();

            command = UposCommand.Transaction.getCommandId();

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Written as 4 bytes, low byte first: amount 250 gives 000000FA, written FA 00 00 00.
            byte[] a = DatatypeConverter.parseHexBinary(String.format("%08X", this.amount));
            Util.reverseBytes(a);
            bytes.write(a);

            for (int i = 0; i < 2; i++) {
                bytes.write(0);
            }

            bytes.write(1); //method BUY

            for (int i = 0; i < 40; i++) {
                bytes.write(0);
            }

            // messageID 1 becomes -1, formatted as FFFFFFFF, so every id byte is FF.
            byte[] msgID = DatatypeConverter.parseHexBinary(String.format("%08X", -messageID));
            Util.reverseBytes(msgID);
            bytes.write(msgID);

            for (int i = 0; i < 13; i++) {
                bytes.write(0);
            }
            for (int i = 0; i < 4; i++) {
                bytes.write(0);
            }
            message = bytes.toByteArray();
        }  catch(Exception e){
            e.printStackTrace();
        }
    }


    @Override
    protected JSONObject makeHumanReadableAnswer(byte responseCode, byte[] bodyBytes, byte[] slipBytes) throws Exception {
        JSONObject answer = new JSONObject();

        if (responseCode != (byte) 0) {
            throw new Exception("Ошибка операции Оплата. №"+responseCode);
        }

        // A signed 16-bit code, low byte first: a body starting 05 00 gives 5, and a high byte of
        // 0x80 or more makes the code negative.
        answer.put("code", new BigInteger(new byte[]{bodyBytes[1], bodyBytes[0]}).intValue());
        // The fields end at offset 85, so the body needs at least 85 bytes. Each field is cp866
        // text with zero padding stripped.
        answer.put("authcode", new String(bodyBytes, 2, 7, "cp866").replace("\0", ""));
        answer.put("rrn", new String(bodyBytes, 9, 13, "cp866").replace("\0", ""));
        answer.put("card", new String(bodyBytes, 27, 20, "cp866").replace("\0", ""));
        answer.put("error", new String(bodyBytes, 53, 32, "cp866").replace("\0", ""));

        if (slipBytes == null) answer.put("slip", "");
        else answer.put("slip", new String(slipBytes, "cp866").replace("\0", ""));
        return answer;
    }
}
