/*
 * Thread that readies the command link to the robot. The constructor opens a UDP socket on any
 * free local port with a 30 ms receive timeout and stores it statically, where SendUdp.send checks
 * it. run resolves the robot IP from ScanQRAsyncTask into serverAddress. On success, it turns on
 * BroadCastUdp.isBroadCast and isConnect. Each new instance replaces the static socket.
 */
package com.dalmelia.learn.robotcontrolerm.net;

import android.os.Handler;
import android.util.Log;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class NetMonitor extends Thread {
	public static final int SERVER_PORT = 9999;
	public static final int BROADCAST_PORT = 7777;
	public static DatagramSocket udpSocket;
	public static InetAddress serverAddress;
	public static boolean isConnect = false;
	public Handler handler;
	public NetMonitor(Handler handler){
		this.handler = handler;
		try {
			udpSocket = new DatagramSocket();
			// With this timeout, a receive on this socket throws SocketTimeoutException after 30
			// ms instead of blocking.
			udpSocket.setSoTimeout(30);
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		if (udpSocket != null) {
			Log.i("NetMonitor", "udpSocket init success!");
			try {
				serverAddress = InetAddress.getByName(ScanQRAsyncTask.getAsyncTask().getRobotIP());
			} catch (UnknownHostException e1) {
				// No robot address: the link is not marked connected
				e1.printStackTrace();
				return;
			}
			// BroadCastUdp's loop exits at once if this flag is still off when its thread starts,
			// so it must be started after this line.
			BroadCastUdp.isBroadCast = true;
			isConnect = true;
		}else{
			Log.i("NetMonitor", "udpSocket is null!");
		}
	}
}
