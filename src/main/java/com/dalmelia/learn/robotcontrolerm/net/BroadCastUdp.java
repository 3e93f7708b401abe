/*
 * Thread that sends a fixed text datagram to the limited broadcast address on
 * NetMonitor.BROADCAST_PORT about once a second for as long as the static isBroadCast flag stays
 * on. When the flag is cleared, it closes its own socket. NetMonitor turns the flag on and
 * ReceiveUdp reads it.
 */
package com.dalmelia.learn.robotcontrolerm.net;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class BroadCastUdp extends Thread{
	private static String LOG_TAG = "WifiBroadcastActivity";
	private DatagramSocket udpSocket;
	private String dataString = "I AM KNOW ROBOT";
	public static boolean isBroadCast = false;

	public BroadCastUdp(){
		try {
			udpSocket = new DatagramSocket();
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		DatagramPacket dataPacket = null;
		Log.d("fasong", "run : 222" + System.currentTimeMillis());
		try {
			// The text is ASCII, so its char count matches its byte count.
			dataPacket = new DatagramPacket(dataString.getBytes(), dataString.length(), InetAddress.getByName("255.255.255.255"), NetMonitor.BROADCAST_PORT);
		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString());
		}

		// The flag is read once per pass, so clearing it stops sending within about one sleep.
		while(isBroadCast){
			try {
				udpSocket.send(dataPacket);
				System.out.println(dataString);
				Thread.sleep(1000L);
			} catch (Exception e) {
				Log.e(LOG_TAG, e.toString());
			}
		}
		if (udpSocket != null) {
			udpSocket.close();
		}
	}
}
