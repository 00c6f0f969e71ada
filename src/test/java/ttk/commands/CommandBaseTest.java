/*
 * Checks that CommandBase.sendFrames writes a frame again when the session's reply to it is 21 and
 * stops after the reply 4.
 */
package ttk.commands;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import ru.dortatro.sberbankmsb.MainActivity;
import ttk.Session;

@RunWith(RobolectricTestRunner.class)
public class CommandBaseTest {

    @Test
    public void aFrameTheTerminalRefusesIsSentAgain() throws Exception {
        MainActivity.context = RuntimeEnvironment.getApplication();
        List<byte[]> sent = new ArrayList<>();
        Deque<byte[]> replies = new ArrayDeque<>(Arrays.asList(new byte[]{21}, new byte[]{4}));
        // Overrides the socket calls, so replies come from the deque in order and every write is
        // recorded instead of reaching a network.
        Session session = new Session(MainActivity.context, "", "", "", "") {
            @Override
            public byte[] readFromSocket() {
                return replies.poll();
            }

            @Override
            public void writeToSocket(byte[] data) {
                sent.add(data);
            }
        };
        byte[] frame = {2, 35, 3};
        new CommandBase(null).sendFrames(session, Collections.singletonList(frame));
        // List.equals compares byte arrays by reference, so this also requires both writes to pass
        // the very same frame array, not a copy.
        assertEquals(Arrays.asList(frame, frame), sent);
    }
}
