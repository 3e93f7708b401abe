/*
 * Receives camera images as runs of UDP datagrams on port 40004 and posts each complete image to
 * the Handler. run binds the port, then fills HelperData.serverIP from ScanQRAsyncTask when it is
 * shorter than 10 characters or a refresh is flagged. It then calls receiveCamera while
 * HelperData.showCamera and isRunning hold. Images are framed by 5-byte marker packets starting
 * 1,2,3: one marker starts buffering into outputStream and the next closes the image. getServerIP
 * is a separate discovery path that probes every host of the subnet prefix.
 */
package com.dalmelia.learn.robotcontrolerm.net;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class GetCameraRunnable implements Runnable{

	private DatagramSocket socket;
	private final int MAXlen = 1024;
	/**
	 * cameraPacket wraps this buffer, so each receive overwrites it, and a datagram over 1024
	 * bytes is cut to 1024.
	 */
	private byte[] backbuf = new byte[MAXlen];
	public static final int serverPort = 40004;
	private Handler handler;
	public DatagramPacket cameraPacket;

	public GetCameraRunnable(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Static, so it is shared by every instance; it is true between an opening and a closing
	 * marker, and only then are data packets kept.
	 */
	public static boolean isRead = false;
	public static boolean isRunning = false;
	public static boolean receiveCameraing = false;
	public Message msg = new Message();
	public ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	private static final int COMPLETED = 8899;

	private void getServerIP() throws Exception {
		String message = "hello";
		byte data[] = message.getBytes();
		String Segment = HelperData.serverSegment;
		socket = new DatagramSocket(serverPort);
		// Sends "hello" to hosts .0 through .255, 2 ms apart, then blocks until the first reply;
		// that reply's sender becomes serverIP.
		for ( int i = 0; i <= 255; i++ ) {
			InetAddress serverAddress = InetAddress.getByName(Segment + i);
			DatagramPacket sendpacket = new DatagramPacket(data, data.length, serverAddress, serverPort);

			socket.send(sendpacket);
			Thread.sleep(2);
		}
		cameraPacket = new DatagramPacket(backbuf, backbuf.length);
		socket.receive(cameraPacket);
		HelperData.serverIP = cameraPacket.getAddress().getHostAddress();
		Log.i(" showPhoto2  MyThread", "HelperData.serverIP:  "+HelperData.serverIP);
	}

	private void receiveCamera() throws Exception {
		socket.receive(cameraPacket);
		int datalen = cameraPacket.getLength();
		receiveCameraing = true;
		// An empty datagram is ignored and leaves the framing state unchanged.
		if(datalen == 0){
		} else if (datalen == 5 && backbuf[0] == 1 && backbuf[1] == 2 && backbuf[2]==3) {
			if (isRead) {
				isRead = false;
				byte[] imagebyte = outputStream.toByteArray();
				// Images of 5120 bytes or less are dropped, but the buffer is reset either way, so
				// the next image starts empty.
				if (imagebyte.length > 5120) {

					// A fresh Message is needed for each send, because a sent Message belongs to
					// the handler's queue.
					msg = new Message();
					msg.what = COMPLETED;
					msg.obj = imagebyte;
					handler.sendMessage(msg);
				}
				outputStream.reset();
			} else {
				isRead = true;
			}
		} else {
			if (isRead) {
				outputStream.write(backbuf, 0, datalen);

			}
		}
	}

	@Override
	public void run() {
		try {
			socket = new DatagramSocket(serverPort);
			cameraPacket = new DatagramPacket(backbuf, backbuf.length);
		} catch (SocketException e2) {
			e2.printStackTrace();
		}

		while(isRunning) {
			System.out.println("getCameraRunnable");
			while (true) {
				// Repeats at once until serverIP has at least 10 characters and no refresh is
				// pending; a failed lookup is only logged before the retry.
				if ((HelperData.serverIP.length() < 10) || HelperData.getNewServerIP) {
					try {
						HelperData.serverIP = ScanQRAsyncTask.getAsyncTask().getRobotIP();
						HelperData.getNewServerIP = false;
					} catch (Exception e) {
						Log.i("getCameraRunnable  ", "  getServerIP \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd  "+e);
					}
				} else {
					break;
				}
			}

			while (HelperData.showCamera && isRunning) {
				try {
					// A receive error ends the thread at once, closing the socket first so a later
					// camera thread can bind the port.
					receiveCamera();
				} catch (Exception e) {
					e.printStackTrace();
					if (socket != null) {
						socket.close();
					}
					return;
				}
			}
			if (!HelperData.showCamera && !HelperData.getNewServerIP) {
				// 当空闲的时候 怎么搞 先不管他。
			}
		}
		if(socket != null){
			socket.close();
			socket = null;
		}
		System.out.println("Camera closed");
	}

}
