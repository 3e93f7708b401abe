// Stands in for the robot device (the robot's network side): UDP discovery and commands, the TCP
// keep-alive, the two file channels and the legacy camera stream, on loopback address ADDRESS only.
package robot;

import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.learn.robotcontrolerm.utils.ProtocolUtils;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.rules.ExternalResource;

public class RobotStandIn extends ExternalResource {

    /** At least 10 characters: net/GetCameraRunnable waits for a robot IP that long */
    public static final String ADDRESS = "127.0.0.22";
    static final int DISCOVERY_PORT = 7777, COMMAND_PORT = 9999, LIVE_STOP_PORT = 8889, CAMERA_PORT = 40004;
    private static final byte[] MARKER = {1, 2, 3, 0, 0};

    // Settings, read each time they are used, so they may change while running
    public volatile int robotType = 0x10;
    public volatile String serialNumber = "SN-M5-000001";
    /** >= 10007: RTSP camera; below: legacy UDP camera. > 522: resumable uploads */
    public volatile int brainVersion = 600;
    /** Four decimal parts, sent as four bytes */
    public volatile String stm32Version = "01.16.16.01";
    public volatile int programmeRun = 1;
    /** false: no keep-alives go out, the connection stays open (see stopKeepAlive) */
    public volatile boolean keepAlive = true;
    public volatile int freeMiB = 1024;
    /** How long a play lasts before the robot reports its end */
    public volatile int playMillis = 2000;
    /** Every upload ends in A0 02 (CRC error) */
    public volatile boolean corruptCrc;
    /** No answer at all on the file side */
    public volatile boolean silent;

    // What the app set: the last RTSP command (1 on, 0 off, -1 none) and the legacy video stream
    public volatile int rtsp = -1;
    public volatile boolean video;

    /** The files the robot holds, by name; a zip also adds its entries under "name-without-.zip\" */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Uploads under way or broken off, by name, kept for a resume */
    private final Map<String, Transfer> partial = new ConcurrentHashMap<>();
    private final List<Link> links = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2);
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final List<Closeable> sockets = new CopyOnWriteArrayList<>();
    private final List<byte[]> received = new CopyOnWriteArrayList<>();
    private DatagramSocket command;
    private byte[] jpeg;
    private ScheduledFuture<?> playEnd, camera;

    /** Binds every socket and returns when the robot listens. */
    public static RobotStandIn start() throws IOException {
        RobotStandIn robot = new RobotStandIn();
        robot.before();
        return robot;
    }

    /** As a test's @Rule: a fresh robot listens before each test and stops after it. */
    @Override
    protected void before() throws IOException {
        jpeg = makeJpeg();
        command = udp(COMMAND_PORT);
        udp(DISCOVERY_PORT);
        udp(LIVE_STOP_PORT);
        tcp(GlobalConfig.TCP_KEEP_LIVE_PORT, true);
        tcp(GlobalConfig.TCP_FILE_PORT, false);
    }

    @Override
    protected void after() {
        stop();
    }

    /** Closes every socket and connection. */
    public void stop() {
        drop(true);
        drop(false);
        for (Closeable socket : sockets) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        timer.shutdownNow();
        threads.shutdownNow();
    }

    /** Stops sending keep-alives; the connection stays open, so the app sees it lost after 3 s. */
    public void stopKeepAlive() {
        keepAlive = false;
    }

    /** Closes the keep-alive connection(s). */
    public void dropConnection() {
        drop(true);
    }

    /** Closes the file channel(s), e.g. in the middle of a transfer. */
    public void dropFileChannel() {
        drop(false);
    }

    /** Writes data as it is on the keep-alive connection(s), e.g. noise or a broken frame. */
    public void sendRaw(byte[] data) {
        for (Link link : links) {
            if (link.heart) {
                link.write(data);
            }
        }
    }

    private void drop(boolean heart) {
        for (Link link : links) {
            if (link.heart == heart) {
                link.close();
            }
        }
    }

    /** Every datagram and TCP frame received so far, in order. */
    public List<byte[]> received() {
        return new ArrayList<>(received);
    }

    public void clearReceived() {
        received.clear();
    }

    /** The first frame received with cmd1/cmd2, waiting up to timeoutMs (0: look once); null if none. */
    public byte[] waitFor(int cmd1, int cmd2, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (byte[] frame : received()) {
                if (isFrame(frame) && (frame[5] & 0xFF) == cmd1 && (frame[6] & 0xFF) == cmd2) {
                    return frame;
                }
            }
            if (System.currentTimeMillis() >= end) {
                return null;
            }
            Thread.sleep(20);
        }
    }

    private void record(byte[] data, String where) {
        received.add(data);
        System.out.println("robot < " + where + ": " + describe(data));
    }

    private static boolean isFrame(byte[] data) {
        return data.length >= 12 && (data[0] & 0xFF) == 0xAA && (data[1] & 0xFF) == 0x55;
    }

    /** Robot type, cmd1, cmd2 and payload of a frame; a legacy packet as its ASCII tag and bytes. */
    private static String describe(byte[] data) {
        if (isFrame(data)) {
            byte[] payload = DataProcess.getData(data);
            return String.format("type %02X cmd %02X %02X payload[%d] %s", data[4] & 0xFF, data[5] & 0xFF,
                    data[6] & 0xFF, payload.length, hex(payload));
        }
        String tag = new String(data, StandardCharsets.ISO_8859_1).split("[^A-Z]")[0];
        return "'" + tag + "' " + hex(Arrays.copyOfRange(data, tag.length(), data.length));
    }

    private static String hex(byte[] data) {
        return Utils.bytesToString(data, Math.min(data.length, 32)) + (data.length > 32 ? " …" : "");
    }

    private byte[] frame(int cmd1, int cmd2, byte[] payload) {
        return ProtocolUtils.buildProtocol((byte) robotType, (byte) cmd1, (byte) cmd2, payload);
    }

    /** Keep-alive payload: programme run, brain version (2 B), STM32 version (4 B), motor protection. */
    private byte[] keepAlivePayload() {
        ByteBuffer payload = ByteBuffer.allocate(8).put((byte) programmeRun).putShort((short) brainVersion);
        for (String part : stm32Version.split("\\.")) {
            payload.put((byte) Integer.parseInt(part));
        }
        return payload.array();
    }

    /** Keeps a received file; a zip is also unpacked into the folder named after it. */
    private void store(String name, byte[] data) throws IOException {
        files.put(name, data);
        if (name.endsWith(".zip")) {
            String folder = name.substring(0, name.length() - 4) + "\\";
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = zip.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                files.put(folder + entry.getName(), out.toByteArray());
                System.out.println("robot: unpacked " + folder + entry.getName() + " (" + out.size() + " bytes)");
            }
        }
    }

    private DatagramSocket udp(int port) throws IOException {
        final DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(ADDRESS, port));
        sockets.add(socket);
        threads.execute(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[65535];
                while (!socket.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                    } catch (IOException e) {
                        return;
                    }
                    byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                    InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
                    record(data, "udp " + socket.getLocalPort() + " from " + from);
                    onDatagram(socket, data, from);
                }
            }
        });
        return socket;
    }

    private void tcp(int port, final boolean heart) throws IOException {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(ADDRESS, port));
        sockets.add(server);
        threads.execute(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Link link = new Link(server.accept(), heart);
                        links.add(link);
                        threads.execute(link);
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
    }

    private void onDatagram(DatagramSocket socket, byte[] data, InetSocketAddress from) {
        if (!isFrame(data)) {
            if (new String(data, StandardCharsets.US_ASCII).startsWith("UVIDEO") && data.length > 6) {
                video(data[6] == 1, from);
            }
            return;
        }
        byte[] payload = DataProcess.getData(data);
        switch ((data[5] & 0xFF) << 8 | data[6] & 0xFF) {
            case 0x1001:// discovery: the serial number
                reply(socket, from, frame(0x10, 0x01, serialNumber.getBytes(StandardCharsets.US_ASCII)));
                break;
            case 0x110F:// serial-number query: [length][ASCII]
                byte[] sn = serialNumber.getBytes(StandardCharsets.US_ASCII);
                reply(socket, from, frame(0xF0, 0x09, ByteBuffer.allocate(1 + sn.length).put((byte) sn.length).put(sn).array()));
                break;
            case 0x0201:// play [4][kind][repeat][style 2 B]["folder\a&b"]
                play(socket, from, new String(payload, 5, payload.length - 5));
                break;
            case 0x0203:// stop playing
                endPlay(null, null, null);
                break;
            case 0x0207:
                rtsp = payload[0];
                break;
            case 0x1112:// M0 default: [1 start / 0 stop][1][0 0][length][name]
                if (payload[0] == 1) {
                    if (playEnd == null || playEnd.isDone()) {
                        reply(socket, from, frame(0xF0, 0x0A, new byte[]{1}));
                        endPlay(socket, from, frame(0xF0, 0x0A, new byte[]{2}));
                    }
                } else if (endPlay(null, null, null)) {// a running play ends, which the robot reports
                    reply(socket, from, frame(0xF0, 0x0A, new byte[]{2}));
                }
                break;
            default:
                break;
        }
    }

    /** A2 01 [0] when every named file is held, [1] when not; A2 04 when the play ends. */
    private void play(DatagramSocket socket, InetSocketAddress from, String path) {
        String folder = path.substring(0, path.lastIndexOf('\\') + 1);
        boolean held = true;
        for (String name : path.substring(folder.length()).split("&")) {
            held &= files.containsKey(folder + name);
        }
        reply(socket, from, frame(0xA2, 0x01, new byte[]{(byte) (held ? 0 : 1)}));
        endPlay(held ? socket : null, from, frame(0xA2, 0x04, null));
    }

    /** Cancels the running play (true if one ran); with a socket, starts one that sends end after playMillis. */
    private synchronized boolean endPlay(final DatagramSocket socket, final InetSocketAddress to, final byte[] end) {
        boolean running = playEnd != null && playEnd.cancel(false);
        playEnd = socket == null ? null : timer.schedule(new Runnable() {
            @Override
            public void run() {
                reply(socket, to, end);
            }
        }, playMillis, TimeUnit.MILLISECONDS);
        return running;
    }

    private void reply(DatagramSocket socket, InetSocketAddress to, byte[] frame) {
        System.out.println("robot > udp " + to + ": " + describe(frame));
        try {
            socket.send(new DatagramPacket(frame, frame.length, to));
        } catch (IOException e) {
            System.out.println("robot: udp send failed: " + e);
        }
    }

    /**
     * Legacy camera: every 100 ms the JPEG in <= 1024-byte datagrams, then a marker. One marker
     * per frame: the app's reader toggles on each, so it shows every other frame but never stays
     * out of step, wherever it starts reading.
     */
    private synchronized void video(boolean on, InetSocketAddress from) {
        video = on;
        if (camera != null) {
            camera.cancel(false);
            camera = null;
        }
        if (!on) {
            return;
        }
        final InetSocketAddress to = new InetSocketAddress(from.getAddress(), CAMERA_PORT);
        camera = timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int off = 0; off < jpeg.length; off += 1024) {
                        command.send(new DatagramPacket(jpeg, off, Math.min(1024, jpeg.length - off), to));
                    }
                    command.send(new DatagramPacket(MARKER, MARKER.length, to));
                } catch (IOException e) {
                    System.out.println("robot: camera send failed: " + e);
                }
            }
        }, 0, 100, TimeUnit.MILLISECONDS);
    }

    /** A placeholder camera picture: gradient with noise, well over 5120 bytes as JPEG. */
    private static byte[] makeJpeg() throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                image.setRGB(x, y, (x * 255 / 320) << 16 | (y * 255 / 240) << 8 | random.nextInt(96));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** An upload, or a live-audio stream, as its header [type][fileForm][length][CRC32][name] gives it */
    private static class Transfer {
        final String name;
        final int fileForm, length, crc;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Transfer(byte[] header) {
            fileForm = header[1];
            length = DataProcess.byteToInt4(header, 2);
            crc = DataProcess.byteToInt4(header, 6);
            name = new String(header, 10, header.length - 10);
        }
    }

    /**
     * One TCP connection from the app: on the keep-alive channel (the keep-alives go out there) or
     * on the file channel; receives files on both.
     */
    private class Link implements Runnable {
        private final boolean heart;
        private final Socket socket;
        private final String where;
        private Transfer current;
        private ScheduledFuture<?> keepAliveTask;

        Link(Socket socket, boolean heart) {
            this.socket = socket;
            this.heart = heart;
            where = "tcp " + socket.getLocalPort();
        }

        @Override
        public void run() {
            System.out.println("robot: " + where + " connected from " + socket.getRemoteSocketAddress());
            if (heart) {
                keepAliveTask = timer.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        if (keepAlive) {
                            write(frame(0xA1, 0x01, keepAlivePayload()));
                        }
                    }
                }, 0, 1, TimeUnit.SECONDS);
            }
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                for (int head; (head = in.readInt()) >>> 16 == 0xAA55; ) {// AA 55, length
                    byte[] frame = ByteBuffer.allocate((head & 0xFFFF) + 4).putInt(head).array();
                    in.readFully(frame, 4, frame.length - 4);
                    record(frame, where);
                    if (frame[5] == 0x01 && !silent) {
                        onFileFrame(frame[6], DataProcess.getData(frame));
                    }
                }
            } catch (IOException e) {
                // the app or dropConnection/dropFileChannel closed it
            }
            close();
            System.out.println("robot: " + where + " connection closed");
        }

        private void onFileFrame(int cmd2, byte[] payload) throws IOException {
            byte[] free = DataProcess.intToByteArray(freeMiB);
            switch (cmd2) {
                case 0x01:
                case 0x05:
                case 0x06:// header: start, resume, restart
                    Transfer transfer = new Transfer(payload);
                    Transfer held = partial.get(transfer.name);
                    if (cmd2 == 0x05 && held != null && held.length == transfer.length && held.crc == transfer.crc) {
                        transfer = held;
                    }
                    current = transfer;
                    if (transfer.fileForm == 13) {
                        System.out.println("robot: live audio " + transfer.name + " (" + transfer.length + " bytes)");
                        send(0xA0, 0x01, free);
                        break;
                    }
                    partial.put(transfer.name, transfer);
                    System.out.printf("robot: receiving %s, %d bytes, CRC %08X, from offset %d%n", transfer.name,
                            transfer.length, transfer.crc, transfer.data.size());
                    if (cmd2 == 0x05) {
                        send(0xA0, 0x04, ByteBuffer.allocate(8).put(free).putInt(transfer.data.size()).array());
                    } else {
                        send(0xA0, 0x01, free);
                    }
                    break;
                case 0x03:// chunk: acknowledged on the keep-alive channel only
                    if (current != null) {
                        current.data.write(payload);
                    }
                    if (heart) {
                        send(0xA0, 0x04, null);
                    }
                    break;
                case 0x04:
                    end();
                    break;
                case 0x08:// does the robot hold a file of that name?
                    send(0xA0, 0x07, new byte[]{(byte) (files.containsKey(new Transfer(payload).name) ? 1 : 0)});
                    break;
                case 0x07:// pause: what arrived stays for a resume
                    current = null;
                    send(0xA0, 0x05, null);
                    break;
                case 0x02:// cancel
                    if (current != null) {
                        partial.remove(current.name);
                    }
                    current = null;
                    send(0xA0, 0x06, null);
                    break;
                default:
                    break;
            }
        }

        /** End of an upload: A0 03 and the file kept when length and CRC32 match, else A0 02. */
        private void end() throws IOException {
            Transfer transfer = current;
            current = null;
            if (transfer == null) {
                return;
            }
            partial.remove(transfer.name);
            byte[] data = transfer.data.toByteArray();
            CRC32 crc = new CRC32();
            crc.update(data);
            boolean match = data.length == transfer.length && (int) crc.getValue() == transfer.crc;
            System.out.printf("robot: received %s, %d of %d bytes, CRC %08X %s%n", transfer.name, data.length,
                    transfer.length, crc.getValue(), !match ? "differs from the header" : corruptCrc
                            ? "ok, but reported as an error (corruptCrc)" : "ok");
            if (match && !corruptCrc) {
                store(transfer.name, data);
                send(0xA0, 0x03, null);
            } else {
                send(0xA0, 0x02, null);
            }
        }

        private void send(int cmd1, int cmd2, byte[] payload) {
            byte[] frame = frame(cmd1, cmd2, payload);
            System.out.println("robot > " + where + ": " + describe(frame));
            write(frame);
        }

        private synchronized void write(byte[] frame) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            if (keepAliveTask != null) {
                keepAliveTask.cancel(false);
            }
            links.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Runs until killed; settings from -Drobot.type, robot.sn, robot.brain, robot.stm32, robot.programme. */
    public static void main(String[] args) throws Exception {
        RobotStandIn robot = start();
        robot.robotType = Integer.decode(System.getProperty("robot.type", "0x10"));
        robot.serialNumber = System.getProperty("robot.sn", robot.serialNumber);
        robot.brainVersion = Integer.parseInt(System.getProperty("robot.brain", "" + robot.brainVersion));
        robot.stm32Version = System.getProperty("robot.stm32", robot.stm32Version);
        robot.programmeRun = Integer.parseInt(System.getProperty("robot.programme", "1"));
        System.out.printf("robot stand-in (type 0x%02X, SN %s, brain %d, STM32 %s) listening on %s: UDP %d discovery,"
                        + " %d commands, %d live-audio stop; TCP %d keep-alive, %d files%n", robot.robotType,
                robot.serialNumber, robot.brainVersion, robot.stm32Version, ADDRESS, DISCOVERY_PORT, COMMAND_PORT,
                LIVE_STOP_PORT, GlobalConfig.TCP_KEEP_LIVE_PORT, GlobalConfig.TCP_FILE_PORT);
        Thread.currentThread().join();
    }
}
