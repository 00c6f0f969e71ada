package ttk.commands;

import device.Pinpad;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import org.json.JSONObject;

import ru.landetia.UposCommand;

public class Totals extends CommandBase {
    public Totals(Pinpad pinpad) {
        super(pinpad);
    }

    @Override
    protected void prepare() {
        try {
            this.genID();
            this.command = UposCommand.Transaction.getCommandId();
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            message.write(0x0);
            message.write(0x0);
            message.write(0x0);
            message.write(0x0);
            message.write(0x0);
            message.write(0x0);
            message.write(0x07);
            for (int i = 0; i < 20 * 2; i++) message.write(0x0);
            message.write(0x0);
            message.write(0x0);
            message.write(0x0);
            message.write(0x0);
            for (int i = 0; i < 13; i++) message.write(0x0);
            message.write(0x0);
            message.write(0x0);
            message.write(0x0);
            message.write(0x0);
            this.message = message.toByteArray();
        } catch (Exception error) {
            // TODO: обработка исключений
            error.printStackTrace();
        }
    }

    @Override
    protected JSONObject makeHumanReadableAnswer(byte status, byte[] data, byte[] slipData) throws Exception {
        JSONObject ans = new JSONObject();

        if (status!=0) throw new Exception("Ошибка операции Сверка Итогов. №" + status);
        ans.put("code", new BigInteger(new byte[]{data[1], data[0]}).intValue());
        ans.put("authcode", (new String(data, 2, 7, "cp866")).replace("\u0000", ""));
        ans.put("rrn", (new String(data, 9, 13, "cp866")).replace("\u0000", ""));
        ans.put("card", (new String(data, 27, 20, "cp866")).replace("\u0000", ""));
        ans.put("error", (new String(data, 53, 32, "cp866")).replace("\u0000", ""));
        if (slipData == null){
            ans.put("slip", "");
        } else {
            ans.put("slip", (new String(slipData, "cp866")).replace("\u0000", ""));
        }

        return ans;
    }

}
