/*
 * A playback runs as a state machine: IDLE, CHECKING, UPLOADING, STARTING, PLAYING and back to
 * IDLE. play sends the existence check through the shared SendFileAsyncTask. fileCallBack either
 * uploads or moves straight to startPlay, and udpCallback turns the robot's replies into PLAYING
 * and then IDLE. Both callbacks and the timeout act only in the state they expect, so replies that
 * arrive after stop, or for an earlier play, fall through unused. Each callback copies the
 * listener once, so a listener swapped mid-call is never half used.
 */
package com.dalmelia.apdemo.api;

import android.os.Handler;
import android.os.Looper;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.enums.MediaTypeEnum;
import com.dalmelia.apdemo.interfaced.RobotPlayerListener;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;

import java.io.File;
import java.net.InetAddress;

/**
 * Plays a local audio file on the robot (M3-M6): asks whether the robot already holds it, uploads
 * it over the file channel if not, then starts it with the UDP play command and waits for the
 * robot's "finished" reply. Every play ends in onEnd, onError or (after stop) onStop.
 */
public class RobotMediaPlayer {

    private static final int FILE_TYPE = 0x04;// 文件类型，同技能文件
    private static final int FILE_FORM = 0x02;// UTF8
    private static final int PLAY_CMD1 = 0x02;
    private static final int PLAY_CMD2 = 0x01;// 播放
    private static final int STOP_CMD2 = 0x03;// 停止
    /**
     * Milliseconds between sending the play command and giving up; the timeout fires an error only
     * if the state is still STARTING.
     */
    private static final int START_TIMEOUT = 5000;// 等待 A2 01 回复的时间
    private static final int ERROR_ROBOT_FILE = 1002;
    private static final int ERROR_TIMEOUT = 8;

    /**
     * Every callback checks this state first, which is how late or stray replies are dropped.
     */
    private static final int IDLE = 0, CHECKING = 1, UPLOADING = 2, STARTING = 3, PLAYING = 4;

    private volatile int state = IDLE;
    private volatile RobotPlayerListener listener;
    private String localPath;
    private String robotPath;
    /**
     * Bound to the main looper, so startTimeout runs on the main thread whichever thread called
     * startPlay.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable startTimeout = new Runnable() {
        @Override
        public void run() {
            // If the A2 01 reply arrived, or stop ran, the state has moved on and the timeout does
            // nothing.
            if (state == STARTING) {
                error(ERROR_TIMEOUT, "机器人无响应");
            }
        }
    };

    private final SendFileAsyncTask.SendFileCallBack fileCallBack = new SendFileAsyncTask.SendFileCallBack() {
        @Override
        public void onSuccess(byte[] data) {
            // Read once so a setRobotPlayerListener call during this callback cannot change the
            // listener between the null check and the call.
            RobotPlayerListener l = listener;
            if (state == CHECKING) {
                if (Utils.isBrainDFileExist(data)) {
                    startPlay();
                } else {
                    state = UPLOADING;
                    if (l != null) {
                        l.onFileNotExist();
                        l.onTransforStart();
                    }
                    // Passes this same callback again, so upload replies come back into this
                    // onSuccess, now with the state UPLOADING.
                    SendFileAsyncTask.getAsyncTask().sendFile(FILE_TYPE, FILE_FORM, localPath, robotPath, false, this);
                }
            } else if (state == UPLOADING && data[5] == (byte) 0xA0 && data[6] == 0x03) {
                if (l != null) {
                    l.onTransforSuccess();
                }
                startPlay();
            }
        }

        @Override
        public void onFailure(int errorCode, String errorMessage) {
            // Failures in any other state are dropped; for example, a cancel caused by stop
            // arrives with the state IDLE and raises no onError.
            if (state == CHECKING || state == UPLOADING) {
                error(errorCode, errorMessage);
            }
        }

        @Override
        public void updateProgress(float progress) {
            RobotPlayerListener l = listener;
            if (state == UPLOADING && l != null) {
                // The progress is truncated, not rounded: 42.9 is reported as 42.
                l.onProgress((int) progress);
            }
        }
    };

    /** A2 01: play answer (payload 0 = playing, 1 = file missing); A2 04 / A6 05: play finished */
    private final UDPAsyncTask.UDPResultCallback udpCallback = new UDPAsyncTask.UDPResultCallback() {
        @Override
        public void onSuccess(InetAddress host, int port, byte[] data) {
            RobotPlayerListener l = listener;
            if (state == STARTING && data[5] == (byte) 0xA2 && data[6] == 0x01) {
                // Removed before the answer is judged, so neither outcome can later be overridden
                // by a timeout error.
                handler.removeCallbacks(startTimeout);
                byte[] payload = DataProcess.getData(data);
                // An empty payload is treated the same as a payload of 1: the robot lacks the
                // file.
                if (payload.length > 0 && payload[0] == 0) {
                    state = PLAYING;
                    if (l != null) {
                        l.onStart(0);
                    }
                } else {
                    if (l != null) {
                        l.onFileNotExist();
                    }
                    error(ERROR_ROBOT_FILE, "机器人文件不存在");
                }
            } else if (state == PLAYING && ((data[5] == (byte) 0xA2 && data[6] == 0x04)
                    || (data[5] == (byte) 0xA6 && data[6] == 0x05))) {
                // IDLE is set before onEnd, so a listener that calls play from onEnd goes through
                // stop with nothing running and gets no spurious onStop.
                state = IDLE;
                if (l != null) {
                    l.onEnd();
                }
            }
        }

        @Override
        public void onFailure(String info) {
        }
    };

    public void setRobotPlayerListener(RobotPlayerListener robotPlayerListener) {
        this.listener = robotPlayerListener;
    }

    /**
     * @param dir       robot folder the file is kept in, e.g. "upload"
     * @param localPath the local audio file
     */
    public void play(MediaTypeEnum type, String dir, String localPath) {
        // Ends any current play first, so the listener sees that play's onStop before any event of
        // the new one.
        stop();
        // Checked after stop, so a bad path still cancels the running play; the error leaves the
        // state IDLE.
        if (localPath == null || !new File(localPath).exists()) {
            error(1001, "本地文件不存在");
            return;
        }
        LogMgr.d("RobotMediaPlayer play " + type + " " + localPath);
        this.localPath = localPath;
        // The robot path uses a backslash separator: dir "upload" and local file "/sdcard/a.mp3"
        // give "upload\a.mp3".
        this.robotPath = dir + "\\" + new File(localPath).getName();
        state = CHECKING;
        UDPAsyncTask.getAsyncTask().addUDPResultCallback(udpCallback);
        // The reply lands in fileCallBack.onSuccess while the state is CHECKING.
        SendFileAsyncTask.getAsyncTask().checkFileExist(FILE_TYPE, FILE_FORM, localPath, robotPath, false, fileCallBack);
    }

    public void stop() {
        int last = state;
        // IDLE is set before the stop command goes out, so the robot's answers to it, such as A2
        // 04, find no matching state and are ignored.
        state = IDLE;
        handler.removeCallbacks(startTimeout);
        if (last == UPLOADING) {
            SendFileAsyncTask.getAsyncTask().cancelSendFile(null);
        } else if (last == STARTING || last == PLAYING) {
            // A play still in CHECKING needs no message; moving to IDLE is enough for its reply to
            // be dropped.
            sendCommand(STOP_CMD2, new byte[0]);
        }
        RobotPlayerListener l = listener;
        // onStop fires only when something was actually running, so calling stop when idle is
        // silent.
        if (last != IDLE && l != null) {
            l.onStop();
        }
    }

    /**
     * Play command payload: [0] 4 play control, [1] 2 audio, [2] repeat 0, [3..4] style 0,
     * [5..] the robot path "dir\file".
     */
    private void startPlay() {
        state = STARTING;
        // getBytes() uses the platform default charset, which is UTF-8 on Android, matching
        // FILE_FORM.
        byte[] name = robotPath.getBytes();
        // Bytes 2 to 4 stay zero from the new array. The 12-byte path "upload\a.mp3" makes a
        // 17-byte payload.
        byte[] payload = new byte[5 + name.length];
        payload[0] = 4;
        payload[1] = 2;
        System.arraycopy(name, 0, payload, 5, name.length);
        // Posted before sending, so even an immediate A2 01 reply finds the timeout there to
        // remove.
        handler.postDelayed(startTimeout, START_TIMEOUT);
        sendCommand(PLAY_CMD2, payload);
    }

    private void sendCommand(int cmd2, byte[] payload) {
        ScanQRAsyncTask scan = ScanQRAsyncTask.getAsyncTask();
        // The robot IP and type come from ScanQRAsyncTask, and port 9999 is used both for sending
        // and for replies.
        UDPAsyncTask.getAsyncTask().sendOnceReceiveMore(scan.getRobotIP(), 9999, 9999, payload, scan.getType(),
                PLAY_CMD1, cmd2);
    }

    private void error(int code, String message) {
        // IDLE is set first, so a listener that starts a new play from onError begins from a clean
        // state.
        state = IDLE;
        RobotPlayerListener l = listener;
        if (l != null) {
            l.onError(code, message);
        }
    }
}
