package com.dalmelia.apdemo.control;

import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The TCP keep-alive connection (GlobalConfig.TCP_KEEP_LIVE_PORT). The robot sends its keep-alive
 * frames here; file frames of the heartbeat path go out on it too.
 */
public class MessageThread extends Thread {

    private static final int CONNECT_TIMEOUT = 3000;

    private final String ip;
    private final Socket socket = new Socket();
    private volatile boolean closed;

    public MessageThread(String ip) {
        super("MessageThread");
        this.ip = ip;
    }

    /**
     * 发起TCP长链接; connecting and reading run on this thread.
     */
    public void buildConnect() {
        start();
    }

    @Override
    public void run() {
        ClientDataProcess dataProcess = ClientDataProcess.getDataProcess();
        try {
            socket.connect(new InetSocketAddress(ip, GlobalConfig.TCP_KEEP_LIVE_PORT), CONNECT_TIMEOUT);
            if (!closed) {
                dataProcess.heart = this;
                dataProcess.read(socket.getInputStream(), true);
            }
        } catch (IOException e) {
            LogMgr.d("keep-alive connection to " + ip + " ended: " + e);
        }
        close();
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
        ClientDataProcess dataProcess = ClientDataProcess.getDataProcess();
        if (dataProcess.heart == this) {
            dataProcess.heart = null;
        }
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void write(byte[] frame) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(frame);
        out.flush();
    }
}
