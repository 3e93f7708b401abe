/*
 * Sends robot commands over UDP and passes replies on to registered listeners. The higher-level
 * overloads wrap a payload with ProtocolUtils.buildProtocol, using a main-type byte and two
 * command bytes, then call the raw-byte variants. Those variants pass the bytes to the shared
 * SendBroadcastThread as a one-shot exchange, a send with several replies, or repeated sends. Each
 * raw variant sends only when the TCP keep-alive link is up, except on send port 7777. Incoming
 * results come back through notifyOnSuccess and notifyOnFailure, which drop repeated packets and
 * route port 40004 to the camera listener and all other ports to the callback list.
 */
package com.dalmelia.apdemo.async;

import com.dalmelia.apdemo.control.SendBroadcastThread;
import com.dalmelia.learn.robotcontrolerm.utils.ProtocolUtils;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * 通过UDP与机器人收发数据的操作类
 */
public class UDPAsyncTask {


    /**
     * Default timeout passed to SendBroadcastThread by overloads that take no timeout argument.
     */
    public static final int TIMEOUT = 2000;// 接收超时的时间

    /**
     * Created on the first getAsyncTask call and reused afterwards.
     */
    private static UDPAsyncTask asyncTask;// 单例模式

    /**
     * General listeners, changed only in synchronized methods that reject null and duplicate
     * entries.
     */
    private List<UDPResultCallback> callbacks = new ArrayList<>();
    /**
     * Holds only one listener. It receives successes from port 40004 and every failure.
     */
    private UDPResultCallback mCameraListener;
    /**
     * Index byte of the last packet accepted by isSameUdpPackage. It is shared by all instances
     * and starts at -1 before any packet is seen.
     */
    public static int PACKAGE_INDEX = -1;
    public static int MAX_TIME = 15;

    public static boolean receivedResponse = false;

    /**
     * Lazily builds the single instance, so every caller shares one callback list and one camera
     * listener.
     */
    public static UDPAsyncTask getAsyncTask() {
        if (asyncTask == null) {
            asyncTask = new UDPAsyncTask();
        }
        return asyncTask;
    }

    private UDPAsyncTask() {
    }

    /**
     * 发送广播并接收一次回复
     *
     * @param sendPort
     * @param receivePort
     * @param message
     */
    public void sendOnceBroadcast(final int sendPort, final int receivePort, final byte[] message) {
        // Uses the broadcast address from GlobalConfig and, further down the chain, the default
        // TIMEOUT.
        sendOnceBroadcast(GlobalConfig.BROADCAST_IP, sendPort, receivePort, message);
    }

    /**
     * 发送广播并接收一次回复
     *
     * @param message
     */
    public void sendOnceBroadcast(final byte[] message, final int brainType, final int cmd1,final int cmd2) {
        // Fixed ports 7777 for sending and 9999 for receiving. Port 7777 is exempt from the
        // connection check, so this path sends even with no TCP link.
        sendOnceBroadcast(7777, 9999, message,brainType,cmd1,cmd2);
    }

    /**
     * 发送广播并接收一次回复
     *
     * @param message
     */
    public void sendOnceBroadcast(final int sendPort, final int receivePort, final byte[] message, final int brainType, final int cmd1, final int cmd2) {
        sendOnceBroadcast(GlobalConfig.BROADCAST_IP,sendPort, receivePort, message,brainType,cmd1,cmd2);
    }

    /**
     * 发送广播,并接收一次回复
     *
     * @param host
     * @param sendPort
     * @param receivePort
     */
    public void sendOnceBroadcast(String host, int sendPort, int receivePort, byte[] message, int brainType, int cmd1, int cmd2) {
        // The RobotEnum mapped from brainType supplies the main-type byte, not brainType itself.
        // If there is no mapping, nothing is sent and only an error is logged.
        RobotEnum sendRobotEnum = RobotClass.getSendRobotType(brainType);
        LogMgr.d(">>>> sendOnceBroadcast braintype =" + brainType);
        if(sendRobotEnum != null){
            int mainType = sendRobotEnum.getValue();
            LogMgr.d(">>>> sendOnceBroadcast mainType =" + mainType);
            // The int arguments are narrowed by a byte cast, so only the low 8 bits survive; for
            // example 0x1A3 becomes 0xA3.
            final byte[] bytesToSend = ProtocolUtils.buildProtocol((byte) mainType, (byte) cmd1, (byte) cmd2, message);
            LogMgr.d(">>>> sendOnceBroadcast bytesToSend =" + Utils.bytesToString(bytesToSend));
            sendOnceBroadcast(host, sendPort, receivePort, bytesToSend);
        }else {
            LogMgr.e(">>>> sendOnceBroadcast brian type is null");
        }
    }

    /**
     * 发送广播,并接收一次回复
     *
     * @param host
     * @param sendPort
     * @param receivePort
     */
    public void sendOnceBroadcast(String host, int sendPort, int receivePort, byte[] message) {
        sendOnceBroadcast(host,sendPort, receivePort, message,TIMEOUT);
    }
    /**
     * 发送广播,并接收一次回复
     *
     * @param host
     * @param sendPort
     * @param receivePort
     */
    public void sendOnceBroadcast(String host, int sendPort, int receivePort, byte[] message,int timeout) {
        // Blocks sending unless the keep-alive TCP connection is up, with port 7777 as the only
        // exemption. A blocked call just logs and returns, with no failure callback.
        if (!TCPAsyncTask.getAsyncTask().getKeepLiveConnectState() && 7777 != sendPort) {
            LogMgr.e("没有和机器人建立连接，不能发送命令");
            return;
        } else {
            SendBroadcastThread.getBroadcastThread().sendOnce(host, sendPort, receivePort, message, timeout);
        }
    }

    /**
     * 发送UDP监听回复
     *
     * @param sendPort
     * @param receivePort
     * @param message
     */
    public void sendOnceReceiveMore(int sendPort, int receivePort, byte[] message, int brainType, int cmd1, int cmd2) {
        sendOnceReceiveMore(GlobalConfig.BROADCAST_IP, sendPort, receivePort, message, brainType, cmd1, cmd2);
    }

    public void sendOnceReceiveMore(String host, int sendPort, int receivePort, byte[] message, int brainType, int cmd1, int cmd2, int timeout) {
        // Unlike sendOnceBroadcast, brainType goes straight in as the main-type byte, without
        // mapping through RobotClass.
        byte[] buildProtocol = ProtocolUtils.buildProtocol((byte) brainType, (byte) cmd1, (byte) cmd2, message);
        sendOnceReceiveMore(host, sendPort, receivePort, buildProtocol, timeout);
    }

    public void sendOnceReceiveMore(String host, int sendPort, int receivePort, byte[] message, int brainType, int cmd1, int cmd2) {
        byte[] buildProtocol = ProtocolUtils.buildProtocol((byte) brainType, (byte) cmd1, (byte) cmd2, message);
        sendOnceReceiveMore(host, sendPort, receivePort, buildProtocol);
    }


    public void sendOnceReceiveMore(String host, int sendPort, int receivePort, byte[] message) {
        sendOnceReceiveMore(host, sendPort, receivePort, message, TIMEOUT);
    }

    public void sendOnceReceiveMore(String host, int sendPort, int receivePort, byte[] message, int timeout) {
        // Same connection gate as the one-shot variant. A blocked call reports nothing to the
        // callbacks.
        if (!TCPAsyncTask.getAsyncTask().getKeepLiveConnectState() && 7777 != sendPort) {
            LogMgr.e("没有和机器人建立连接，不能发送命令");
            return;
        } else {
            // Uses receiveMore on the shared thread rather than sendOnce.
            SendBroadcastThread.getBroadcastThread().receiveMore(host, sendPort, receivePort, message, timeout);
        }
    }

    /**
     * 发送
     *
     * @param sendPort
     * @param receivePort
     * @param message
     */
    public void sendMore(byte[] message,int sendPort, int receivePort, int brainType, int cmd1, int cmd2) {
        sendMore(GlobalConfig.BROADCAST_IP, sendPort, receivePort, message, brainType, cmd1, cmd2);
    }
    public void sendMore(String host, int sendPort, int receivePort, byte[] message, int brainType, int cmd1, int cmd2) {
        // brainType is used directly as the main-type byte here too, with the same narrowing to 8
        // bits.
        byte[] buildProtocol = ProtocolUtils.buildProtocol((byte) brainType, (byte) cmd1, (byte) cmd2, message);
        sendMore(host, sendPort, receivePort, buildProtocol);
    }

    public void sendMore(String host, int sendPort, int receivePort, byte[] message) {
        sendMore(host, sendPort, receivePort, message, TIMEOUT);
    }

    public void sendMore(String host, int sendPort, int receivePort, byte[] message, int timeout) {
        // Same connection gate. Only port 7777 may send before the TCP link is up.
        if (!TCPAsyncTask.getAsyncTask().getKeepLiveConnectState() && 7777 != sendPort) {
            LogMgr.e("没有和机器人建立连接，不能发送命令");
            return;
        } else {
            SendBroadcastThread.getBroadcastThread().sendMore(host, sendPort, receivePort, message, timeout);
        }
    }

    /**
     * 关闭所有socket
     */
    public void closeAllSocket() {
        // Delegates to the shared SendBroadcastThread, which owns the sockets.
        SendBroadcastThread.getBroadcastThread().closeAllSocket();
    }

    /**
     * 关闭指定 接收端口的socket
     *
     * @param receivePort
     */
    public void closeSocket(int receivePort) {
        SendBroadcastThread.getBroadcastThread().closeSocket(receivePort);
    }

    /**
     * 扫描二维码回调
     *
     * @param callback
     */
    @Deprecated
    public synchronized void addScanQRCallBack(UDPResultCallback callback) {
        // Adds to the same list as addUDPResultCallback, so a callback registered through either
        // method receives the same notifications.
        if (callback != null && callbacks != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void addCameraResultCallback(UDPResultCallback listener) {
        // Replaces any earlier camera listener rather than adding one. Passing null removes it.
        this.mCameraListener = listener;
    }

    public synchronized void addUDPResultCallback(UDPResultCallback callback) {
        LogMgr.d(">>>> addUDPResultCallback called");
        if (callback != null && callbacks != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /**
     * 扫描二维码参数回调
     *
     * @param callback
     */
    @Deprecated
    public synchronized void removeScanQRCallBack(UDPResultCallback callback) {
        if (callback != null && callbacks != null) {
            // Removing a callback that is absent leaves the list unchanged.
            if (callbacks.size() > 0) {
                callbacks.remove(callback);
            }
        }
    }


    public synchronized void removeUDPResultCallback(UDPResultCallback callback) {
        if (callback != null && callbacks != null) {
            if (callbacks.size() > 0) {
                callbacks.remove(callback);
            }
        }
    }

    /**
     * Empties only the general callbacks; the camera listener stays registered.
     */
    public synchronized void clear() {
        if (callbacks != null) {
            callbacks.clear();
        }
    }


    /**
     * 判断是否是同一条UDP信息
     *  @param data
     * @return
     */
    private boolean isSameUdpPackage(byte[] data) {
        boolean isSame = false;
        // Null packets and packets shorter than 11 bytes are never treated as repeats and leave
        // PACKAGE_INDEX unchanged.
        if (data != null && data.length >= 11) {
            int dataIndex = Utils.byte2Int(data[10]);
            LogMgr.d(">>>> isSameUdpPackage data= " + Utils.bytesToString(data) + "  dataIndex = " + dataIndex + "  PACKAGE_INDEX = " + PACKAGE_INDEX);
            // Index 0 always counts as new. Trace for indexes 3, 3, 0, 0, 4: the second 3 matches
            // PACKAGE_INDEX and is dropped, while both 0s and the 4 are passed on.
            if (dataIndex == 0 || dataIndex != PACKAGE_INDEX) {
                PACKAGE_INDEX = dataIndex;
            } else {
                isSame = true;
            }
        }
        return isSame;
    }

    /**
     * @param data
     */
    public synchronized void notifyOnSuccess(InetAddress host, int port, byte[] data) {
        // With no general callbacks and no camera listener registered, nothing is dispatched. The
        // repeat check below is also skipped, so PACKAGE_INDEX is not updated.
        if ((callbacks == null || callbacks.size() == 0) && mCameraListener == null) {
            return;
        }
        // Runs before the port routing, so camera and general packets share a single index
        // sequence.
        if(isSameUdpPackage(data)){
            return;
        }
        // Port 40004 goes only to the camera listener. If that listener is null, the packet is
        // dropped even when general callbacks exist.
        if (port == 40004) {
            if (mCameraListener != null) {
                mCameraListener.onSuccess(host, port, data);
            }
        } else {
            // Runs while holding this object's lock, over a copy, so a callback may add or remove
            // callbacks from inside onSuccess.
            for (UDPResultCallback callback : new ArrayList<>(callbacks)) {
                callback.onSuccess(host, port, data);
            }
        }
    }


    public synchronized void notifyOnFailure(String info) {
        // Failures go to every general callback and then to the camera listener.
        if ((callbacks == null || callbacks.size() == 0) && mCameraListener == null) {
            return;
        }
        // Iterates over a copy, so a callback may unregister itself during onFailure without
        // disturbing the loop.
        for (UDPResultCallback callback : new ArrayList<>(callbacks)) {
            callback.onFailure(info);
        }
        if (mCameraListener != null) {
            mCameraListener.onFailure(info);
        }
    }

    /**
     * 结果回调接口
     */
    public interface UDPResultCallback {
        /**
         * When called from notifyOnSuccess, this runs while the UDPAsyncTask lock is held, so slow
         * work here delays registrations and other notifications.
         */
        void onSuccess(InetAddress host, int port, byte[] data);

        /**
         * Receives the text passed to notifyOnFailure. Blocked sends from the connection gate
         * never reach it.
         */
        void onFailure(String info);
    }






}
