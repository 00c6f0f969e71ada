/*
 * Checks the Buffer class of the ttk package against UposMsbFrame under Robolectric. Messages that
 * Buffer.makeFrames splits into frames are parsed back and reassembled by receiveFrame. Frame ids
 * decide whether receiveFrame reports FrameNext, FrameSync, FrameError or FrameFinal, and
 * parseAnswer sorts an assembled message by its id and command. A message is a command byte, a
 * two-byte little-endian body length, a four-byte little-endian id and the body, so an n-byte body
 * makes an (n + 7)-byte message.
 */
package ttk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import ru.dortatro.sberbankmsb.MainActivity;
import ru.landetia.UposMsbFrame;

@RunWith(RobolectricTestRunner.class)
public class BufferTest {

    @Before
    public void setUp() {
        // Runs before every test, so each test starts with the static MainActivity.context
        // pointing at Robolectric's application.
        MainActivity.context = RuntimeEnvironment.getApplication();
    }

    /**
     * Narrows each int to its low byte, so callers can write 0x81 instead of (byte) 0x81, then
     * wraps the bytes in one UposMsbFrame with the given id; frame(0x81, 1) is a frame with id
     * 0x81 and the single data byte 1.
     */
    private static byte[] frame(int id, int... data) throws Exception {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) bytes[i] = (byte) data[i];
        return new UposMsbFrame((byte) id).createFrame(bytes);
    }

    @Test
    public void framesOfBufferAndUposMsbFrameAgree() throws Exception {
        byte[] body = new byte[200];
        Arrays.fill(body, (byte) 0x5A);
        List<byte[]> frames = new Buffer(0x123456, (byte) 0x6D).makeFrames(body);
        assertEquals(1, frames.size());
        UposMsbFrame parsed = new UposMsbFrame();
        assertEquals(true, parsed.parseFrame(frames.get(0)));
        assertEquals(207, parsed.getBody().length);
        // Header of the 207-byte message: command 0x6D, length 200 as the bytes 200, 0, and id
        // 0x123456 as 0x56, 0x34, 0x12, 0.
        assertArrayEquals(new byte[]{0x6D, (byte) 200, 0, 0x56, 0x34, 0x12, 0}, Arrays.copyOf(parsed.getBody(), 7));

        Buffer buffer = new Buffer(1, (byte) 0x50);
        // Wrapping the whole message again in one frame with id 0, below 0x80, must give
        // FrameFinal at once and leave the message unchanged in answer.
        assertEquals(buffer.FrameFinal, buffer.receiveFrame(new UposMsbFrame((byte) 0).createFrame(parsed.getBody())));
        assertArrayEquals(parsed.getBody(), buffer.answer.toByteArray());

        body = new byte[300];
        Arrays.fill(body, (byte) 0x33);
        frames = new Buffer(0x123456, (byte) 0x6D).makeFrames(body);
        // A 307-byte message takes two frames: the first must give FrameNext and the second
        // FrameFinal.
        assertEquals(2, frames.size());
        buffer = new Buffer(1, (byte) 0x50);
        assertEquals(buffer.FrameNext, buffer.receiveFrame(frames.get(0)));
        assertEquals(buffer.FrameFinal, buffer.receiveFrame(frames.get(1)));
        assertEquals(307, buffer.answer.size());
        assertArrayEquals(body, Arrays.copyOfRange(buffer.answer.toByteArray(), 7, 307));
    }

    @Test
    public void frameErrorsAndTheOrderOfSeveralFrames() throws Exception {
        Buffer buffer = new Buffer(1, (byte) 0x50);
        byte[] bad = frame(0, 1, 2, 3);
        // Flipping one bit of the encoded frame must make receiveFrame reject it with FrameError.
        bad[5] ^= 1;
        assertEquals(buffer.FrameError, buffer.receiveFrame(bad));
        // Ids with the top bit set carry the index of a frame that more frames follow; 0x81 before
        // any 0x80, and 0x82 right after 0x80, are out of order and give FrameSync, and the
        // expected 1, 2, 3, 4 shows the first run's 1, 2 is dropped.
        assertEquals(buffer.FrameSync, buffer.receiveFrame(frame(0x81, 1)));
        assertEquals(buffer.FrameNext, buffer.receiveFrame(frame(0x80, 1, 2)));
        assertEquals(buffer.FrameSync, buffer.receiveFrame(frame(0x82, 3)));
        assertEquals(buffer.FrameNext, buffer.receiveFrame(frame(0x80, 1, 2)));
        assertEquals(buffer.FrameNext, buffer.receiveFrame(frame(0x81, 3)));
        assertEquals(buffer.FrameFinal, buffer.receiveFrame(frame(2, 4)));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, buffer.answer.toByteArray());
    }

    @Test
    public void answersAreMatchedByIdAndMasterCallsAnswered() throws Exception {
        Buffer buffer = new Buffer(0x0A0B0C, (byte) 0x50);
        // Id 0x800A0B0D is not the reply id 0x800A0B0C of buffer id 0x0A0B0C, so this answer is
        // not for us.
        buffer.answer.write(new byte[]{0, 2, 0, 0x0D, 0x0B, 0x0A, (byte) 0x80, 1, 2});
        assertEquals(buffer.AnswerNotForUs, buffer.parseAnswer());
        buffer.answer.write(new byte[]{(byte) 0xC0, 1, 0, 5, 0, 0, 0, 7});
        assertEquals(buffer.AnswerNotForUs, buffer.parseAnswer());
        buffer.answer.write(new byte[]{0, 2, 0, 0x0C, 0x0B, 0x0A, (byte) 0x80, 1, 2});
        assertEquals(buffer.AnswerGood, buffer.parseAnswer());
        assertArrayEquals(new byte[]{1, 2}, buffer.answerBody);

        // A master call (command 0xA0) with id 3 goes to the terminal side: its reply id is 3 with
        // the top bit set, 0x80000003, and for this body the recorded command is -4.
        buffer.answer.write(new byte[]{(byte) 0xA0, 5, 0, 3, 0, 0, 0, 2, 0x55, 0, 0, 0});
        assertEquals(buffer.AnswerForTerminal, buffer.parseAnswer());
        assertEquals(-4, buffer.answerForTerminalCommand);
        assertEquals(0x80000003, buffer.answerForTerminalMessageId);

        // The body is the bytes 3, 3, a zero, the payload length 6 as 6, 0, then the payload; the
        // text between the payload's leading and trailing zero becomes the slip.
        buffer.answer.write(new byte[]{(byte) 0xA0, 11, 0, 4, 0, 0, 0, 3, 3, 0, 6, 0, 0, 'A', 'B', 'C', '\n', 0});
        assertEquals(buffer.AnswerForTerminal, buffer.parseAnswer());
        assertEquals("ABC\n", buffer.answerForTerminalSlip.toString());

        // An unconnected socket whose stream fails on the first read; the expected reply 2, 25, 0,
        // -1, -1 starts with the instruction and device of the call.
        buffer.socket = new Socket();
        buffer.sInputStream = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        };
        buffer.answer.write(new byte[]{(byte) 0xA0, 11, 0, 5, 0, 0, 0, 2, 25, 0, 6, 0, 0x10, 0, 100, 0, 0, 0});
        assertEquals(buffer.AnswerForTerminal, buffer.parseAnswer());
        assertArrayEquals(new byte[]{2, 25, 0, -1, -1}, buffer.answerForTerminal);
    }
}
