/*
 * Sends a batch of files to the robot one at a time and reports start, per-file progress and the
 * end of the batch to a SendBatchFilesListener. A batch is either an array of paths or the entries
 * of one directory. sendFiles starts a SendFileTask thread, and each file is first checked for
 * existence on the BrainD side: it is skipped if present and otherwise sent through SendFileUtils.
 * stop flags the current task to exit, clears the sending flag, stops the shared SendFileAsyncTask
 * and waits for the thread.
 */
package com.dalmelia.apdemo.api;

import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.sri.util.SendFileUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

public class FileTransfor {

	private static FileTransfor instance;

	private FileTransfor() {
	}

	public static FileTransfor getInstance() {
		if (instance == null) {
			instance = new FileTransfor();
		}
		return instance;
	}

	/**
	 * The queue, count and index are fields of the outer instance, and each new task resets them.
	 * run starts only the first file; every following file is started from the previous file's
	 * callback, and isSending stays set until the batch ends.
	 */
	class SendFileTask extends Thread {
		/**
		 * Set by stop and checked only when a file is about to start, so callbacks for the file
		 * already in flight still arrive.
		 */
		private boolean isExit = false;
		// Resends of the current file after a timeout
		private int resends = 0;
		public SendFileTask(String path) {
			taskIndex = 0;
			File file = new File(path);
			taskQueue = new LinkedList<File>();
			// Only direct entries are queued, subdirectories included, in listFiles order. A
			// missing path or an empty or unlistable directory gives a count of 0, and then run
			// does nothing and the listener gets no call at all.
			if (file.exists()) {
				File[] mediaFiles = file.listFiles();
				if (mediaFiles != null && mediaFiles.length > 0) {
					for (File filePath : mediaFiles) {
						taskQueue.offer(filePath);
					}
				}
			}
			taskCount = taskQueue.size();
		}

		public SendFileTask(String[] paths) {
			taskIndex = 0;
			taskQueue = new LinkedList<File>();
			for (String path : paths) {
				// Paths are queued as given, with no check here that they exist.
				taskQueue.offer(new File(path));
			}
			taskCount = taskQueue.size();
		}

		@Override
		public void run() {
			if (taskQueue != null && !taskQueue.isEmpty()) {
				isSending = true;
				if(mListener != null){
					mListener.onStart();
				}
				File file = taskQueue.remove();
				// run returns right after starting the first check, so the thread can end while
				// later files are still started from callbacks. That is why sendFiles tests
				// isSending as well as isAlive.
				startSendFile(file);
			}
		}

		private void startSendFile(final File file) {
			LogMgr.d("开始发送--startSendFile");
			if(isExit){
				return;
			}
			// taskIndex counts from 1, so a batch of 3 reports indexes 1, 2 and 3, each first with
			// 0f. resends restarts at 0 for every file.
			taskIndex++;
			resends = 0;
			checkBrainDFileExist(0, file);
			if (mListener != null) {
				mListener.onProgress(taskCount, taskIndex, 0f);
			}

		}

		private void checkBrainDFileExist(final int fileType, final File loadFileInfo) {

			String filePath = loadFileInfo.getAbsolutePath();
			String fileName = loadFileInfo.getName();
			if (filePath == null) {
				LogMgr.d("---filePath---" + filePath + "fileName--> "+ fileName);
			}else{
				LogMgr.d("-12--filePath---" + filePath + "fileName--> "+ fileName);
				// fileType is 0 for every file started here, and the bank is always
				// SendFileUtils.SYNC_BANK.
				TCPAsyncTask.getAsyncTask().checkBrainDFileExist(fileType,
						SendFileUtils.SYNC_BANK, filePath, fileName,
						new SendFileAsyncTask.SendFileCallBack() {

							// 检测成功后的回调:文件已存在则跳过并发送下一个，不存在则发送该文件
							@Override
							public void onSuccess(byte[] msg) {
								LogMgr.d("onSuccess-->" + Utils.bytesToString(msg, msg.length) + "-->" + msg.length);
								boolean isExist = Utils.isBrainDFileExist(msg);
								// A skipped file has already advanced taskIndex and had its 0f
								// progress report, but it gets no further progress.
								if (isExist) {
									if (!taskQueue.isEmpty()) {
										File nextFile = taskQueue.remove();
										startSendFile(nextFile);
									} else {
										isSending = false;
										if (mListener != null) {
											mListener.onSuccess();
										}
									}

								} else {
									sendFileToRobot(fileType, filePath, fileName);
								}
							}

							@Override
							public void onFailure(int errorType, String msg) {
								// A failed check (3: no such local file) ends the chain.
								LogMgr.d("checkBrainDFileExist-->" + msg.toString());
								isSending = false;
								if (mListener != null) {
									mListener.onFailed(filePath, errorType, msg);
								}
							}

							@Override
							public void updateProgress(float currentProgress) {
							}
						});
			}
		}

		private void sendFileToRobot(final int fileType, final String filePath, final String fileName) {
			LogMgr.d(">>>> sendFileToRobot filePath = " + filePath);
			SendFileUtils.sendFileToRobot(fileType, filePath, fileName,
					new SendFileAsyncTask.SendFileCallBack() {

						@Override
						public void onSuccess(byte[] msg) {
							// The next file starts only from this callback, so files go out
							// strictly one after another.
							if (taskQueue != null) {
								if (taskQueue.isEmpty()) {
									isSending = false;
									if (mListener != null) {

										mListener.onSuccess();
									}
								} else {
									File newFile = taskQueue.remove();
									startSendFile(newFile);
								}
							}
						}

						@Override
						public void onFailure(int errorType, String msg) {
							// A timeout resends the same file, up to MAX_RESENDS times, without
							// changing taskIndex.
							if (errorType == 2 && resends++ < MAX_RESENDS) {// 超时的话，重新发送
								sendFileToRobot(fileType, filePath, fileName);
							} else {
								isSending = false;
								if (mListener != null) {
									mListener.onFailed(filePath, errorType, msg);
								}
							}
						}

						@Override
						public void updateProgress(float currentProgress) {
							LogMgr.d("updateProgress-->" + currentProgress);
							if (mListener != null) {
								mListener.onProgress(taskCount, taskIndex,
										currentProgress);
							}
						}
					});
		}
	}

	/**
	 * join returns once run has finished. Halting the callback chain relies on isExit, checked at
	 * the next file start, and on the stopped SendFileAsyncTask. The listener is not cleared.
	 */
	public void stop() {
		if (sendTask != null) {
			try {
				sendTask.isExit = true;
				isSending = false;
				SendFileAsyncTask.getAsyncTask().stop();
				sendTask.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * With 3, a file is sent at most four times. resends is compared before it is incremented: 0,
	 * 1 and 2 pass, and 3 ends the batch with onFailed.
	 */
	private static final int MAX_RESENDS = 3;
	private SendBatchFilesListener mListener;
	private SendFileTask sendTask;
	// From the batch's first file until its end is reported, or stop
	private volatile boolean isSending = false;
	/**
	 * These are shared with SendFileTask, and each new task's constructor replaces the queue and
	 * resets the index. taskCount is the batch size fixed at construction.
	 */
	private Queue<File> taskQueue;
	private int taskCount = 0;
	private int taskIndex = 0;

	/**
	 * 发送指定文件
	 * 
	 * @param filePaths
	 * @param listener
	 */
	public void sendFiles(String[] filePaths, SendBatchFilesListener listener) {
		// While a previous batch is still sending, the call is ignored and the listener is not
		// replaced.
		if (sendTask == null || (!sendTask.isAlive() && !isSending)) {
			mListener = listener;
			sendTask = new SendFileTask(filePaths);
			sendTask.start();
		}
	}

	/**
	 * 发送文件夹内全部文件
	 * 
	 * @param dirPath
	 * @param listener
	 */
	public void sendFiles(String dirPath, SendBatchFilesListener listener) {
		// Same guard as the array overload: a running batch keeps its listener and the call is
		// ignored.
		if (sendTask == null || (!sendTask.isAlive() && !isSending)) {
			mListener = listener;
			sendTask = new SendFileTask(dirPath);
			sendTask.start();
		}
	}

	/**
	 * onStart is called on the SendFileTask thread, not the main thread. Either onSuccess or
	 * onFailed ends a batch, and an empty batch triggers none of the callbacks.
	 */
	public interface SendBatchFilesListener {
		void onStart();

		void onProgress(int count, int index, float progress);

		void onSuccess();

		void onFailed(String filePath, int errorType, String msg);
	}
}
