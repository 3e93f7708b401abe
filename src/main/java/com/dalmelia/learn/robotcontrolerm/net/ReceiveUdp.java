/*
 * Thread that reads robot replies from the socket it is given and posts each recognised one to the
 * Handler, with a what value from the constants here. Every received packet re-resolves
 * NetMonitor.serverAddress and sets isConnect. Its bytes are then matched against text tags in a
 * fixed order. Most tags start at index 1; RECORDEND and PLAYMEDIAEND start at index 0. A 36-byte
 * packet that matches neither earlier tag is read as three little-endian floats. The loop stops
 * only when isRunning is false at its top.
 */
package com.dalmelia.learn.robotcontrolerm.net;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class ReceiveUdp extends Thread{
	public static final int WAVE_DATA = 2001;
	public static final int POP_DATA = 2002;
	public static final int GYRO_DATA = 2003;
	public static final int WINDOW_DATA = 2004;
	public static final int WAVE_DATA2 = 2005;
	public static final int DOWN_DATA = 2006;
	public static final int INFRARED_DATA = 2007;
	public static final int COMPASS_DATA = 2008;
	public static final int GREY_DATA = 2009;
	public static final int RECORD_COMPLI = 2010;
	public static final int PLAY_COMPLI = 2011;
	public static boolean isRunning = false;

	private DatagramSocket udpSocket;
	private Handler handler;
	public ReceiveUdp(DatagramSocket udpSocket,Handler handler){
		this.udpSocket = udpSocket;
		this.handler = handler;
	}

	@Override
	public void run() {
		while(true){
			Log.d("fasong", "run : 111 " + System.currentTimeMillis());
			// Checked only between receives, so a receive that is blocking delays the stop until a
			// packet arrives or the socket times out.
			if(!isRunning){
				return;
			}
			try {
				// A new array per packet matters, because GREY_DATA hands this very array to the
				// handler.
				byte[] data = new byte[1024];
				DatagramPacket packet = new DatagramPacket(data, data.length);

				udpSocket.receive(packet);
				String recResult = new String(packet.getData(), packet.getOffset(), packet.getLength());
				try {
					// Runs for every packet, so each reply costs one address lookup.
					NetMonitor.serverAddress = InetAddress.getByName(ScanQRAsyncTask.getAsyncTask().getRobotIP());
				} catch (UnknownHostException e1) {
					e1.printStackTrace();
				}
				NetMonitor.isConnect = true;
				System.out.println("data size :" + recResult.length());
				// Replies are parsed unless a 12-byte packet arrives while broadcasting is on. The
				// tag checks read data, which is zero past the received length.
				if (packet.getLength() != 12|| !BroadCastUdp.isBroadCast) {
					if (data[1]=='A' && data[2]=='I' && data[3]=='R') {
						// Two unsigned bytes, high first: 0x01,0x2C give 300 and 0x00,0xC8 give 200.
						int realData = (((data[4] & 0xFF)<<8)+(data[5] & 0xFF));
						Message msg = new Message();
						msg.what = WAVE_DATA;
						msg.obj = realData;
						handler.sendMessage(msg);

						//发送第二个超声波
						realData = (((data[6] & 0xFF)<<8)+(data[7] & 0xFF));
						msg = new Message();
						msg.what = WAVE_DATA2;
						msg.obj = realData;
						handler.sendMessage(msg);

					}else if (data[1]=='C'&&data[2]=='O'&&data[3]=='L'
							&&data[4]=='L'&&data[5]=='I'&&data[6]=='S'&&data[7]=='I'&&data[8]=='O'&&data[9]=='N') {
						// The byte is signed, so 0xFF arrives as -1.
						int realData = data[10];
						Message msg = new Message();
						msg.what = POP_DATA;
						msg.arg1 = realData;
						handler.sendMessage(msg);
					}else if (packet.getLength() ==36) {
						Message msg = new Message();
						msg.what = GYRO_DATA;
						float[] realData = new float[3];
						realData[0] = byte2float(data, 0);
						realData[1] = byte2float(data, 4);
						realData[2] = byte2float(data, 8);
						msg.obj=realData;
						handler.sendMessage(msg);

						Message msg2 = new Message();
						msg2.what = COMPASS_DATA;
						float robotDirection = byte2float(data, 0);
						msg2.obj = robotDirection;
						handler.sendMessage(msg2);
					}else if (data[1]=='L'&&data[2]=='O'&&data[3]=='O'&&data[4]=='K'&&data[5]=='D'&&data[6]=='O'&&data[7]=='W'&&data[8]=='N') {
						// 获得到的为 LOOKDOWN;
						Message msg = new Message();
						msg.what = DOWN_DATA;
						// Signed byte, so values above 127 arrive negative.
						msg.arg1=data[9];
						handler.sendMessage(msg);
					}else if (data[1] == 'I'&& data[2] == 'N' && data[3] == 'F' && data[4] == 'R'&&data[5] == 'A') {
						// app 接受的红外数据
						Message msg = new Message();
						msg.what = INFRARED_DATA;
						msg.arg1=data[6];
						msg.arg2 = data[7];
						handler.sendMessage(msg);
					}else if(data[1] == 'G' && data[2] == 'R' && data[3] == 'A' && data[4] == 'Y' && data[5] == 'R' && data[6] == 'D') {
						Message msg = new Message();
						msg.what = ReceiveUdp.GREY_DATA;
						// The whole 1024-byte array is passed, not just the received length, so
						// the receiver must know where the payload ends.
						msg.obj=data;
						handler.sendMessage(msg);
					}else if(data[0] == 'R' && data[1] == 'E' && data[2] == 'C' && data[3] == 'O'
							&& data[4] == 'R' && data[5] == 'D' && data[6] == 'E' && data[7] == 'N' && data[8] == 'D'){
						// 记录声音完毕 RECORDEND
						Message msg = new Message();
						msg.what = ReceiveUdp.RECORD_COMPLI;
						handler.sendMessage(msg);
					}else if(data[0] == 'P' && data[1] == 'L' && data[2] == 'A' && data[3] == 'Y'
							&& data[4] == 'M' && data[5] == 'E' && data[6] == 'D' && data[7] == 'I'
							&& data[8] == 'A' && data[9] == 'E' && data[10] == 'N' && data[11] == 'D'){
						// 播放声音完毕 PLAYMEDIAEND
						Message msg = new Message();
						msg.what = ReceiveUdp.PLAY_COMPLI;
						handler.sendMessage(msg);
					}
				}
			}catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	// four little-endian bytes to float
	public static float byte2float(byte[] b, int index) {
		// Each step ORs in the next byte shifted up, then masks off the sign-extension bits that
		// byte brought in. For example, bytes 00 00 80 3F give 0x3F800000, which is 1.0f.
		int l;
		l = b[index + 0];
		l &= 0xff;
		l |= ((long) b[index + 1] << 8);
		l &= 0xffff;
		l |= ((long) b[index + 2] << 16);
		l &= 0xffffff;
		l |= ((long) b[index + 3] << 24);
		return Float.intBitsToFloat(l);
	}
}
