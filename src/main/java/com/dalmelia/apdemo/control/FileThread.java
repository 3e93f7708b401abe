package com.dalmelia.apdemo.control;

import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The file-transfer TCP channel (GlobalConfig.TCP_FILE_PORT). At most one is open; its state is
 * static because callers check it without an instance.
 */
public class FileThread extends Thread {

    private static final int CONNECT_TIMEOUT = 3000;

    private static volatile Socket socket;

    private final String ip;
    private final Socket own = new Socket();

    public FileThread(String ip) {
        super("FileThread");
        this.ip = ip;
    }

    /**
     * Connects on the calling thread, then reads replies on this thread.
     */
    public void buildConnect() {
        closeQuietly();
        try {
            own.connect(new InetSocketAddress(ip, GlobalConfig.TCP_FILE_PORT), CONNECT_TIMEOUT);
        } catch (IOException e) {
            LogMgr.e("file channel connect to " + ip + " failed: " + e);
            FileHandler.channelInactive(GlobalConfig.TCP_FILE_PORT);
            return;
        }
        socket = own;
        start();
        FileHandler.channelActive(GlobalConfig.TCP_FILE_PORT);
    }

    @Override
    public void run() {
        try {
            ClientDataProcess.getDataProcess().read(own.getInputStream(), false);
        } catch (IOException e) {
            LogMgr.d("file channel closed: " + e);
        }
        // Still the open channel: the robot side ended it
        if (socket == own) {
            closeChannel();
        }
    }

    public static boolean isOpen() {
        return socket != null;
    }

    /**
     * Closes the channel and reports it as interrupted.
     */
    public static void closeChannel() {
        if (closeQuietly()) {
            FileHandler.channelInactive(GlobalConfig.TCP_FILE_PORT);
        }
    }

    /**
     * Closes the channel without reporting it (a deliberate disconnect); true if one was open.
     */
    public static synchronized boolean closeQuietly() {
        Socket s = socket;
        socket = null;
        if (s == null) {
            return false;
        }
        try {
            s.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    static void write(byte[] frame) throws IOException {
        Socket s = socket;
        if (s == null) {
            throw new IOException("file channel closed");
        }
        OutputStream out = s.getOutputStream();
        out.write(frame);
        out.flush();
    }
}
