/*
 * Uploads files to a connected robot and asks it whether a file exists or should be played, over
 * framed TCP messages built by ProtocolUtils.buildProtocol with cmd1 = 1 and cmd2 choosing the
 * step. The FileThread path goes sendFile → sendFileMessage → header → A0 01 or A0 04 reply →
 * sendFileSecond → sendFileContent. In that path each 10 KB chunk is sent when ClientDataProcess
 * calls onSendMessageSuccess, and sendFileThird sends the end packet. The C0 path (sendFile2C0,
 * checkBrainDFileExist, play) goes through sendData2C0. There every A0 01 or A0 04 reply pulls the
 * next 1 KB chunk, and a one-second Timer resends or gives up. All state lives in one shared
 * instance, and results reach SendFileCallBack on the main looper as handler messages 1 (success),
 * 2 (failure) and 3 (progress).
 */
package com.dalmelia.apdemo.control;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.interfaced.TCPResultCallback;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.FileUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.HandlerUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.learn.robotcontrolerm.utils.ProtocolUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The two interfaces tie this class to the socket layer. SendMessageSuccess lets ClientDataProcess
 * ask for the next chunk after each send. TCPConnectState turns a dropped socket into failure code
 * 1.
 */
public class SendFileAsyncTask implements ClientDataProcess.SendMessageSuccess, FileHandler.TCPConnectState {
	/**
	 * The codes this class passes to onFailure are 1 (socket dropped), 2 (send failure or CRC
	 * error), 3 (local file missing), 4 (robot storage too small), 5 (final check failed) and 8
	 * (timeout or bad reply). updateProgress receives whole numbers from 0 to 100.
	 */
	public interface SendFileCallBack {
		public void onSuccess(byte[] data);

		public void onFailure(int errorCode, String errorMessage);

		public void updateProgress(float progress);
	}

	/**
	 * There is a single shared instance, so each new request overwrites the action, type, path,
	 * stream and callback of the one before it.
	 */
	private static SendFileAsyncTask asyncTask;
	/**
	 * This handler is bound to the main looper, so every callback call and every message case 1 to
	 * 6 runs on the main thread.
	 */
	HandlerUtils handler;
	private HandlerThread handlerThread;
	private Handler connectHandler;
	/**
	 * A non-zero value selects the in-memory payload path in sendFileMessage. The path-based
	 * sendFile calls set it back to 0.
	 */
	private int length;
	/**
	 * This is set from the local file length whenever a header is built. hasRobotResidualSpace
	 * reads it.
	 */
	private int fileLength;
	private String filePath;
	private String fileName;
	private byte[] payload;
	private SendFileCallBack callBack;
	private FileInputStream in;
	/**
	 * Chunks may go out only while this is true. pauseSendFile and cancelSendFile clear it, and
	 * sendFileThird clears it so the end packet is sent once.
	 */
	private boolean sendSuccess;
	private byte[] buf;
	private int byteCount;
	/**
	 * chunkIndex and chunkCount feed the progress percentage in sendFileContent.
	 */
	private int chunkIndex;
	private int chunkCount;
	private int type;
	private int fileForm;
	/**
	 * The timer thread and the main-looper handler both write this, so it is volatile. It counts
	 * resends since the last reply.
	 */
	private volatile int retries = 0;
	/**
	 * The timer thread reads this to measure the silence. Only updateReceivedTime and
	 * startUpgradeTimer refresh it.
	 */
	private volatile long lastResponseTime;
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * This is the file streamed on the C0 path. The three C0 entry points set it, and it is set to
	 * null when the path does not exist.
	 */
	private File fileToC0;
	/**
	 * sendData2C0 stores the last cmd1 and cmd2 here so handler message 6 can resend the same
	 * step.
	 */
	int mCmd1;// 用于失败重试的命令参数
	int mCmd2;
	/**
	 * This 1 KB buffer holds each chunk read on the C0 path. It is allocated again for every
	 * chunk.
	 */
	private byte[] buffer4C0;
	/**
	 * This counts the bytes read so far from the C0 stream. When it equals the file length, the
	 * end packet is sent next.
	 */
	private int byteOffset = 0;

	// 指定执行哪种操作
	private static int ACTION_SEND_FILE = 0;// 上传文件
	/**
	 * The action value decides how replies and send confirmations are handled: chunks are pumped
	 * only for ACTION_SEND_FILE.
	 */
	private static int ACTION_CHECK_FILE = 1;// 检查文件是否存在
	private static int ACTION_PLAY_AUDIO = 2;// 播放音频文件

	private int action = ACTION_SEND_FILE;

	/**
	 * The constructor binds the main-looper handler cases and registers for socket state events
	 * before any transfer starts.
	 */
	private SendFileAsyncTask() {
		handler = new HandlerUtils(Looper.getMainLooper());
		setHandler();
		/** 刷机过程中检测到Socket连接异常的回调函数 */
		FileHandler.setTCPConnectState(this);
	}

	/**
	 * The instance is created on first use.
	 */
	public static SendFileAsyncTask getAsyncTask() {
		if (asyncTask == null) {
			asyncTask = new SendFileAsyncTask();
		}
		return asyncTask;
	}

	/**
	 * connectHandler is only created here, so this must run before any sendFile or checkFileExist call
	 * made while FileThread is closed. Message 1 opens FileThread and message 2 opens
	 * MessageThread, both on the background looper.
	 */
	public void init() {
		// Only the first call builds the background thread, so later calls do nothing.
		if (this.handlerThread == null && connectHandler == null) {
			this.handlerThread = new HandlerThread("SendFileAsyncTask");
			this.handlerThread.start();
			// Connection attempts run on this background looper so they do not block the main
			// thread.
			this.connectHandler = new Handler(this.handlerThread.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1:
						new FileThread(GlobalConfig.ROBOT_IP).buildConnect();
						break;
					case 2:
						// 发起TCP长链接
						new MessageThread(GlobalConfig.ROBOT_IP).buildConnect();
						break;

					default:
						break;
					}
					super.handleMessage(msg);
				}
			};
		}
	}

	/**
	 * 发送文件
	 * 
	 * @param type
	 *            文件类型
	 * @param fileForm
	 *            文件编码格式
	 * @param filePath
	 *            文件路径
	 * @param fileName
	 *            文件名
	 * @param isCompelRetransmission
	 *            是否强制重传，true 强制重新传一遍，false，从上一次断点处继续传
	 * @param callBack
	 *            传文件回调接口
	 */
	public void sendFile(int type, int fileForm, String filePath, String fileName,
			boolean isCompelRetransmission, SendFileCallBack callBack) {
		action = ACTION_SEND_FILE;
		this.type = type;
		this.fileForm = fileForm;
		this.filePath = filePath;
		this.fileName = fileName;
		// A file upload, not the in-memory payload of an earlier sendFile(byte[], ...)
		this.length = 0;
		// A null callback keeps the one registered by an earlier call.
		if (callBack != null) {
			this.callBack = callBack;
		}
		this.isCompelRetransmission = isCompelRetransmission;
		// With the channel closed, message 1 only opens the connection. The upload itself starts
		// when sendFileMessage runs later and reads the fields set above.
		if (!FileThread.isOpen()) {
			connectHandler.sendEmptyMessage(1);
		} else {
			sendFileMessage();
		}
	}

	/**
	 * 检查文件是否存在
	 * 
	 * @param type
	 * @param fileForm
	 * @param filePath
	 * @param fileName
	 * @param isCompelRetransmission
	 * @param callBack
	 */
	public void checkFileExist(int type, int fileForm, String filePath, String fileName,
			boolean isCompelRetransmission, SendFileCallBack callBack) {
		// The fields are stored the same way as in sendFile. When the channel is already open, the
		// 1,8 check header goes out at once.
		action = ACTION_CHECK_FILE;// 指定操作类型
		this.type = type;
		this.fileForm = fileForm;
		this.filePath = filePath;
		this.fileName = fileName;
		if (callBack != null) {
			this.callBack = callBack;
		}
		this.isCompelRetransmission = isCompelRetransmission;
		if (!FileThread.isOpen()) {
			connectHandler.sendEmptyMessage(1);
		} else {
			sendCheckFileExistCmmd();
		}
	}

	/**
	 * 发送升级文件
	 * 
	 * @param type
	 * @param fileForm
	 * @param filePath
	 * @param fileName
	 * @param isCompelRetransmission
	 * @param callBack
	 */
	public void sendFile2C0(int type, int fileForm, String filePath, String fileName, boolean isCompelRetransmission,
			SendFileCallBack callBack) {
		// The callback is stored first so a missing-file failure can reach it.
		if (callBack != null) {
			this.callBack = callBack;
		}
		// 判断要发送的文件是否存在
		fileToC0 = new File(filePath);
		// Only the callback is stored before the existence check, so a missing file is reported to
		// it and leaves the previous type, path and action in place.
		if (!fileToC0.exists()) {
			sendFailure(3, "文件不存在");
			fileToC0 = null;
			return;
		}
		action = ACTION_SEND_FILE;
		this.type = type;
		this.fileForm = fileForm;
		this.filePath = filePath;
		this.fileName = fileName;
		this.isCompelRetransmission = isCompelRetransmission;
		// 发送第一个传输请求，携带文件信息

		ClientDataProcess.getDataProcess().setOnSendMessageSuccess(null);
		// 取消默认的长链接监听
		TCPAsyncTask.getAsyncTask().cancelKeepLiveListening();

		// This sends the 1,1 header. sendData2C0 also opens the file stream and arms the 30 s
		// watchdog.
		sendData2C0(1, 1);
		// The resend timer starts after the header has been sent.
		startUpgradeTimer();
		// 刷brainD时弹出升级弹框
		if (isBrainDUpdateCmd(type)) {
			// The upgrade dialog is closed first and then shown again, so a single dialog is open
			// for this transfer.
			ScanQRAsyncTask.getAsyncTask().closeUpgradeDialog(ActivityConfigs.BROADCAST_EVENT_KILL_SCANC0ACTIVITY);
			ScanQRAsyncTask.getAsyncTask().showUpgradeDialog();
		}
	}

	/**
	 * 取消上传/中断刷机
	 */
	public void stopSendFile() {
		// 回归到默认的长链接监听【便于接收小车发过来的长链接】
		TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
		// Stopping the timer first ends further resends. Closing the stream ends further C0 chunk
		// reads.
		closeUpgradeTimer();
		try {
			if (in != null) {
				in.close();
				in = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 检查二代板文件是否存在
	 * 
	 * @param type
	 * @param fileForm
	 * @param filePath
	 *            指定路径
	 * @param fileName
	 *            指定文件名
	 * @param callBack
	 *            检查回调接口
	 */
	public void checkBrainDFileExist(int type, int fileForm, String filePath, String fileName,
			SendFileCallBack callBack) {
		// This uses the same file check as sendFile2C0 but sends the 1,8 header. The robot answers
		// with A0 07, which is passed to onSuccess.
		if (callBack != null) {
			this.callBack = callBack;
		}
		// 判断要发送的文件是否存在
		fileToC0 = new File(filePath);
		if (!fileToC0.exists()) {
			sendFailure(3, "文件不存在");
			fileToC0 = null;
			return;
		}

		action = ACTION_CHECK_FILE;// 指定操作类型
		this.type = type;
		this.fileForm = fileForm;
		this.filePath = filePath;
		this.fileName = fileName;
		isCompelRetransmission = false;

		ClientDataProcess.getDataProcess().setOnSendMessageSuccess(null);
		// 取消默认的长链接监听
		TCPAsyncTask.getAsyncTask().cancelKeepLiveListening();
		// Here the timer starts before the header, unlike in sendFile2C0.
		startUpgradeTimer();
		sendData2C0(1, 8);
	}

	/**
	 * 播放音乐文件或者音乐文件
	 * @param type
	 * @param fileForm
	 * @param filePath
	 * @param fileName
	 * @param callBack
	 */
	public void play(int type, int fileForm, String filePath, String fileName, SendFileCallBack callBack) {
		// This sends the same 1,1 header as an upload. Because the action is ACTION_PLAY_AUDIO, an
		// A0 01 reply goes to the callback and stops the timer instead of pulling chunks.
		if (callBack != null) {
			this.callBack = callBack;
		}
		// 判断要发送的文件是否存在
		fileToC0 = new File(filePath);
		if (!fileToC0.exists()) {
			sendFailure(3, "文件不存在");
			fileToC0 = null;
			return;
		}

		action = ACTION_PLAY_AUDIO;// 指定操作类型
		this.type = type;
		this.fileForm = fileForm;
		this.filePath = filePath;
		this.fileName = fileName;
		isCompelRetransmission = false;

		ClientDataProcess.getDataProcess().setOnSendMessageSuccess(null);
		// 取消默认的长链接监听
		TCPAsyncTask.getAsyncTask().cancelKeepLiveListening();
		startUpgradeTimer();
		sendData2C0(1, 1);

	}

	/**
	 * 刷机过程中发生异常时，停止刷机，清空资源
	 */
	public void stop() {
		// 回归到默认的长链接监听【便于接收小车发过来的长链接】
		TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
		// 恢复心跳
		DalmeliaService.service.pullUpHeartBeat(GlobalConfig.ROBOT_IP);
		// This restores listening and the heartbeat and stops the timer. It does not close the
		// file stream.
		closeUpgradeTimer();
	}

	/** 是否是刷brainD的命令 */
	private boolean isBrainDUpdateCmd(int type) {
		// True for type 10 and for types 14 to 22.
		return (type == 10 || type == 14
				|| type == 15 || type == 16
				|| type == 17 || type == 18
				|| type == 19 || type == 20
				|| type == 21 || type == 22);
	}

	/**
	 * 发送文件
	 * 
	 * @param type
	 *            文件类型
	 * @param fileForm
	 *            文件编码格式
	 * @param filePath
	 *            文件路径
	 * @param fileName
	 *            文件名
	 * @param isCompelRetransmission true表示强制【从头传】，false表示继续传【从断点传】
	 */
	public void sendFile(int type, int fileForm, String filePath, String fileName, boolean isCompelRetransmission) {
		// This overload takes no callback, so progress and results go to whatever callback is
		// already registered.
		action = ACTION_SEND_FILE;
		this.type = type;
		this.fileForm = fileForm;
		this.filePath = filePath;
		this.fileName = fileName;
		this.length = 0;
		this.isCompelRetransmission = isCompelRetransmission;
		if (!FileThread.isOpen()) {
			connectHandler.sendEmptyMessage(1);
		} else {
			sendFileMessage();
		}
	}

	public void setSendFileListener(SendFileCallBack sendFileListener) {
		if (sendFileListener != null) {
			this.callBack = sendFileListener;
		}
	}

	/**
	 * 发送文件的补充方法
	 * 
	 * @param payload
	 * @param length
	 */
	public void sendFile(byte[] payload, int length, SendFileCallBack sendFileListener) {
		// Only the action, payload, length and callback are set. The type and path keep earlier
		// values and are not read on this path.
		action = ACTION_SEND_FILE;
		this.payload = payload;
		if (sendFileListener != null) {
			this.callBack = sendFileListener;
		}

		this.length = length;
		if (!FileThread.isOpen()) {
			connectHandler.sendEmptyMessage(1);
		} else {
			sendFileMessage();
		}
	}

	/**
	 * This is the shared entry once the channel is open. The action and length set by the last
	 * request choose between the check header, the in-memory upload and the file upload.
	 */
	public void sendFileMessage() {
		LogMgr.d(">>>> sendFileMessage 1");
		if (action == ACTION_CHECK_FILE) {
			LogMgr.d(">>>> sendFileMessage ACTION_CHECK_FILE");
			sendCheckFileExistCmmd();
		} else {
			LogMgr.d(">>>> sendFileMessage length = " + length);
			// length is set by sendFile(byte[], int, ...) and cleared by the path-based sendFile; a
			// non-zero value selects the in-memory payload path.
			if (length != 0) {
				sendFileFirst(payload, length);
			} else {
				sendFileFirst();
			}
		}
	}

	/**
	 * The first 10 + length bytes of the payload are sent as the header. The rest is sent by
	 * sendFileSecond only after an A0 01 reply.
	 */
	private void sendFileFirst(final byte[] payload, int length) {
		// The chunks all go out at once below: none is pumped by onSendMessageSuccess
		ClientDataProcess.getDataProcess().setOnSendMessageSuccess(null);
		// Message 4 fires after 10 s and drops the connection, unless a reply or a failure removes
		// it first.
		handler.sendEmptyMessageDelayed(4, 10000);
		byte[] first = new byte[10 + length];

		System.arraycopy(payload, 0, first, 0, length + 10);
		LogMgr.d("first:" + Utils.bytesToString(first, first.length));
		startSendFile(first, 1, 1, new TCPResultCallback() {

			@Override
			public void onSuccess(byte[] data) {
				// Bytes 5 and 6 of the reply frame carry the reply code. Only A0 01 moves on to
				// the content.
				if (data != null && data[5] == (byte) 0xA0 && data[6] == 0x01) {
					LogMgr.d("第一次返回数据data:" + Utils.bytesToString(data, data.length));
					handler.removeMessages(4);
					sendFileSecond(payload);
				}
			}

			@Override
			public void onFailure(String string) {
				handler.removeMessages(4);
				sendFailure(2, string);
			}
		});
	}

	private void sendFileSecond(byte[] payload) {
		// Bytes 2..5 of payload give the content length, and the content is the last that many
		// bytes. Example: 25600 bytes of content go out as two 10240-byte chunks plus one
		// 5120-byte chunk. A pause or cancel clears sendSuccess and stops the chunks.
		sendSuccess = true;
		int length = DataProcess.bytesToInt4(payload, 2);
		byte[] second = new byte[length];
		System.arraycopy(payload, payload.length - length, second, 0, length);
		if (second.length > 10 * 1024) {
			// Integer division gives the count of full 10 KB chunks, and the remainder is sent
			// after the loop. Each chunk is sent with no result callback.
			for (int i = 0; i < second.length / (10 * 1024); i++) {
				if (!sendSuccess)
					return;
				byte[] buf = new byte[10 * 1024];
				System.arraycopy(second, i * (10 * 1024), buf, 0, 10 * 1024);
				startSendFile(buf, 1, 3, null);
			}
			if (second.length % (10 * 1024) > 0) {
				if (sendSuccess) {
					byte[] buf = new byte[second.length % (10 * 1024)];
					System.arraycopy(second, second.length - second.length % (10 * 1024), buf, 0, second.length
							% (10 * 1024));
					startSendFile(buf, 1, 3, null);
				}
			}
		} else {
			startSendFile(second, 1, 3, null);
		}

	}

	/**
	 * 发送文件
	 */
	private void sendFileFirst() {
		// Registering this object means each successful send calls onSendMessageSuccess, which
		// reads and sends the next chunk.
		ClientDataProcess.getDataProcess().setOnSendMessageSuccess(this);
		File file = new File(filePath);
		if (!file.exists()) {
			sendFailure(3, "本地文件不存在");
		} else {
			handler.sendEmptyMessageDelayed(4, 10000);
			sendSuccess = false;
			// The header is 10 fixed bytes plus the file name in the platform default charset. For
			// example, a 6-byte name gives a 16-byte header.
			byte[] buf = new byte[10 + fileName.getBytes().length];
				/*
				 * 0x01 1B 终端类型ID
				 * 
				 * 0x01 1B 文件编码格式，0x01:UNICODE，0x02:UTF8编码
				 * 
				 * 4B 文件长度
				 * 
				 * 4B 文件校验CRC32
				 * 
				 * .. 2B 文件名
				 */
			buf[0] = (byte) type;
			buf[1] = (byte) fileForm;
			fileLength = (int) file.length();
			System.arraycopy(DataProcess.intToByteArray(fileLength), 0, buf, 2, 4);
			// The CRC32 is truncated to an int and written into bytes 6 to 9 by
			// DataProcess.intToByteArray.
			System.arraycopy(DataProcess.intToByteArray((int) FileUtils.getCRC32(file)), 0, buf, 6, 4);
			byte[] bytes = fileName.getBytes();
			System.arraycopy(bytes, 0, buf, 10, bytes.length);
			// sendCommand chooses the command from the brain version and handles the first reply.
			sendCommand(buf);
		}
	}
	
	/**
	 * 检查文件是否存在的命令
	 */
	public void sendCheckFileExistCmmd() {
		// Pumping is turned off because this request only asks for an existence answer. No chunks
		// follow it.
		ClientDataProcess.getDataProcess().setOnSendMessageSuccess(null);
		File file = new File(filePath);
		if (!file.exists()) {
			sendFailure(3, "本地文件不存在");
		} else {
			handler.sendEmptyMessageDelayed(4, 10000);
			sendSuccess = false;
			byte[] buf = new byte[10 + fileName.getBytes().length];
			/*
			 * 0x01 1B 终端类型ID
			 * 
			 * 0x01 1B 文件编码格式，0x01:UNICODE，0x02:UTF8编码
			 * 
			 * 4B 文件长度
			 * 
			 * 4B 文件校验CRC32
			 * 
			 * .. 2B 文件名
			 */
			buf[0] = (byte) type;
			buf[1] = (byte) fileForm;
			fileLength = (int) file.length();
			System.arraycopy(DataProcess.intToByteArray(fileLength), 0, buf, 2, 4);
			System.arraycopy(DataProcess.intToByteArray((int) FileUtils.getCRC32(file)), 0, buf, 6, 4);
			byte[] bytes = fileName.getBytes();
			System.arraycopy(bytes, 0, buf, 10, bytes.length);
			// The reply to the 1,8 command is handled by sendFileCallBack, which reports A0 07
			// through message 1.
			sendCheckFileCommand(buf);
		}
	}
	/**
	 * 发送数据
	 * 
	 * @param cmd1
	 * @param cmd2
	 */
	private void sendData2C0(int cmd1, int cmd2) {

		mCmd1 = cmd1;
		mCmd2 = cmd2;
		// 这个最大30秒还没收到回复，直接断开链接重连刷
		handler.removeMessages(4);
		// Each C0 step rearms a single 30 s watchdog, so the timeout is measured from the latest
		// step.
		handler.sendEmptyMessageDelayed(4, 30000);

		// The command pair selects the step: 1,1 is the header with a new stream, 1,3 is one
		// chunk, 1,4 is the end packet, and 1,8 is the existence header.
		if (cmd1 == 1 && cmd2 == 1) {

			File file = new File(filePath);
			byte[] sendData = new byte[10 + fileName.getBytes().length];
			fileLength = (int) file.length();
			int crc32 = (int) FileUtils.getCRC32(file);
			/*
			 * 0x01 1B 终端类型ID
			 * 
			 * 0x01 1B 文件编码格式，0x01:UNICODE，0x02:UTF8编码
			 * 
			 * 4B 文件长度
			 * 
			 * 4B 文件校验CRC32
			 * 
			 * .. 2B 文件名
			 */
			sendData[0] = (byte) type;
			sendData[1] = (byte) fileForm;

			byte[] byteFileLen = new byte[4];
			// The length is written big-endian. For example, 0x00012345 becomes the bytes 00 01 23
			// 45 in positions 2 to 5.
			byteFileLen[0] = (byte) (fileLength >> 24 & 0xff);
			byteFileLen[1] = (byte) (fileLength >> 16 & 0xff);
			byteFileLen[2] = (byte) (fileLength >> 8 & 0xff);
			byteFileLen[3] = (byte) (fileLength >> 0 & 0xff);
			System.arraycopy(byteFileLen, 0, sendData, 2, 4);
			byte[] byteCRC = new byte[4];
			byteCRC[0] = (byte) (crc32 >> 24 & 0xff);
			byteCRC[1] = (byte) (crc32 >> 16 & 0xff);
			byteCRC[2] = (byte) (crc32 >> 8 & 0xff);
			byteCRC[3] = (byte) (crc32 >> 0 & 0xff);
			System.arraycopy(byteCRC, 0, sendData, 6, 4);

			byte[] bytes = fileName.getBytes();
			System.arraycopy(bytes, 0, sendData, 10, bytes.length);

			LogMgr.d("#### 发送 0x01,0x01 命令 data = " + Utils.bytesToString(sendData));

			// Progress is reset to 0 on the main thread before anything is sent.
			updateProgress(0);
			try {
				buf = new byte[1024 * 10];
				// The offset starts at zero because each header begins the stream from the start
				// of the file.
				byteOffset = 0;
				// 得到输入流; a resent header or a new transfer closes the previous one first
				if (in != null) {
					in.close();
				}
				in = new FileInputStream(fileToC0);
				
			} catch (IOException e) {
				e.printStackTrace();
				LogMgr.e("没有找到文件：" + e);
				sendFailure(3, "文件不存在");
			}
			// The stream is open before the header goes out: the robot's A0 01 asks for the first chunk.
			sendFileData2C0(sendData, cmd1, cmd2, sendFileCallBack);

		} else if (cmd1 == 1 && cmd2 == 3) {
			// 判断文件是否连接好了，得到文件的输入流
			if (fileToC0 != null && in != null) {
				try {

					// The current file length is the end marker that byteOffset is compared with.
					long fileMaxLength = fileToC0.length();
					// 文件到了最后了，发送结束通知
					if (byteOffset == fileMaxLength) {
						// Progress stays at 99 until the robot confirms with A0 03, which moves it
						// to 100.
						updateProgress(99);
						// 发送结束通知
						sendData2C0(1, 4);
					} else {// 否则，继续读取数据

						buffer4C0 = new byte[1024];
						// A read returns up to 1024 bytes, or -1 at the end of the stream.
						int lengthRead = in.read(buffer4C0);
						LogMgr.d("#### readLength = " + lengthRead);
						
						// A short read is sent as a trimmed copy. For example, a 2500-byte file
						// goes out as 1024, 1024 and 452 bytes, and then byteOffset equals 2500,
						// so the next A0 01 brings the end packet.
						if (lengthRead < buffer4C0.length) {// 最后一个不满的buffer
							if (lengthRead > 0) {// 读取长度大于0
								byte[] buffer = new byte[lengthRead];
								System.arraycopy(buffer4C0, 0, buffer, 0, lengthRead);
								sendFileData2C0(buffer, cmd1, cmd2, sendFileCallBack);
							}
						} else {
							sendFileData2C0(buffer4C0, cmd1, cmd2, sendFileCallBack);
							
						}

						// 偏移量值
						byteOffset += lengthRead;
						// The percentage from Utils.getProgress is capped at 99 below.
						int progressInt = Utils.getProgress(byteOffset, fileMaxLength);
						if (progressInt > 99) {// 如果接收完了，但是4还没收到回复，则固定为99，只有收到4的回复才能 == 100；
							progressInt = 99;
						}
						updateProgress(progressInt);
						// This refreshes the timer's clock, because sending a chunk counts as
						// progress.
						updateReceivedTime();
					}
				} catch (FileNotFoundException e) {
					sendFailure(3, "文件不存在");
					e.printStackTrace();
					LogMgr.e("没有找到文件：" + e + " filePath = " + filePath);
				} catch (IOException e) {
					sendFailure(3, "文件不存在");
					e.printStackTrace();
					LogMgr.e("从指定位置读取文件出错：" + e + " filePath = " + filePath);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (cmd1 == 1 && cmd2 == 4) {
			/*
			 * 3、发送当前长度为0的数据包（主要用于触发终端校验数据）
			 */
			// 传输完成
			if (in != null) {
				// The stream is finished, so it is closed before the empty end packet.
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The empty 1,4 packet makes the robot check what it received. It answers A0 03 on
			// success or A0 02 on a CRC error.
			sendFileData2C0(new byte[0], cmd1, cmd2, sendFileCallBack);
		} else if (cmd1 == 1 && cmd2 == 8) {
			// This builds the same 10-byte-plus-name header as 1,1 but opens no stream, because
			// only existence is asked.
			File file = new File(filePath);
			byte[] sendData = new byte[10 + fileName.getBytes().length];
			fileLength = (int) file.length();
			int crc32 = (int) FileUtils.getCRC32(file);
			/*
			 * 0x01 1B 终端类型ID
			 * 
			 * 0x01 1B 文件编码格式，0x01:UNICODE，0x02:UTF8编码
			 * 
			 * 4B 文件长度
			 * 
			 * 4B 文件校验CRC32
			 * 
			 * .. 2B 文件名
			 */
			sendData[0] = (byte) type;
			sendData[1] = (byte) fileForm;
			
			byte[] byteFileLen = new byte[4];
			byteFileLen[0] = (byte) (fileLength >> 24 & 0xff);
			byteFileLen[1] = (byte) (fileLength >> 16 & 0xff);
			byteFileLen[2] = (byte) (fileLength >> 8 & 0xff);
			byteFileLen[3] = (byte) (fileLength >> 0 & 0xff);
			System.arraycopy(byteFileLen, 0, sendData, 2, 4);
			byte[] byteCRC = new byte[4];
			byteCRC[0] = (byte) (crc32 >> 24 & 0xff);
			byteCRC[1] = (byte) (crc32 >> 16 & 0xff);
			byteCRC[2] = (byte) (crc32 >> 8 & 0xff);
			byteCRC[3] = (byte) (crc32 >> 0 & 0xff);
			System.arraycopy(byteCRC, 0, sendData, 6, 4);
			
			byte[] bytes = fileName.getBytes();
			System.arraycopy(bytes, 0, sendData, 10, bytes.length);
			
			LogMgr.d("#### File 发送 0x01,0x01 命令 data = " + Utils.bytesToString(sendData));
			
			sendFileData2C0(sendData, cmd1, cmd2, sendFileCallBack);
			
		}
	}

	/**
	 * 发送命令
	 * 
	 * @param buf
	 */
	private void sendCommand(byte[] buf) {
		// Robots with a brain version above 522 get cmd2 6 (restart from zero) or 5 (resume from
		// breakpoint). Older versions get cmd2 1.
		breakpoint = 0;
		int cmd1 = 1;
		int cmd2 = 1;
		if (TCPAsyncTask.getAsyncTask().getBrainVersion() > BREAKPOINT_VERSION) {
			if (isCompelRetransmission) {
				cmd2 = 6;
			} else {
				cmd2 = 5;
			}
		}

		startSendFile(buf, cmd1, cmd2, new TCPResultCallback() {

			@Override
			public void onSuccess(byte[] data) {
				// A0 01 starts the content from byte 0. A0 04 carries the resume offset in its
				// reply data.
				if (data != null && data[5] == (byte) 0xA0 && data[6] == 0x01) {
					LogMgr.d("第一次返回数据data:" + Utils.bytesToString(data, data.length));
					handler.removeMessages(4);
					// An upload goes ahead only if the robot reports enough space. Otherwise the
					// failure code is 4.
					if (hasRobotResidualSpace(data)) {
						TCPAsyncTask.getAsyncTask().cancelKeepLiveListening();
						sendFileSecond();
					} else {
						sendFailure(4, "机器人存储空间不足");
					}
				} else if (data != null && data[5] == (byte) 0xA0 && data[6] == 0x04) {
					if (hasRobotResidualSpace(data)) {
						TCPAsyncTask.getAsyncTask().cancelKeepLiveListening();
						breakpoint = getFileBreakpoint(data);
						sendFileSecond();
					} else {
						sendFailure(4, "机器人存储空间不足");
					}
				}
			}

			@Override
			public void onFailure(String string) {
				handler.removeMessages(4);
				sendFailure(2, string);
			}
		});
	}
	
	/**
	 * 发送校验文件是否存在的命令
	 * @param buf
	 */
	private void sendCheckFileCommand(byte[] buf) {
		// The offset is cleared so a later upload does not resume from an old breakpoint.
		breakpoint = 0;
		startSendFile(buf, 1, 8, sendFileCallBack);
	}
	
	/**
	 * This single callback handles every reply on the C0 path and the existence check. It hands
	 * each reply to doProcessFileTransforResp.
	 */
	private TCPResultCallback sendFileCallBack = new TCPResultCallback() {

		@Override
		public void onSuccess(byte[] data) {
			LogMgr.d("TCP :############################");
			 
			doProcessFileTransforResp(data);
		}

		@Override
		public void onFailure(String string) {
			LogMgr.d("#### sendFileMsg onFailure string:" + string);
			// On a failed send, the watchdog and the timer both stop before the failure is
			// reported.
			handler.removeMessages(4);
			closeUpgradeTimer();
			sendFailure(2, string);
		}
	};

	/**
	 * This dispatches on reply bytes 5 and 6. A0 01 and A0 04 continue or finish playback, A0 02
	 * and A0 03 end the upload, and A0 07 and A0 08 answer a check or playback. Any reply cancels
	 * the watchdog.
	 */
	private void doProcessFileTransforResp(byte[] data) {
		LogMgr.d("#### sendFileCallBack onSuccess data:" + Utils.bytesToString(data));
		handler.removeMessages(4);
		if (data != null) {
			if (data[5] == (byte) 0xA0 && data[6] == 0x01) {// 通知上层继续发送数据包
				LogMgr.d("#### sendFileCallBack onSuccess data:通知上层继续发送");
				//播放的
				if (action == ACTION_PLAY_AUDIO) {
					callBack.onSuccess(data);
					closeUpgradeTimer();
				} else {
					//继续发送
					sendData2C0(1, 3);
					updateReceivedTime();
				}
				retries = 0;
			} else if (data[5] == (byte) 0xA0 && data[6] == 0x02) {// 文件CRC校验出错，请求重发文件
				LogMgr.d("#### sendFileCallBack onSuccess data:文件CRC校验出错，请求重发文件");
				// 恢复长链接心跳
				TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
				DalmeliaService.service.pullUpHeartBeat(GlobalConfig.ROBOT_IP);
	
				sendFailure(2, "文件CRC校验出错");
				closeUpgradeTimer();
			} else if (data[5] == (byte) 0xA0 && data[6] == 0x03) {// 文件接收成功
				LogMgr.d("#### sendFileCallBack onSuccess data:文件接收成功");
				retries = 0;
				handler.removeMessages(4);
				LogMgr.d("第三段返回数据：" + Utils.bytesToString(data, data.length));
				updateProgress(100);
				Message msg = new Message();
				msg.what = 1;
				msg.obj = data;
				// Success is sent to the callback through message 1, about one second later.
				handler.sendMessageDelayed(msg, 1000);
				// 恢复长链接心跳
				TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
				// 恢复心跳
				DalmeliaService.service.pullUpHeartBeat(GlobalConfig.ROBOT_IP);
				closeUpgradeTimer();
			} else if (data[5] == (byte) 0xA0 && data[6] == 0x04) {// 通知上层从断点位置开始传输
				LogMgr.d("#### File sendFileCallBack onSuccess data:通知上层从断点位置开始传输");
				retries = 0;
				if (action == ACTION_PLAY_AUDIO) {
					ClientDataProcess.getDataProcess().setLastReceiveHeartTime(System.currentTimeMillis());
					if (callBack != null) {
						callBack.onSuccess(data);
					}
				} else {
					// The next chunk goes out through message 5. For brainD robots it waits 250
					// ms, and otherwise it goes out at once.
					if (RobotClass.isBrainDRobot(ScanQRAsyncTask.getAsyncTask().getConnectedRobotType())) {
						LogMgr.d("=============================== delay 250");
						handler.sendEmptyMessageDelayed(5, 250);
					} else {
						handler.sendEmptyMessage(5);
					}
				}
			} else if (data[5] == (byte) 0xA0 && data[6] == 0x05) {// 暂停OK
				retries = 0;
				LogMgr.d("#### sendFileCallBack onSuccess data:暂停OK");
			} else if (data[5] == (byte) 0xA0 && data[6] == 0x06) {// 取消OK
				LogMgr.d("#### sendFileCallBack onSuccess data:取消OK");
				retries = 0;
			} else if (data[5] == (byte) 0xA0 && data[6] == 0x07) {// 通知上层文件是否存在
				LogMgr.d("#### File sendFileCallBack onSuccess data:通知上层文件是否存在" + Utils.bytesToString(data));
				retries = 0;
				closeUpgradeTimer();
				// The raw A0 07 reply goes to onSuccess. The caller reads the existence answer
				// from it.
				if (data != null) {
					handler.removeMessages(4);
					LogMgr.d("#### File 第三段返回数据：" + Utils.bytesToString(data, data.length));
					Message msg = new Message();
					msg.what = 1;
					msg.obj = data;
					handler.sendMessageDelayed(msg, 1000);
				} else {
					sendFailure(8, "返回数据格式错误");
				}
			} else if (data[5] == (byte) 0xA0 && data[6] == 0x08) {// 通知上层音频播放OK
				retries = 0;
				if (callBack != null) {
					callBack.onSuccess(data);
				}
			} 
		}

	}

	/**
	 * This is the byte offset to resume from. It is 0 unless an A0 04 reply gives one.
	 */
	private int breakpoint;
	/**
	 * Brain versions above this value support resume, pause and cancel commands.
	 */
	private static int BREAKPOINT_VERSION = 522;
	// 是否是刷机过程需要重传
	private boolean isCompelRetransmission;

	/**
	 * The first 4 bytes of the reply data are compared with the file size in whole megabytes, less
	 * a margin of 21. For example, a 50 MB file with residualSpace 60 gives 50 > 39, so the answer
	 * is false. Empty reply data counts as enough space.
	 */
	private boolean hasRobotResidualSpace(byte[] data) {
		boolean flag = false;
		byte[] replyData = DataProcess.getData(data);
		if (replyData.length > 0) {
			int residualSpace = DataProcess.byteToInt4(replyData, 0);
			LogMgr.d("机器人剩余内存：" + residualSpace);
			LogMgr.d("文件大小：" + (fileLength / 1024 / 1024));
			// 文件去除MM才是内存字节的单位，是以文件的M为单位所以要除MM
			flag = (fileLength / 1024 / 1024) > (residualSpace - 21);
		}
		return !flag;
	}

	/**
	 * The offset is the second 4-byte value in the reply data. Fewer than 8 bytes gives 0, which
	 * means start from the beginning.
	 */
	private int getFileBreakpoint(byte[] data) {
		int offset = 0;
		byte[] replyData = DataProcess.getData(data);
		if (replyData.length > 0) {
			int spaceLength = replyData.length / 4;
			if (spaceLength >= 2) {
				offset = DataProcess.byteToInt4(replyData, 4);
				LogMgr.d("返回的断点位置：" + offset);
			} 
		}
		return offset;
	}

	/**
	 * The failure is queued as message 2, so the callback runs later on the main thread, even when
	 * this is called from the timer thread.
	 */
	private void sendFailure(int code, String str) {
		Message msg = new Message();
		msg.what = 2;
		msg.arg1 = code;
		msg.obj = str;
		handler.sendMessage(msg);
		// 发生错误
		TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
	}

	/**
	 * Setting the flag arms both onSendMessageSuccess and sendFileThird for this transfer.
	 */
	private void sendFileSecond() {
		LogMgr.d("第二段命令");
		sendSuccess = true;// 准备刷机，重置标记位
		try {
			File file = new File(filePath);
			// When the whole file is already on the robot, no content is sent, only the end
			// packet.
			if (breakpoint == file.length()) {
				updateProgress(99);
				sendFileThird();
			} else {
				int at = 0;
				if (in != null) {
					in.close();
				}
				in = new FileInputStream(file);
				chunkIndex = 0;
				// chunkCount counts full 10 KB blocks. The full-block branch in sendFileContent only runs
				// when a full block was read, so chunkCount is at least 1 there.
				chunkCount = (int) (file.length() / (1024 * 10));
				if (breakpoint != 0) {

					// For example, a breakpoint of 30720 bytes gives chunkIndex 3, so progress
					// continues from 30%.
					chunkIndex = breakpoint / (1024 * 10);

					// 跳过断点之前已传输的数据
					for (int n = breakpoint; n > 0; n -= at) {
						at = (int) in.skip(n);
						if (at == -1) {
							throw new RuntimeException(file + ": unexpected EOF");
						}
					}
				}

				buf = new byte[1024 * 10];
				sendFileContent();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			LogMgr.e("没有找到文件：" + e);
		} catch (IOException e) {
			e.printStackTrace();
			LogMgr.e("从指定位置读取文件出错：" + e);
		}
	}

	/**
	 * 分包发送数据，每次发送一包
	 */
	private void sendFileContent() {
		// Each chunk replaces the watchdog with a 15 s one.
		handler.removeMessages(4);
		// 这个最大15秒还没收到回复，直接断开链接重连刷
		handler.sendEmptyMessageDelayed(4, 15000);
		try {
			// One read gives one chunk. The next call comes from onSendMessageSuccess after this
			// send succeeds.
			byteCount = in.read(buf);
			if (byteCount >= 0 && sendSuccess) {
				// A short read is the last chunk. It is sent trimmed, followed at once by the end
				// packet, and the stream is closed.
				if (byteCount < (1024 * 10)) {
					LogMgr.d("sendFile() 文件传输最后一包数据byteCount：" + byteCount);
					byte[] lastChunk = new byte[byteCount];
					System.arraycopy(buf, 0, lastChunk, 0, byteCount);
					LogMgr.d("lastChunk.length:" + lastChunk.length);
					startSendFile(lastChunk, 1, 3, null);
					updateProgress(99);
					sendFileThird();
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					LogMgr.d("chunkIndex:" + chunkIndex + " byteCount:" + byteCount);
					// A full chunk is sent directly from the shared buffer.
					startSendFile(buf, 1, 3, null);
					chunkIndex++;
					// Example: a 102400-byte file has chunkCount = 10, so the tenth chunk gives 100,
					// which is capped to 99.
					int progressInt = chunkIndex * 100 / chunkCount;
					if (progressInt > 99) {// 如果接收完了，但是4还没收到回复，则固定为99，只有收到4的回复才能 == 100；
						progressInt = 99;
					}
					updateProgress(progressInt);
				}
			} else {
				// A file of whole 10 KB blocks ends with a read of -1: only the end packet is left
				sendFileThird();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 结束分包
	 */
	private void sendFileThird() {
		/*
		 * 3、发送当前长度为0的数据包（主要用于触发终端校验数据）
		 * 
		 * 终端收到结束包后，会校验接收的文件完整性，如果校验错误，则请求重发整个文件
		 */
		handler.removeMessages(4);
		// 这个最大30秒还没收到回复，直接断开链接重连刷
		handler.sendEmptyMessageDelayed(4, 30000);
		// The first caller clears the flag, so a second path reaching this point does not send
		// another end packet.
		if (sendSuccess) {
			sendSuccess = false;// 保证3的命令只会发送一次！！！
		} else {
			LogMgr.d("传输失败，不发送第三段命令");
			return;
		}
		LogMgr.d("第三段命令");
		// The end packet has its own callback, which reports success at once rather than through
		// the delayed message.
		startSendFile(new byte[0], 1, 4, new TCPResultCallback() {

			@Override
			public void onSuccess(byte[] data) {
				if (data != null) {
					handler.removeMessages(4);
					LogMgr.d("第三段返回数据：" + Utils.bytesToString(data, data.length));
					updateProgress(100);
					Message msg = new Message();
					msg.what = 1;
					msg.obj = data;
					handler.sendMessage(msg);
				}
			}

			@Override
			public void onFailure(String string) {
				handler.removeMessages(4);
				sendFailure(5, "校验出错，安装失败");
				LogMgr.d("第三段返回失败数据：" + string);
			}
		});
	}

	/**
	 * 暂停
	 * 
	 * @param callback
	 */
	public void pauseSendFile(TCPResultCallback callback) {
		// The version only decides whether a log line is written. The 1,7 pause command is sent
		// either way.
		if (TCPAsyncTask.getAsyncTask().getBrainVersion() <= BREAKPOINT_VERSION) {
			LogMgr.e("老版本不支持暂停");
		}
		// Clearing the flag stops sendFileContent and onSendMessageSuccess from sending more
		// chunks.
		sendSuccess = false;
		handler.removeMessages(4);
		// 恢复长链接心跳
		TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
		startSendFile(new byte[0], 1, 7, callback);
	}

	/**
	 * 取消
	 * 
	 * @param callback
	 */
	public void cancelSendFile(TCPResultCallback callback) {
		// Same as pause, but this also stops the timer and sends 1,2.
		if (TCPAsyncTask.getAsyncTask().getBrainVersion() <= BREAKPOINT_VERSION) {
			LogMgr.e("老版本不支持取消");
		}
		sendSuccess = false;
		handler.removeMessages(4);
		// 恢复长链接心跳
		TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
		closeUpgradeTimer();
		startSendFile(new byte[0], 1, 2, callback);
	}

	/**
	 * The frame's robot-type byte comes from the connected robot, not from the file type.
	 */
	private void startSendFile(byte[] payload, int cmd1, int cmd2, TCPResultCallback callback) {

		// 以当前手机连接到的机器人类型为准
		int sendRobotType = ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
		byte[] bytes = ProtocolUtils.buildProtocol((byte) sendRobotType, (byte) cmd1, (byte) cmd2, payload);
		ClientDataProcess.getDataProcess().sendFileMsg(bytes, callback);
	}

	/**
	 * The C0 path sends through sendFileByHeartBeat, while startSendFile uses sendFileMsg.
	 */
	private void sendFileData2C0(byte[] payload, int cmd1, int cmd2, TCPResultCallback callback) {
		// 以当前手机连接到的机器人类型为准
		int sendRobotType = ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
		LogMgr.d("#### GlobalConfig.BRAIN_TYPE = " + GlobalConfig.BRAIN_TYPE + "  sendRobotType = " + sendRobotType
				+ "  userSetType = " + type);

		byte[] bytes = ProtocolUtils.buildProtocol((byte) sendRobotType, (byte) cmd1, (byte) cmd2, payload);
		// 发送文件
		ClientDataProcess.getDataProcess().sendFileByHeartBeat(bytes, callback);
		LogMgr.d(">>>> startSendFile2C0 sendFileByHeartBeat OK ");

	}

	/**
	 * Audio data goes out on the C0 channel, so its replies reach doProcessFileTransforResp.
	 */
	public void sendAudioData2BrainD(byte[] payload, int cmd1, int cmd2) {
		sendFileData2C0(payload, cmd1, cmd2, sendFileCallBack);
	}

	/**
	 * These cases run on the main looper.
	 */
	private void setHandler() {
		handler.setHandler(new HandlerUtils.IHandler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Cases 1 and 2 reset the retry count and restore listening before calling the
				// callback.
				case 1:
					// 发送文件成功
					TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
					retries = 0;
					if (callBack != null) {
						callBack.onSuccess((byte[]) msg.obj);
					}
					break;
				case 2:
					// 发送文件失败
					TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
					retries = 0;
					if (callBack != null) {
						callBack.onFailure(msg.arg1, (String) msg.obj);
					}
					break;
				case 3:
					// 处理发送进度
					LogMgr.d(">>>> update progress " + msg.obj);
					if (callBack != null) {
						callBack.updateProgress((Integer) msg.obj);
					} else {
						LogMgr.d(">>>> but callBack == null ");
					}
					break;
				// This is the watchdog. When no reply cancels it in time, the connection is
				// dropped.
				case 4:
					// 超时，主动断开链接
					// 恢复长链接心跳
					TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
					// App type 8 closes the TCPAsyncTask link. Other app types close the
					// FileThread channel.
					if (GlobalConfig.APP_TYPE == 8) {
						TCPAsyncTask.getAsyncTask().close();
					} else {
						FileThread.closeChannel();
					}
					break;
				// The next C0 chunk, posted after an A0 04 reply.
				case 5:
					sendData2C0(1, 3);
					updateReceivedTime();
					break;
				// Resends the last step stored in mCmd1 and mCmd2.
				case 6:// 重试请求
					sendData2C0(mCmd1, mCmd2);
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * 启动线程
	 */
	private void startUpgradeTimer() {
		// Closing first ensures only one timer watches a transfer.
		closeUpgradeTimer();// 先关闭，以防之前的线程还在
		lastResponseTime = System.currentTimeMillis();
		timer = new Timer();
		timerTask = new TimerTask() {

			@Override
			public void run() {
				// 计算已经等待的总时长
				long waitTime = System.currentTimeMillis() - lastResponseTime;
				// After about 15 s with no recorded response, this disconnects and reports
				// failure, once, through handler: the 30-s watchdog goes too.
				if (waitTime > 15000L) {// 固定15秒则直接断开连接，并返回失败
					LogMgr.e("15秒没有接收回复，超时断开");
					handler.removeMessages(4);
					TCPAsyncTask.getAsyncTask().closeAndReconnect();// 断开连接
					TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();// 恢复心跳
					closeUpgradeTimer();
					GlobalConfig.IS_CONNECT_AGAIN = true;
					sendFailure(8, "超过15秒无响应");
					retries = 0;// 重置
				} else {
					// 再次检测，如果距上次超过了指定时长，则需要重新发送请求
					// 以6秒为单位重发，超过两次重试后停止
					if (waitTime >= (retries + 1) * 6000) {// 超过一次就发一次，超过两次就发两次
						retries++;
						LogMgr.d(">>>> 超过3秒没有收到回复消息，直接继续发送 retries = " + retries);
						if (retries > 2) {
							stop();

							sendFailure(8, "超过15秒无响应");
						} else {// 如果重试次数不超过2，则重新发送上一条请求
							handler.sendEmptyMessage(6);
						}
					}
				}

			}
		};
		// The task runs at once and then every 1000 ms on the Timer's own thread.
		timer.schedule(timerTask, 0, 1000);
	}

	/**
	 * 更新最后接收到回复的时间
	 */
	private void updateReceivedTime() {
		// Read by the timer thread to measure how long it has waited.
		lastResponseTime = System.currentTimeMillis();
	}

	/**
	 * 更新进度：交给 handler 的消息 3
	 */
	private void updateProgress(int progress) {
		// The value is boxed as an Integer, and handler case 3 casts it back.
		Message msg = new Message();
		msg.what = 3;
		msg.obj = progress;
		handler.sendMessage(msg);
	}

	/**
	 * Safe to call repeatedly, because each part is nulled after it is cancelled.
	 */
	private void closeUpgradeTimer() {
		if (timer != null) {
			timer.cancel(); // 退出计时器
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}
 
	/**
	 * 判断返回数据是否是刷机过程中的回复
	 * 
	 * @param data
	 * @return
	 */
	private boolean isFileTransforRespData(byte[] data) {
		// A reply counts only if it is longer than 7 bytes and carries A0 01, A0 03 or A0 04.
		if (data.length > 7) {
			byte data5 = data[5];
			byte data6 = data[6];
			if (data5 == (byte) 0xA0 && (data6 == 0x01 || data6 == 0x04 || data6 == 0x03)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 处理接收回调消息
	 * 
	 */
	@Override
	public void onSendMessageSuccess() {// 长链接发送消息，如果发送成功，才会回调这里继续发送
		// 只有正在上传文件时才继续发送下一包
		LogMgr.e("#### sendFileMsg onSendMessageSuccess  sendSuccess = " + sendSuccess);
		// Chunks are pumped only for uploads that are still running. Checks and playback never
		// reach sendFileContent.
		if (sendSuccess && action != ACTION_CHECK_FILE && action != ACTION_PLAY_AUDIO) {
			sendFileContent();
		}
	}

	/**
	 * 处理接收回调消息
	 * 
	 */
	@Override
	public void onSendMessageFailure() {// 长链接发送消息，如果发送失败，回调这里
		// 发送失败
		LogMgr.e("#### sendFileMsg 发送失败");
		// A failed send restores listening and drops the same connection as the watchdog.
		TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
		if (GlobalConfig.APP_TYPE == 8) {
			TCPAsyncTask.getAsyncTask().close();
		} else {
			FileThread.closeChannel();
		}
	}

	/**
	 * 刷机过程中发生异常
	 */
	@Override
	public void channelInactiveTCP(int inactiveSocket) {// Socket连接异常
		// type 1
		sendFailure(1, inactiveSocket + "连接中断");
	}

	/**
	 * Socket-active and exception events need no action here. Only an inactive socket becomes a
	 * failure.
	 */
	@Override
	public void channelActiveTCP(int activeSocket) {

	}

	@Override
	public void exceptionCaughtTCP(int curSocket) {
		
	}

}
