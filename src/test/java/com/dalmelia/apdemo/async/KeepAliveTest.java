/*
 * Tests the keep-alive handling of the app's TCP connection to a robot, opened through
 * ScanQRAsyncTask against a RobotStandIn. setUp points the broadcast address at the robot,
 * initialises the scan task for M5 and installs a callback. That callback appends connection
 * events to events and stamps the start and failure times. The test first lets a robot that sends
 * no keep-alives be dropped. It then reconnects with keep-alives on and feeds malformed bytes into
 * the stream to show parsing resumes after them.
 */
package com.dalmelia.apdemo.async;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.interfaced.ConnectStateChangeCallback;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.learn.robotcontrolerm.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import robot.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

    private RobotStandIn robot;
    /** What the connection reported: "success", "lost" and one "alive" a keep-alive */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * These times are written on the app's threads and polled from the test thread, hence
     * volatile; 0 means not yet seen.
     */
    private volatile long startedAt, failedAt;

    @Before
    public void setUp() throws Exception {
        robot = RobotStandIn.start();
        // Must be set before the scan so discovery goes to the robot's address.
        GlobalConfig.BROADCAST_IP = RobotStandIn.ADDRESS;
        ScanQRAsyncTask.getAsyncTask().init(RuntimeEnvironment.getApplication());
        ScanQRAsyncTask.getAsyncTask().setType(RobotEnum.M5.getValue());
        ScanQRAsyncTask.setScanQRCallBack(new ConnectStateChangeCallback() {
            @Override public void onStartConnect() { startedAt = System.currentTimeMillis(); }
            @Override public void onSuccess(int type, String string) { events.add("success"); }
            @Override public void onFailure(int type, String string) { failedAt = System.currentTimeMillis(); }
            @Override public void onDiscontinue(int type) { events.add("lost"); }
            @Override public void onKeepLive(byte[] data) { events.add("alive"); }
        });
    }

    @After
    public void tearDown() {
        robot.stop();
    }

    @Test
    public void silentRobotIsDroppedAndNoiseInTheKeepAliveStreamIsSkipped() throws Exception {
        // The robot answers the scan and takes the connection, but sends no keep-alive.
        robot.keepAlive = false;
        ScanQRAsyncTask.getAsyncTask().startScan(0, "1.0");
        assertTrue(AppHost.runUntil(8000, () -> failedAt != 0));
        // connected, then given up when no keep-alive came in 3 s
        assertTrue(startedAt != 0 && failedAt - startedAt >= 2500 && failedAt - startedAt < 5000);

        robot.keepAlive = true;
        ScanQRAsyncTask.getAsyncTask().startScan(0, "1.0");
        assertTrue(AppHost.runUntil(5000, () -> events.contains("success")));
        // Stray bytes, a lone AA, a frame too short to hold a command: the keep-alives after them still count.
        robot.sendRaw(new byte[]{0x00, (byte) 0xAA, 0x13, (byte) 0xAA, (byte) 0xAA, 0x55, 0x00, 0x02, 0x10, (byte) 0xA1});
        // Clearing after sendRaw counts only what the next 4 s bring. With a 3 s limit, no loss
        // plus at least three keep-alives shows the stream kept being parsed after the noise.
        events.clear();
        AppHost.run(4000);
        assertTrue(TCPAsyncTask.getAsyncTask().getKeepLiveConnectState());
        assertFalse(events.contains("lost"));
        assertTrue(Collections.frequency(events, "alive") >= 3);
    }
}
