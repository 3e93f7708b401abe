/*
 * Discovery and connection form one loop. startScan broadcasts a request on a timer, and the first
 * matching UDP answer stops the timer and calls connect. connect stores the IP in GlobalConfig and
 * in preferences, then opens the TCP link. TCPAsyncTask reports back through onKeepLive and
 * onLinkDown, and onLinkDown decides between reporting a loss, auto-reconnecting, reporting a
 * failed scan connect, or asking the user with a dialog. stopScanTimer's one-time true result
 * makes the answer and the timeout race for a single winner.
 */
package com.dalmelia.apdemo.async;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dalmelia.apdemo.api.RobotLivePlayer;
import com.dalmelia.apdemo.api.RobotMediaPlayer;
import com.dalmelia.apdemo.control.FileThread;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.interfaced.ConnectStateChangeCallback;
import com.dalmelia.apdemo.interfaced.DialogEventCallback;
import com.dalmelia.apdemo.receiver.ScreenBroadcastReceiver;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.sri.domain.GetJsonFileInterface;
import com.dalmelia.apdemo.sri.util.DownLoadPath;
import com.dalmelia.apdemo.sri.util.ServiceUtils;
import com.dalmelia.apdemo.util.ActivityUtils;
import com.dalmelia.apdemo.util.DialogFragmentConstants;
import com.dalmelia.apdemo.util.DialogFragmentUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.SharedPreferencesUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Finds the robot (UDP discovery), connects to it (TCP keep-alive), reconnects to the remembered
 * one, and reports through the ConnectStateChangeCallback.
 */
public class ScanQRAsyncTask {

    /** cmd1/cmd2 of the discovery request and of the robot's answer */
    private static final byte SCAN_CMD1 = 0x10;
    private static final byte SCAN_CMD2 = 0x01;
    /**
     * Milliseconds between discovery broadcasts.
     */
    private static final int SCAN_PERIOD = 1000;
    /**
     * Preference key of the last robot IP, written by connect and read by offLineConnect and
     * hasConnectRecord.
     */
    private static final String KEY_IP = "ipName";

    private static ScanQRAsyncTask asyncTask;
    /**
     * One listener for the whole process; each use copies it to a local before the null check.
     */
    private static volatile ConnectStateChangeCallback scanQRCallBack;

    /**
     * Replaced on each init call; dialogs are shown only when it is an Activity.
     */
    public Context mContext;
    private DialogEventCallback dialogEventCallback;
    private ScreenBroadcastReceiver screenReceiver;
    private RobotMediaPlayer robotMediaPlayer;
    private AlertDialog reconnectDialog;
    private Timer scanTimer;
    private volatile boolean scanning;
    /**
     * Tells onLinkDown whether a failed attempt came from a scan (reported as onFailure) or from a
     * reconnect (handled by the dialog).
     */
    private volatile boolean connectFromScan;
    private volatile boolean autoReconnect;
    private volatile int type;
    private volatile int connectedRobotType;
    private int opsFlag;

    private final UDPAsyncTask.UDPResultCallback scanCallback = new UDPAsyncTask.UDPResultCallback() {
        @Override
        public void onSuccess(InetAddress host, int port, byte[] data) {
            // stopScanTimer is called only after the command bytes match, so unrelated packets
            // never end the scan; a second robot's answer finds scanning already false and is
            // dropped.
            if (data[5] != SCAN_CMD1 || data[6] != SCAN_CMD2 || !stopScanTimer()) {
                return;
            }
            UDPAsyncTask.receivedResponse = true;
            // answer payload: the serial number
            if (data.length > 12) {
                // The serial number runs from byte 11 up to, but not including, the last byte: a
                // 20-byte answer gives bytes 11 to 18, 8 characters.
                GlobalConfig.ROBOT_SN = new String(data, 11, data.length - 12);
            }
            LogMgr.d("robot found at " + host.getHostAddress() + " type " + (data[4] & 0xFF));
            connect(host.getHostAddress(), true);
        }

        @Override
        public void onFailure(String info) {
        }
    };

    /**
     * Lazy singleton; synchronized so two first calls cannot build two instances.
     */
    public static synchronized ScanQRAsyncTask getAsyncTask() {
        if (asyncTask == null) {
            asyncTask = new ScanQRAsyncTask();
        }
        return asyncTask;
    }

    public static void setScanQRCallBack(ConnectStateChangeCallback callback) {
        scanQRCallBack = callback;
    }

    /**
     * Keeps the latest context; registers the screen and locale receiver once.
     */
    public synchronized void init(Context context) {
        mContext = context;
        // Guards against registering twice on repeated init; the application context is used so
        // the registration does not depend on the passed activity.
        if (screenReceiver == null) {
            screenReceiver = new ScreenBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_LOCALE_CHANGED);
            context.getApplicationContext().registerReceiver(screenReceiver, filter);
        }
    }

    public void setDialogEventCallback(DialogEventCallback callback) {
        this.dialogEventCallback = callback;
    }

    public void setAppType(int appType) {
        GlobalConfig.APP_TYPE = appType;
    }

    public void switchAppType(int appType) {
        GlobalConfig.APP_TYPE = appType;
    }

    public void setAppVersion(String appVersion) {
        GlobalConfig.APP_VERSION = appVersion;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getConnectedRobotType() {
        return connectedRobotType;
    }

    public String getRobotIP() {
        // Returns an empty string instead of null, so callers can build addresses without a null
        // check.
        return GlobalConfig.ROBOT_IP == null ? "" : GlobalConfig.ROBOT_IP;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public void setOpsFlag(int opsFlag) {
        this.opsFlag = opsFlag;
    }

    /**
     * Broadcasts the discovery request (payload: app type, then the app version) once a second
     * until a robot answers, at most UDPAsyncTask.MAX_TIME times. A link that was up is reported
     * ended first, without a reconnect.
     */
    public void startScan(int appType, String version) {
        // Read before closeScan, because closing the TCP link clears keepLiveConnectState.
        boolean wasConnected = TCPAsyncTask.getAsyncTask().getKeepLiveConnectState();
        closeScan();
        ConnectStateChangeCallback linkCallback = scanQRCallBack;
        if (wasConnected && linkCallback != null) {
            // Reported here directly: close leaves the watchdog no link to check, so onLinkDown
            // never runs and no reconnect or dialog follows.
            linkCallback.onDiscontinue(connectedRobotType);
        }
        byte[] versionBytes = version == null ? new byte[0] : version.getBytes();
        // The request is the app type's low byte followed by the version bytes: appType 3 and
        // version "1.2" give the 4 bytes 3, '1', '.', '2'.
        final byte[] request = new byte[1 + versionBytes.length];
        request[0] = (byte) appType;
        System.arraycopy(versionBytes, 0, request, 1, versionBytes.length);
        // Cleared here and set again by scanCallback on the first matching answer.
        UDPAsyncTask.receivedResponse = false;
        UDPAsyncTask.getAsyncTask().addUDPResultCallback(scanCallback);
        final Timer timer = new Timer("Scan");
        // Timer and flag are set under the same lock that stopScanTimer uses, so it never sees one
        // without the other.
        synchronized (this) {
            scanTimer = timer;
            scanning = true;
        }
        timer.schedule(new TimerTask() {
            int times;

            @Override
            public void run() {
                // Sends MAX_TIME broadcasts on ticks 0 to MAX_TIME-1, using the field type at send
                // time rather than appType. With MAX_TIME 10, failure is reported about 10 s after
                // the start.
                if (times++ < UDPAsyncTask.MAX_TIME) {
                    UDPAsyncTask.getAsyncTask().sendOnceBroadcast(request, type, SCAN_CMD1, SCAN_CMD2);
                } else if (stopScanTimer()) {
                    ConnectStateChangeCallback callback = scanQRCallBack;
                    if (callback != null) {
                        callback.onFailure(type, "未发现机器人");
                    }
                }
            }
        }, 0, SCAN_PERIOD);
    }

    /**
     * Ends the scan; true if one was running.
     */
    private synchronized boolean stopScanTimer() {
        // Returns true once per scan, and false for every later caller.
        boolean wasScanning = scanning;
        scanning = false;
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
        return wasScanning;
    }

    /**
     * Connects to the remembered robot (GlobalConfig.ROBOT_IP, else the saved "ipName") without a
     * scan. Does nothing while scanning, without a record, or when already linked to it.
     */
    public void offLineConnect(Context context) {
        String ip = GlobalConfig.ROBOT_IP;
        // The runtime IP wins; the saved preference is the fallback after a restart.
        if (TextUtils.isEmpty(ip)) {
            ip = SharedPreferencesUtils.getString(context, KEY_IP, "");
        }
        // A reconnect is skipped while scanning so it cannot compete with the scan's own connect.
        if (scanning || TextUtils.isEmpty(ip)) {
            return;
        }
        connect(ip, false);
    }

    private void connect(String ip, boolean fromScan) {
        // ROBOT_IP is set even if the TCP connect below returns false.
        GlobalConfig.ROBOT_IP = ip;
        Context context = mContext;
        if (context != null) {
            // Saved before connecting, so the record exists even if this attempt fails.
            SharedPreferencesUtils.putString(context, KEY_IP, ip);
            context.startService(new Intent(context, DalmeliaService.class));
        }
        // False when a link to the same IP is already open or opening; then connectFromScan keeps
        // its value and no onStartConnect is sent.
        if (TCPAsyncTask.getAsyncTask().connect(ip)) {
            connectFromScan = fromScan;
            ConnectStateChangeCallback callback = scanQRCallBack;
            if (callback != null) {
                callback.onStartConnect();
            }
        }
    }

    /**
     * Every keep-alive; the first one of a link completes the connection.
     */
    void onKeepLive(byte[] data, boolean connected) {
        // Byte 4 of every keep-alive carries the robot type.
        connectedRobotType = data[4] & 0xFF;
        final ConnectStateChangeCallback callback = scanQRCallBack;
        if (connected) {
            // From now on requests use the robot's own type, and a later loss takes the
            // wasConnected branch.
            type = connectedRobotType;
            connectFromScan = false;
            if (callback != null) {
                // onSuccess builds Handlers and views: it runs on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(connectedRobotType, GlobalConfig.ROBOT_IP);
                    }
                });
            }
        }
        // Called on the caller's thread, not posted, so on the first frame a listener can get
        // onKeepLive before the posted onSuccess.
        if (callback != null) {
            callback.onKeepLive(data);
        }
    }

    /**
     * The link ended: a lost connection, or a connect attempt that failed.
     */
    void onLinkDown(boolean wasConnected) {
        ConnectStateChangeCallback callback = scanQRCallBack;
        // The choice here: a lost link means onDiscontinue and possibly an auto-reconnect. A
        // failed scan connect means onFailure. Any other failed attempt, such as a reconnect,
        // brings up the dialog.
        if (wasConnected) {
            if (callback != null) {
                callback.onDiscontinue(connectedRobotType);
            }
            if (autoReconnect && mContext != null) {
                // offLineConnect connects with fromScan false, so if this reconnect fails the next
                // onLinkDown shows the dialog.
                offLineConnect(mContext);
            }
        } else if (connectFromScan) {
            connectFromScan = false;
            if (callback != null) {
                callback.onFailure(type, "连接机器人失败");
            }
        } else {
            showReconnectDialog();
        }
    }

    /**
     * Asks whether to try the remembered robot again; declining calls onCancelReconnect.
     */
    private void showReconnectDialog() {
        // Without an Activity context no dialog can be shown, and the failure passes silently.
        if (!(mContext instanceof Activity) || ((Activity) mContext).isFinishing()) {
            return;
        }
        final Activity activity = (Activity) mContext;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rechecked on the UI thread, so at most one reconnect dialog is visible at a
                // time.
                if (activity.isFinishing() || (reconnectDialog != null && reconnectDialog.isShowing())) {
                    return;
                }
                reconnectDialog = new AlertDialog.Builder(activity)
                        .setMessage("无法连接到机器人，是否重新连接？")
                        .setCancelable(false)
                        .setPositiveButton("重新连接", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retries with fromScan false again; another failure brings the
                                // dialog back.
                                offLineConnect(activity);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialogEventCallback != null) {
                                    dialogEventCallback.onCancelReconnect();
                                }
                            }
                        })
                        .show();
            }
        });
    }

    public boolean hasConnectRecord() {
        // True only after init gave a context and a non-empty IP was saved.
        return mContext != null && !TextUtils.isEmpty(SharedPreferencesUtils.getString(mContext, KEY_IP, ""));
    }

    /**
     * 断开所有连接: scan, keep-alive, file channel and UDP sockets. Safe to call from the callbacks.
     */
    public void closeScan() {
        // The scan timer is stopped first, so no broadcast goes out on sockets that are about to
        // close; none of these steps calls onLinkDown.
        stopScanTimer();
        TCPAsyncTask.getAsyncTask().close();
        FileThread.closeQuietly();
        UDPAsyncTask.getAsyncTask().closeAllSocket();
    }

    public void closeService() {
        closeScan();
        if (mContext != null) {
            mContext.stopService(new Intent(mContext, DalmeliaService.class));
        }
    }

    /**
     * Local path of the firmware file for a robot type and version.
     */
    public String getFUpdatePath(int type, String version) {
        // For example, version "2.1" gives DOWN_LOAD_PATH + the type's name + "_2.1.bin".
        return DownLoadPath.DOWN_LOAD_PATH + RobotEnum.getRobotType(type).getName() + "_" + version + ".bin";
    }

    /**
     * Opens the robot Wi-Fi settings page.
     */
    public void openWifiSettings(Context context) {
        Bundle args = new Bundle();
        // The same extra key that BaseActivity.getAction reads.
        args.putInt("dialog_fragment_action", DialogFragmentConstants.FRAGMENT_WIFI_SETING);
        DialogFragmentUtils.startActivityToSyncFile(args, context);
    }

    public RobotLivePlayer getRobotLivePlayer() {
        return RobotLivePlayer.getPlayer();
    }

    public synchronized RobotMediaPlayer getRobotMediaPlayer() {
        if (robotMediaPlayer == null) {
            robotMediaPlayer = new RobotMediaPlayer();
        }
        return robotMediaPlayer;
    }

    public void getRobotJsonPath(GetJsonFileInterface getJsonFileInterface) {
        ServiceUtils.getServiceUpdateInfo(mContext, getJsonFileInterface);
    }

    /**
     * Copies the bundled asset localFileName into the folder localPath.
     */
    public void releaseFile2SdCard(String localPath, String localFileName) {
        File file = new File(localPath, localFileName);
        // Creates localPath if missing; the asset is opened under the same name as the target
        // file.
        file.getParentFile().mkdirs();
        try (InputStream in = mContext.getAssets().open(localFileName);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int length;
            // Copies in 4 KB blocks until read returns -1; try-with-resources closes both streams
            // either way.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } catch (IOException e) {
            LogMgr.e("releaseFile2SdCard " + localFileName + " failed: " + e);
        }
    }

    /**
     * Version part of the synced media name "model_lang_version", "0" when there is none.
     */
    public String getBrainDMediaVersion(Context context) {
        String name = SharedPreferencesUtils.getString(context, "jsonFileName", "0");
        // "m_en_12" gives "12". The default "0" has no underscore, so the whole string "0" is
        // kept. "m_en_" gives "" and "m_en_v2" gives "v2", and both fall back to "0".
        String version = name.substring(name.lastIndexOf('_') + 1);
        return version.length() > 0 && TextUtils.isDigitsOnly(version) ? version : "0";
    }

    /**
     * Firmware version of the connected robot, from the keep-alive.
     */
    public String getConnectedBrainDVersion() {
        // Empty until the first keep-alive of a link has arrived.
        return TCPAsyncTask.getAsyncTask().getSTM32Version();
    }

    public void closeUpgradeDialog(String action) {
        if (mContext != null) {
            ActivityUtils.sendBroadCast(mContext, action, null);
        }
    }

    public void showUpgradeDialog() {
        // VersionUpdator keeps its previous context when mContext is null.
        VersionUpdator.getInstance(mContext).showStm32UpdateDialog();
    }
}
