/*
 * Sends a command byte array to the robot, either on a thread of its own through run or on the
 * caller's thread through send. Both use UDPAsyncTask.sendMore with the robot IP from
 * ScanQRAsyncTask and SERVER_PORT for both port arguments. In each method, both branches of the
 * null check make the same sendMore call. Only the else branch wraps that call in a try that
 * prints exceptions.
 */
package com.dalmelia.learn.robotcontrolerm.net;

import android.util.Log;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class SendUdp extends Thread{
	private DatagramSocket socket;
	private byte[] data;

	public SendUdp(DatagramSocket socket,byte[] data){
		this.socket = socket;
		this.data = data;
	}

	@Override
	public void run() {
		new DatagramPacket(data, data.length,NetMonitor.serverAddress, NetMonitor.SERVER_PORT);
		// In this branch sendMore is outside any try, so an unchecked exception from it ends the
		// thread.
		if (NetMonitor.serverAddress == null || socket == null)
		{
			Log.i("SendUdp", "serverAddress is null, repeat broadcast!");
			UDPAsyncTask.getAsyncTask()
					.sendMore(ScanQRAsyncTask.getAsyncTask().getRobotIP(), NetMonitor.SERVER_PORT, NetMonitor.SERVER_PORT, data);
		}
		else{
			try {
				UDPAsyncTask.getAsyncTask()
						.sendMore(ScanQRAsyncTask.getAsyncTask().getRobotIP(), NetMonitor.SERVER_PORT, NetMonitor.SERVER_PORT, data);
				Log.d("fasong", "run" + System.currentTimeMillis());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Can be called without a SendUdp instance. The null check reads the static NetMonitor fields,
	 * so it depends on a NetMonitor having been built and run.
	 */
	public static void send(byte[] data) {
		Log.d("fasong", "send : " + System.currentTimeMillis());
		new DatagramPacket(data, data.length,NetMonitor.serverAddress, NetMonitor.SERVER_PORT);
		// When the address or shared socket is missing, the send is still tried, but outside any
		// try, so an unchecked exception reaches the caller.
		if (NetMonitor.serverAddress == null ||NetMonitor.udpSocket == null)
		{
			Log.i("SendUdp", "serverAddress is null, repeat broadcast!");
			UDPAsyncTask.getAsyncTask()
					.sendMore(ScanQRAsyncTask.getAsyncTask().getRobotIP(), NetMonitor.SERVER_PORT, NetMonitor.SERVER_PORT, data);
		}
		else{
			try {
				UDPAsyncTask.getAsyncTask()
						.sendMore(ScanQRAsyncTask.getAsyncTask().getRobotIP(), NetMonitor.SERVER_PORT, NetMonitor.SERVER_PORT, data);
				System.out.println("SendUdp : send :" + data.length);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
