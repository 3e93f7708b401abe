/*
 * connect opens a MessageThread and starts one watchdog timer shared by all later links. Each
 * tick, check ends the link if its socket closed or its keep-alives stopped, then tells
 * ScanQRAsyncTask through onLinkDown. keepLiveReceived parses each frame into the cached status
 * fields and reports it through onKeepLive. Link state changes under this object's lock, while the
 * callbacks into ScanQRAsyncTask run outside it. cancelKeepLiveListening and
 * recoverKeepLiveListening pause the timeout around file transfers.
 */
package com.dalmelia.apdemo.async;

import com.dalmelia.apdemo.control.ClientDataProcess;
import com.dalmelia.apdemo.control.MessageThread;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.interfaced.MessageUpdateTest;
import com.dalmelia.apdemo.util.GlobalConfig;

import java.io.File;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Owns the TCP keep-alive connection: the robot sends a keep-alive frame every second, and the
 * link counts as lost after KEEP_LIVE_TIMEOUT without one. Also the facade of the file APIs.
 */
public class TCPAsyncTask {

    /** cmd1/cmd2 of the robot's keep-alive frame */
    public static final byte KEEP_LIVE_CMD1 = (byte) 0xA1;
    public static final byte KEEP_LIVE_CMD2 = 0x01;
    /** Keep-alive payload (from byte 11): run state, brain version (2 B), STM32 version (4 B), motor protection */
    private static final int KEEP_LIVE_LENGTH = 20;
    /**
     * Measured from the later of the last keep-alive and linkStart.
     */
    private static final int KEEP_LIVE_TIMEOUT = 3000;
    /**
     * Watchdog period; together with the timeout, a loss is noticed 3.0 to 3.5 s after the last
     * frame.
     */
    private static final int CHECK_PERIOD = 500;

    private static TCPAsyncTask asyncTask;

    private MessageThread link;
    private String linkIp;
    /**
     * Lets a new link start its timeout fresh even if the last heartbeat time is from an earlier
     * link.
     */
    private long linkStart;
    private Timer watchdog;
    private volatile boolean keepLiveConnectState;
    private volatile boolean keepLiveListening = true;
    private volatile int programmeRun;
    private volatile int brainVersion;
    private volatile String stm32Version = "";
    private volatile int motorProtectionState;
    private volatile MessageUpdateTest messageUpdate;

    public static synchronized TCPAsyncTask getAsyncTask() {
        if (asyncTask == null) {
            asyncTask = new TCPAsyncTask();
        }
        return asyncTask;
    }

    /**
     * Opens the keep-alive connection to ip unless one to ip is already open or opening; true when
     * a new one was started.
     */
    public synchronized boolean connect(String ip) {
        // A call for the same IP while a link exists is ignored; a different IP closes the old
        // link first.
        if (link != null && ip.equals(linkIp)) {
            return false;
        }
        // close clears keepLiveConnectState, so the new link's first frame counts as the
        // connection.
        close();
        keepLiveListening = true;
        linkIp = ip;
        linkStart = System.currentTimeMillis();
        link = new MessageThread(ip);
        link.buildConnect();
        // Created once and kept for later links; it is a daemon timer, so it never keeps the
        // process alive.
        if (watchdog == null) {
            watchdog = new Timer("KeepLiveWatchdog", true);
            watchdog.schedule(new TimerTask() {
                @Override
                public void run() {
                    check();
                }
            }, CHECK_PERIOD, CHECK_PERIOD);
        }
        return true;
    }

    /**
     * Ends a link whose socket closed, or that got no keep-alive in time while listening. A link
     * that never got one failed to connect.
     */
    private void check() {
        boolean wasConnected;
        synchronized (this) {
            if (link == null) {
                return;
            }
            // If the last heartbeat was at 100 s and this link opened at 200 s, the timeout counts
            // from 200 s, giving the new link its full 3 s.
            long last = Math.max(ClientDataProcess.getDataProcess().getLastReceiveHeartTime(), linkStart);
            // The link stays while its socket is open and either listening is paused or a frame
            // came within 3 s; a closed socket ends it even while paused.
            if (!link.isClosed() && (!keepLiveListening || System.currentTimeMillis() - last < KEEP_LIVE_TIMEOUT)) {
                return;
            }
            wasConnected = keepLiveConnectState;
            // close sets link to null, so later ticks return early and the loss is reported once.
            close();
        }
        // Called outside the lock, so ScanQRAsyncTask can react, for example by reconnecting,
        // without this lock held.
        ScanQRAsyncTask.getAsyncTask().onLinkDown(wasConnected);
    }

    /**
     * Called for every keep-alive frame received.
     */
    public void keepLiveReceived(byte[] data) {
        boolean connected;
        synchronized (this) {
            // Frames shorter than 20 bytes are dropped, as is everything while listening is paused
            // or no link exists.
            if (!keepLiveListening || link == null || data.length < KEEP_LIVE_LENGTH) {
                return;
            }
            programmeRun = getProgrammeRun(data);
            brainVersion = getBrainVersion(data);
            stm32Version = getSTM32Version(data);
            motorProtectionState = getMotorProtectionState(data);
            GlobalConfig.PROGRAMME_RUN = programmeRun;
            // True only for the first frame after close or connect.
            connected = !keepLiveConnectState;
            keepLiveConnectState = true;
        }
        ScanQRAsyncTask.getAsyncTask().onKeepLive(data, connected);
        MessageUpdateTest listener = messageUpdate;
        if (listener != null) {
            // Locale.US keeps the digits ASCII, giving text like
            // {"programmeRun":1,"brainVersion":258,...}.
            listener.updateData(String.format(Locale.US,
                    "{\"programmeRun\":%d,\"brainVersion\":%d,\"stm32Version\":\"%s\",\"motorProtectionState\":%d}",
                    programmeRun, brainVersion, stm32Version, motorProtectionState));
        }
    }

    public boolean getKeepLiveConnectState() {
        return keepLiveConnectState;
    }

    public void setTCPConnectState(MessageUpdateTest messageUpdate) {
        this.messageUpdate = messageUpdate;
    }

    public int getProgrammeRun(byte[] data) {
        return data[11] & 0xFF;
    }

    public int getBrainVersion(byte[] data) {
        // Big-endian: bytes 0x01, 0x02 give 258.
        return (data[12] & 0xFF) << 8 | (data[13] & 0xFF);
    }

    public String getSTM32Version(byte[] data) {
        return String.format(Locale.US, "%02d.%02d.%02d.%02d", data[14] & 0xFF, data[15] & 0xFF, data[16] & 0xFF,
                data[17] & 0xFF);
    }

    public int getMotorProtectionState(byte[] data) {
        return data[18] & 0xFF;
    }

    public int getBrainVersion() {
        return brainVersion;
    }

    public String getSTM32Version() {
        return stm32Version;
    }

    public int getMotorProtectionState() {
        return motorProtectionState;
    }

    /**
     * 取消默认的长链接监听: replies on the keep-alive channel go to the file-transfer callback and
     * missing keep-alives do not end the link.
     */
    public void cancelKeepLiveListening() {
        keepLiveListening = false;
    }

    public void recoverKeepLiveListening() {
        // Only acts when paused, so repeated calls do not move the heartbeat time.
        if (!keepLiveListening) {
            // the robot may have sent no keep-alive during the transfer
            ClientDataProcess.getDataProcess().setLastReceiveHeartTime(System.currentTimeMillis());
            keepLiveListening = true;
        }
    }

    public boolean isKeepLiveListening() {
        return keepLiveListening;
    }

    /**
     * Closes the keep-alive connection without reporting it.
     */
    public synchronized void close() {
        // Reports nothing: with link null, the watchdog's check returns early.
        keepLiveConnectState = false;
        if (link != null) {
            link.close();
            link = null;
        }
    }

    public synchronized void closeAndReconnect() {
        // close runs before connect, so connect does not ignore the call for the same IP.
        String ip = link != null ? linkIp : GlobalConfig.ROBOT_IP;
        close();
        connect(ip);
    }

    public void sendFile2BrainD(int fileType, int bankType, String filePath, String fileName,
            SendFileAsyncTask.SendFileCallBack callBack) {
        SendFileAsyncTask.getAsyncTask().sendFile2C0(fileType, bankType, filePath, fileName, false, callBack);
    }

    public void checkFileExist(int fileType, int bankType, String filePath, String fileName,
            SendFileAsyncTask.SendFileCallBack callBack) {
        SendFileAsyncTask.getAsyncTask().checkBrainDFileExist(fileType, bankType, filePath, fileName, callBack);
    }

    public void checkBrainDFileExist(int fileType, int bankType, String filePath, String fileName,
            SendFileAsyncTask.SendFileCallBack callBack) {
        SendFileAsyncTask.getAsyncTask().checkBrainDFileExist(fileType, bankType, filePath, fileName, callBack);
    }

    /**
     * Uploads over the file channel under the local file's name.
     */
    public void sendFileMessage(int type, int fileForm, String filePath, SendFileAsyncTask.SendFileCallBack callBack) {
        // The robot-side name is the last path part: "/sdcard/a.bin" is sent as "a.bin".
        SendFileAsyncTask.getAsyncTask().sendFile(type, fileForm, filePath, new File(filePath).getName(), false,
                callBack);
    }
}
