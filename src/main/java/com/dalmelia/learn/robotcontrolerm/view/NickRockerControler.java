/*
 * Turns a joystick position into two neck angles for a robot and sends them over UDP. The joystick
 * listener only updates the angle fields and the last-touch time; a separate poll thread reads
 * them every ActionUtils.SEND_ORDER_DELAY. While the stick was touched recently and the shared
 * protocol queue is short, it queues an action that sends the horizontal angle, then the vertical
 * one. Nothing is sent until startPolling is called; stopPolling or a later startPolling ends the
 * running loop.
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
import com.dalmelia.learn.robotcontrolerm.common.Command;
import com.dalmelia.learn.robotcontrolerm.net.NetMonitor;
import com.dalmelia.learn.robotcontrolerm.net.SendUdp;
import com.dalmelia.learn.robotcontrolerm.utils.ActionUtils;
import com.dalmelia.learn.robotcontrolerm.utils.LayoutInflaterManager;
import com.dalmelia.learn.robotcontrolerm.utils.ProtocolUtils;

public class NickRockerControler extends FrameLayout {
	private NickRockerView rocker;
	private View view;
	/**
	 * These equal what the listener computes for a centred stick (x = y = 0), so the defaults
	 * match the centre.
	 */
	public int angleHorizontal = 130;
	public int anglevertical = 16;
	public NickRockerControler(Context context) {
		super(context);
		init();
	}

	public NickRockerControler(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public void init(){
		
		view = LayoutInflaterManager.getLayout(getContext(),
				 R.layout.layout_neck,null, false);
		this.addView(view);
		
		rocker = (NickRockerView) view.findViewById(R.id.rockerView2);
		rocker.setRockerChangeListener(new NickRockerView.RockerChangeListener() {
			@Override
			public void report(final float x, final float y) {					        
				// Static field read by the poll thread to decide whether the stick is still
				// active.
				lastTouchMillisecond = System.currentTimeMillis();

                //横向转角直接线性对应，范围暂定20~240度
                float scale = 580f/rocker.getWidth();
                // Rescales the offset to a 580-unit-wide stick: a 290 px stick gives scale 2, so x
                // = 50 becomes 100.
                float actual_x = x * scale;
                float actual_y = y * scale;
                // Maps −281..281 linearly onto 0..260: 0 gives 130 and 100 gives 381/562*260 ≈
                // 176; the result is then held to 20..240.
                angleHorizontal = (int)((actual_x + 281.)/562. * 260);
                if(angleHorizontal > 240){
                    angleHorizontal = 240;
                }else if(angleHorizontal < 20){
                    angleHorizontal = 20;
                }

                int robotModel = MainActivity.getRobotModel(ScanQRAsyncTask.getAsyncTask().getType());
                // Pushing up (negative y) raises the angle, and negative results become 0. Centre
                // gives 16 in both branches, but actual_y −100 gives 22, then 28 here (×1.3, cap
                // 40), against 24, then 48 in the else branch (×2, cap 50).
                if(robotModel == 1 || robotModel == 2){
                    anglevertical = (int)((-actual_y + 281.)/762. * 45) + 0;
                    if(anglevertical < 0){
                        anglevertical = 0;
                    }
                    if(anglevertical > 16) {
                        anglevertical = anglevertical*1.3f>40?40: (int)(anglevertical*1.3f);
                    }
                }else{
                    anglevertical = (int)((-actual_y + 281.)/562. * 45) - 6;
                    if(anglevertical < 0){
                        anglevertical = 0;
                    }
                    if(anglevertical > 16) {
                        anglevertical = anglevertical*2>50?50:anglevertical*2;
                    }
                }
                System.out.println("anglevertical :" + anglevertical);
				System.out.println("angleHorizontal :" + angleHorizontal);
				try{
					Log.d("AAA", "report NickRockerControler : "+TCPAsyncTask.getAsyncTask().getKeepLiveConnectState()+" ; x = "+actual_x+" ; y = "+actual_y);
					// The tip is posted to the UI thread only when the keep-alive link is down,
					// the stick is off both axes, no speech is running and onceSpeaking is set;
					// any exception is swallowed, so the angle updates above still stand.
					if(!TCPAsyncTask.getAsyncTask().getKeepLiveConnectState()){
						if(actual_x!=0&&actual_y!=0) {
							Log.d("AAA", "report : " + MainActivity.isSpeaking + " ; " + MainActivity.onceSpeaking);
							if (!MainActivity.isSpeaking) {
								if (MainActivity.onceSpeaking) {
									MainActivity.mainActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Log.d("AAA", "run NickRockerControler :");
											MainActivity.mainActivity.opentips();
										}
									});
								}
							}
						}
					}
				}catch (Exception e){

				}
			}
		});
		
	
	}

	public volatile boolean isRunning = true;
	// The poll loop that runs now; an older one still sleeping ends when it wakes
	private volatile Thread pollThread;

	/**
	 * 开始poll线程
	 */
	public void startPolling() {
		// Each call starts another thread and ends the previous one.
		isRunning = true;
		pollThread = new Thread(new PollRunnable());
		pollThread.start();
	}

	public void stopPolling(){
		isRunning = false;
	}

    public void setMode(int Mode){
        rocker.setMode(Mode);
    }

	/**
	 * Static, so all instances share one touch time and one activity window, 5000 ms by default.
	 */
	public static long lastTouchMillisecond ;
	public static long ActiveMillisecond = 5000;
	public class PollRunnable implements Runnable {

		@Override
		public void run() {
			while (isRunning && pollThread == Thread.currentThread()) {
				try {
					// The loop keeps running but queues nothing once the queue holds more than
					// three actions or the window has passed without a touch.
					if(ActionUtils.getInstance().protocolQueue.size() <= 3 && System.currentTimeMillis()-lastTouchMillisecond <ActiveMillisecond ) {
						ActionUtils.getInstance().startAction(new ActionUtils.ActionInterface() {
							@Override
							public void playaction() {
								//发送命令
								Command.neckMotorByte[8] = 0;
								// Byte 8 of the shared Command.neckMotorByte buffer holds 0 for
								// this horizontal step and 1 for the vertical one, byte 9 the
								// angle; the cast keeps its low 8 bits.
								Command.neckMotorByte[9] = (byte) angleHorizontal;

								int robotModel = MainActivity.getRobotModel(ScanQRAsyncTask.getAsyncTask().getType());
                                byte[] data;
								// Picks the encoder for the robot model; angles are sent relative
								// to 130 horizontally and 15 vertically, so the default 130 goes
								// out as 0.
								if (robotModel == 0) {
									data = ProtocolUtils.neckAngleForM0(ProtocolUtils.NeckMode.NECK_LEFT_RIGHT, angleHorizontal-130);
								}else if (robotModel == 1) {
									data = ProtocolUtils.neckAngleForM1(ProtocolUtils.NeckMode.NECK_LEFT_RIGHT, angleHorizontal - 130);
								}else if (robotModel == 2) {
									data = ProtocolUtils.neckAngleForM2(ProtocolUtils.NeckMode.NECK_LEFT_RIGHT, angleHorizontal - 130);
								}else{
									data = ProtocolUtils.neckAngle(ProtocolUtils.NeckMode.NECK_LEFT_RIGHT, angleHorizontal - 130);
								}

								SendUdp.send(data);

								try {
									Thread.sleep(5);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								Command.neckMotorByte[8] = 1;
								Command.neckMotorByte[9] = (byte) anglevertical;

								if (robotModel == 0) {
									data = ProtocolUtils.neckAngleForM0(ProtocolUtils.NeckMode.NECK_TOP_BOTTOM, anglevertical - 15);
								}else if (robotModel == 1) {
									data = ProtocolUtils.neckAngleForM1(ProtocolUtils.NeckMode.NECK_TOP_BOTTOM, anglevertical - 15);
								}else if (robotModel == 2) {
									data = ProtocolUtils.neckAngleForM2(ProtocolUtils.NeckMode.NECK_TOP_BOTTOM, anglevertical - 15);
								}else{
									data = ProtocolUtils.neckAngle(ProtocolUtils.NeckMode.NECK_TOP_BOTTOM, anglevertical - 15);
								}

								SendUdp.send(data);

							}
						});
					}
					// Runs whether or not an action was queued, so it sets the poll rate.
					Thread.sleep(ActionUtils.SEND_ORDER_DELAY);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

    /**
     * Sends both axes once after a 100 ms wait, as raw Command.neckMotorByte packets through
     * NetMonitor.udpSocket rather than through ProtocolUtils and the action queue.
     */
    public class commandThread extends Thread {
        @Override
        public void run() {
            try {
                sleep(100);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            Command.neckMotorByte[8] = 0;
            Command.neckMotorByte[9] = (byte) angleHorizontal;
            new SendUdp(NetMonitor.udpSocket,
                    Command.neckMotorByte).start();
            try {
                sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Command.neckMotorByte[8] = 1;
            Command.neckMotorByte[9] = (byte) anglevertical;

            new SendUdp(NetMonitor.udpSocket,
                    Command.neckMotorByte).start();
        };
    }

}
