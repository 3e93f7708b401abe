package com.dalmelia.apdemo.control;

import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.interfaced.TCPResultCallback;
import com.dalmelia.apdemo.util.LogMgr;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes frames on the file channel (FileThread) or the heartbeat channel (MessageThread) from one
 * writer thread, and turns the byte streams of both channels back into AA 55 frames.
 */
public class ClientDataProcess {

    private static final int MIN_LENGTH = 8;// 最短帧（12字节）的长度字段

    private static ClientDataProcess dataProcess;

    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private volatile SendMessageSuccess sendMessageSuccess;
    private volatile TCPResultCallback fileCallback;
    private volatile TCPResultCallback heartCallback;
    private volatile long lastReceiveHeartTime;
    /** The open keep-alive connection, null while there is none */
    volatile MessageThread heart;

    public static synchronized ClientDataProcess getDataProcess() {
        if (dataProcess == null) {
            dataProcess = new ClientDataProcess();
        }
        return dataProcess;
    }

    public void setOnSendMessageSuccess(SendMessageSuccess sendMessageSuccess) {
        this.sendMessageSuccess = sendMessageSuccess;
    }

    /**
     * 通过文件通道发送；回复交给最近一次带回调的请求。每次写完回调 SendMessageSuccess
     */
    public void sendFileMsg(final byte[] frame, final TCPResultCallback callback) {
        writer.execute(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    fileCallback = callback;
                }
                SendMessageSuccess listener = sendMessageSuccess;
                try {
                    FileThread.write(frame);
                } catch (IOException e) {
                    LogMgr.e("file channel write failed: " + e);
                    if (listener != null) {
                        listener.onSendMessageFailure();
                    } else if (callback != null) {
                        callback.onFailure(e.toString());
                    }
                    return;
                }
                if (listener != null) {
                    listener.onSendMessageSuccess();
                }
            }
        });
    }

    /**
     * 通过心跳（长链接）通道发送；取消长链接监听期间的回复都交给该回调
     */
    public void sendFileByHeartBeat(final byte[] frame, final TCPResultCallback callback) {
        writer.execute(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    heartCallback = callback;
                }
                MessageThread messageThread = heart;
                try {
                    if (messageThread == null) {
                        throw new IOException("no keep-alive connection");
                    }
                    messageThread.write(frame);
                } catch (IOException e) {
                    LogMgr.e("heartbeat channel write failed: " + e);
                    if (callback != null) {
                        callback.onFailure(e.toString());
                    }
                }
            }
        });
    }

    public void setLastReceiveHeartTime(long lastReceiveHeartTime) {
        this.lastReceiveHeartTime = lastReceiveHeartTime;
    }

    public long getLastReceiveHeartTime() {
        return lastReceiveHeartTime;
    }

    /**
     * Reads frames until the stream ends: AA 55, then a big-endian length L, then L more bytes.
     */
    void read(InputStream stream, boolean isHeart) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        int b = in.readUnsignedByte();
        while (true) {
            if (b != 0xAA) {
                b = in.readUnsignedByte();
                continue;
            }
            b = in.readUnsignedByte();
            if (b != 0x55) {
                continue;
            }
            int length = in.readUnsignedShort();
            byte[] frame = new byte[length + 4];
            frame[0] = (byte) 0xAA;
            frame[1] = 0x55;
            frame[2] = (byte) (length >> 8);
            frame[3] = (byte) length;
            in.readFully(frame, 4, length);
            if (length >= MIN_LENGTH) {
                onFrame(frame, isHeart);
            }
            b = in.readUnsignedByte();
        }
    }

    private void onFrame(byte[] frame, boolean isHeart) {
        if (!isHeart) {
            TCPResultCallback callback = fileCallback;
            if (callback == null) {
                return;
            }
            // A0 02: the robot's CRC check failed
            if (frame[5] == (byte) 0xA0 && frame[6] == 0x02) {
                callback.onFailure("文件CRC校验出错");
            } else {
                callback.onSuccess(frame);
            }
            return;
        }
        TCPAsyncTask tcpAsyncTask = TCPAsyncTask.getAsyncTask();
        if (frame[5] == TCPAsyncTask.KEEP_LIVE_CMD1 && frame[6] == TCPAsyncTask.KEEP_LIVE_CMD2) {
            lastReceiveHeartTime = System.currentTimeMillis();
            tcpAsyncTask.keepLiveReceived(frame);
        } else if (!tcpAsyncTask.isKeepLiveListening()) {
            TCPResultCallback callback = heartCallback;
            if (callback != null) {
                callback.onSuccess(frame);
            }
        }
    }

    public interface SendMessageSuccess {
        void onSendMessageSuccess();

        void onSendMessageFailure();
    }
}
