/*
 * Gives the app one access point for robot connection work. A single instance holds the shared
 * ScanQRAsyncTask, UDPAsyncTask, TCPAsyncTask and SendFileAsyncTask singletons and forwards most
 * calls to one of them. Scanning, reconnecting, app and robot type, callbacks and disconnection go
 * to the scan task. Raw UDP traffic goes to the UDP task, BrainD file sends, existence checks and
 * version queries go to the TCP task, and bank file sends go to the send-file task. initialize
 * must run before getConnector returns anything but null. Some getters and the static setters read
 * or write GlobalConfig fields directly, and the network and package checks use the stored
 * Context.
 */
package com.dalmelia.apdemo.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.async.VersionUpdator;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.interfaced.ConnectStateChangeCallback;
import com.dalmelia.apdemo.interfaced.DialogEventCallback;
import com.dalmelia.apdemo.sri.domain.GetJsonFileInterface;
import com.dalmelia.apdemo.sri.util.ServiceUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.SharedPreferencesUtils;
import com.dalmelia.appUpdate.util.AppUpdate;

import java.util.ArrayList;
import java.util.List;

public class DalmeliaConnector {

	private ScanQRAsyncTask mScanQRTask;
	private UDPAsyncTask mUdpTask;
	private TCPAsyncTask mTcpTask;
	private SendFileAsyncTask mSendFileTask;

	private Context mContext;

	/**
	 * Created by the first initialize call and null until then.
	 */
	private static DalmeliaConnector connector;

	/**
	 * The constructor already calls init, so the first initialize runs init twice, once here and
	 * once after the assignment.
	 */
	private DalmeliaConnector(Context context) {
		this.mContext = context;
		this.mScanQRTask = ScanQRAsyncTask.getAsyncTask();
		this.mUdpTask = UDPAsyncTask.getAsyncTask();
		this.mTcpTask = TCPAsyncTask.getAsyncTask();
		this.mSendFileTask = SendFileAsyncTask.getAsyncTask();
		init();
	}

	public static void initialize(Context context) {
		// Every call stores the new Context and runs init again on the existing instance, so the
		// scan task is re-initialized with that Context. The task references themselves are
		// fetched only once, at construction.
		if (connector == null) {
			connector = new DalmeliaConnector(context);
		}
		connector.mContext = context;
		connector.init();
	}

	/**
	 * 获取连接器实例，使用前请先执行initialize方法。
	 * 
	 * @return
	 */
	public final static DalmeliaConnector getConnector() {
		return connector;
	}

	/**
	 * Passes the current Context to the scan task and prepares the send-file task; the constructor
	 * and every initialize call run it.
	 */
	private final void init() {
		mScanQRTask.init(mContext);
		mSendFileTask.init();
	}

	/**
	 * 设置APP类型
	 * 
	 * @param appType
	 */
	public final void setAppType(int appType) {
		mScanQRTask.setAppType(appType);
	}

	/**
	 * 切换APP类型
	 * 
	 * @param appType
	 */
	public final void switchAppType(int appType) {
		mScanQRTask.switchAppType(appType);
	}
	/**
	 * Delegates to RobotClass and uses no instance state.
	 */
	public final boolean isBrainDRobot(int robotType) {
		return RobotClass.isBrainDRobot(robotType);
	}

	/**
	 * 设置当前应用APP版本
	 * 
	 * @param appVersion
	 */
	public final void setAppVersion(String appVersion) {
		mScanQRTask.setAppVersion(appVersion);
	}

	/**
	 * 设置机器人类别
	 * 
	 * @param type
	 */
	public final void setRobotType(int type) {
		mScanQRTask.setType(type);
	}

	/**
	 * 获取机器人类型
	 * 
	 * @return
	 */
	public final int getRobotType() {
		return mScanQRTask.getType();
	}



	/**
	 * 获取当前已连接的机器人类型
	 * 
	 * @return
	 */
	public final int getConnectedRobotType() {
		// Unlike getRobotType, which returns the value set through setRobotType, this asks the
		// scan task for the type of the robot it is connected to.
		return mScanQRTask.getConnectedRobotType();
	}

	/**
	 * 添加连接状态回调
	 * 
	 * @param state
	 */
	public final void setConnStateListener(ConnectStateChangeCallback state) {
		// The callback is stored through a static setter on ScanQRAsyncTask, not on the scan task
		// instance held here.
		ScanQRAsyncTask.setScanQRCallBack(state);
	}

	/**
	 * 设置非扫描页面的提示UI回调
	 * 
	 * @param listener
	 */
	public final void setDialogEventListener(DialogEventCallback listener) {
		mScanQRTask.setDialogEventCallback(listener);
	}

	/**
	 * 重连，传入IP并缓存
	 * 
	 * @param ip
	 */
	public final void reconnect(String ip) {
		// The address goes into GlobalConfig and into shared preferences under "ipName" before
		// offLineConnect is called; the no-argument overload calls offLineConnect without writing
		// either.
		GlobalConfig.ROBOT_IP = ip;
		SharedPreferencesUtils.putString(mContext, "ipName", ip);
		mScanQRTask.offLineConnect(mContext);
	}

	/**
	 * 重连，不传入IP
	 * 
	 */
	public final void reconnect() {
		mScanQRTask.offLineConnect(mContext);
	}

	/**
	 * 设置自动重连
	 * 
	 * @param isReconnect
	 */
	public final void setAutoReconnect(boolean isReconnect) {
		mScanQRTask.setAutoReconnect(isReconnect);
	}

	/**
	 * 获取当前是否自动重连
	 * 
	 * @return
	 */
	public final boolean isAutoReconnect() {
		return mScanQRTask.isAutoReconnect();
	}

	/**
	 * 开始搜索/广播，使用全局配置的APP类型与版本
	 */
	public final void startScan() {
		// GlobalConfig.APP_TYPE and APP_VERSION are read at call time, so the values current when
		// scanning starts are used.
		mScanQRTask.startScan(GlobalConfig.APP_TYPE, GlobalConfig.APP_VERSION);
	}

	/**
	 * 开始搜索/广播
	 * 
	 * @param appType
	 * @param version
	 */
	public final void startScan(int appType, String version) {
		mScanQRTask.startScan(appType, version);
	}

	/**
	 * 添加UDP接收回调
	 * 
	 * @param listener
	 */
	public final void addUdpListener(UDPAsyncTask.UDPResultCallback listener) {
		mUdpTask.addUDPResultCallback(listener);
	}

	/**
	 * 添加摄像头UDP接收回调
	 * 
	 * @param listener
	 */
	public final void addCamaraUdpListener(UDPAsyncTask.UDPResultCallback listener) {
		mUdpTask.addCameraResultCallback(listener);
	}

	/**
	 * 根据IP，发送UDP数据
	 * 
	 * @param ipAddr
	 * @param sendLen
	 * @param receiveLen
	 * @param data
	 * @param displayDecimal
	 * @param basePort
	 * @param listenPort
	 */
	public final void sendUdpMessage(String ipAddr, int sendLen,
			int receiveLen, byte[] data, int displayDecimal, int basePort,
			int listenPort) {
		// All arguments pass unchanged to sendMore. Unlike the two-argument overload, the caller
		// chooses the address and both ports.
		mUdpTask.sendMore(ipAddr, sendLen, receiveLen, data, displayDecimal,
				basePort, listenPort);
	}

	/**
	 * 向当前机器人IP的9999端口发送UDP数据
	 * 
	 * @param msg
	 * @param timeout
	 */
	public final void sendUdpMessage(byte[] msg, int timeout) {
		// Sends to whatever address GlobalConfig.ROBOT_IP holds, such as the one stored by
		// reconnect(String), and passes 9999 for both port arguments.
		mUdpTask.sendOnceReceiveMore(GlobalConfig.ROBOT_IP,
				9999, 9999, msg, timeout);
	}

	/**
	 * 断开所有连接
	 */
	public final void disconnectAll() {
		// Disconnecting means closing the scan task, the same call FragmentDialogActivity makes
		// when the app goes to the background.
		mScanQRTask.closeScan();
	}

	/**
	 * 关闭连接服务
	 */
	public final void closeService() {
		mScanQRTask.closeService();
	}

	/**
	 * 是否已有连接记录
	 * 
	 * @return
	 */
	public final boolean hasConnectRecord() {
		return mScanQRTask.hasConnectRecord();
	}

	/**
	 * 获取脑版版本
	 * 
	 * @return
	 */
	public final int getBrainVersion() {
		return mTcpTask.getBrainVersion();
	}

	/**
	 * 获取STM32版本
	 * 
	 * @return
	 */
	public final String getSTM32Version() {
		return mTcpTask.getSTM32Version();
	}

	/**
	 * 获取电机保护状态
	 * 
	 * @return
	 */
	public final int getMotorProtectionState() {
		return mTcpTask.getMotorProtectionState();
	}

	/**
	 * 获取运行状态
	 * 
	 * @return
	 */
	public final int getProgrammeRun() {
		// Read straight from GlobalConfig rather than from a task.
		return GlobalConfig.PROGRAMME_RUN;
	}

	/**
	 * 添加文件发送监听
	 * 
	 * @param callBack
	 */
	public final void setSendFileListener(SendFileAsyncTask.SendFileCallBack callBack) {
		mSendFileTask.setSendFileListener(callBack);
	}

	/**
	 * 发送文件到机器人
	 * 
	 * @param bankType
	 * @param fileType
	 * @param filePath
	 * @param fileName
	 * @param isRetransmission
	 */
	public final void sendFile(int bankType, int fileType, String filePath,
			String fileName, boolean isRetransmission) {
		// No per-call callback is passed; the five-argument sendFile2BrainD does forward the
		// caller's callback.
		mSendFileTask.sendFile(bankType, fileType, filePath, fileName,
				isRetransmission, null);
	}

	/**
	 * The argument order is fileType then bankType, the reverse of sendFile. This overload passes
	 * a null callback to the TCP task.
	 */
	public final void sendFile2BrainD(int fileType, int bankType,
			String filePath, String fileName) {
		mTcpTask.sendFile2BrainD(fileType, bankType, filePath, fileName, null);
	}

	public final void sendFile2BrainD(int fileType, int bankType,
			String filePath, String fileName, SendFileAsyncTask.SendFileCallBack callback) {
		mTcpTask.sendFile2BrainD(fileType, bankType, filePath, fileName,
				callback);
	}

	/**
	 * Forwards to TCPAsyncTask.checkFileExist; FileTransfor calls the task's checkBrainDFileExist
	 * instead.
	 */
	public final void checkFileExsit(int fileType, int bankType,
			String filePath, String fileName, SendFileAsyncTask.SendFileCallBack callback) {
		mTcpTask.checkFileExist(fileType, bankType, filePath, fileName,
				callback);
	}

	/**
	 * 关闭主脑STM32更新对话框
	 */
	public final void closeBrainDUpdateDialog() {
		// VersionUpdator is fetched with the stored Context on each call instead of being kept in
		// a field.
		VersionUpdator.getInstance(mContext).closeStm32UpdateDialog();
	}

	public final boolean isStm32UpdateDialogShowing() {
		return VersionUpdator.getInstance(mContext).isStm32UpdateDialogShowing();
	}

	/**
	 * 是否连接上无线网络
	 * 
	 * @return
	 */
	public final boolean isWifiNetWork() {
		final ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();// 获取网络连接的信息
		// Only the active network is examined. A null result means no connection and gives false,
		// and an active mobile network also gives false here.
		if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {// 判断是否wifi和连上网络
			return true;
		}
		return false;
	}

	/**
	 * 是否连接上移动网络
	 * 
	 * @return
	 */
	public final boolean isMobileNetWork() {
		final ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();// 获取网络连接的信息
		// Mirrors isWifiNetWork for TYPE_MOBILE, so with wifi active this returns false even if
		// mobile data is available.
		if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {// 判断是否mobile和连上网络
			return true;
		}
		return false;
	}

	/**
	 * 检查包是否安装
	 * 
	 * @param packagename
	 * @return
	 */
	public final boolean isAppInstalled(String packagename) {
		// Flag 0 asks for basic package info. Every installed package name is collected, and the
		// result is a linear membership test over that list.
		List<PackageInfo> pinfo = mContext.getPackageManager().getInstalledPackages(0);
		List<String> pName = new ArrayList<String>();
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				pName.add(pn);
			}
		}
		return pName.contains(packagename);
	}

	public final void setOpsFlag(int model) {
		mScanQRTask.setOpsFlag(model);
	}

	public String getFUpdatePath(int type, String version) {
		return mScanQRTask.getFUpdatePath(type, version);
	}

	public void openWifiSettings(Context context) {
		mScanQRTask.openWifiSettings(context);
	}

	public final RobotLivePlayer getRobotLivePlayer() {
		return mScanQRTask.getRobotLivePlayer();
	}

	public final RobotMediaPlayer getRobotMediaPlayer() {
		return mScanQRTask.getRobotMediaPlayer();
	}

	/**
	 * 获取机器人各目录下json文件的路径
	 * 
	 * @param getJsonFileInterface
	 *            回调函数
	 */
	public void getRobotJsonPath(GetJsonFileInterface getJsonFileInterface) {
		mScanQRTask.getRobotJsonPath(getJsonFileInterface);
	}

	/**
	 * 获取机器人SN
	 * 
	 * @return
	 */
	public final String getRobotSN() {
		return GlobalConfig.ROBOT_SN;
	}

	public final void checkAppUpdate(String appId) {
		// Each call initializes the AppUpdate singleton again with the stored Context and the
		// given id.
		AppUpdate.getInstance().init(mContext, appId);
	}

	/**
	 * 设置sdk的日志打印等级
	 */
	public static void setLogLevel(int logLevel) {
		// Static like isOpenFileSync and startFileSync, so it can be called before initialize; it
		// writes only the GlobalConfig field.
		GlobalConfig.LOG_LEVEL = logLevel;
	}

	/**
	 * 是否开启同步功能
	 */
	public static void isOpenFileSync(boolean isopen) {
		GlobalConfig.IS_OPEN_FILE_SYNC = isopen;
	}

	/**
	 * 开始同步文件
	 */
	public static void startFileSync(Context context) {
		// Forces the sync flag on before ServiceUtils fetches the service JSON, using the Context
		// given here rather than the one stored by initialize.
		GlobalConfig.IS_OPEN_FILE_SYNC = true;
		ServiceUtils.getServiceJsonInfo(context);
	}

	public void releaseFile2SdCard(String localPath, String localFileName) {
		mScanQRTask.releaseFile2SdCard(localPath, localFileName);
	}
}
