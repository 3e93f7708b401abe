/*
 * Tests FileTransfor batches against RobotStandIn: a missing file or folder, a second batch while
 * one is running, CRC errors that use up the retries, and a folder whose files the robot partly
 * holds. Listener calls are captured as text through a dynamic Proxy. The robot's received frames
 * whose bytes 5 and 6 are 1 and 1 are counted to tell how many uploads were started.
 */
package com.dalmelia.apdemo.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalmelia.learn.robotcontrolerm.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import robot.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
public class FileTransforTest {

    private RobotStandIn robot;

    @Before
    public void setUp() throws Exception {
        robot = RobotStandIn.start();
        assertTrue(AppHost.connectSdk());
    }

    @After
    public void tearDown() {
        DalmeliaConnector.getConnector().disconnectAll();
        robot.stop();
    }

    private FileTransfor.SendBatchFilesListener listener(List<String> events) {
        return (FileTransfor.SendBatchFilesListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{FileTransfor.SendBatchFilesListener.class}, (proxy, method, args) -> {
                    // The text is the method name, plus the first two arguments as first/second
                    // when there are any, e.g. onProgress 3/1.
                    String event = method.getName() + (args == null ? "" : " " + args[0] + "/" + args[1]);
                    // Consecutive equal events collapse into one, so progress repeated within a
                    // file appears once.
                    if (events.isEmpty() || !events.get(events.size() - 1).equals(event)) {
                        events.add(event);
                    }
                    return null;
                });
    }

    @Test
    public void aMissingFileEndsTheBatchWithItsOwnFailureAndAMissingFolderSendsNothing() throws Exception {
        File a = ConnectorFileTest.file("a.bin", 100), c = ConnectorFileTest.file("c.bin", 100);
        String missing = new File(a.getParent(), "missing.bin").getPath();
        final List<String> events = new CopyOnWriteArrayList<>();
        // The missing path sits between two existing files.
        FileTransfor.getInstance().sendFiles(new String[]{a.getPath(), missing, c.getPath()}, listener(events));
        assertTrue(AppHost.runUntil(10000, () -> events.stream().anyMatch(e -> e.startsWith("onFailed"))));
        // The last event names the missing path with code 3, and the batch stops there.
        assertEquals("onFailed " + missing + "/3", events.get(events.size() - 1));
        // c.bin is left over from the batch that ended
        FileTransfor.getInstance().sendFiles(new File(a.getParent(), "none").getPath(), listener(events));
        AppHost.run(2000);
        // One upload frame in all: a.bin from the first batch, and none for c.bin or the missing
        // folder.
        assertEquals(1, robot.received().stream().filter(f -> f[5] == 1 && f[6] == 1).count());
        assertTrue(robot.files.containsKey("a.bin") && !robot.files.containsKey("c.bin"));
    }

    @Test
    public void aBatchStillSendingIsNotReplacedAndAFileTheRobotKeepsRefusingEndsTheBatch() throws Exception {
        File a = ConnectorFileTest.file("a.bin", 3000), b = ConnectorFileTest.file("b.bin", 3000), c = ConnectorFileTest.file("c.bin", 100);
        final List<String> first = new CopyOnWriteArrayList<>(), second = new CopyOnWriteArrayList<>();
        FileTransfor.getInstance().sendFiles(new String[]{a.getPath(), b.getPath()}, listener(first));
        assertTrue(AppHost.runUntil(3000, () -> first.contains("onStart")));
        AppHost.run(300);// a is on its way, the task thread has ended
        // Started while the first batch is still sending, so it is ignored: the second listener
        // hears nothing and c.bin never reaches the robot.
        FileTransfor.getInstance().sendFiles(new String[]{c.getPath()}, listener(second));
        assertTrue(AppHost.runUntil(10000, () -> first.contains("onSuccess")));
        // The exact sequence, where the first argument is the batch size and the second the file's
        // number within it.
        assertEquals(Arrays.asList("onStart", "onProgress 2/1", "onProgress 2/2", "onSuccess"), first);
        assertTrue(second.isEmpty() && robot.files.keySet().equals(new HashSet<>(Arrays.asList("a.bin", "b.bin"))));
        // Every upload of c ends in a CRC error: it is sent again three times, then the batch fails
        robot.corruptCrc = true;
        // Clearing the received frames lets the count below cover only this batch.
        robot.clearReceived();
        FileTransfor.getInstance().sendFiles(new String[]{c.getPath()}, listener(second));
        assertTrue(AppHost.runUntil(10000, () -> second.stream().anyMatch(e -> e.startsWith("onFailed"))));
        assertEquals("onFailed " + c.getPath() + "/2", second.get(second.size() - 1));
        // Four upload frames: the first try and three more.
        assertEquals(4, robot.received().stream().filter(f -> f[5] == 1 && f[6] == 1).count());
    }

    @Test
    public void aFolderIsSentFileByFileSkippingTheFilesTheRobotHolds() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sync");
        dir.mkdirs();
        for (String name : new String[]{"a.mp3", "b.mp3", "c.mp3"}) {
            Files.write(new File(dir, name).toPath(), (name + " sound").getBytes());
        }
        // The robot already holds b.mp3 with the same bytes as the local file.
        robot.files.put("b.mp3", "b.mp3 sound".getBytes());
        // The listener calls, a call repeated (progress within a file) once
        final List<String> events = new CopyOnWriteArrayList<>();
        FileTransfor.getInstance().sendFiles(dir.getPath(), listener(events));
        assertTrue(AppHost.runUntil(10000, () -> events.contains("onSuccess")));
        // Waits 1500 ms more so that any late event or frame would show in the checks below.
        AppHost.run(1500);
        // b.mp3 still gets its progress step although it is not sent.
        assertEquals(Arrays.asList("onStart", "onProgress 3/1", "onProgress 3/2", "onProgress 3/3", "onSuccess"), events);
        assertArrayEquals("a.mp3 sound".getBytes(), robot.files.get("a.mp3"));
        assertArrayEquals("c.mp3 sound".getBytes(), robot.files.get("c.mp3"));
        // Only a and c were sent
        assertEquals(2, robot.received().stream().filter(f -> f[5] == 1 && f[6] == 1).count());
    }
}
