/*
 * Plays a bill acceptor and a putting sensor on socat pseudo-terminals and checks the exact frames
 * the app exchanges with each. The hex constants are frames in the form SerialDevice.read returns,
 * and status builds the acceptor's replies. The bill test walks the whole credit path: enabling,
 * the answer, polls, ignored replies, a counted note, then the stack request, the sensor's mode
 * change and the game message. Both serial classes keep static port state, so closePorts runs
 * after every test.
 */
package com.zennorex.SmartScreenPutting;

import static com.zennorex.SmartScreenPutting.SerialDevice.await;
import static com.zennorex.SmartScreenPutting.SerialDevice.gameMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bill acceptor and the putting sensor, each played by the test on a pseudo-terminal. */
@RunWith(RobolectricTestRunner.class)
public class SerialTest
{
    static final String ENABLE_ALL = "02 06 50 17 43 03";
    static final String POLL = "02 06 56 00 52 03";
    static final String STACK = "02 06 52 00 56 03";
    static final String NORMAL_MODE = "02 11 00 00 00 00 11 03";
    static final String SLEEP_MODE = "02 11 00 00 00 02 13 03";
    static final String CHECK_SLEEP = "02 13 00 00 00 00 13 03";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void closePorts()
    {
        SerialJava.serialClose();
        SerialJavaForCoin.serialClose();
    }

    /** A 21-byte acceptor status reply with the given bytes set to 1. */
    static byte[] status(int... setBytes)
    {
        byte[] frame = new byte[21];
        frame[0] = 0x02;
        frame[1] = 21;
        for (int index : setBytes)
            frame[index] = 1;
        // The checksum at index 19 is the XOR of bytes 0 to 18: status() gives 0x02 ^ 0x15 = 0x17,
        // and status(3, 7) gives the same 0x17 because its two 1 bytes cancel out.
        for (int k = 0; k < 19; k++)
            frame[19] ^= frame[k];
        frame[20] = 0x03;
        return frame;
    }

    @Test
    public void billAcceptorCreditReachesGame() throws Exception
    {
        try (SerialDevice acceptor = new SerialDevice(folder.newFolder());
             SerialDevice sensor = new SerialDevice(folder.newFolder()))
        {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // serialOpen returns 1 when the port opens and 0 when it cannot, as the missing path
            // below shows.
            assertEquals(1, SerialJava.serialOpen(sensor.path, 9600, 0));
            // Opened through the activity, the acceptor receives ENABLE_ALL at once, and polling
            // starts after the single answer byte.
            assertEquals(1, activity.serialOpen(acceptor.path, 9600, 0));

            assertEquals(ENABLE_ALL, acceptor.read(6));
            acceptor.write((byte) 0x11);
            assertEquals(POLL, acceptor.read(6));
            acceptor.write(status(3, 7));    // a note before counting is armed: not counted
            assertEquals(POLL, acceptor.read(6));
            acceptor.write(status());        // bytes 7..9 all zero: counting armed
            assertEquals(POLL, acceptor.read(6));
            byte[] badChecksum = status(3, 7);
            // Flipping bit 0x40 turns the checksum 0x17 into 0x57, so the reply is dropped and the
            // app only polls again.
            badChecksum[19] ^= 0x40;
            acceptor.write(badChecksum);
            assertEquals(POLL, acceptor.read(6));
            acceptor.write(status(3, 7));    // 1000 won
            // Only a valid status that arrives after arming leads to the stack frame.
            assertEquals(STACK, acceptor.read(6));

            assertEquals(NORMAL_MODE, sensor.read(8));
            // The game message arrives on its own schedule, so the test waits for it instead of
            // checking at once.
            await("coin_1000", () -> gameMessages().contains("coin_1000"));
            // Exactly one message shows that neither the note seen before arming nor the
            // bad-checksum reply was credited.
            assertEquals(java.util.List.of("coin_1000"), gameMessages());
            assertEquals(MainActivity.PLAY_STOP, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
            activity.serialClose();
        }
    }

    @Test
    public void puttingSensorFramesAreQueuedAndModesSent() throws Exception
    {
        // A path that cannot be opened makes serialOpen return 0 without throwing.
        assertEquals(0, SerialJava.serialOpen(folder.getRoot() + "/missing", 9600, 0));
        try (SerialDevice sensor = new SerialDevice(folder.newFolder()))
        {
            assertEquals(1, SerialJava.serialOpen(sensor.path, 9600, 0));
            // Two eight-byte frames, each running from 0x02 to 0x03, come after two stray bytes;
            // the test expects exactly two queued frames, so the stray bytes form none.
            sensor.write(new byte[] {0x55, 0x7f, 2, 0x21, 1, 0, 0, 0, 0x20, 3, 2, 0x22, 0, 0, 0, 0, 0x22, 3});
            await("two frames", () -> SerialJava.GetIndex() == 2);
            // GetByte reads the oldest queued frame: index 0 is its 0x02 and index 1 is its 0x21.
            assertEquals(2, SerialJava.GetByte(0));
            assertEquals(0x21, SerialJava.GetByte(1));
            // RemoveFirst drops the oldest frame, so byte 1 then reads 0x22 from the second frame.
            SerialJava.RemoveFirst();
            assertEquals(1, SerialJava.GetIndex());
            assertEquals(0x22, SerialJava.GetByte(1));
            SerialJava.RemoveFirst();
            assertEquals(0, SerialJava.GetIndex());

            SerialJava.SendChangeNormalMode();
            assertEquals(NORMAL_MODE, sensor.read(8));
            SerialJava.SendChangeSleepMode();
            assertEquals(SLEEP_MODE, sensor.read(8));
            SerialJava.SendCheckSleepMode();
            assertEquals(CHECK_SLEEP, sensor.read(8));
            // SendData takes the buffer, a length and an offset: 3 bytes from offset 1 of {9, 1,
            // 2, 3} are 01 02 03, and it returns 1 here.
            assertEquals(1, SerialJava.SendData(new byte[] {9, 1, 2, 3}, 3, 1));
            assertEquals("01 02 03", sensor.read(3));
        }
    }

    @Test
    public void coinApiEnablesNotesAndSends() throws Exception
    {
        try (SerialDevice acceptor = new SerialDevice(folder.newFolder()))
        {
            assertEquals(1, SerialJavaForCoin.serialOpen(acceptor.path, 9600, 0));
            assertEquals(ENABLE_ALL, acceptor.read(6));
            // Send1000WonMode blocks until the acceptor answers, so it runs on its own thread
            // while the test plays the acceptor.
            Thread game = new Thread(SerialJavaForCoin::Send1000WonMode);
            game.start();
            assertEquals(ENABLE_ALL, acceptor.read(6));
            // SendData still goes out while the other thread waits for its answer.
            assertEquals(1, SerialJavaForCoin.SendData(new byte[] {4, 5, 6}, 3, 0));
            assertEquals("04 05 06", acceptor.read(3));

            // both enable frames wait for the acceptor's answer; then polling starts
            acceptor.write((byte) 0x11);
            Thread.sleep(100);
            acceptor.write((byte) 0x11);
            // The join is bounded, so a Send1000WonMode that never returns fails the assertion
            // below and does not hang the run.
            game.join(SerialDevice.WAIT_MS);
            assertFalse(game.isAlive());
            // After the second answer the port goes on to polling.
            assertEquals(POLL, acceptor.read(6));
        }
    }
}
