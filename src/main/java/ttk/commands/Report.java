/*
 * Builds a totals report request (transaction method 9), short or full, and turns the reply into
 * JSON. prepare fills the static messageID, command and message fields that exchange in
 * CommandBase then sends. No amount is sent, and the report flag takes the first byte after the
 * 4-byte amount field.
 */
package ttk.commands;

import device.Pinpad;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import javax.xml.bind.DatatypeConverter;

import org.json.JSONObject;

import ru.landetia.UposCommand;

import ttk.Util;

public class Report extends CommandBase {

    private boolean full;

    public Report(Pinpad device, boolean full) {
        super(device);
        this.full = full;
    }

    @Override
    protected void prepare(){

        try {
            genID();

            command = UposCommand.Transaction.getCommandId();

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            // The 4-byte amount field stays zero because a report carries no amount.
            for (int i = 0; i < 4; i++) {
                bytes.write(0);
            }

            //0 - укорачиваемый отчет 1 - полный отчет;
            if (this.full) {
                bytes.write(1);
            }
            else {
                bytes.write(0);
            }

            // The second padding byte stays zero, so the method byte lands at offset 6 as in the
            // other transaction requests.
            bytes.write(0);
            bytes.write(9); //method REPORT

            for (int i = 0; i < 40; i++) {
                bytes.write(0);
            }

            // Negated id, little-endian: id 2 gives FFFFFFFE, written FE FF FF FF.
            byte[] msgID = DatatypeConverter.parseHexBinary(String.format("%08X", -messageID));
            Util.reverseBytes(msgID);
            bytes.write(msgID);

            // An empty 13-byte RRN field, then 4 zero bytes, so both a full and a short request
            // are 68 bytes.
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

        // A nonzero code throws before the body is read.
        if (responseCode != (byte) 0) {
            throw new Exception("Ошибка операции Оплата. №"+responseCode);
        }

        // Same fixed layout as the transaction replies: the body needs at least 85 bytes, and the
        // code is a signed 16-bit value read low byte first.
        answer.put("code", new BigInteger(new byte[]{bodyBytes[1], bodyBytes[0]}).intValue());
        answer.put("authcode", new String(bodyBytes, 2, 7, "cp866").replace("\0", ""));
        answer.put("rrn", new String(bodyBytes, 9, 13, "cp866").replace("\0", ""));
        answer.put("card", new String(bodyBytes, 27, 20, "cp866").replace("\0", ""));
        answer.put("error", new String(bodyBytes, 53, 32, "cp866").replace("\0", ""));

        if (slipBytes == null) answer.put("slip", "");
        else answer.put("slip", new String(slipBytes, "cp866").replace("\0", ""));
        return answer;
    }
}
