/*
 * Tests RobotLivePlayer, obtained from DalmeliaConnector after RobotStandIn starts and the SDK
 * connects. One test plays a whole file and checks its event order, its timing and the bytes the
 * robot received. The other checks a missing file and a stop during a long stream. Listener calls
 * are recorded as text through a dynamic Proxy.
 */
package com.dalmelia.apdemo.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.interfaced.RobotPlayerListener;
import com.dalmelia.learn.robotcontrolerm.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import robot.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
public class RobotLivePlayerTest {

    private RobotStandIn robot;
    private RobotLivePlayer player;
    /** The listener calls: "onStart 0", "onProgress 34", "onEnd", "onError 1001", ... */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        robot = RobotStandIn.start();
        assertTrue(AppHost.connectSdk());
        player = DalmeliaConnector.getConnector().getRobotLivePlayer();
        player.setRobotPlayerListener((RobotPlayerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{RobotPlayerListener.class}, (proxy, method, args) -> {
                    // The text is the method name plus its first argument, when it has any.
                    events.add(method.getName() + (args == null ? "" : " " + args[0]));
                    if (method.getName().equals("onProgress")) {
                        Thread.sleep(20);// a listener that takes a moment, as one that draws does
                    }
                    return null;
                }));
    }

    @After
    public void tearDown() {
        DalmeliaConnector.getConnector().disconnectAll();
        robot.stop();
    }

    /**
     * Random content seeded with its length, in a file named after that length.
     */
    private File file(int length) throws Exception {
        byte[] data = new byte[length];
        new Random(length).nextBytes(data);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "live" + length + ".wav");
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void playStreamsTheFileWithRisingProgressAndEnds() throws Exception {
        // 16 << 10 is 16384 bytes.
        File file = file(16 << 10);
        long start = System.currentTimeMillis();
        player.play(file.getPath());
        assertTrue(AppHost.runUntil(20000, () -> events.contains("onEnd")));
        // Each chunk goes out when the last is acknowledged, not once a second
        assertTrue(System.currentTimeMillis() - start < 16 * 1000 / 4);
        assertEquals("onStart 0", events.get(0));
        assertEquals("onEnd", events.get(events.size() - 1));
        int last = 0;
        // Every event between onStart and onEnd is an onProgress; each is parsed and must not fall
        // below the one before, and the last must be 100.
        for (String event : events.subList(1, events.size() - 1)) {
            int progress = Integer.parseInt(event.substring("onProgress ".length()));
            assertTrue(events.toString(), progress >= last);
            last = progress;
        }
        assertEquals(100, last);
        ByteArrayOutputStream streamed = new ByteArrayOutputStream();
        for (byte[] frame : robot.received()) {
            // Frames longer than 7 bytes whose bytes 5 and 6 are 1 and 3 carry the stream;
            // DataProcess.getData takes out their data, which joined together must equal the file.
            if (frame.length > 7 && frame[5] == 1 && frame[6] == 3) {
                streamed.write(DataProcess.getData(frame));
            }
        }
        assertArrayEquals(Files.readAllBytes(file.toPath()), streamed.toByteArray());
    }

    @Test
    public void aMissingFileFailsAndStopEndsTheStream() throws Exception {
        player.play(new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.wav").getPath());
        // Removed at once with no wait, so onError 1001 is recorded before play returns.
        assertEquals("onError 1001", events.remove(0));

        // 20 << 20 is 20971520 bytes, long enough to still be streaming when stop is called.
        player.play(file(20 << 20).getPath());
        assertTrue(AppHost.runUntil(5000, () -> !events.isEmpty()));
        // Frames from before the stop are cleared, so waitFor and the counts see only what
        // follows.
        robot.clearReceived();
        player.stop();
        // Waits up to 2000 ms for the robot to receive a frame matching 0x11, 0x13, 0.
        assertTrue(AppHost.runUntil(2000, () -> robot.waitFor(0x11, 0x13, 0) != null));
        assertFalse(events.contains("onEnd"));
        assertEquals(1, events.stream().filter("onStop"::equals).count());
        int chunks = robot.received().size();
        AppHost.run(1500);
        // No stream frames arrive in the 1500 ms after the count was taken.
        assertEquals(0, robot.received().stream().skip(chunks).filter(f -> f[5] == 1 && f[6] == 3).count());
    }
}
