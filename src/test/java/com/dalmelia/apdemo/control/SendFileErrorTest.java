/*
 * Tests how DalmeliaConnector's file transfers fail. The cases are a robot that goes silent, a
 * file channel or keep-alive connection that is dropped, and an answer that arrives before the
 * retry timer is armed. setUp starts a RobotStandIn, links the SDK and creates a 1500-byte file.
 * ConnectorFileTest.Calls records listener calls as strings, which the tests read through next()
 * or events. count tallies the frames the robot got with a given command pair, so a test can
 * assert how often a request was sent.
 */
package com.dalmelia.apdemo.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalmelia.apdemo.api.ConnectorFileTest;
import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.learn.robotcontrolerm.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.PrintStream;
import java.time.Duration;

import robot.RobotStandIn;

/** Transfers that go wrong: no answer, a dropped channel or connection, an answer faster than the retry timer. */
@RunWith(RobolectricTestRunner.class)
public class SendFileErrorTest {

    private RobotStandIn robot;
    private DalmeliaConnector connector;
    private final ConnectorFileTest.Calls calls = new ConnectorFileTest.Calls();
    private File file;

    @Before
    public void setUp() throws Exception {
        robot = RobotStandIn.start();
        assertTrue(AppHost.connectSdk());
        connector = DalmeliaConnector.getConnector();
        file = ConnectorFileTest.file("error.bin", 1500);
    }

    @After
    public void tearDown() {
        // Restores the log stream the third test replaced, so its blocking hook does not reach
        // later tests.
        ShadowLog.stream = null;
        connector.disconnectAll();
        robot.stop();
    }

    private long count(int cmd1, int cmd2) {
        // Bytes 5 and 6 of each frame the robot received hold the two command bytes.
        return robot.received().stream().filter(f -> f[5] == cmd1 && f[6] == cmd2).count();
    }

    @Test
    public void aSilentRobotTimesOutOnceAndADroppedFileChannelReportsCode1() throws Exception {
        connector.setSendFileListener(calls);
        // A first transfer over the file channel that must succeed, which shows the channel is
        // open before the robot is silenced.
        connector.sendFile(4, 2, file.getPath(), "error.bin", false);
        assertEquals("A0 03", calls.next());
        robot.silent = true;
        // Keep-alive channel: the header is sent again at 6 s and 12 s, the transfer fails after 15 s, once
        connector.sendFile2BrainD(4, 0x11, file.getPath(), "error.bin", calls);
        assertTrue(AppHost.runUntil(18000, () -> !calls.events.isEmpty()));
        // Pushes the main looper 30 s further and runs one more second, so any second failure or
        // later resend would show up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        AppHost.run(1000);
        assertEquals("[failure 8]", calls.events.toString());
        // Three headers: the first send plus the resends at 6 s and 12 s.
        assertEquals(3, count(0x01, 0x01));
        // The file channel is still open
        calls.events.clear();
        robot.clearReceived();
        connector.sendFile(4, 2, file.getPath(), "error.bin", false);
        // A zero wait makes waitFor a single check, which runUntil repeats until the 0x01 0x05
        // frame has arrived and the transfer is under way.
        assertTrue(AppHost.runUntil(3000, () -> robot.waitFor(0x01, 0x05, 0) != null));
        robot.dropFileChannel();
        assertEquals("failure 1", calls.next());
    }

    @Test
    public void aKeepAliveConnectionLostDuringAnUploadFailsItOnce() throws Exception {
        robot.silent = true;
        connector.sendFile2BrainD(4, 0x11, file.getPath(), "error.bin", calls);
        assertTrue(AppHost.runUntil(3000, () -> robot.waitFor(0x01, 0x01, 0) != null));
        // The connection is dropped after the first header, so the resend at 6 s is what meets the
        // missing connection.
        robot.dropConnection();
        // The header's resend at 6 s finds no connection
        assertTrue(AppHost.runUntil(8000, () -> !calls.events.isEmpty()));
        // Runs past the 12 s resend point to show the failure is reported only once.
        AppHost.run(7000);
        assertEquals("[failure 2]", calls.events.toString());
    }

    @Test
    public void anAnswerBeforeTheRetryTimerStartsEndsTheRequest() throws Exception {
        // The robot holds error.bin, so checkFileExsit gets an answer.
        robot.files.put("error.bin", new byte[0]);
        // The caller is held up right after handing the request to the writer, so the answer comes first
        ShadowLog.stream = new PrintStream(System.out) {
            @Override
            public void println(String line) {
                super.println(line);
                if (line.contains("sendFileByHeartBeat OK") && Looper.myLooper() == Looper.getMainLooper()) {
                    try {
                        robot.waitFor(0x01, 0x08, 2000);
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        };
        connector.checkFileExsit(4, 0x11, file.getPath(), "error.bin", calls);
        assertEquals("A0 07 01", calls.next());
        AppHost.run(7000);
        // A single 0x01 0x08 request in 7 s and no further listener calls show the early answer
        // stopped all retries.
        assertEquals(1, count(0x01, 0x08));
        assertEquals(0, calls.events.size());
    }
}
