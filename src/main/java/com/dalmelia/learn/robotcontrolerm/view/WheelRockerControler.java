/*
 * Turns joystick reports into left and right wheel speeds centred on 100 and sends them to the
 * robot over UDP. The rocker callback scales x and y by the speed picker's currentScale, mixes
 * them into leftSpeed and rightSpeed, clamps the pair, and stamps lastTouchMillisecond. A polling
 * thread reads those fields every SEND_ORDER_DELAY and queues a model-specific packet through
 * ActionUtils. It does this only while the last touch is under ActiveMillisecond old, the queue
 * holds at most 3 entries and the picker is enabled. Nothing is sent until startPolling runs, and
 * stopPolling or closeWheel ends the loop.
 */
package com.dalmelia.learn.robotcontrolerm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.learn.robotcontrolerm.MainActivity;
import com.dalmelia.learn.robotcontrolerm.R;
import com.dalmelia.learn.robotcontrolerm.net.NetMonitor;
import com.dalmelia.learn.robotcontrolerm.net.SendUdp;
import com.dalmelia.learn.robotcontrolerm.utils.ActionUtils;
import com.dalmelia.learn.robotcontrolerm.utils.LayoutInflaterManager;
import com.dalmelia.learn.robotcontrolerm.utils.ProtocolUtils;

public class WheelRockerControler extends FrameLayout {



	private WheelRockerView rocker;
	private View view;
	/**
	 * Written from the UI side and read by the poll thread; volatile makes the loop see the change
	 * on its next check.
	 */
	private volatile boolean isRunning = true;
	// The poll loop that runs now; an older one still sleeping ends when it wakes
	private volatile Thread pollThread;
	private int leftSpeed=100;
	private int rightSpeed=100;
	public static long lastTouchMillisecond;
	public static long ActiveMillisecond = 5000;

	private ActionUtils actionUtils;

	public WheelRockerControler(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WheelRockerControler(Context context) {
		super(context);
		init();
	}

	public void init() {

		view = LayoutInflaterManager.getLayout(getContext(),R.layout.layout_wheel,null,false);
		addView(view);

		rocker = (WheelRockerView) view.findViewById(R.id.rockerView1);

		actionUtils = ActionUtils.getInstance();
		rocker.setRockerChangeListener(new WheelRockerView.RockerChangeListener() {

			@Override
			public synchronized void report(float x, float y) {
				lastTouchMillisecond = System.currentTimeMillis();
				MainActivity.getRobotModel(ScanQRAsyncTask.getAsyncTask().getType());
				// Maps picker step 0 to 0.3 and step 50 to 1.0; step 25 gives (17.5 + 15) / 50 =
				// 0.65. A 500 px rocker then multiplies x and y by (90 + 383.5) / 500 = 0.947.
				float scale = ((VerticalSpeedPickerView.currentScale*0.7f + 15)/50);
				float horizontalScale = (float) ((90 + 590*scale)/rocker.getWidth());
				x = x*horizontalScale;
				y = y*horizontalScale;
				// 100 is the neutral value for both wheels. PollRunnable sends leftSpeed - 100 and
				// rightSpeed - 100, so 100 means stopped.
				leftSpeed = 100;
				rightSpeed = 100;
				if(y<=35){
					leftSpeed = leftSpeed + ((int) Math.abs(y)*100/281);
					rightSpeed = rightSpeed + ((int) Math.abs(y)*100/281);
					// Within ±35 of centre on y, the forward component is dropped and x only spins
					// in place. For example, x = -90 gives 90 * 100 / 180 / 2 = 25, so right is
					// 125 and left is 75.
					if(Math.abs(y)<=35){
						leftSpeed = 100;
						rightSpeed = 100;
						if(x<=-10){
							rightSpeed = rightSpeed + ((int) Math.abs(x)*100/180/2);
							leftSpeed = leftSpeed - ((int) Math.abs(x)*100/180/2);
						}else if(x >= 10){
							leftSpeed = leftSpeed + ((int) Math.abs(x)*100/180/2);
							rightSpeed = rightSpeed - ((int) Math.abs(x)*100/180/2);
						}
					}else{
						if(x<=-10){
							rightSpeed = rightSpeed + ((int) Math.abs(x)*100/281/2);
							leftSpeed = leftSpeed - ((int) Math.abs(x)*100/281/2);
						}else if(x >= 10){
							leftSpeed = leftSpeed + ((int) Math.abs(x)*100/281/2);
							rightSpeed = rightSpeed - ((int) Math.abs(x)*100/281/2);
						}
					}
				}else{
					// For y above 35, both wheels drop by y * 100 / 281, and the turn direction
					// for x is mirrored. For example, y = 140 gives 49, so both wheels are at 51
					// before turning.
					leftSpeed = leftSpeed - (int)y*100/281;
					rightSpeed = rightSpeed - (int)y*100/281;
					if(x<=-10){
							leftSpeed = leftSpeed + ((int) Math.abs(x)*100/281/2);
							rightSpeed = rightSpeed - ((int) Math.abs(x)*100/281/2);
					}else if(x >= 10){
							rightSpeed = rightSpeed + ((int) Math.abs(x)*100/281/2);
							leftSpeed = leftSpeed - ((int) Math.abs(x)*100/281/2);
					}
				}
				// keep the left/right ratio while clamping the speeds into range
				float speedRatio = (float)leftSpeed/(float)rightSpeed;
				if(leftSpeed<=0){
					speedRatio = 1.0f/rightSpeed;
				}
				if(rightSpeed<=0){
					speedRatio = leftSpeed;
				}
				if(leftSpeed>200){
					leftSpeed = 199;
					rightSpeed = (int) (leftSpeed/speedRatio);
				}else if(rightSpeed>200){
					rightSpeed = 199;
					leftSpeed = (int) (rightSpeed*speedRatio);
				}else if(leftSpeed<0){
					leftSpeed = 1;
					rightSpeed = (int) (leftSpeed/speedRatio);
				}else if(rightSpeed<0){
					rightSpeed = 1;
					leftSpeed = (int) (rightSpeed*speedRatio);
				}
				Log.i("MyMsg", "leftSpeed :"+leftSpeed+";   rightSpeed :"+rightSpeed);
				if(VerticalSpeedPickerView.currentScale*0.7f + 15<5){
					leftSpeed = rightSpeed = 100;
				}
				boolean isReport = (leftSpeed!=0||rightSpeed!=0);
				if(isReport){
					Log.d("AAA", "report WheelRockerControler : " +TCPAsyncTask.getAsyncTask().getKeepLiveConnectState()
							+" ; x = " + x + " ; y = " + y );
					// The tip is posted to the UI thread and shown only when the keep-alive state
					// is false, x and y are both nonzero, and the two MainActivity speaking flags
					// allow it.
					if(!TCPAsyncTask.getAsyncTask().getKeepLiveConnectState()&&x!=0&&y!=0
							&& !MainActivity.isSpeaking
							&& MainActivity.onceSpeaking){
						MainActivity.mainActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Log.d("AAA", "run WheelRockerControler: "
										 + "leftSpeed = " + leftSpeed + " ; rightSpeed = " + rightSpeed + " ; "  );
								MainActivity.mainActivity.opentips();
							}
						});
					}
				}
			}
		});

	}


	/**
	 * Each call starts a new polling thread and ends the previous one, so only one loop queues
	 * commands.
	 */
	public void startPolling(){
		isRunning = true;
		// pollThread is assigned before start(), so the new loop passes its identity check while
		// any older loop fails it when it next wakes and exits.
		pollThread = new Thread(new PollRunnable());
		pollThread.start();
	}

	public void stopPolling(){
		isRunning = false;
	}

	public class PollRunnable implements Runnable{
		@Override
		public void run() {
			while(isRunning && pollThread == Thread.currentThread()){
				try{
					// Capping the queue at 3 keeps stale speeds from piling up. Commands stop 5000
					// ms after the last joystick report.
					if(actionUtils.protocolQueue.size()<=3
							&& System.currentTimeMillis() - lastTouchMillisecond < ActiveMillisecond
							&& VerticalSpeedPickerView.isEnable){
						actionUtils.startAction(new ActionUtils.ActionInterface() {

							@Override
							public void playaction() {
								// Models 0, 1 and 2 each use their own encoder, and any other
								// value uses the generic one. Subtracting 100 makes neutral 0, 199
								// becomes 99 and 1 becomes -99.
								int robotModel = MainActivity.getRobotModel(ScanQRAsyncTask.getAsyncTask().getType());
								byte[] wheelByte;
									if(robotModel==0){
										wheelByte = ProtocolUtils.wheelSpeedNewForM0(ProtocolUtils.SpeedType.WHEEL_CLOSED,leftSpeed-100, rightSpeed-100, 0, 0);
									}else if(robotModel==1){
										wheelByte = ProtocolUtils.wheelSpeedNewForM1(ProtocolUtils.SpeedType.WHEEL_CLOSED,leftSpeed-100, rightSpeed-100, 0, 0);
									}else if(robotModel==2){
										wheelByte = ProtocolUtils.wheelSpeedNewForM2(ProtocolUtils.SpeedType.WHEEL_CLOSED,leftSpeed-100, rightSpeed-100, 0, 0);
									}else{
										wheelByte = ProtocolUtils.wheelSpeedNew(ProtocolUtils.SpeedType.WHEEL_CLOSED,leftSpeed-100, rightSpeed-100, 0, 0);
									}
								SendUdp.send(wheelByte);
							}
						});
					}

					// An interrupt is only printed and the loop continues, so the loop ends only
					// through isRunning or a newer pollThread.
					Thread.sleep(ActionUtils.SEND_ORDER_DELAY);
				}catch(InterruptedException e){
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Only waits in 100 ms steps until isRunning turns false.
	 */
	public class Enable extends Thread{
		@Override
		public void run() {
			while(isRunning){
				try{
					Thread.sleep(100);
				}catch(InterruptedException e){
					e.printStackTrace();
				}
			}
		}

	}

	public synchronized void sendUdp() {

		// leftSpeed and rightSpeed go out as raw bytes here, without the minus 100 offset
		// PollRunnable applies.
		byte[] wheelByte = {0x55,0x42,0x4C,0x45,0x53,0x45,0x54,03,
				(byte)leftSpeed,
				(byte)rightSpeed,
				0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};

		try {
			new SendUdp(NetMonitor.udpSocket,wheelByte).start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Enables the wheel control.
	 */
	public void openWheel() {
		// Sets the same flag the poll loop checks, but does not restart a loop that has already
		// exited; startPolling is needed for that.
		isRunning = true;
		System.out.println("openWheel");
	}

	/**
	 * Disables the wheel control.
	 */
	public void closeWheel() {
		// Also stops any running poll loop, because it clears the flag PollRunnable checks.
		isRunning = false;
	}

}
