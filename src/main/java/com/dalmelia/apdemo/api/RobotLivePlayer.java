/*
 * Streams a local file to the connected robot for live playback. play() asks sendFileAsyncTask to
 * open a play session, and the reply callback starts a PlayThread that reads the file in 1024-byte
 * chunks and sends each one, waiting for the robot's receive reply before the next. The callback
 * and the thread share playThread, retries and the thread's wait flag. Ready replies start the
 * thread, receive replies clear its wait, and a one-second timeout moves on without a reply.
 * stop() or a new play() ends the thread, which then sends two empty UDP packets to the robot.
 */
package com.dalmelia.apdemo.api;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.enums.RobotPlayerStateEnum;
import com.dalmelia.apdemo.interfaced.RobotPlayerListener;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

/**
 * 把本地文件分段实时发送给机器人播放
 * 
 */
public class RobotLivePlayer {
	/**
	 * Both values are passed unchanged to sendFileAsyncTask.play as the app type and file format
	 * of each session.
	 */
	private int mAppType = 4;

	private int mFileFormat = 13;

	private RobotPlayerListener mRobotPlayerListener;

	private PlayThread playThread;

	private RobotPlayerStateEnum playerState;

	private UDPAsyncTask mUdpTask;

	private SendFileAsyncTask sendFileAsyncTask;

	/**
	 * Counts one-second reply timeouts in the play thread; a ready or receive reply resets it to
	 * 0, and a count above five ends playback.
	 */
	private int retries = 0;

	private SendFileAsyncTask.SendFileCallBack mSendFileListener = new SendFileAsyncTask.SendFileCallBack() {

		@Override
		public void onSuccess(byte[] buff) {
			if (buff != null) {
				LogMgr.d(">>>> RobotLivePlayer  Rsp = " + Utils.bytesToString(buff));
				// The reply's byte 5 and byte 6 carry the response code. 0xA0 with 0x01 means
				// ready, and only then is a play thread created, so chunks are sent only after the
				// robot accepts the play request. A repeated ready reply leaves a running thread be.
				if (buff[5] == (byte) 0xA0 && buff[6] == 0x01 && (playThread == null || !playThread.isAlive())) {//准备
					retries = 0 ;
					playThread = new PlayThread(mFilePath);
					if (mRobotPlayerListener != null) {
						mRobotPlayerListener.onStart(0);
					}
					playThread.start();
				}else if(buff[5] == (byte) 0xA0 && buff[6] == 0x08){//停止
					
				}else if(buff[5] == (byte) 0xA0 && buff[6] == 0x04){//成功接收
					// A receive reply clears the wait so the play thread reads and sends the next
					// chunk, and it restarts the timeout count.
					retries = 0 ;
					if(playThread != null && !playThread.isStop){
						playThread.setWait(false);
					}
				}
			}
		}

		@Override
		public void onFailure(int errorNo, String strMsg) {
			if (mRobotPlayerListener != null) {
				mRobotPlayerListener.onError(errorNo, strMsg);
			}
		}

		@Override
		public void updateProgress(float progress) {

		}
	};

	private static RobotLivePlayer player;

	private String mFilePath;

	private String mTargetPath;

	private RobotLivePlayer() {
		mUdpTask = UDPAsyncTask.getAsyncTask();
		sendFileAsyncTask = SendFileAsyncTask.getAsyncTask();
	}

	private RobotLivePlayer(UDPAsyncTask mUdpTask, SendFileAsyncTask sendFileAsyncTask) {
		this.mUdpTask = mUdpTask;
		this.sendFileAsyncTask = sendFileAsyncTask;
	}

	/**
	 * 创建RobotLivePlayer实项
	 */
	public static RobotLivePlayer getPlayer() {
		// Created on the first call and reused by every later one.
		if (player == null) {
			player = new RobotLivePlayer();
		}
		return player;
	}

	public void setRobotPlayerListener(
			RobotPlayerListener robotPlayerListener) {
		this.mRobotPlayerListener = robotPlayerListener;
	}

	public void play(String filePath) {
		// Any earlier thread is stopped and joined before a new session is requested; its stopPlay
		// also sends the two empty UDP packets.
		if (this.playThread != null) {
			this.playThread.stopPlay();
		}
		File file = new File(filePath);
		if (!file.exists()) {
			if (mRobotPlayerListener != null) {
				mRobotPlayerListener.onError(1001, "本地文件不存在");
			}
		} else {
			this.mFilePath = filePath;
			// The robot-side target is the bare file name, e.g. /sdcard/a.mp3 gives a.mp3.
			this.mTargetPath = file.getName();
			sendFileAsyncTask.play(mAppType, mFileFormat, mFilePath, mTargetPath, mSendFileListener);
		}
	}

	public void stop() {
		// The send session is ended first, then the thread is stopped and joined if it is still
		// running.
		this.sendFileAsyncTask.stop();
		if (this.playThread != null && this.playThread.isAlive()) {
			this.playThread.stopPlay();
		}
	}

	class PlayThread extends Thread {
		/**
		 * Read once, from the robot connected when the thread is built; stopPlay's UDP packets
		 * carry it.
		 */
		private int robotType = 0;

		public volatile boolean isStop = false;

		volatile boolean isWait = false; // 开始等待

		private Object lock = new Object();

		/**
		 * Starts at 0, so the first pass through the loop already counts as a timeout: retries
		 * goes from 0 to 1 before the first chunk is sent.
		 */
		private long lastSendTime = 0;

		private String path;

		FileInputStream fread = null;

		public PlayThread(String path) {
			this.path = path;
			robotType = ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
		}

		/**
		 * isWait is volatile, so the play loop sees the change without taking this lock.
		 */
		protected synchronized void setWait(boolean isWait) {
			try {
				this.isWait = isWait; 
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}

		public void stopPlay() {
			isStop = true;
			try {
				// Closing the stream makes a read blocked in run() throw, so the thread can leave
				// its loop (reporting onStop) and the join can return.
				if (fread != null) {
					fread.close();
				}
				// 在播放线程自身中调用时不能等待自己结束
				if (Thread.currentThread() != this) {
					this.join();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (Exception e) {
			}finally{
				// Runs even when close or join fails: two empty UDP packets 100 ms apart on port
				// 8889, tagged with the robot type.
				for (int i = 0; i < 2; i++) {
					mUdpTask.sendMore(GlobalConfig.ROBOT_IP, 8889, 8889,
							new byte[0], robotType,
							17,
							19);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		private void sendcmd(byte cmdid, byte functionid, int length,
				byte[] payload) {
			// Only the first length bytes of the 1024-byte buffer are sent, so a final read of 300
			// bytes sends 300 bytes.
			sendFileAsyncTask.sendAudioData2BrainD(Arrays.copyOf(payload, length), cmdid, functionid);
		}

		@Override
		public void run() {
			try {
				File file = new File(path);
				if (!file.exists()) {
					if (mRobotPlayerListener != null) {
						mRobotPlayerListener.onError(1001, "文件不存在");
					}
					return;
				}
				long totalLength = file.length(); // 总的需要发送的文件的长度
				long playLength = 0; // 单前已经发送的文件的长度
				int lastProgress = 0;
				int length;
				fread = new FileInputStream(file);
				// The loop polls without sleeping: while isWait is set it spins until a reply, a
				// timeout or isStop changes the state.
				while (true) {
					if (isStop) {
						if (mRobotPlayerListener != null) {
							mRobotPlayerListener.onStop();
						}
						sendFileAsyncTask.stop();
						break;
					} else if ((System.currentTimeMillis() - lastSendTime) > 1000) {
						LogMgr.d(">>>> RobotLivePlayer  play  timeout contniue send retries = " + retries);
						retries ++ ;
						// Six timeouts with no ready or receive reply in between end playback.
						if(retries > 5){
							LogMgr.d(">>>> RobotLivePlayer  play  timeout stop play");
							stop();
							break;
						}else{
							isWait = false ;
						}
					}

					if (isWait) {
						//等待机器人反馈成功接受之后继续 发送
						
					} else {
						LogMgr.d(">>>> RobotLivePlayer  play  isStop = " + isStop);

						byte[] buff = new byte[1024];
						length = fread.read(buff);
						LogMgr.d(">>>> readlen = " + length);
						// End of file: the session is closed, listeners get progress 100 and then
						// onEnd, and isStop is set before leaving.
						if (length == -1) {
							sendFileAsyncTask.stop();
							isStop = true;
							if (mRobotPlayerListener != null) {
								mRobotPlayerListener.onProgress(100);
								mRobotPlayerListener.onEnd();
							}
							TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
							LogMgr.d(">>>> RobotLivePlayer play over");
							break;
						} else {
							// The wait starts before the chunk goes out: its acknowledgement ends it.
							lastSendTime = System.currentTimeMillis();
							setWait(true);
							sendcmd((byte) 1, (byte) 3, length, buff);

							if (length > 0) {
								playLength += length;
							}
							int progress = Utils.getProgress(playLength, totalLength);
							// Progress from Utils.getProgress is reported only when it rises, so
							// equal values are not sent twice.
							if (progress > lastProgress) {
								lastProgress = progress;
								if (mRobotPlayerListener != null) {
									mRobotPlayerListener.onProgress(progress);
								}
							}
						}
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				// stopPlay closed the stream under a read: the loop's isStop branch was not reached
				if (isStop && mRobotPlayerListener != null) {
					mRobotPlayerListener.onStop();
				} else if (mRobotPlayerListener != null) {
					mRobotPlayerListener.onError(3, e.toString());
				}
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closed on every exit path, including the errors raised before the loop.
				if (fread != null) {
					try {
						fread.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
		}
	}
}
