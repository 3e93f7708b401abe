/*
 * Shows one robot skill as a row with a name and a play/stop button. A tap uploads the skill's
 * bundled asset to the connected robot and then starts it. The tap handler chooses one of two
 * paths from the saved RobotModel index. For models 3 to 6 it uploads a zip and sends a play
 * command built by commandData. For models 0 to 2 it uploads a bin file, sends a 12-byte start
 * packet ten times through UDPAsyncTask and plays the matching mp3 on the phone. A Receiver
 * registered in onCreate and removed in onDestroy resends missing files, locks taps and resets the
 * icon, and several of its branches depend on isDisplayFragment, which setUserVisibleHint keeps.
 */
package com.dalmelia.learn.robotcontrolerm.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.learn.robotcontrolerm.MainActivity;
import com.dalmelia.learn.robotcontrolerm.R;
import com.dalmelia.learn.robotcontrolerm.net.NetMonitor;
import com.dalmelia.learn.robotcontrolerm.utils.NoDoubleClickListener;
import com.dalmelia.learn.robotcontrolerm.utils.Player;
import com.dalmelia.learn.robotcontrolerm.utils.SharedPreferencesUtil;
import com.dalmelia.learn.robotcontrolerm.utils.ToastUtils;
import com.dalmelia.learn.robotcontrolerm.utils.VersionCheckUtil;
import com.ta.utdid2.android.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Most methods call getActivity() and cast it to MainActivity, so the fragment must be attached to
 * a MainActivity whenever its views, taps or broadcasts are handled. currentStatus goes from stop
 * to loading when a tap starts an upload, and to playing once the robot's reply is accepted. It
 * returns to stop on a second tap, a failed upload or a finish broadcast.
 */
public class SkillFragment extends Fragment {
	/**
	 * mName is shown as the row label. mSrc is the asset base name that getCurrentSrc prefixes by
	 * robot model. Both are read from the arguments in onCreate and default to empty.
	 */
	private String mName;
	private String mSrc;
	/**
	 * Registered with the activity in onCreate and unregistered in onDestroy. Both calls go
	 * through getActivity(), so they must run while the fragment is attached.
	 */
	private Receiver receiver;

	private RoundProgressBar loadings;
	/**
	 * Values for currentStatus: stop 0, playing 1, loading 2.
	 */
	public static final int stop = 0;
	public static final int playing = 1;
	public static final int loading = 2;
	/**
	 * The receiver reads this to decide whether a finish or stop broadcast should reset the row.
	 * Only playing and loading trigger a reset.
	 */
	public int currentStatus;

	/**
	 * The fragment listens for all six actions. The tap handler itself sends SkillFragment_Stop
	 * before each start, so every other registered SkillFragment receives it too.
	 */
	public static final String SkillFragment_Play_Finish = "com.dalmelia.SkillFragment.PlayFinish";
	public static final String SkillFragment_No_File = "com.dalmelia.SkillFragment.NoFile";
	public static final String SkillFragment_File_Exist = "com.dalmelia.SkillFragment.FileExit";
	public static final String SkillFragment_Disable = "com.dalmelia.SkillFragment.Disable";
	public static final String SkillFragment_Enable = "com.dalmelia.SkillFragment.Enable";
	public static final String SkillFragment_Stop = "com.dalmelia.SkillFragment.Stop";

	public final int Toast_Time = 500;

	private View menuLayout;
	private TextView audioText;
	private ImageView audioButton;
	/**
	 * Set by the Enable broadcast and cleared by Disable. While it is false, a tap only shows a
	 * toast and starts nothing.
	 */
	public boolean mActionEnable = true;

	/**
	 * The name written into the reset packet that playSound sends after the local sound ends.
	 */
	private String defaultBinName = "default";
	/**
	 * Created with no Looper argument, so it posts to the thread that constructed the fragment.
	 * The transfer callbacks post through it before touching views.
	 */
	private Handler handler = new Handler();


	/**
	 * Passing the values as arguments lets Android restore them when it recreates the fragment.
	 * onCreate reads them back, so the fragment must be built here, because getArguments() is
	 * dereferenced there.
	 */
	public static SkillFragment newInstance(String name, String src) {
		SkillFragment fragment = new SkillFragment();
		Bundle bundle = new Bundle();
		bundle.putString("name", name);
		bundle.putString("src", src);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing key reads as an empty string, so getCurrentSrc would then yield only the
		// prefix, such as "M0_".
		mName = getArguments().getString("name", "");
		mSrc = getArguments().getString("src", "");
		IntentFilter intentFilter = new IntentFilter();
		// 注册
		intentFilter.addAction(SkillFragment_No_File);
		intentFilter.addAction(SkillFragment_Play_Finish);
		intentFilter.addAction(SkillFragment_File_Exist);
		intentFilter.addAction(SkillFragment_Disable);
		intentFilter.addAction(SkillFragment_Enable);
		intentFilter.addAction(SkillFragment_Stop);
		getActivity().registerReceiver(receiver = new Receiver(), intentFilter);
	}

	/**
	 * Builds the asset base name from the saved model. Models 0 to 2 give "M0_" + mSrc and models
	 * 3 to 6 give "M5_" + mSrc. Any other value gives an empty string, including the -1 that
	 * getRobotModel returns when no model is saved. Example: mSrc "dance" with model 4 gives
	 * "M5_dance", so the upload reads the asset "M5_dance.zip".
	 */
	public String getCurrentSrc() {
		int robotModel = getRobotModel();
		if (robotModel >= 0 && robotModel <= 2) {
			return "M0_" + mSrc;
		} else if (robotModel >= 3 && robotModel <= 6) {
			return "M5_" + mSrc;
		}
		return "";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_skill, container, false);
		
		// 总布局宽度确定文本框宽度
		getActivity().getWindow().getDecorView().getViewTreeObserver()
		.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				// The listener is added before menuLayout and audioText are assigned below. This
				// works because it only fires on the next pre-draw, after onCreateView has
				// returned. It removes itself on the first pass so the width is set once. Example:
				// a 400 px wide menuLayout gives audioText a width of 300 px.
				if (getActivity() != null) {
					// 获得容器控件的宽度
					getActivity().getWindow().getDecorView().getViewTreeObserver()
					.removeOnPreDrawListener(this);
					int menuLayoutWidth = menuLayout.getWidth();

					RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) audioText
							.getLayoutParams();
					params.width = (int) (menuLayoutWidth * 0.75f);
					audioText.setLayoutParams(params);
				}
				return true;
			}
		});	
		
		menuLayout = view.findViewById(R.id.menuLayout);
		audioText = (TextView) view.findViewById(R.id.audio_text);
		audioText.setText(mName);
		audioButton = (ImageView) view.findViewById(R.id.audio_button);
		loadings = (RoundProgressBar) view.findViewById(R.id.loadings);


		// On screens below the large size class, the button shrinks to half its drawable's
		// intrinsic width and the ring to 0.3 of it, with a right margin of 0.1. That margin
		// centres the ring over the button, since (0.5 - 0.3) / 2 = 0.1. Example: a 120 px
		// drawable gives a 60 px button, a 36 px ring and a 12 px margin.
		if (!isTablet(getActivity())) {
			android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) audioButton.getLayoutParams();
			int width = this.audioButton.getDrawable().getIntrinsicWidth();
			params.width = (int) (width * 0.5f);
			params.height = (int) (width * 0.5f);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			audioButton.setLayoutParams(params);


			RelativeLayout.LayoutParams params2 = (android.widget.RelativeLayout.LayoutParams) loadings.getLayoutParams();
			params2.width = (int) (audioButton.getDrawable().getIntrinsicWidth() * 0.5f * 0.6f);
			params2.height = (int) (audioButton.getDrawable().getIntrinsicWidth() * 0.5f * 0.6f);
			params2.setMargins(0, 0, (int) (audioButton.getDrawable().getIntrinsicWidth() * 0.5f * 0.2f), 0);
			params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			loadings.setLayoutParams(params2);

			loadings.setRoundWidth(5.0f);
			audioText.setTextSize(8.0f);
		}

		// NoDoubleClickListener.MIN_CLICK_DELAY_TIME is static, so changing it affects every such
		// listener in the app. The handler raises it to 1000 while a transfer runs and sets it
		// back to 200 on a stop tap or a failed upload.
		menuLayout.setOnClickListener(new NoDoubleClickListener() {
			@Override
			protected void onNoDoubleClick(View v) {

				// Nothing is attempted without a kept-alive TCP connection. The model index read
				// below chooses the upload path, and a missing index or one outside 0 to 6 leaves
				// the tap with no effect.
				if (TCPAsyncTask.getAsyncTask().getKeepLiveConnectState()) {
					if (!mActionEnable) {
						ToastUtils.showToast(getActivity(), "音效正在播放中", Toast_Time);
					}else {
						String readString = SharedPreferencesUtil.readString(getActivity(), "RobotModel");
						if (readString != null) {
							int currentModelIndex=Integer.parseInt(readString);
							if (currentModelIndex>=3&&currentModelIndex<=6) {
								// M5
								if (MainActivity.brainVersion!=0) {
									if (MainActivity.brainVersion >= 500) {
										if (currentStatus == stop) {
											// The robot is told to stop whatever it is running,
											// and the other rows are reset, before this row enters
											// loading. Entering loading disables MainActivity's
											// pickers until the row stops.
											sendStopOrderToRobot();
											getActivity().sendBroadcast(new Intent(SkillFragment_Stop));
											//重置资源状态
											MainActivity.Action_Type=1;
											loading();
											// Copies the zip asset to external storage on every
											// tap and uploads that copy. If the copy failed, the
											// path names a missing file.
											String mLocalSrc=getAssetsCacheFile(getContext(), "avilix_FZXX_RobotControlerM", getCurrentSrc()+".zip");

											TCPAsyncTask.getAsyncTask().sendFileMessage(0x04, 0x02, mLocalSrc, new SendFileAsyncTask.SendFileCallBack() {

												@Override
												public void onSuccess(byte[] bytes) {
													Log.i("MyMsg","onSuccess 文件传输成功--onSuccess");
													// Playback starts only when bytes 5 and 6 of the
													// reply are 0xA0 and 0x03. Any other reply leaves
													// the row in loading until a finish broadcast resets
													// it.
													if (bytes[5]==(byte)0xA0&&bytes[6]==0x03) {
														Log.i("MyMsg","onSuccess 发送完文件，接收到成功消息，继续执行播放此文件");
														SkillInfo skillInfo = new SkillInfo();
														getRobotModel();
														// getCurrentSrc supplies both names, so commandData
														// gets a bin name and an mp3 name. As traced in
														// selectorAction, this sends control byte 0x03.
														skillInfo.setBinName(getCurrentSrc());
														skillInfo.setVideoName(getCurrentSrc()+".mp3");
														UDPAsyncTask.getAsyncTask().sendOnceReceiveMore(ScanQRAsyncTask.getAsyncTask().getRobotIP(), NetMonitor.SERVER_PORT, NetMonitor.SERVER_PORT,
																commandData(skillInfo), ScanQRAsyncTask.getAsyncTask().getType(), 0x02, 1);
														playing();
													}
												}

												@Override
												public void onFailure(int errorCode,String errorMessage) {
													Log.i("MyMsg","onFailure 文件传输失败--isSuccess:"+errorMessage);
													// Failure is handled on the handler's thread because
													// it changes views. The row returns to stop and the
													// audio rows are re-enabled.
													handler.post(new Runnable() {

														@Override
														public void run() {
															ToastUtils.showToast(getActivity(), "文件传输失败", Toast_Time);
															stop();
															getActivity().sendBroadcast(new Intent("com.dalmelia.AudioFragment.Enable"));
															NoDoubleClickListener.MIN_CLICK_DELAY_TIME = 200;

														}
													});
													// send fail
												}

												@Override
												public void updateProgress(final float progress) {
													Log.i("MyMsg","updateProgress:"+progress);
													// Progress is cast to int, so a value of 42.7 shows
													// as 42 on the ring.
													handler.post(new Runnable() {

														@Override
														public void run() {

															loadings.setProgress((int) progress);

														}
													});
												}
											});
											// Sent right after the upload starts, not after it
											// ends. The audio rows stay disabled until a stop tap,
											// a failure or a finish broadcast sends the matching
											// Enable.
											getActivity().sendBroadcast(new Intent("com.dalmelia.AudioFragment.Disable"));
											NoDoubleClickListener.MIN_CLICK_DELAY_TIME = 1000;
										} else if (currentStatus == playing) {
											// A second tap while playing stops the robot and
											// resets the row at once, without waiting for a reply.
											sendStopOrderToRobot();
											stop();
											getActivity().sendBroadcast(new Intent("com.dalmelia.AudioFragment.Enable"));
											NoDoubleClickListener.MIN_CLICK_DELAY_TIME = 200;
										}
									}else {
										ToastUtils.showToast(getActivity(), "机器人版本过低", Toast_Time);
									}
								}	
							}else if (currentModelIndex>=0&&currentModelIndex<=2&&!MainActivity.stm32Version.trim().equals("")) {
								if (currentModelIndex==0) {
									// VersionComparison is given a fixed minimum and the reported
									// version. A true result counts as too old and ends the tap
									// before any state changes. Model 0 and models 1 to 2 use
									// different minimums.
									if (VersionCheckUtil.VersionComparison("01.0C.00.20", MainActivity.stm32Version)) {
										ToastUtils.showToast(getActivity(), "机器人版本过低", Toast_Time);
										return;
									}
								}else if (currentModelIndex>=1&&currentModelIndex<=2) {
									if (VersionCheckUtil.VersionComparison("01.4C.00.11", MainActivity.stm32Version)) {
										ToastUtils.showToast(getActivity(), "机器人版本过低", Toast_Time);
										return;
									}
								}
								if (currentStatus == stop) {
									// This path stops the phone's own Player before loading,
									// because the sound for this skill is played locally once the
									// robot accepts the file.
									Player.getInstance(getActivity()).stop();
									getActivity().sendBroadcast(new Intent(SkillFragment_Stop));
									//重置资源状态
									MainActivity.Action_Type=1;
									loading();
									// The bin asset is copied and then uploaded under the fixed
									// name "default.bin". A missing copy is only logged here and
									// left for the upload to report.
									String mLocalSrc = getAssetsCacheFile(getContext(), "avilix_FZXX_RobotControlerM",  getCurrentSrc()+".bin");
									File file = new File(mLocalSrc);
									Log.i("MyMsg", "mLocalSrc:" + mLocalSrc);
									if (!file.exists()) {
										Log.i("MyMsg", "mLocalSrc文件不存在");
									}
									TCPAsyncTask.getAsyncTask().sendFile2BrainD(0x04, 0x11, mLocalSrc, "default.bin", new SendFileAsyncTask.SendFileCallBack() {

										@Override
										public void onSuccess(byte[] bytes) {
											Log.i("MyMsg","onSuccess 文件传输成功--onSuccess");
											if (bytes[5]==(byte)0xA0&&bytes[6]==0x03){
												Log.i("MyMsg","onSuccess 发送完文件，接收到成功消息，继续执行播放此文件");
												// Start packet: byte 0 is 0x01, byte 4 holds the
												// name length, and the name follows from byte 5. For
												// "default" that is 5 + 7 = 12 bytes. It differs
												// from the stop packet in sendStopOrderToRobotForM0
												// only in byte 0.
												String bin_fileName = "default";
												byte[] file_data = bin_fileName.getBytes();
												final byte[] data = new byte[5 + file_data.length];
												data[0] = 0x01;
												data[1] = 0x01;
												data[2] = 0x00;
												data[3] = 0x00;
												data[4] = (byte) bin_fileName.length();
												System.arraycopy(file_data, 0, data, 5, file_data.length);

												// 连发10次
												Thread thread = new Thread() {
													@Override
													public void run() {
														// Ten sends 20 ms apart run on a background thread,
														// so the local sound starts about 200 ms after the
														// reply, plus send time. The row switches to playing
														// at once, before this loop ends.
														for (int i = 0; i < 10; i++) {
															UDPAsyncTask.getAsyncTask().sendOnceReceiveMore(ScanQRAsyncTask.getAsyncTask().getRobotIP(), NetMonitor.SERVER_PORT, NetMonitor.SERVER_PORT,
																	data, ScanQRAsyncTask.getAsyncTask().getType(), 0x11, 0x12);
															Log.d("AAA","run : "+System.currentTimeMillis());
															try {
																Thread.sleep(20);
															} catch (InterruptedException e) {
																e.printStackTrace();
															}
														}
														playSound();
													}
												};
												thread.start();
												playing();
											}
										}

										@Override
										public void onFailure(int errorCode,String errorMessage) {
											Log.i("MyMsg","onFailure 文件传输失败--isSuccess:"+errorMessage);
											handler.post(new Runnable() {

												@Override
												public void run() {
													ToastUtils.showToast(getActivity(), "文件传输失败", Toast_Time);
													stop();
													getActivity().sendBroadcast(new Intent("com.dalmelia.AudioFragment.Enable"));
													NoDoubleClickListener.MIN_CLICK_DELAY_TIME = 200;

												}
											});
											// send fail
										}

										@Override
										public void updateProgress(final float progress) {
											Log.i("MyMsg","updateProgress:"+progress);
											handler.post(new Runnable() {

												@Override
												public void run() {

													loadings.setProgress((int) progress);

												}
											});
										}
									});
									getActivity().sendBroadcast(new Intent("com.dalmelia.AudioFragment.Disable"));
									NoDoubleClickListener.MIN_CLICK_DELAY_TIME = 1000;
								} else if (currentStatus == playing) {
									// Stopping a model 0 to 2 robot also stops the local sound,
									// because the two run together.
									sendStopOrderToRobotForM0();
									stop();
									getActivity().sendBroadcast(new Intent("com.dalmelia.AudioFragment.Enable"));
									NoDoubleClickListener.MIN_CLICK_DELAY_TIME = 200;
								}
							}
						}
					}
					
				}else {
					ToastUtils.showToast(getActivity(), "请先连接机器人", Toast_Time);
				}

			}
		});

		return view;
	}

	/**
	 * Plays getCurrentSrc() + ".mp3" through the shared Player. When playback completes, a new
	 * thread sends a reset packet three times, 20 ms apart. The packet names defaultBinName and
	 * uses the same layout as the start packet but with byte 0 set to 0x00.
	 */
	public void playSound() {
		Log.d("AAA","playSound : "+getCurrentSrc() + ".mp3"+" ; "+System.currentTimeMillis());
		Player.getInstance(getActivity()).playSoundFile(getCurrentSrc() + ".mp3", new Player.PlaySoundListener() {
			@Override
			public void onCompletion() {
				new Thread(){
					@Override
					public void run() {
						//播放结束后，回复到原来的默认音色
						byte[] file_data = defaultBinName.getBytes();
						final byte[] data = new byte[5 + file_data.length];
						// Same layout as the start packet, but byte 0 is 0x00. It is sent after
						// the sound ends to switch the robot back to the name in defaultBinName.
						data[0] = 0x00;
						data[1] = 0x01;
						data[2] = 0x00;
						data[3] = 0x00;
						data[4] = (byte) defaultBinName.length();
						System.arraycopy(file_data, 0, data, 5, file_data.length);
						for (int i = 0; i < 3; i++) {
							UDPAsyncTask.getAsyncTask().sendOnceReceiveMore(ScanQRAsyncTask.getAsyncTask().getRobotIP(), NetMonitor.SERVER_PORT, NetMonitor.SERVER_PORT,
									data, ScanQRAsyncTask.getAsyncTask().getType(), 0x11, 0x12);
							try {
								Thread.sleep(20);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}.start();

			}
		});
	}

	/**
	 * True for large and xlarge screens, because the masked size values rise from small to xlarge.
	 * onCreateView shrinks the row only when this is false.
	 */
	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Static, so it needs no attached fragment. It sends an empty payload with the arguments 0x02,
	 * 0x03 and 1, and the tap handler uses it for models 3 to 6.
	 */
	public static void sendStopOrderToRobot() {
		byte[] command = new byte[0];
		Log.d("msh", "停止命令");
		UDPAsyncTask.getAsyncTask().sendOnceReceiveMore(ScanQRAsyncTask.getAsyncTask().getRobotIP(), NetMonitor.SERVER_PORT, NetMonitor.SERVER_PORT, command,
				ScanQRAsyncTask.getAsyncTask().getType(), 0x02, 0x03, 1);
	}
	/**
	 * Stops the local sound first. It then builds the same 12-byte packet as the start path but
	 * with byte 0 set to 0x00, and sends it ten times 20 ms apart on a background thread. The
	 * method returns without waiting for those sends.
	 */
	public void sendStopOrderToRobotForM0() {
		Player.getInstance(getActivity()).stop();
		//stop

		String bin_fileName = "default";
		byte[] file_data = bin_fileName.getBytes();

		final byte[] data = new byte[5 + file_data.length];
		data[0] = 0x00;
		data[1] = 0x01;
		data[2] = 0x00;
		data[3] = 0x00;
		data[4] = (byte) bin_fileName.length();
		System.arraycopy(file_data, 0, data, 5, file_data.length);

		// 连发10次
		Log.d("msh", "停止命令");
		Thread thread = new Thread() {
			@Override
			public void run() {
				for (int i = 0; i < 10; i++) {
					UDPAsyncTask.getAsyncTask().sendOnceReceiveMore(ScanQRAsyncTask.getAsyncTask().getRobotIP(), NetMonitor.SERVER_PORT, NetMonitor.SERVER_PORT,
							data, ScanQRAsyncTask.getAsyncTask().getType(), 0x11, 0x12,1);
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		thread.start();
	}
	/**
	 * Full reset: besides the icon and ring, it re-enables MainActivity's speed and colour
	 * pickers, so it needs an attached MainActivity. The colour mode view restarts only when
	 * ColorPickerViewControler.position is -1 or at least 12.
	 */
	public void stop() {
		audioButton.setImageResource(R.drawable.playing);
		currentStatus = stop;
		loadings.setVisibility(View.GONE);
		((MainActivity) getActivity()).verticalSpeedPickerView.setEnable(true);
		((MainActivity) getActivity()).colorPickerViewControler.setEnable(true);
		if (ColorPickerViewControler.position == -1 || ColorPickerViewControler.position >= 12) {
			((MainActivity) getActivity()).colorModeView.start();
		}
	}

	/**
	 * Resets only this row's icon, status and ring, and leaves MainActivity's controls alone. The
	 * receiver uses it for hidden rows when another row starts.
	 */
	public void stopIcon() {
		audioButton.setImageResource(R.drawable.playing);
		currentStatus = stop;
		loadings.setVisibility(View.GONE);
	}

	/**
	 * Shows the ring from 0 and disables MainActivity's pickers. For saved models 5 and 6, if
	 * CleanerControler.powerStatus is set, it also calls closeCleaner and swaps MainActivity's
	 * clear button image to match.
	 */
	public void loading() {
		audioButton.setImageResource(R.drawable.loadinggb);
		loadings.setVisibility(View.VISIBLE);
		loadings.setProgress(0);
		currentStatus = loading;
		
		((MainActivity) getActivity()).verticalSpeedPickerView.setEnable(false);
		((MainActivity) getActivity()).colorPickerViewControler.setEnable(false);
		
		String readString = SharedPreferencesUtil.readString(getActivity(), "RobotModel");
		if (readString != null) {
			int currentModelIndex=Integer.parseInt(readString);
			if (currentModelIndex>=5&&currentModelIndex<=6) {
				if (CleanerControler.powerStatus) {
					CleanerControler.closeCleaner();
					((MainActivity) getActivity()).clearImageView.setImageResource(R.drawable.newclearclose);
				}
			}
		}
	}

	/**
	 * Runs once the robot has accepted the file. The pickers stay disabled and only stop()
	 * re-enables them.
	 */
	public void playing() {
		audioButton.setImageResource(R.drawable.stop);
		currentStatus = playing;
		loadings.setVisibility(View.GONE);
		
		((MainActivity) getActivity()).verticalSpeedPickerView.setEnable(false);
		((MainActivity) getActivity()).colorPickerViewControler.setEnable(false);
	}

	/**
	 * Example: names "M5_a" and "M5_a.mp3" make playFileName return "M5_a\M5_a.bin&M5_a.mp3",
	 * which is 22 bytes. The array is then 27 bytes, with b[1] = 0x03 and b[3] = b[4] = 0.
	 */
	public static byte[] commandData(SkillInfo skillInfo) {
		byte[] b = null;
		byte playControlIdentify = selectorAction(skillInfo); // 查询表格，获得播放控制字
		String fileName = playFileName(skillInfo); // 表格带出所上传文件名称
		Log.i("MyMsg", "播放控制命令的数据位--fileName:"+fileName);

		byte[] btInt = intToBytes(0x0000); // 播放文件的偏移量
		byte[] fileNameByte = fileName.getBytes();
		b = new byte[5 + fileNameByte.length];
		b[0] = 0x04; // 文件类型
		b[1] = playControlIdentify; // 播放控制字
		b[2] = 0x00; // 播放速度
		System.arraycopy(btInt, 0, b, 3, btInt.length); // 偏移量，接上
		System.arraycopy(fileNameByte, 0, b, 5, fileNameByte.length); // 接上文件名称

		return b;
	}

	/**
	 * Keeps only the low 16 bits, high byte first. 0x1234 gives {0x12, 0x34}, and 0x12345 gives
	 * {0x23, 0x45}.
	 */
	public static byte[] intToBytes(int value) {
		byte[] src = new byte[2];
		src[0] = (byte) ((value >> 8) & 0xFF);
		src[1] = (byte) (value & 0xFF);
		return src;
	}

	/**
	 * Picks the control byte from the extension of videoName. Listed video extensions give 0x04 or
	 * 0x05 and listed audio extensions give 0x02 or 0x03, the higher of each pair when binName is
	 * non-empty. A null videoName or an unlisted extension keeps 0x01. Example: video "M5_a.mp3"
	 * with bin "M5_a" becomes bin "M5_a.bin" and reaches the .mp3 branch, returning 0x03.
	 */
	public static byte selectorAction(SkillInfo bean) {

		byte mFlag = 0x01;
		String binName = bean.binName + ".bin";
		String videoName = bean.videoName;
		if (videoName == null) {
			return mFlag;
		}
		if (videoName == "" && binName != "") {
			mFlag = 0x01;

		} else if (videoName.endsWith(".avi") && binName == "") {
			mFlag = 0x04;

		} else if (videoName.endsWith(".avi") && binName != "") {
			mFlag = 0x05;

		} else if (videoName.endsWith(".rm") && binName == "") {
			mFlag = 0x04;

		} else if (videoName.endsWith(".rm") && binName != "") {
			mFlag = 0x05;
		} else if (videoName.endsWith(".rmvb") && binName == "") {
			mFlag = 0x04;

		} else if (videoName.endsWith(".rmvb") && binName != "") {
			mFlag = 0x05;
		} else if (videoName.endsWith(".mpeg") && binName == "") {
			mFlag = 0x04;

		} else if (videoName.endsWith(".mpeg") && binName != "") {
			mFlag = 0x05;
		} else if (videoName.endsWith(".mp4") && binName == "") {
			mFlag = 0x04;

		} else if (videoName.endsWith(".mp4") && binName != "") {
			mFlag = 0x05;
		} else if (videoName.endsWith(".3gp") && binName == "") {
			mFlag = 0x04;

		} else if (videoName.endsWith(".3gp") && binName != "") {
			mFlag = 0x05;
		} else if (videoName.endsWith(".flv") && binName == "") {
			mFlag = 0x04;

		} else if (videoName.endsWith(".flv") && binName != "") {
			mFlag = 0x05;
		} else if (videoName.endsWith(".wmv") && binName == "") {
			mFlag = 0x04;

		} else if (videoName.endsWith(".wmv") && binName != "") {
			mFlag = 0x05;
		} else if (videoName.endsWith(".3gp2") && binName == "") {
			mFlag = 0x04;

		} else if (videoName.endsWith(".3gp2") && binName != "") {
			mFlag = 0x05;
		} else if (videoName.endsWith(".asf") && binName == "") {
			mFlag = 0x04;

		} else if (videoName.endsWith(".asf") && binName != "") {
			mFlag = 0x05;
		} else if (videoName.endsWith(".mpeg1") && binName == "") {
			mFlag = 0x04;

		} else if (videoName.endsWith(".mpeg1") && binName != "") {
			mFlag = 0x05;
		} else if (videoName.endsWith(".mpeg2") && binName == "") {
			mFlag = 0x04;

		} else if (videoName.endsWith(".mpeg2") && binName != "") {
			mFlag = 0x05;
		} else if (videoName.endsWith(".mpeg3") && binName == "") {
			mFlag = 0x04;

		} else if (videoName.endsWith(".mpeg3") && binName != "") {
			mFlag = 0x05;
		} else if (videoName.endsWith(".mpeg4") && binName == "") {
			mFlag = 0x04;

		} else if (videoName.endsWith(".mpeg4") && binName != "") {
			mFlag = 0x05;
		} else if (videoName.endsWith(".h264") && binName == "") {
			mFlag = 0x04;

		} else if (videoName.endsWith(".h264") && binName != "") {
			mFlag = 0x05;
		} else if (videoName.endsWith(".flv1") && binName == "") {
			mFlag = 0x04;

		} else if (videoName.endsWith(".flv1") && binName != "") {
			mFlag = 0x05;
		} else if (videoName.endsWith(".wav") && binName == "") {
			mFlag = 0x02;

		} else if (videoName.endsWith(".wav") && binName != "") {
			mFlag = 0x03;
		} else if (videoName.endsWith(".mp3") && binName == "") {
			mFlag = 0x02;

		} else if (videoName.endsWith(".mp3") && binName != "") {
			mFlag = 0x03;
		} else if (videoName.endsWith(".wma") && binName == "") {
			mFlag = 0x02;

		} else if (videoName.endsWith(".wma") && binName != "") {
			mFlag = 0x03;
		} else if (videoName.endsWith(".aac") && binName == "") {
			mFlag = 0x02;

		} else if (videoName.endsWith(".aac") && binName != "") {
			mFlag = 0x03;
		} else if (videoName.endsWith(".m4a") && binName == "") {
			mFlag = 0x02;

		} else if (videoName.endsWith(".m4a") && binName != "") {
			mFlag = 0x03;
		} else if (videoName.endsWith(".ogg") && binName == "") {
			mFlag = 0x02;

		} else if (videoName.endsWith(".ogg") && binName != "") {
			mFlag = 0x03;
		} else if (videoName.endsWith(".ape") && binName == "") {
			mFlag = 0x02;

		} else if (videoName.endsWith(".ape") && binName != "") {
			mFlag = 0x03;
		} else if (videoName.endsWith(".ac3") && binName == "") {
			mFlag = 0x02;

		} else if (videoName.endsWith(".ac3") && binName != "") {
			mFlag = 0x03;
		} else if (videoName.endsWith(".rma") && binName == "") {
			mFlag = 0x02;

		} else if (videoName.endsWith(".rma") && binName != "") {
			mFlag = 0x03;
		}
		return mFlag;
	}

	/**
	 * An empty videoName is first replaced by binName + ".mp3". The last four characters of
	 * videoName are then cut off to form a prefix, which is joined with a backslash to the bin and
	 * media names. Example: video "M5_a.mp3" and bin "M5_a" give the prefix "M5_a" and the result
	 * "M5_a\M5_a.bin&M5_a.mp3".
	 */
	public static String playFileName(SkillInfo bean) {
		String re = null;
		String videoName = bean.getVideoName();
		if (StringUtils.isEmpty(videoName)) {
			videoName = bean.getBinName() + ".mp3";
		}
		String substring = videoName.substring(0, videoName.length() - 4);
		String binName = bean.getBinName() + ".bin";
		if (videoName.length() == 0 && binName.length() != 0) {
			re = substring + "\\" + binName;
		} else if (videoName.length() != 0 && binName.length() == 0) {
			re = substring + "\\" + videoName;
		} else if (videoName.length() != 0 && binName.length() != 0) {
			re = substring + "\\" + binName + "&" + videoName;
		}
		return re;
	}
	/**
	 * Copies the asset named fileName into a file of the same name in folder under external
	 * storage, replacing any earlier copy. It returns the target's absolute path whether or not
	 * the copy succeeded.
	 */
	private String getAssetsCacheFile(Context context,String folder,String fileName) {
        // cache dir
		File cacheDir=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+folder);
		File file = new File(cacheDir,fileName);
		File parentFile = file.getParentFile();
		if(!parentFile.exists()){
			System.out.println("目标文件所在目录不存在，准备创建它！");
			if(!parentFile.mkdirs()){
				System.out.println("创建目标文件所在目录失败！");
				// The path of a missing file: the upload reports it as such
				return file.getAbsolutePath();
			}
		}
		try (InputStream myInput = context.getAssets().open(fileName);
			 FileOutputStream myOutput = new FileOutputStream(file)) {
			byte[] buffer = new byte[1024];
			int length;

			// Copies in 1024-byte chunks until read reports no further bytes.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// No partial copy is uploaded: the upload reports the file as missing
			file.delete();
		}
        return file.getAbsolutePath();
    }
	/**
	 * An inner, non-static class, so it can only be created from a SkillFragment instance.
	 * commandData reads it, with binName given without an extension and videoName with one.
	 */
	public class SkillInfo {
		public String binName;
		public String videoName;

		public String getBinName() {
			return binName;
		}

		public void setBinName(String binName) {
			this.binName = binName;
		}

		public String getVideoName() {
			return videoName;
		}

		public void setVideoName(String videoName) {
			this.videoName = videoName;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate. Android throws IllegalArgumentException when it
		// unregisters a receiver that is not registered.
		getActivity().unregisterReceiver(receiver);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Keeps isDisplayFragment in step with the visibility hint. The receiver uses it to decide
	 * whether to resend missing files and whether a Stop broadcast should reset only the icon.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			isDisplayFragment = true;
		} else {
			if (isDisplayFragment) {
				isDisplayFragment = false;
				if (TCPAsyncTask.getAsyncTask().getKeepLiveConnectState()) {
					if (TCPAsyncTask.getAsyncTask().getKeepLiveConnectState()) {
						if (getActivity() != null) {
							if (mActionEnable) {
								String readString = SharedPreferencesUtil.readString(getActivity(), "RobotModel");
								if (readString != null) {
									Integer.parseInt(readString);
								}
							}
						}
					}
				}
			}
		}
	}
	/**
	 * False until the fragment is first shown. While it is false, No_File broadcasts are ignored
	 * and Stop broadcasts can reset this row's icon.
	 */
	private boolean isDisplayFragment = false;
	/**
	 * The No_File branch runs only for a visible row and the Stop branch only for hidden ones.
	 * Play_Finish, Disable and Enable are handled whether or not the row is shown.
	 */
	public class Receiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (isDisplayFragment) {
        		if (getActivity() != null) {
        			// A visible row answers No_File by copying and uploading its zip again, then
        			// resending the play command, without changing its own state. For models 0 to
        			// 2 the SkillInfo names stay null, so selectorAction returns 0x01 at its null
        			// check.
        			if (intent.getAction().equals(SkillFragment_No_File)) {
        				//再次补偿发送一次文件，然后播放
        				String mLocalSrc=getAssetsCacheFile(getContext(), "avilix_FZXX_RobotControlerM", getCurrentSrc()+".zip");
        				TCPAsyncTask.getAsyncTask().sendFileMessage(0x04, 0x02, mLocalSrc, new SendFileAsyncTask.SendFileCallBack() {

        					@Override
        					public void onSuccess(byte[] bytes) {
        						Log.i("MyMsg","onSuccess 文件传输成功--onSuccess");
        						if (bytes[5]==(byte)0xA0&&bytes[6]==0x03) {
        							Log.i("MyMsg","onSuccess 发送完文件，接收到成功消息，继续执行播放此文件");
        							SkillInfo skillInfo = new SkillInfo();
        							int robotModel = getRobotModel();
        							if (robotModel>=0&&robotModel<=2) {
        								// M0：不设置文件名
        							}else if (robotModel>=3&&robotModel<=6) {
        								skillInfo.setBinName(getCurrentSrc());
        								skillInfo.setVideoName(getCurrentSrc()+".mp3");
        							}
        							UDPAsyncTask.getAsyncTask().sendOnceReceiveMore(ScanQRAsyncTask.getAsyncTask().getRobotIP(), NetMonitor.SERVER_PORT, NetMonitor.SERVER_PORT,
        									commandData(skillInfo), ScanQRAsyncTask.getAsyncTask().getType(), 0x02, 1);

        						}
        					}

        					@Override
        					public void onFailure(int errorCode,String errorMessage) {
        						Log.i("MyMsg","onFailure 文件传输失败--isSuccess:"+errorMessage);

        					}

        					@Override
        					public void updateProgress(final float progress) {
        						Log.i("MyMsg","updateProgress:"+progress);
        						handler.post(new Runnable() {

        							@Override
        							public void run() {

        								loadings.setProgress((int) progress);

        							}
        						});
        					}
        				});
					} else if (intent
							.getAction().equals(SkillFragment_File_Exist)) {
						//不做任何处理
					}
        			
        		}
			}
        	//不论显隐播放具体状态
        	if (intent.getAction().equals(SkillFragment_Play_Finish)) {
        		if (getActivity() != null) {
    				// Both playing and loading count, so a finish broadcast also clears a row
    				// still waiting for an upload reply.
    				if (currentStatus==playing||currentStatus==loading) {
        				stop();
						getActivity().sendBroadcast(new Intent("com.dalmelia.AudioFragment.Enable"));
					}
				}
			}
        	//手动播放音效时的不可操作性
        	if (intent.getAction().equals(SkillFragment_Disable)) {
        		if (getActivity() != null) {
        			mActionEnable=false;
        		}
            }else if (intent.getAction().equals(SkillFragment_Enable)) {
            	if (getActivity() != null) {
            		mActionEnable=true;
            	}
            }else if (intent.getAction().equals(SkillFragment_Stop)) {
            	//播放中遇到自动突变：状态不可见状态改变显示可见状态
            	if (getActivity() != null) {
            		// stopIcon is used instead of stop(), which leaves MainActivity's pickers
            		// disabled for the row that sent this broadcast and has already entered
            		// loading.
            		if (!isDisplayFragment) {
            			if (currentStatus==playing||currentStatus==loading) {
                    		stopIcon();
        				}
        			}
				}
            }
        }
    }
	/**
	 * Reads the saved RobotModel string and returns -1 when none is saved. A non-numeric value
	 * throws NumberFormatException.
	 */
	public int getRobotModel(){
		String readString = SharedPreferencesUtil.readString(getActivity(), "RobotModel");
		int currentModelIndex=-1;
		if (readString != null) {
			currentModelIndex=Integer.parseInt(readString);
		}
		return  currentModelIndex;
	}
}
