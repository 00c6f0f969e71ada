/*
 * Sends a readiness check (the GetReady command) with no body. It returns code 0 and the reply
 * body, decoded as UTF-8 text, under "version"; any nonzero response code throws.
 */
package ttk.commands;

import device.Pinpad;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import ru.landetia.UposCommand;

public class Ping extends CommandBase {

    public Ping(Pinpad device) {
        super(device);
    }

    @Override
    protected void prepare(){
        genID();
        command = UposCommand.GetReady.getCommandId();
        message = null;
    }

    @Override
    protected JSONObject makeHumanReadableAnswer(byte responseCode, byte[] bodyBytes, byte[] slipBytes) throws Exception {
        JSONObject answer = new JSONObject();

        if (responseCode != (byte) 0) {
            throw new Exception("Ошибка опроса готовности МТМУ. №"+responseCode);
        }

        // The code is fixed at 0 because a nonzero response has already thrown above.
        answer.put("code", 0);
        answer.put("version", new String(bodyBytes, StandardCharsets.UTF_8));
        return answer;
    }

}
