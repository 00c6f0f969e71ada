/*
 * Builds a refund request (transaction method 3) for the given amount, optionally with an RRN, and
 * turns the reply into JSON. prepare writes the static messageID, command and message fields that
 * exchange in CommandBase reads next. The request has the same layout as Cancel and differs only
 * in the method byte.
 */
package ttk.commands;

import device.Pinpad;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import javax.xml.bind.DatatypeConverter;

import org.json.JSONObject;

import ru.landetia.UposCommand;

import ttk.Util;

public class Refund extends CommandBase{

    private int amount;
    private boolean isrrn = false;
    private byte[] rrn;

    public Refund(Pinpad device, int amount) {
        super(device);
        this.amount = amount;
    }

    /**
     * Setting an RRN replaces the 13-byte zero field with these bytes plus one zero terminator.
     */
    public void setRrn(byte[] rrn) {
        this.rrn = rrn;
        isrrn = true;
    }


    @Override
    protected void prepare(){

        try {
            genID();

            command = UposCommand.Transaction.getCommandId();

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Amount 10000 gives 00002710, which is written low byte first as 10 27 00 00.
            byte[] a = DatatypeConverter.parseHexBinary(String.format("%08X", this.amount));
            Util.reverseBytes(a);
            bytes.write(a);

            for (int i = 0; i < 2; i++) {
                bytes.write(0);
            }

            // Sits at offset 6, after the 4 amount bytes and 2 zero bytes.
            bytes.write(3); //method REFUND

            for (int i = 0; i < 40; i++) {
                bytes.write(0);
            }

            // -messageID in two's complement, little-endian: id 256 gives FFFFFF00, written 00 FF
            // FF FF.
            byte[] msgID = DatatypeConverter.parseHexBinary(String.format("%08X", -messageID));
            Util.reverseBytes(msgID);
            bytes.write(msgID);

            if (this.isrrn) {
                // Takes rrn.length + 1 bytes, so the message is 68 bytes long only when rrn is 12
                // bytes.
                bytes.write(this.rrn);
                bytes.write(0);
            }        else {
                for(int i=0; i<13; i++) {
                    bytes.write(0);
                }}

            for(int i=0; i<4; i++) {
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

        // The response code is printed as a signed byte, so 0xFF appears as -1.
        if (responseCode != (byte) 0) {
            throw new Exception("Ошибка операции Отмена. №"+responseCode);
        }

        // Same reply layout as Cancel: the body must hold at least 85 bytes, and the code is read
        // low byte first.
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
