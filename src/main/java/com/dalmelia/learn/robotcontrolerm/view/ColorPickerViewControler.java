/*
 * Wraps a vertical color picker and turns the user's choice into eye-LED UDP packets. The picker
 * callback stores the picked position and selects a mode: 0 for off, 1 for on with the picked
 * color, and 2 for flashing. The callback also stamps the touch time. startPolling runs a loop
 * that wakes every ActionUtils.SEND_ORDER_DELAY ms. When the view was touched recently or the view
 * is flashing, the loop hands an action to ActionUtils. That action calls sendProtocol, which
 * builds a packet for the robot model reported by ScanQRAsyncTask. The mode, the eye status and
 * the flash timestamp are shared between the UI callback and the poll actions.
 */
package com.dalmelia.learn.robotcontrolerm.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.learn.robotcontrolerm.MainActivity;
import com.dalmelia.learn.robotcontrolerm.R;
import com.dalmelia.learn.robotcontrolerm.common.Command;
import com.dalmelia.learn.robotcontrolerm.net.NetMonitor;
import com.dalmelia.learn.robotcontrolerm.net.SendUdp;
import com.dalmelia.learn.robotcontrolerm.utils.ActionUtils;
import com.dalmelia.learn.robotcontrolerm.utils.LayoutInflaterManager;
import com.dalmelia.learn.robotcontrolerm.utils.ProtocolUtils;

public class ColorPickerViewControler extends FrameLayout{
	
	private View view;
	private VerticalColorPickerView eye;
	private ActionUtils actionutils;
	/**
	 * Holds eyeOpen or eyeClose; in modes 0 and 1 sendProtocol overwrites it, and in mode 2 the
	 * flash logic toggles it.
	 */
	private byte currentEyeStatus;
	/**
	 * 0 = eye off, 1 = eye on with the picked color, 2 = flashing; setCurrentMode sets 0 and 1,
	 * and setting 2 has to come from outside this class.
	 */
	private int currentMode;
	public static int position = -1;
	public volatile boolean isRunning = true;
	// The poll loop that runs now; an older one still sleeping ends when it wakes
	private volatile Thread pollThread;
	/**
	 * Static, so it is shared by all instances; with ActiveMillisecond it opens a 1000 ms window
	 * after each setCurrentMode during which the poll loop keeps sending.
	 */
	public static long lastTouchMillisecond;
	public static long ActiveMillisecond = 1000;
	private static final byte eyeClose = 0;
	private static final byte eyeOpen = 1;
	/**
	 * 0 means no flash cycle is running; modes 0 and 1 reset it, so the next switch to mode 2
	 * starts with the eye open.
	 */
	public long lastFlashTime;
	public ColorPickerViewControler(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public ColorPickerViewControler(Context context) {
		super(context);
		init();
	}
	
	public void setCurrentMode(int currentMode) {
		// The timestamp is refreshed even when the mode does not change, so each picker move in
		// the outer bands restarts the send window.
		lastTouchMillisecond = System.currentTimeMillis();
		this.currentMode = currentMode;
	}
	
	public void setEnable(boolean enable) {
		eye.setEnable(enable);
	}
	
	
	public void init(){
		actionutils = ActionUtils.getInstance();
		view = LayoutInflaterManager.getLayout(getContext(), R.layout.layout_color, null, false);
		addView(view);
		eye = (VerticalColorPickerView) view.findViewById(R.id.verticalColorPickerView1);
		currentEyeStatus = eyeOpen;

		eye.setColorChangedListener(new VerticalColorPickerView.onColorChangedListener() {
			
			@Override
			public void colorChanged(int r, int g, int b, int position) {
				Log.i("MyMsg", "r:"+r+" b:"+b+" g:"+g+" position:"+position);
				ColorPickerViewControler.position = position;
				// Worked bands: position 10 gives mode 0 (eye off). Position 15 replaces the
				// shared pixel with a fixed color but leaves the mode and the timestamp alone, so
				// no new send window opens. Position 25 gives mode 1.
				if(position <= 12){
					setCurrentMode(0);
				}else if(position > 12 && position <= 20){
					VerticalColorPickerView.pixel = Color.rgb(71,42, 159);
				}else{
					setCurrentMode(1);
				}
			}

			@Override
			public void selectEnd() {
				
			}
		});
		
	}

	public void sendCurrentColor(){
		
	}

	/**
	 * Each call starts a new thread and ends the previous one; stopPolling ends the loop after at
	 * most one more sleep.
	 */
	public void startPolling(){
		// isRunning is set back to true before the new thread starts, so an earlier stopPolling
		// does not end the new loop. The volatile pollThread makes any older loop fail its
		// identity check when it wakes.
		isRunning = true;
		pollThread = new Thread(new PollRunnable());
		pollThread.start();
	}
	
	public void stopPolling(){
		isRunning = false;
	}
	
	public class PollRunnable implements Runnable {

		@Override
		public void run() {
			while (isRunning && pollThread == Thread.currentThread()) {
				try {
					// Flashing sends only while the ActionUtils protocol queue holds 3 or fewer
					// entries, which keeps the loop from piling up packets. For example, at queue
					// size 4 in mode 2 this tick is skipped unless the touch window is open and
					// the picker is enabled.
					if (  ((ActionUtils.getInstance().protocolQueue.size()<=3) && (currentMode==2) ) ||  (System.currentTimeMillis() - lastTouchMillisecond < ActiveMillisecond && VerticalColorPickerView.isEnable)) {
							ActionUtils.getInstance().startAction(new ActionUtils.ActionInterface() {

							@Override
							public void playaction() {
								 if(currentMode == 0||currentMode == 1){
									 lastFlashTime = 0;
									 sendProtocol();
								 }else if(currentMode == 2){
									 // Flash trace: the first tick sets lastFlashTime and sends
									 // eye open. Later ticks resend the current status, and the
									 // status is toggled only once more than 1000 ms have passed,
									 // so the eye alternates about once a second.
									 if(lastFlashTime == 0){
										 lastFlashTime = System.currentTimeMillis();
										 currentEyeStatus = eyeOpen;
										 sendProtocol();
									 }else{
										 if(System.currentTimeMillis() - lastFlashTime > 1000){
											 currentEyeStatus = currentEyeStatus == eyeOpen?eyeClose:eyeOpen;
											 lastFlashTime = System.currentTimeMillis();
										 }
										 sendProtocol();
									 }
								 }
							}
						});
						
					}
					// The loop sleeps even when nothing was sent. An interrupt is only logged, and
					// the loop then checks both flags again.
					Thread.sleep(ActionUtils.SEND_ORDER_DELAY);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	ActionUtils.ProtocolAnimationSet animationSet;
	public  void sendProtocol() {
		
		 // Modes 0 and 1 fix the eye status here. In mode 2 the status set by the flash logic in
		 // PollRunnable is used as is.
		 if(currentMode == 0){
			 currentEyeStatus  = eyeClose;
		 }else if(currentMode == 1){
			 currentEyeStatus  = eyeOpen;
		 }
		int robotModel=MainActivity.getRobotModel(ScanQRAsyncTask.getAsyncTask().getType());
		// 眼睛控制
		if (currentEyeStatus == eyeOpen) {
			int r = Color.red(VerticalColorPickerView.pixel);
			int g = Color.green(VerticalColorPickerView.pixel);
			int b = Color.blue(VerticalColorPickerView.pixel);
			byte[] eyeLightByte;
			//m0特殊处理
			if (robotModel==0) {
				// Colors inside this RGB box are remapped for model 0 with green fixed at 188 and
				// blue at 0. For example, r=90 gives red 60, r=65 gives red 40 and r=50 gives red
				// 50. Colors outside the box pass through unchanged.
				if ((r >= 26 && r <= 119 &&g >= 180 &&g <= 246 && b >= 11 && b <= 150 )) {
					if (r > 70) {
						eyeLightByte=ProtocolUtils.eyeLedForM0(40+Math.abs(r-70), 60+128, 0);
					} else if (r< 60) {
						eyeLightByte=ProtocolUtils.eyeLedForM0(40+Math.abs(r-60), 60+128, 0);
					}else {
						eyeLightByte=ProtocolUtils.eyeLedForM0(40, 60+128, 0);
					}
				}else {
					eyeLightByte=ProtocolUtils.eyeLedForM0(r, g, b);
				}
				
			} else if (robotModel==1) {
				eyeLightByte=ProtocolUtils.eyeLedForM1(r, g, b);
			}else if (robotModel==2) {
				eyeLightByte=ProtocolUtils.eyeLedForM2(r, g, b);
			}else {
				// Any robot model other than 0, 1 or 2 falls back to the generic eye packet.
				eyeLightByte=ProtocolUtils.eyeLed(r, g, b);
			}
			SendUdp.send(eyeLightByte);

		} else if (currentEyeStatus == eyeClose) {
			byte[] eyeCloseByte ;
			if (robotModel==0) {
				eyeCloseByte=ProtocolUtils.closeLedForM0(ProtocolUtils.LedType.EYE);
			}else if (robotModel==1) {
				eyeCloseByte=ProtocolUtils.closeLedForM1(ProtocolUtils.LedType.EYE);
			}else if (robotModel==2) {
				eyeCloseByte=ProtocolUtils.closeLedForM2(ProtocolUtils.LedType.EYE);

			}else {
				// As with the color packet, any unknown model gets the generic close packet.
				eyeCloseByte=ProtocolUtils.closeLed(ProtocolUtils.LedType.EYE);
			}
			SendUdp.send(eyeCloseByte);
		}
	}

	/**
	 * Builds raw eye packets in the shared Command arrays and sends each one on a new SendUdp
	 * thread over NetMonitor.udpSocket.
	 */
	class lightUpdate extends Thread {

		private int pixel;

		public lightUpdate() {
			// The pixel is captured when the object is constructed, so later picker changes do not
			// affect this update.
			pixel = VerticalColorPickerView.pixel;
		}

		public lightUpdate(int pixel) {
			this.pixel = pixel;
		}

		@Override
		public void run() {
			eyeLightUpdate();
		}

		private void eyeLightUpdate() {
			if (currentMode == 0) {
				currentEyeStatus = eyeClose;
			} else if(currentMode == 1){
				currentEyeStatus = eyeOpen;
			}
			if (currentEyeStatus != eyeClose) {
				// Color packet: the bytes 'U','E','Y', then type 0x01, then r, g, b. It is sent
				// only when the eye is not closed, followed by a 5 ms pause.
				Command.eyeRgbByte[0] = 'U';
				Command.eyeRgbByte[1] = 'E';
				Command.eyeRgbByte[2] = 'Y';
				Command.eyeRgbByte[3] = 0x01;
				Command.eyeRgbByte[4] = (byte) Color.red(pixel);// r
				Command.eyeRgbByte[5] = (byte) Color.green(pixel);// g
				Command.eyeRgbByte[6] = (byte) Color.blue(pixel);// b
				System.out.println(pixel);
				new SendUdp(NetMonitor.udpSocket, Command.eyeRgbByte).start();
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Status packet: the bytes 'U','E','Y', then type 0x02, then the eye status repeated
			// in all 16 bytes from index 4 to 19. It is sent in every case.
			Command.eyeLightByte[0] = 'U';
			Command.eyeLightByte[1] = 'E';
			Command.eyeLightByte[2] = 'Y';
			Command.eyeLightByte[3] = 0x02;
			Command.eyeLightByte[4] = currentEyeStatus;
			Command.eyeLightByte[5] = currentEyeStatus;
			Command.eyeLightByte[6] = currentEyeStatus;
			Command.eyeLightByte[7] = currentEyeStatus;
			Command.eyeLightByte[8] = currentEyeStatus;
			Command.eyeLightByte[9] = currentEyeStatus;
			Command.eyeLightByte[10] = currentEyeStatus;
			Command.eyeLightByte[11] = currentEyeStatus;
			Command.eyeLightByte[12] = currentEyeStatus;
			Command.eyeLightByte[13] = currentEyeStatus;
			Command.eyeLightByte[14] = currentEyeStatus;
			Command.eyeLightByte[15] = currentEyeStatus;
			Command.eyeLightByte[16] = currentEyeStatus;
			Command.eyeLightByte[17] = currentEyeStatus;
			Command.eyeLightByte[18] = currentEyeStatus;
			Command.eyeLightByte[19] = currentEyeStatus;
			new SendUdp(NetMonitor.udpSocket, Command.eyeLightByte).start();
		}

	}
}
