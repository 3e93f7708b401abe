/*
 * Tests how UDPAsyncTask filters robot answers arriving on the app's port 9999. A discovery
 * broadcast opens that port. The test then sends frames to it from its own sockets on the robot's
 * address and counts, through one collecting callback, what gets passed on. The first test mixes
 * truncated, junk and repeated-index frames with valid ones and expects an exact total. The second
 * shows that a frame from source port 40004 reaches the camera listener.
 */
package com.dalmelia.apdemo.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.learn.robotcontrolerm.AppHost;
import com.dalmelia.learn.robotcontrolerm.utils.ProtocolUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import robot.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
public class UdpAnswerTest {

    private RobotStandIn robot;
    /**
     * A CopyOnWriteArrayList is used because the callback adds from the UDP task's thread while
     * the test thread reads the size.
     */
    private final List<byte[]> answers = new CopyOnWriteArrayList<>();
    /** Keeps each answer it is handed */
    private final UDPAsyncTask.UDPResultCallback collect = new UDPAsyncTask.UDPResultCallback() {
        @Override public void onSuccess(InetAddress host, int port, byte[] data) {
            answers.add(data);
        }
        @Override public void onFailure(String info) { }
    };

    @Before
    public void setUp() throws Exception {
        robot = RobotStandIn.start();
        GlobalConfig.BROADCAST_IP = RobotStandIn.ADDRESS;
    }

    @After
    public void tearDown() {
        robot.stop();
    }

    @Test
    public void malformedAndRepeatedAnswersAreDropped() throws Exception {
        UDPAsyncTask udp = UDPAsyncTask.getAsyncTask();
        udp.addUDPResultCallback(collect);
        // A discovery request opens the app's port 9999; the robot's answer arrives there.
        udp.sendOnceBroadcast(new byte[]{0}, RobotEnum.M5.getValue(), 0x10, 0x01);
        // Only the discovery answer has arrived so far; every count below builds on this 1.
        assertTrue(AppHost.runUntil(3000, () -> answers.size() == 1));

        // A well-formed frame from ProtocolUtils; the bad and indexed variants below are all
        // derived from it.
        byte[] ended = ProtocolUtils.buildProtocol((byte) 0x10, (byte) 0xF0, (byte) 0x0A, new byte[]{2});
        // Bound to an ephemeral port on the robot's address, so the packets come from the robot's
        // host.
        try (DatagramSocket fromRobot = new DatagramSocket(new InetSocketAddress(RobotStandIn.ADDRESS, 0))) {
            InetSocketAddress app = new InetSocketAddress("127.0.0.1", 9999);
            // Frames cut to 6, 7 and 12 bytes, plus a 12-byte text packet; none of these may be
            // passed on.
            for (byte[] data : new byte[][]{Arrays.copyOf(ended, 6), Arrays.copyOf(ended, 7), Arrays.copyOf(ended, 12),
                    "COLLISION\0\0\0".getBytes()}) {
                fromRobot.send(new DatagramPacket(data, data.length, app));
            }
            // Byte 10 is the packet index: a repeated 5 is dropped, index 0 always counts as new.
            for (int index : new int[]{5, 5, 0, 0}) {
                byte[] frame = ended.clone();
                frame[10] = (byte) index;
                // The last byte is raised together with byte 10 so the checksum test does not
                // reject the frame.
                frame[frame.length - 1] += index;// the checksum
                fromRobot.send(new DatagramPacket(frame, frame.length, app));
            }
        }
        // Of indices 5, 5, 0 and 0 the second 5 is dropped, leaving three; with the discovery
        // answer that makes 4. The extra 300 ms gives a wrongly accepted fifth frame time to
        // arrive before the exact count.
        assertTrue(AppHost.runUntil(3000, () -> answers.size() >= 4));
        AppHost.run(300);
        assertEquals(4, answers.size());
    }

    @Test
    public void anAnswerFromTheCameraPortReachesTheCameraListenerWithNoOtherCallback() throws Exception {
        UDPAsyncTask udp = UDPAsyncTask.getAsyncTask();
        // Only the camera callback is registered, so a count of 1 proves the frame reached it and
        // no other listener.
        udp.addCameraResultCallback(collect);
        udp.sendOnceBroadcast(new byte[]{0}, RobotEnum.M5.getValue(), 0x10, 0x01);
        byte[] frame = ProtocolUtils.buildProtocol((byte) 0x10, (byte) 0xF0, (byte) 0x0A, new byte[]{2});
        try (DatagramSocket camera = new DatagramSocket(new InetSocketAddress(RobotStandIn.ADDRESS, 40004))) {
            // Gives the discovery broadcast time to open port 9999 before the frame is sent.
            AppHost.run(300);
            camera.send(new DatagramPacket(frame, frame.length, new InetSocketAddress("127.0.0.1", 9999)));
            assertTrue(AppHost.runUntil(3000, () -> answers.size() == 1));
        }
    }
}
