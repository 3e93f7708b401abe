/*
 * Runs the landscape control screen for a networked robot: it picks a layout from the screen's
 * aspect ratio, wires up the joystick, colour, camera and cleaner controls, and tracks the
 * connection through the shared TCPAsyncTask, ScanQRAsyncTask and UDPAsyncTask singletons.
 * onCreate runs a fixed init chain, and onStart registers the scan, keep-alive, UDP and dialog
 * callbacks. A successful scan leads to initNetMonitor, which waits for keep-alive, then adjusts
 * the views for the stored model, starts polling and requests the serial number. UDP replies are
 * parsed in udpResultCallback and turned into fragment broadcasts. Scan failure, disconnect and
 * onStop tear down the same static flags, and the "RobotModel" preference (an index from 0 to 9)
 * links the scan result to the view layout.
 */
package com.dalmelia.learn.robotcontrolerm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask.UDPResultCallback;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.interfaced.ConnectStateChangeCallback;
import com.dalmelia.apdemo.interfaced.DialogEventCallback;
import com.dalmelia.apdemo.interfaced.MessageUpdateTest;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.dialogdemo.ShowDialog;
import com.dalmelia.learn.loginmodule.utils.LoginUtils;
import com.dalmelia.learn.robotcontrolerm.net.BroadCastUdp;
import com.dalmelia.learn.robotcontrolerm.net.GetCameraRunnable;
import com.dalmelia.learn.robotcontrolerm.net.NetMonitor;
import com.dalmelia.learn.robotcontrolerm.net.ReceiveUdp;
import com.dalmelia.learn.robotcontrolerm.utils.ActionUtils;
import com.dalmelia.learn.robotcontrolerm.utils.AppUtils;
import com.dalmelia.learn.robotcontrolerm.utils.ProtocolUtils;
import com.dalmelia.learn.robotcontrolerm.utils.SharedPreferencesUtil;
import com.dalmelia.learn.robotcontrolerm.view.AudioPlayView;
import com.dalmelia.learn.robotcontrolerm.view.CameraControler;
import com.dalmelia.learn.robotcontrolerm.view.CleanerControler;
import com.dalmelia.learn.robotcontrolerm.view.ColorModeView;
import com.dalmelia.learn.robotcontrolerm.view.ColorPickerViewControler;
import com.dalmelia.learn.robotcontrolerm.view.HeaderView;
import com.dalmelia.learn.robotcontrolerm.view.NickRockerControler;
import com.dalmelia.learn.robotcontrolerm.view.SkillPlayView;
import com.dalmelia.learn.robotcontrolerm.view.VerticalSpeedPickerView;
import com.dalmelia.learn.robotcontrolerm.view.WheelRockerControler;
import com.umeng.analytics.MobclickAgent;
import com.jalrator.voice.VoiceProvider;

import java.net.InetAddress;
import java.util.Arrays;

public class MainActivity extends BaseActivity implements MessageUpdateTest {

	public String TAG = MainActivity.class.getName();

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null before the first create and after
	 * destroy.
	 */
	public static MainActivity mainActivity;

	/**
	 * Action_Type holds either Audio_Type or Skill_Type. udpResultCallback reads it to decide
	 * which fragment gets the play-finish and no-file broadcasts.
	 */
	public static final int Audio_Type = 0;
	public static final int Skill_Type = 1;
	public static int Action_Type = 0;

	public WheelRockerControler wheelRockerControler;
	public NickRockerControler nickRockerControler;
	public ColorPickerViewControler colorPickerViewControler;
	public ColorModeView colorModeView;
	public VerticalSpeedPickerView verticalSpeedPickerView;
	public View mainLayout;
	public AudioPlayView audioPlayView;
	public SkillPlayView skillPlayView;
	public HeaderView headerView;

	public CameraControler cameraControler;
	public RelativeLayout tips;
	public ImageView tipsHand, tipScan;
	public TextView versionName;
	/**
	 * Set true by onStop or by the home-key broadcast, and reset to false in onStart.
	 */
	public boolean isHome;
	public boolean isLockScreen;
	public View tipScanClick;
	/**
	 * Created when the activity is constructed on the main thread, so anything posted to it runs
	 * on the UI thread. Background loops in this class use it to touch views.
	 */
	public Handler handler = new Handler();

	public WindowManager windowManager;

	/**
	 * Refreshed from every keep-alive packet in onKeepLive. brainVersion is compared with
	 * CameraControler.RTSP_BRAIN_VERSION to choose showOff or showOffOld, and it is reset to 0
	 * when the scan fails or the link drops.
	 */
	public static int programmeRun, brainVersion;
	public static String stm32Version = "";

	/**
	 * Loop flag for the status thread started in initEvents. onDestroy clears it so the thread
	 * ends after its current one-second sleep.
	 */
	public boolean isRunning = true;
	public View clearLayout;
	public ImageView clearImageView;
	/**
	 * Cleared on every teardown path: scan failure, disconnect and connectionClose.
	 */
	public boolean isSendVideoByte;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Landscape is forced before measuring, and the layout choice below depends on the width
		// and height read afterwards.
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		// The layout is chosen by the height/width ratio. For example, 1080/1920 = 0.5625 gives
		// activity_main, 1200/1920 = 0.625 gives activity_main2, and 1536/2048 = 0.75 gives
		// activity_main1.
		if (((float) getHeightPixels()) / getWidthPixels() <= 0.6) {
			setContentView(R.layout.activity_main);
		} else if (((float) getHeightPixels()) / getWidthPixels() > 0.6
				&& ((float) getHeightPixels()) / getWidthPixels() <= 0.7) {
			setContentView(R.layout.activity_main2);
		} else {
			setContentView(R.layout.activity_main1);
		}
		// Order matters: views must exist before listeners reference them, and initData calls
		// adjustmentView, which needs the views in place.
		mainActivity = this;
		initViews();
		initListener();
		initReceiver();
		initData();
		initEvents();
	}

	public void initViews() {
		mainLayout = findViewById(R.id.mainLayout);

		colorModeView = (ColorModeView) findViewById(R.id.colorModeView1);
		nickRockerControler = (NickRockerControler) findViewById(R.id.nickRockerControler1);
		wheelRockerControler = (WheelRockerControler) findViewById(R.id.wheelRockerControler1);
		colorPickerViewControler = (ColorPickerViewControler) findViewById(R.id.colorPickerViewControler1);
		verticalSpeedPickerView = (VerticalSpeedPickerView) findViewById(R.id.verticalSpeedPickerView1);
		// Mode 0 is the starting colour mode. Scan failure and connectionClose set it back to 0 as
		// well.
		colorPickerViewControler.setCurrentMode(0);

		cameraControler = (CameraControler) findViewById(R.id.cameraControl1);
		headerView = (HeaderView) findViewById(R.id.headerView1);
		audioPlayView = (AudioPlayView) findViewById(R.id.audioPlayView1);
		skillPlayView = (SkillPlayView) findViewById(R.id.skillPlayView1);
		tips = (RelativeLayout) findViewById(R.id.tips);
		tipsHand = (ImageView) findViewById(R.id.tipsHand);
		tipScan = (ImageView) findViewById(R.id.tipScan);
		versionName = (TextView) findViewById(R.id.versionName);
		tipScanClick = findViewById(R.id.tipScanClick);
		clearLayout = findViewById(R.id.clearLayout);
		clearImageView = (ImageView) findViewById(R.id.clearImageView);

		// The tip and cleaner views are sized from the screen width, and the float products are
		// truncated by the int cast. At width 1920, tipsHand becomes 57x57 px (57.6 truncated),
		// with a 57 px right margin and a 192 px top margin.
		RelativeLayout.LayoutParams layoutParams2 = (LayoutParams) tipsHand.getLayoutParams();
		layoutParams2.width = (int) (getWidthPixels() * 0.03f);
		layoutParams2.height = (int) (getWidthPixels() * 0.03f);
		layoutParams2.rightMargin = (int) (getWidthPixels() * 0.03f);
		layoutParams2.topMargin = (int) (getWidthPixels() * 0.1f);
		tipsHand.setLayoutParams(layoutParams2);

		layoutParams2 = (LayoutParams) tipScan.getLayoutParams();
		layoutParams2.width = (int) (getWidthPixels() * 0.03f);
		layoutParams2.height = (int) (getWidthPixels() * 0.03f);
		layoutParams2.rightMargin = (int) (getWidthPixels() * 0.032f);
		layoutParams2.topMargin = (int) (getWidthPixels() * 0.03f);
		tipScan.setLayoutParams(layoutParams2);

		layoutParams2 = (LayoutParams) tipScanClick.getLayoutParams();
		layoutParams2.width = (int) (getWidthPixels() * 0.06f);
		layoutParams2.height = (int) (getWidthPixels() * 0.06f);
		layoutParams2.rightMargin = (int) (getWidthPixels() * 0.017f);
		layoutParams2.topMargin = (int) (getWidthPixels() * 0.015f);
		tipScanClick.setLayoutParams(layoutParams2);

		layoutParams2 = (LayoutParams) clearLayout.getLayoutParams();
		layoutParams2.width = (int) (getWidthPixels() * 0.07f);
		layoutParams2.height = (int) (getWidthPixels() * 0.07f);
		layoutParams2.rightMargin = (int) (getWidthPixels() * 0.02f);
		layoutParams2.topMargin = (int) (getWidthPixels() * 0.005f);
		clearLayout.setLayoutParams(layoutParams2);

		versionName.setText("版本号：" + AppUtils.getVersionName(this));
	}

	public void initListener() {
		// Both connectors are initialised here, before the login flow or any scan or reconnect
		// call that comes later.
		ScanQRAsyncTask.getAsyncTask().init(this);
		DalmeliaConnector.initialize(this);
		// The listener removes itself first so the login screen opens only once, on the first
		// draw. Request code 10 is matched in onActivityResult.
		getWindow().getDecorView().getViewTreeObserver()
				.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						getWindow().getDecorView().getViewTreeObserver().removeOnPreDrawListener(this);

						LoginUtils.gotoLoginActivity(MainActivity.this, "1", "205", getAppInfo(), 10);

						return true;
					}
				});

		// Only returnComposeOver is acted on: it clears isSpeaking, which is set true just before
		// each startCompose call in this class.
		VoiceProvider.getInstance().setInitParam(this, new VoiceProvider.OnReturnVoiceResultListener() {
			@Override
			public void returnRecognise(String string) {

			}

			@Override
			public void returnAnswer(String string) {

			}

			@Override
			public void returnFileLoaded(boolean b) {

			}

			@Override
			public void returnHaveError(int code) {

			}

			@Override
			public void returnComposeOver(boolean b) {
				isSpeaking = false;
			}
		}, 0);

		VoiceProvider.getInstance().setValues(null, null);

		// The head rocker is hidden while the colour-mode choice is open and shown again when it
		// closes.
		colorModeView.setOnColorModeListener(new ColorModeView.ColorModeListener() {

			@Override
			public void onOpenChoice() {

				nickRockerControler.setVisibility(View.GONE);

			}

			@Override
			public void onColorModeChange(int currentIndex) {

				// sendCurrentColor is called right after the mode change, so the new mode is
				// pushed to the robot without waiting for user input.
				colorPickerViewControler.setCurrentMode(currentIndex);
				colorPickerViewControler.sendCurrentColor();
			}

			@Override
			public void onCloseChoice() {

				nickRockerControler.setVisibility(View.VISIBLE);

			}
		});

		headerView.setOnGrassClick(new HeaderView.OnGrassClick() {

			@Override
			public void onScanGrassClick(View view) {
				// The click is debounced by disabling the view and re-enabling it through the
				// handler 1000 ms later, so a double tap cannot open ChoiceModelActivity twice.
				// The cleaner button below uses a 300 ms window.
				view.setClickable(false);
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						view.setClickable(true);
					}
				}, 1000);
				startActivity(new Intent(MainActivity.this, ChoiceModelActivity.class));
			}

			@Override
			public void onCleanerGrassClick(View view) {

				view.setClickable(false);
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						view.setClickable(true);
					}
				}, 300);
				LoginUtils.gotoCenterActivity(MainActivity.this, "1", "205", getAppInfo());
			}

		});

		clearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click is ignored unless keep-alive is up and the speed picker is enabled.
				// Otherwise the cleaner power flips and the icon follows the new state.
				if (TCPAsyncTask.getAsyncTask().getKeepLiveConnectState() && VerticalSpeedPickerView.isEnable) {
					if (CleanerControler.powerStatus) {
						CleanerControler.closeCleaner();
						clearImageView.setImageResource(R.drawable.newclearclose);
					} else {
						CleanerControler.openCleaner();
						clearImageView.setImageResource(R.drawable.newclearon);
					}
				}
			}
		});
	}

	// 获取App信息
	private String getAppInfo() {
		// Returns the app's versionName, or null if the package lookup throws. The login helpers
		// receive this value as the app info.
		try {
			String pkName = this.getPackageName();
			return this.getPackageManager().getPackageInfo(pkName, 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// 登录中心 跳转loginactivity 结果返回
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results for request 10, the login screen, are handled. Any other result is
		// ignored.
		if (resultCode == RESULT_OK) {
			if (requestCode == 10) {
				// 取出loginState 如果是已经登陆过 但是没有扫描过主控板
				String loginState = data.getStringExtra("loginState");
				// A null "init" preference marks a first run. Once it is written as "true", the
				// scan screen is never opened from here again. Login states other than "1" or "0"
				// after trimming skip this step but still reach initUpdate.
				if ((loginState.trim().equals("1") || loginState.trim().equals("0"))
						&& (SharedPreferencesUtil.readString(this, "init") == null)) {
					// 如果当前没有扫码的时候 进行扫码
					if (!ScanQRAsyncTask.getAsyncTask().hasConnectRecord()) {
						// Posting defers startActivity until after this result callback returns.
						// "init" is written only after ChoiceModelActivity has been launched.
						handler.post(new Runnable() {

							@Override
							public void run() {
								Intent intent = new Intent(MainActivity.this, ChoiceModelActivity.class);
								startActivity(intent);
								SharedPreferencesUtil.writeString(MainActivity.this, "init", "true");
							}
						});

					} else {
						SharedPreferencesUtil.writeString(this, "init", "true");
					}
				}
				initUpdate();
			}

		}

	}

	/**
	 * Waits 3 s after login before ShowDialog loads the version check.
	 */
	public void initUpdate() {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				ShowDialog.getDialog().loadVersion(MainActivity.this);
			}
		}, 3000);
	}

	public void initReceiver() {
		// Listens for close-system-dialogs to detect the home key. The receiver is unregistered in
		// onDestroy.
		registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape is requested again, and the main layout stays INVISIBLE while the
		// configuration reports portrait, so the controls never show in portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mainLayout.setVisibility(View.INVISIBLE);
		} else {
			mainLayout.setVisibility(View.VISIBLE);
		}
	}

	public void initData() {
		// "RobotModel" holds the model index as a decimal string, written by the scan onSuccess
		// callback. When it is null, the index defaults to 0 and adjustmentView is not called, so
		// the views keep their layout defaults.
		String RobotModel = SharedPreferencesUtil.readString(this, "RobotModel");
		if (RobotModel == null) {
			ChoiceModelActivity.scanIndex = 0;
		} else {
			int currentModelIndex = Integer.parseInt(RobotModel);
			ChoiceModelActivity.scanIndex = currentModelIndex;
			adjustmentView(currentModelIndex);
		}
	}

	/**
	 * Maps a model index to visible controls. Indices 5–6 show the cleaner button and camera with
	 * rocker mode 0. Index 0 uses rocker mode 1 and hides the camera. Indices 1–2 hide the camera
	 * with mode 0. Every other index shows the camera with mode 0. For example, index 4 hides the
	 * cleaner and shows the camera. INVISIBLE keeps the camera's layout space, while GONE frees
	 * the cleaner's.
	 */
	public void adjustmentView(int currentModelIndex) {
		if (currentModelIndex >= 5 && currentModelIndex <= 6) {
			clearImageView.setVisibility(View.VISIBLE);
			clearImageView.setImageResource(R.drawable.newclearclose);
			nickRockerControler.setMode(0);
			cameraControler.setVisibility(View.VISIBLE);
		} else {
			clearImageView.setVisibility(View.GONE);
			if (currentModelIndex == 0) {
				nickRockerControler.setMode(1);
				cameraControler.setVisibility(View.INVISIBLE);
			} else {
				if (currentModelIndex >= 1 && currentModelIndex <= 2) {
					cameraControler.setVisibility(View.INVISIBLE);
				} else {
					cameraControler.setVisibility(View.VISIBLE);
				}
				nickRockerControler.setMode(0);
			}
		}
	}

	public void initEvents() {
		// Status thread that polls keep-alive once a second and posts header updates to the UI
		// thread. While connected, it also switches the camera light off whenever no programme is
		// running (programmeRun == 0).
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (isRunning) {
					if (TCPAsyncTask.getAsyncTask().getKeepLiveConnectState()) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								headerView.showScanFinish();
								if (programmeRun == 0 && cameraControler.getShowLightStatus()) {
									if (brainVersion >= CameraControler.RTSP_BRAIN_VERSION) {
										cameraControler.showOff();
									} else {
										cameraControler.showOffOld();
									}
								}
							}
						});
					} else {

						handler.post(new Runnable() {

							@Override
							public void run() {
								headerView.showScan();
							}
						});
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

		addPercentList(wheelRockerControler);
		addPercentList(nickRockerControler);
		Log.d("AAA", "initEvents : ");
		// Two seconds after start-up, notConnectRunnable may play the not-connected prompt.
		// onDestroy removes it if it is still pending.
		handler.postDelayed(notConnectRunnable, 2000);
	}

	/**
	 * Runs only while keep-alive is down. It shows the overlay, animates the hand and plays the
	 * scan prompt. Tapping the scan spot opens ChoiceModelActivity and hides the overlay 1 s
	 * later, together with the click re-enable.
	 */
	public void opentips() {
		Log.d("AAA", "opentips : 开启蒙版界面 : " + TCPAsyncTask.getAsyncTask().getKeepLiveConnectState() + " ; "
				+ ScanQRAsyncTask.getAsyncTask().hasConnectRecord());
		if (!TCPAsyncTask.getAsyncTask().getKeepLiveConnectState()) {
			Log.d("AAA", "opentips");
			tips.setVisibility(View.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.translate);
			tipsHand.startAnimation(anim);
			tipScanClick.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {

					v.setClickable(false);
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							v.setClickable(true);
							tips.setVisibility(View.GONE);
						}
					}, 1000);
					startActivity(new Intent(MainActivity.this, ChoiceModelActivity.class));
				}
			});

			isSpeaking = true;
			VoiceProvider.getInstance().startCompose("avilix_FZXX_RobotControlerM", "hitscan.wav");
		}

	}

	/**
	 * Hides the overlay only once keep-alive is up, so a call made before connection leaves it
	 * showing.
	 */
	public void closetips() {
		if (TCPAsyncTask.getAsyncTask().getKeepLiveConnectState()) {
			tips.setVisibility(View.GONE);
			tipsHand.clearAnimation();
		}
	}

	/**
	 * The null socket check stops a second monitor from starting while one is alive. Every
	 * teardown path closes the socket and nulls it, so the next successful scan starts a fresh
	 * monitor. The running flags are raised before the threads start.
	 */
	public void initNetMonitor() {
		if (NetMonitor.udpSocket == null) {
			ReceiveUdp.isRunning = true;
			GetCameraRunnable.isRunning = true;
			new NetMonitor(new Handler()).start();
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Watcher loop: it checks keep-alive every 300 ms until it is up, does the
					// one-time setup, then leaves through the break.
					while (true) {

						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						if (TCPAsyncTask.getAsyncTask().getKeepLiveConnectState()) {

							handler.post(new Runnable() {

								@Override
								public void run() {
									String RobotModel = SharedPreferencesUtil.readString(MainActivity.this,
											"RobotModel");
									if (RobotModel != null) {
										int currentModelIndex = Integer.parseInt(RobotModel);
										// Models 0–2 get a 250 ms order interval. All other models
										// get 100 ms.
										if (currentModelIndex == 0 || currentModelIndex == 1 || currentModelIndex == 2) {
											ActionUtils.SEND_ORDER_DELAY = 250L;
										} else {
											ActionUtils.SEND_ORDER_DELAY = 100L;
										}
										adjustmentView(currentModelIndex);
										// colorModeView.start runs only when the picker position
										// is -1 or at least 12.
										if (ColorPickerViewControler.position == -1
												|| ColorPickerViewControler.position >= 12) {

											colorModeView.start();

										}
										cameraControler.start();
									}
									closetips();
								}

							});
							// Polling and the serial-number request start from the watcher thread
							// straight away, without waiting for the posted UI work to run.
							wheelRockerControler.startPolling();
							nickRockerControler.startPolling();
							colorPickerViewControler.startPolling();
							serialNumber();
							break;
						}
					}
				}
			}).start();

		}
	}

	/**
	 * Sends a serial-number request by UDP to the scanned robot IP on NetMonitor.SERVER_PORT,
	 * using the type byte from getSerialType. The reply is recognised by isSerialNumber in
	 * udpResultCallback.
	 */
	public void serialNumber() {
		if (TCPAsyncTask.getAsyncTask().getKeepLiveConnectState()) {
			UDPAsyncTask.getAsyncTask().sendMore(ScanQRAsyncTask.getAsyncTask().getRobotIP(), NetMonitor.SERVER_PORT, NetMonitor.SERVER_PORT,
					ProtocolUtils.getSerialNumber(getSerialType(ScanQRAsyncTask.getAsyncTask().getType())));
		}
	}

	/**
	 * Set true the first time notConnectRunnable runs.
	 */
	public static boolean onceSpeaking;

	/**
	 * True while a voice prompt is being composed. It is cleared by returnComposeOver and by
	 * onPause.
	 */
	public static boolean isSpeaking;
	/**
	 * Plays the not-connected prompt only if there is no keep-alive, no stored connect record, and
	 * ChoiceModelActivity has not been created.
	 */
	public Runnable notConnectRunnable = new Runnable() {

		@Override
		public void run() {
			Log.d("AAA", "run onceSpeaking: 111");
			onceSpeaking = true;
			Log.d("AAA", "run : " + TCPAsyncTask.getAsyncTask().getKeepLiveConnectState() + " ; " + "重连 : "
					+ ScanQRAsyncTask.getAsyncTask().hasConnectRecord());
			if (!TCPAsyncTask.getAsyncTask().getKeepLiveConnectState()
					&& !ScanQRAsyncTask.getAsyncTask().hasConnectRecord()) {
				Log.d("AAA", "run : 11");
				if (!ChoiceModelActivity.isChoiceCreate) {
					isSpeaking = true;
					Log.d("AAA", "run : 22");
					VoiceProvider.getInstance().startCompose("avilix_FZXX_RobotControlerM", "notconnect.wav");
				}

			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Sets the scan type first, because startScan reads the type that is currently set. The app's
	 * own version name is what gets passed on.
	 */
	public void startScan(int type, String version) {
		ScanQRAsyncTask.getAsyncTask().setType(type);
		ScanQRAsyncTask.getAsyncTask().startScan(0, AppUtils.getVersionName(this));
	}

	/**
	 * Bytes 5 and 6 of each reply select the message kind. Serial-number replies are checked
	 * first, and everything else goes through the command branches below.
	 */
	UDPResultCallback udpResultCallback = new UDPResultCallback() {

		@Override
		public void onSuccess(InetAddress inetAddress, int port, byte[] result) {

			Log.i("MyMsg", "UDPResultCallback data[5]:" + result[5] + " data[6]:" + result[6]);
			Log.d("AAA", "onSuccess: 111 : " + System.currentTimeMillis() + " ; " + Arrays.toString(result));

			if (isSerialNumber(result)) {
				LogMgr.e("getSerialNumberData:" + Arrays.toString(result));
				// The body length is the unsigned byte at index 11, and the body starts at index
				// 12. The length must be between 1 and 59 and fit in the packet. For example, a
				// 20-byte packet with result[11] = 8 passes (12 + 8 = 20) and copies bytes 12 to
				// 19.
				int serialNumberLength = result.length > 11 ? result[11] & 0xff : 0;
				if (serialNumberLength > 0 && serialNumberLength <= 60 - 1
						&& 11 + 1 + serialNumberLength <= result.length) {
					byte[] bodyByte = new byte[serialNumberLength];
					System.arraycopy(result, 11 + 1, bodyByte, 0, bodyByte.length);
					// The bytes are decoded with the platform default charset. The result is
					// uploaded only when a user is logged in.
					String serialNumberString = new String(bodyByte);
					if (LoginUtils.isUserLogin(MainActivity.this)) {
						LoginUtils.uploadRobotInfo(MainActivity.this,
								getRobotModelString(ScanQRAsyncTask.getAsyncTask().getType()), serialNumberString);
					}
					LogMgr.e("getSerialNumberString:" + serialNumberString);
				} else {
					LogMgr.e("getSerialNumberError:serialNumber length error");
				}
			} else {

				// Java bytes are signed, so -90, -94 and -16 are the byte values 0xA6, 0xA2 and
				// 0xF0.
				if (result[5] == -90 && result[6] == 5) {
					sendBroadcast(new Intent("com.dalmelia.AudioFragment.PlayFinish"));
				}
				if (result[5] == -94 && result[6] == 4) {
					// A skill or audio play-finish broadcast is sent to whichever fragment
					// Action_Type names.
					if (Action_Type == Skill_Type) {
						sendBroadcast(new Intent("com.dalmelia.SkillFragment.PlayFinish"));
					} else if (Action_Type == Audio_Type) {
						sendBroadcast(new Intent("com.dalmelia.AudioFragment.PlayFinish"));
					}
				}
				if (result[5] == -94 && result[6] == 1) {

					// DataProcess.getData extracts the payload. A first byte of 0 is only logged,
					// while 1 sends a NoFile broadcast to the active fragment.
					byte[] data = DataProcess.getData(result);
					if (data[0] == 0) {
						Log.d("MyMsg", "文件存在即播放");
					}
					if (data[0] == 1) {
						Log.d("MyMsg", "文件不存在");
						if (Action_Type == Skill_Type) {
							sendBroadcast(new Intent("com.dalmelia.SkillFragment.NoFile"));
						} else if (Action_Type == Audio_Type) {
							sendBroadcast(new Intent("com.dalmelia.AudioFragment.NoFile"));
						}
					}
				}
				if (result[5] == -16 && result[6] == 10) {
					Log.d("AAA", "onSuccess: 113 : " + System.currentTimeMillis());
					// Status byte 11 is 1 (logged only) or 2, and 2 finishes playback only when
					// Action_Type is Skill_Type.
					if (result[11] == 1) {
						LogMgr.d("MyMsg", "M0反馈播放");
					}
					if (result[11] == 2) {
						LogMgr.d("MyMsg", "M0播放结束");
						if (Action_Type == Skill_Type) {
							sendBroadcast(new Intent("com.dalmelia.SkillFragment.PlayFinish"));
						}
					}
				}
			}

		}

		@Override
		public void onFailure(String result) {
			LogMgr.e("UDPAsyncTask onFailure:" + result);
		}
	};

	@Override
	public void onStart() {
		// The scan callback, dialog callback and UDP listener are registered on every start. An
		// offline reconnect is attempted 1 s later.
		super.onStart();
		isHome = false;
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				ScanQRAsyncTask.getAsyncTask().offLineConnect(MainActivity.this);
			}
		}, 1000);
		Log.i(TAG, "执行重连");

		TCPAsyncTask.getAsyncTask().setTCPConnectState(this);
		ScanQRAsyncTask.setScanQRCallBack(new ConnectStateChangeCallback() {

			@Override
			public void onStartConnect() {

			}

			@Override
			public void onSuccess(int type, String string) {

				// A successful scan plays the connected prompt only while the choice screen
				// exists. It stores the model index unless getRobotModel returns -1, broadcasts
				// for the choice screen to finish, and then starts the network monitor.
				LogMgr.d("扫码连接成功:type:" + type + "  string:" + string);
				if (ChoiceModelActivity.isChoiceCreate) {
					isSpeaking = true;
					VoiceProvider.getInstance().startCompose("avilix_FZXX_RobotControlerM", "connectsucceed.wav");
				}

				Log.i(MainActivity.this.TAG, "机器人Type:" + getRobotModel(ScanQRAsyncTask.getAsyncTask().getType()));
				int scanIndex = getRobotModel(ScanQRAsyncTask.getAsyncTask().getType());
				if (scanIndex != -1) {
					SharedPreferencesUtil.writeString(MainActivity.this, "RobotModel", (scanIndex) + "");
				}
				Intent intent = new Intent();
				intent.setAction("com.dalmelia.choicemodelactivity.finish");
				sendBroadcast(intent);
				initNetMonitor();

			}

			@Override
			public void onFailure(int type, String string) {
				// Restores ChoiceModelActivity.scanIndex from the stored model, or 0 if none is
				// stored. The unrecognised-scan prompt plays only while the choice screen exists
				// and its currentIndex is 3 or more.
				String RobotModel = SharedPreferencesUtil.readString(MainActivity.this, "RobotModel");
				if (RobotModel == null) {
					ChoiceModelActivity.scanIndex = 0;
				} else {
					int currentModelIndex = Integer.parseInt(RobotModel);
					ChoiceModelActivity.scanIndex = currentModelIndex;
				}
				if (ChoiceModelActivity.isChoiceCreate && ChoiceModelActivity.currentIndex >= 3) {
					isSpeaking = true;
					VoiceProvider.getInstance().startCompose("avilix_FZXX_RobotControlerM", "notrecognition.wav");
				}

				// Clearing these static flags lets the UDP receive and camera loops see that they
				// should stop. The socket is closed and nulled so a later initNetMonitor can start
				// again.
				ReceiveUdp.isRunning = false;
				GetCameraRunnable.isRunning = false;
				BroadCastUdp.isBroadCast = false;
				GetCameraRunnable.receiveCameraing = false;
				if (NetMonitor.udpSocket != null) {
					NetMonitor.udpSocket.close();
					NetMonitor.udpSocket = null;
				}
				ScanQRAsyncTask.getAsyncTask().closeScan();
				wheelRockerControler.stopPolling();
				nickRockerControler.stopPolling();
				colorPickerViewControler.stopPolling();
				colorPickerViewControler.setCurrentMode(0);
				isSendVideoByte = false;
				NetMonitor.isConnect = false;
				// View and fragment resets are posted so they run on the main thread. The version
				// fields are zeroed so they have to be reported again by keep-alive after
				// reconnecting.
				handler.post(new Runnable() {

					@Override
					public void run() {

						resetSkillAndAudio();
						clearImageView.setImageResource(R.drawable.newclearclose);
						CleanerControler.powerStatus = false;
						if (cameraControler.getShowLightStatus()) {
							if (brainVersion >= CameraControler.RTSP_BRAIN_VERSION) {
								cameraControler.showOff();
							} else {
								cameraControler.showOffOld();
							}
						}
						colorModeView.reset();
						brainVersion = 0;
						stm32Version = "";
					}
				});
			}

			@Override
			public void onDiscontinue(int type) {

				if (!isHome) {
				}

				// Same teardown as onFailure, except that BroadCastUdp.isBroadCast is left
				// unchanged and no voice prompt is played.
				ReceiveUdp.isRunning = false;
				GetCameraRunnable.isRunning = false;
				GetCameraRunnable.receiveCameraing = false;
				if (NetMonitor.udpSocket != null) {
					NetMonitor.udpSocket.close();
					NetMonitor.udpSocket = null;
				}
				ScanQRAsyncTask.getAsyncTask().closeScan();
				wheelRockerControler.stopPolling();
				nickRockerControler.stopPolling();
				colorPickerViewControler.stopPolling();
				colorPickerViewControler.setCurrentMode(0);
				isSendVideoByte = false;
				NetMonitor.isConnect = false;
				handler.post(new Runnable() {

					@Override
					public void run() {

						resetSkillAndAudio();
						clearImageView.setImageResource(R.drawable.newclearclose);
						CleanerControler.powerStatus = false;
						if (cameraControler.getShowLightStatus()) {
							if (brainVersion >= CameraControler.RTSP_BRAIN_VERSION) {
								cameraControler.showOff();
							} else {
								cameraControler.showOffOld();
							}
						}
						colorModeView.reset();
						brainVersion = 0;
						stm32Version = "";
					}
				});

			}

			@Override
			public void onKeepLive(byte[] data) {
				// Each keep-alive packet refreshes the programme and version statics that the
				// status thread and camera switch-off read.
				programmeRun = TCPAsyncTask.getAsyncTask().getProgrammeRun(data);
				brainVersion = TCPAsyncTask.getAsyncTask().getBrainVersion(data);
				stm32Version = TCPAsyncTask.getAsyncTask().getSTM32Version(data);

				LogMgr.e("返回数据：" + Utils.bytesToString(data, data.length));
				LogMgr.e("编程状态：" + TCPAsyncTask.getAsyncTask().getProgrammeRun(data));
				LogMgr.e("brain版本号：" + TCPAsyncTask.getAsyncTask().getBrainVersion(data));
				LogMgr.e("stm32版本号：" + TCPAsyncTask.getAsyncTask().getSTM32Version(data));
				LogMgr.e("电机保护状态：" + TCPAsyncTask.getAsyncTask().getMotorProtectionState(data));
			}
		});

		UDPAsyncTask.getAsyncTask().addUDPResultCallback(udpResultCallback);

		// When the user cancels reconnecting, the scan type is reset from the stored model index.
		// An index with no type mapping (-1) leaves the type unchanged.
		ScanQRAsyncTask.getAsyncTask().setDialogEventCallback(new DialogEventCallback() {

			@Override
			public void onCancelReconnect() {
				String RobotModel = SharedPreferencesUtil.readString(MainActivity.this, "RobotModel");
				if (RobotModel != null) {
					int currentModelIndex = Integer.parseInt(RobotModel);
					int robotType = getRobotType(currentModelIndex);
					if (robotType != -1) {
						ScanQRAsyncTask.getAsyncTask().setType(robotType);
					}
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);

		// ScanQRAsyncTask is re-initialised with this activity on every resume.
		ScanQRAsyncTask.getAsyncTask().init(this);
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// On a first run with no connect record, the controls stay hidden until the scan flow has
		// run. Otherwise they are shown, and the camera restarts if keep-alive is already up.
		if (SharedPreferencesUtil.readString(this, "init") == null
				&& !ScanQRAsyncTask.getAsyncTask().hasConnectRecord()) {
			mainLayout.setVisibility(View.INVISIBLE);
		} else {
			mainLayout.setVisibility(View.VISIBLE);
			if (TCPAsyncTask.getAsyncTask().getKeepLiveConnectState()) {
				cameraControler.start();
			}
		}
		VoiceProvider.getInstance().allowCompose();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pending voice output is cancelled and the camera light switched off, so neither keeps
		// running while the screen is paused. Music playback is stopped through a broadcast.
		isSpeaking = false;
		VoiceProvider.getInstance().cancelCompose();
		MobclickAgent.onPause(this);
		if (cameraControler.getShowLightStatus()) {
			if (brainVersion >= CameraControler.RTSP_BRAIN_VERSION) {
				cameraControler.showOff();
			} else {
				cameraControler.showOffOld();
			}
		}
		sendBroadcast(new Intent("com.dalmelia.AudioFragment.StopMusic"));
	}

	@Override
	protected void onStop() {
		isHome = true;

		// The connection closes when the app leaves the foreground or when the screen is off.
		// Moving to another screen of this app with the screen on keeps the link open.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		boolean screenOn = pm.isScreenOn();
		if (!Utils.isAppOnForeground(this)) {
			connectionClose();
		} else {
			if (!screenOn) {
				connectionClose();
			}

		}

		super.onStop();
	}

	public void resetOffLine() {
		// Re-runs the offline reconnect and re-binds the TCP connect state, the same as the first
		// steps of onStart.
		ScanQRAsyncTask.getAsyncTask().offLineConnect(this);
		TCPAsyncTask.getAsyncTask().setTCPConnectState(this);
	}

	/**
	 * A serial-number reply has header bytes 0xAA 0x55 and bytes 5 and 6 equal to 0xF0 and 0x09.
	 * Any exception, such as on a packet shorter than 7 bytes, yields false.
	 */
	public boolean isSerialNumber(byte[] data) {
		try {
			// 头文件
			if (data[0] == (byte) 0xAA && data[1] == (byte) 0x55) {
				if (data[5] == (byte) 0xf0 && data[6] == (byte) 0x9) {
					return true;
				}

			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Maps a stored model index from 0 to 9 to a RobotEnum value, using M1_1 and M2_1 for indices
	 * 1 and 2. Any other index gives -1.
	 */
	public static int getRobotType(int inputType) {
		int type = -1;
		switch (inputType) {
		case 0:
			type = RobotEnum.M0.getValue();
			break;
		case 1:
			type = RobotEnum.M1_1.getValue();
			break;
		case 2:
			type = RobotEnum.M2_1.getValue();
			break;
		case 3:
			type = RobotEnum.M3.getValue();
			break;
		case 4:
			type = RobotEnum.M4.getValue();
			break;
		case 5:
			type = RobotEnum.M5.getValue();
			break;
		case 6:
			type = RobotEnum.M6.getValue();
			break;
		case 7:
			type = RobotEnum.M7.getValue();
			break;
		case 8:
			type = RobotEnum.M8.getValue();
			break;
		case 9:
			type = RobotEnum.M9.getValue();
			break;
		}
		return type;
	}

	/**
	 * Only M0, M1_1, M2_1 and M3 to M6 get a valid type byte. M1, M2 and M7 to M9 fall to -1,
	 * which the byte cast sends as 0xFF.
	 */
	public static byte getSerialType(int type) {
		int serialNumber = 0x02;
		if (RobotEnum.M0.getValue() == type) {
			serialNumber = 0x0C;
		} else if (RobotEnum.M1_1.getValue() == type) {
			serialNumber = 0x4C;
		} else if (RobotEnum.M2_1.getValue() == type) {
			serialNumber = 0x4D;
		} else if (RobotEnum.M3.getValue() != type && RobotEnum.M4.getValue() != type
				&& RobotEnum.M5.getValue() != type && RobotEnum.M6.getValue() != type) {
			// M3 to M6 keep 0x02, every other type gets -1
			serialNumber = -1;
		}
		return (byte) serialNumber;
	}

	/**
	 * Inverse of getRobotType: both M1 and M1_1 give 1, and both M2 and M2_1 give 2. An unknown
	 * type gives -1, and the scan callback then skips storing it.
	 */
	public static int getRobotModel(int type) {

		int robotModel = -1;
		if (RobotEnum.M0.getValue() == type) {
			robotModel = 0;
		} else if (RobotEnum.M1.getValue() == type || RobotEnum.M1_1.getValue() == type) {
			robotModel = 1;
		} else if (RobotEnum.M2.getValue() == type || RobotEnum.M2_1.getValue() == type) {
			robotModel = 2;
		} else if (RobotEnum.M3.getValue() == type) {
			robotModel = 3;
		} else if (RobotEnum.M4.getValue() == type) {
			robotModel = 4;
		} else if (RobotEnum.M5.getValue() == type) {
			robotModel = 5;
		} else if (RobotEnum.M6.getValue() == type) {
			robotModel = 6;
		} else if (RobotEnum.M7.getValue() == type) {
			robotModel = 7;
		} else if (RobotEnum.M8.getValue() == type) {
			robotModel = 8;
		} else if (RobotEnum.M9.getValue() == type) {
			robotModel = 9;
		}
		return robotModel;
	}

	/**
	 * The returned text code is uploaded with the serial number. Any type not listed falls back to
	 * "0x02".
	 */
	public static String getRobotModelString(int type) {

		String robotModelString = "";
		if (RobotEnum.M0.getValue() == type) {
			robotModelString = "0x0C";
		} else if (RobotEnum.M1.getValue() == type) {
			robotModelString = "0x0B";
		} else if (RobotEnum.M1_1.getValue() == type) {
			robotModelString = "0x4C";
		} else if (RobotEnum.M2.getValue() == type) {
			robotModelString = "0x0D";
		} else if (RobotEnum.M2_1.getValue() == type) {
			robotModelString = "0x4D";
		} else if (RobotEnum.M3.getValue() == type) {
			robotModelString = "0x0E";
		} else if (RobotEnum.M4.getValue() == type) {
			robotModelString = "0x0F";
		} else if (RobotEnum.M5.getValue() == type) {
			robotModelString = "0x10";
		} else if (RobotEnum.M6.getValue() == type) {
			robotModelString = "0x12";
		} else if (RobotEnum.M7.getValue() == type) {
			robotModelString = "0x13";
		} else if (RobotEnum.M8.getValue() == type) {
			robotModelString = "0x14";
		} else if (RobotEnum.M9.getValue() == type) {
			robotModelString = "0x15";
		} else {
			robotModelString = "0x02";
		}

		return robotModelString;
	}

	/**
	 * Synchronous teardown used by onStop. It stops the network flags and socket, stops polling,
	 * resets the colour mode, fragments and cleaner icon, and runs on the caller's thread.
	 */
	public void connectionClose() {
		ReceiveUdp.isRunning = false;
		GetCameraRunnable.isRunning = false;
		BroadCastUdp.isBroadCast = false;
		GetCameraRunnable.receiveCameraing = false;
		if (NetMonitor.udpSocket != null) {
			NetMonitor.udpSocket.close();
			NetMonitor.udpSocket = null;
		}
		ScanQRAsyncTask.getAsyncTask().closeScan();
		wheelRockerControler.stopPolling();
		nickRockerControler.stopPolling();
		colorPickerViewControler.stopPolling();
		colorPickerViewControler.setCurrentMode(0);
		resetSkillAndAudio();
		clearImageView.setImageResource(R.drawable.newclearclose);
		CleanerControler.powerStatus = false;
		isSendVideoByte = false;
	}

	private boolean iskillProcess = true;

	/**
	 * Cleanup runs inside one try block, so a throw in one step skips the steps after it but still
	 * reaches the process exit. killProcess runs only if System.exit returns.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			mainActivity = null;
			ShowDialog.getDialog().cancelDownNotification();
			handler.removeCallbacks(notConnectRunnable);
			isRunning = false;
			unregisterReceiver(mHomeKeyEventReceiver);
			ScanQRAsyncTask.getAsyncTask().closeService();
			stopService(new Intent(this, DalmeliaService.class));
			TCPAsyncTask.getAsyncTask().close();
			UDPAsyncTask.getAsyncTask().closeAllSocket();
			UDPAsyncTask.getAsyncTask().clear();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (iskillProcess) {
			System.exit(0);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	public void updateData(String json) {

	}

	/**
	 * Only the "homekey" reason is acted on, by setting isHome. The "recentapps" reason and other
	 * reasons are ignored.
	 */
	private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
		String SYSTEM_REASON = "reason";
		String SYSTEM_HOME_KEY = "homekey";// home key
		String SYSTEM_HOME_KEY_LONG = "recentapps";// long home key

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_REASON);
				if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {

					isHome = true;

				} else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {

				}
			}
		}
	};

	/**
	 * Sends finish, then stop, then enable broadcasts to the skill and audio fragments, so both
	 * end playback and accept input again.
	 */
	public void resetSkillAndAudio() {
		sendBroadcast(new Intent("com.dalmelia.SkillFragment.PlayFinish"));
		sendBroadcast(new Intent("com.dalmelia.SkillFragment.Stop"));

		sendBroadcast(new Intent("com.dalmelia.AudioFragment.PlayFinish"));
		sendBroadcast(new Intent("com.dalmelia.AudioFragment.Stop"));

		sendBroadcast(new Intent("com.dalmelia.SkillFragment.Enable"));
		sendBroadcast(new Intent("com.dalmelia.AudioFragment.Enable"));
	}

}
