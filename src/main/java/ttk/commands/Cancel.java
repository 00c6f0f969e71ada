/*
 * Builds a cancel request (transaction method 8) for a given amount, optionally tied to an RRN,
 * and turns the terminal's reply into JSON. prepare writes the static messageID, command and
 * message fields of CommandBase. run then frames and sends these through exchange, so prepare has
 * to finish before exchange reads them.
 */
package ttk.commands;

import device.Pinpad;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import javax.xml.bind.DatatypeConverter;

import org.json.JSONObject;

import ru.landetia.UposCommand;

import ttk.Util;

public class Cancel extends CommandBase{

    private int amount;
    private boolean isrrn = false;
    private byte[] rrn;

    public Cancel(Pinpad device, int amount) {
        super(device);
        this.amount = amount;
    }

    /**
     * The bytes go into the request as given, followed by one zero terminator.
     */
    public void setRrn(byte[] rrn) {
        this.rrn = rrn;
        isrrn = true;
    }


    @Override
    protected void prepare() throws Exception {

        genID();

        command = UposCommand.Transaction.getCommandId();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The amount is written as 4 bytes, low byte first: 1500 gives "000005DC", which is
        // written as DC 05 00 00.
        byte[] a = DatatypeConverter.parseHexBinary(String.format("%08X", this.amount));
        Util.reverseBytes(a);
        bytes.write(a);

        for (int i=0; i<2; i++) {
            bytes.write(0);
        }

        bytes.write(8); //method CANCEL

        for (int i=0; i<40; i++) {
            bytes.write(0);
        }

        // The negated id is written as 4 little-endian bytes in two's complement: messageID 100
        // gives FFFFFF9C, written 9C FF FF FF.
        byte[] msgID = DatatypeConverter.parseHexBinary(String.format("%08X", -messageID));
        Util.reverseBytes(msgID);
        bytes.write(msgID);

        if (this.isrrn) {
            // Takes rrn.length + 1 bytes, which equals the 13 zero bytes of the other branch only
            // when rrn is 12 bytes long.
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
    }


    @Override
    protected JSONObject makeHumanReadableAnswer(byte responseCode, byte[] bodyBytes, byte[] slipBytes) throws Exception {
        JSONObject answer = new JSONObject();

        if (responseCode != (byte) 0) {
            throw new Exception("Ошибка операции Отмена. №"+responseCode);
        }

        // The code is read low byte first as a signed 16-bit value: a body starting 2C 01 gives
        // 300.
        answer.put("code", new BigInteger(new byte[]{bodyBytes[1], bodyBytes[0]}).intValue());
        // The fields run up to offset 85, so bodyBytes must hold at least 85 bytes. Text is
        // decoded as cp866 with zero padding removed.
        answer.put("authcode", new String(bodyBytes, 2, 7, "cp866").replace("\0", ""));
        answer.put("rrn", new String(bodyBytes, 9, 13, "cp866").replace("\0", ""));
        answer.put("card", new String(bodyBytes, 27, 20, "cp866").replace("\0", ""));
        answer.put("error", new String(bodyBytes, 53, 32, "cp866").replace("\0", ""));

        if (slipBytes == null) answer.put("slip", "");
        else answer.put("slip", new String(slipBytes, "cp866").replace("\0", ""));
        return answer;
    }

}
