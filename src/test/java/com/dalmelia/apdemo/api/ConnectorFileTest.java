/*
 * Each test starts RobotStandIn, connects the SDK and records what the callbacks receive in a
 * Calls object. It then compares the robot's stored files and received frames with the local
 * files. Calls keeps its events in a thread-safe list, and next() blocks until one arrives, so
 * assertions see callbacks in the order they ran. tearDown disconnects before stopping the robot.
 */
package com.dalmelia.apdemo.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.learn.robotcontrolerm.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import robot.RobotStandIn;

/** The SDK's file calls, through DalmeliaConnector as a program using the SDK makes them. */
@RunWith(RobolectricTestRunner.class)
public class ConnectorFileTest {

    private RobotStandIn robot;
    private DalmeliaConnector connector;
    private final Calls calls = new Calls();

    /** What the callback got: "A0 03", "A0 07 01", "failure 3", ... */
    public static class Calls implements SendFileAsyncTask.SendFileCallBack {
        /**
         * Written by callback threads and drained by next(), hence the copy-on-write list.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();
        public volatile float progress;

        public void onSuccess(byte[] data) {
            // Bytes 5 and 6 of the answer, plus byte 11 only for answers longer than 12 bytes; a
            // check answer becomes e.g. A0 07 01.
            events.add(String.format("%02X %02X", data[5], data[6]) + (data.length > 12 ? String.format(" %02X", data[11]) : ""));
        }

        public void onFailure(int errorCode, String errorMessage) {
            // The suffix makes any failure delivered off the main thread fail an equality check
            // against plain failure N.
            events.add("failure " + errorCode + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the main thread"));
        }

        public void updateProgress(float progress) {
            this.progress = progress;
        }

        public String next() throws Exception {
            assertTrue(AppHost.runUntil(5000, () -> !events.isEmpty()));
            return events.remove(0);
        }
    }

    public static File file(String name, int length) throws Exception {
        byte[] data = new byte[length];
        // Seeded with the length, so equal lengths give equal content; an existing file of that
        // name is overwritten.
        new Random(length).nextBytes(data);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    @Before
    public void setUp() throws Exception {
        robot = RobotStandIn.start();
        assertTrue(AppHost.connectSdk());
        connector = DalmeliaConnector.getConnector();
    }

    @After
    public void tearDown() {
        connector.disconnectAll();
        robot.stop();
    }

    @Test
    public void fileCallsReachTheirCallbacksWithTheRobotsAnswer() throws Exception {
        // File channel, a whole number of 10 KB chunks
        File big = file("big.bin", 2 * 10240);
        connector.setSendFileListener(calls);
        // The listener is set beforehand rather than passed in; the remote name keeps its
        // backslash as the robot's key.
        connector.sendFile(4, 2, big.getPath(), "upload\\big.bin", false);
        assertEquals("A0 03", calls.next());
        assertArrayEquals(Files.readAllBytes(big.toPath()), robot.files.get("upload\\big.bin"));
        // 20480 bytes are exactly two 10240-byte chunks, and progress reaches 100 by the time the
        // success answer is read.
        assertEquals(100, calls.progress, 0);
        // Keep-alive channel
        File small = file("small.bin", 1500);
        connector.sendFile2BrainD(4, 0x11, small.getPath(), "small.bin", calls);
        assertEquals("A0 03", calls.next());
        assertArrayEquals(Files.readAllBytes(small.toPath()), robot.files.get("small.bin"));
        connector.checkFileExsit(4, 0x11, small.getPath(), "small.bin", calls);
        // Byte 11 of the check answer is 01 for a name the robot holds and 00 for one it does not.
        assertEquals("A0 07 01", calls.next());
        connector.checkFileExsit(4, 0x11, small.getPath(), "other.bin", calls);
        assertEquals("A0 07 00", calls.next());
    }

    @Test
    public void anInMemoryPayloadGoesOutWholeAndAFileSentAfterItComesFromItsPath() throws Exception {
        byte[] name = "payload.bin".getBytes(), content = Files.readAllBytes(file("payload.bin", 25600).toPath());
        // Layout: byte 4, byte 2, the content length and 0 as ints, then the name and the content.
        // The header is 10 bytes, so 10 + name.length is the content's offset in the array.
        ByteBuffer payload = ByteBuffer.allocate(10 + name.length + content.length).put((byte) 4).put((byte) 2)
                .putInt(content.length).putInt(0).put(name).put(content);
        SendFileAsyncTask.getAsyncTask().sendFile(payload.array(), 10 + name.length, calls);
        // Done when the frames whose bytes 5 and 6 are 1 and 3 carry 25600 data bytes in all,
        // counting each frame's length minus 12.
        assertTrue(AppHost.runUntil(5000, () -> robot.received().stream().filter(f -> f[5] == 1 && f[6] == 3)
                .mapToInt(f -> f.length - 12).sum() == content.length));
        File after = file("after.bin", 1500);
        connector.sendFile(4, 2, after.getPath(), "after.bin", false);
        assertEquals("A0 03", calls.next());
        // The stored bytes match after.bin, so the earlier in-memory payload does not leak into a
        // send from a path.
        assertArrayEquals(Files.readAllBytes(after.toPath()), robot.files.get("after.bin"));
    }

    @Test
    public void aMissingLocalFileAndACrcErrorFail() throws Exception {
        String missing = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.bin").getPath();
        connector.setSendFileListener(calls);
        connector.sendFile(4, 2, missing, "missing.bin", false);
        assertEquals("failure 3", calls.next());
        // Each call's own callback hears of its missing file
        Calls upload = new Calls(), check = new Calls();
        connector.sendFile2BrainD(4, 0x11, missing, "missing.bin", upload);
        assertEquals("failure 3", upload.next());
        connector.checkFileExsit(4, 0x11, missing, "missing.bin", check);
        assertEquals("failure 3", check.next());
        Calls play = new Calls();
        SendFileAsyncTask.getAsyncTask().play(4, 13, missing, "missing.bin", play);
        assertEquals("failure 3", play.next());
        // Each next() removed one event, so zero left means that no call reached a callback other
        // than its own, nor reached its own twice.
        assertEquals(0, calls.events.size() + upload.events.size() + check.events.size());

        robot.corruptCrc = true;
        File small = file("small.bin", 1500);
        connector.setSendFileListener(calls);
        connector.sendFile(4, 2, small.getPath(), "small.bin", false);
        // With corrupted CRCs the file channel reports code 5 and the keep-alive channel code 2.
        assertEquals("failure 5", calls.next());
        connector.sendFile2BrainD(4, 0x11, small.getPath(), "small.bin", calls);
        assertEquals("failure 2", calls.next());
        AppHost.run(1000);
        assertEquals(0, calls.events.size());
        assertEquals(0, robot.files.size());
    }
}
