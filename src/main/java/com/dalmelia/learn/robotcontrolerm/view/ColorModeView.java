/*
 * Shows a three-state mode selector (close, on, flash): the left and right buttons step backward
 * or forward through the modes, wrapping at either end, and exactly one of three images is shown
 * for the current mode. The children are sized from the view's measured size on the first
 * pre-draw, and the button click listeners are attached only at that point. A click does nothing
 * unless the TCPAsyncTask keep-alive connection state is true. A click then blocks further clicks
 * for 300 ms and tells the ColorModeListener about the new mode only when the mode actually
 * changed. reset() forces the close mode and start() forces the on mode.
 */
package com.dalmelia.learn.robotcontrolerm.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.learn.robotcontrolerm.R;

public class ColorModeView extends RelativeLayout implements View.OnClickListener{

	/**
	 * The mode values are the consecutive integers 0..2, so onClick can step with ++ and -- and
	 * wrap between mode_close and mode_flash.
	 */
	public static final int mode_close=0;
	public static final int mode_on=1;
	public static final int mode_flash=2;
	
	private ImageView waveMode0,waveMode1,waveMode2;
	private View leftButton,rightButton;
	int width,height;
	public ColorModeListener colorModeListener;
	/**
	 * lastMode holds the mode from before the latest change; comparing it with currentMode decides
	 * whether the listener is called.
	 */
	private int lastMode=mode_close;
	private int currentMode=mode_close;
	/**
	 * Created with the no-argument constructor, so the handler is bound to the looper of the
	 * thread that constructs the view; it only re-enables the buttons after the click lockout.
	 */
	Handler handler = new Handler();
	public int getCurrentMode() {
		return currentMode;
	}
	
	
	public interface CloseEndListener{
		public void onAnimationEnd();
	}
	
	
	/**
	 * Only onColorModeChange is called from this class; it receives the new mode value, 0 to 2.
	 */
	public interface ColorModeListener
	{
		public void onColorModeChange(int currentMode);
		public void onOpenChoice();
		public void onCloseChoice();
	}

	public ColorModeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ColorModeView(Context context) {
		super(context);
		init(context);
	}
	

	
	public void init(Context context){
		// The layout is inflated with this view as its root, so the images and buttons become
		// direct children that findViewById can reach.
		View view=LayoutInflater.from(context).inflate(R.layout.layout_mode, this);
		waveMode0 = (ImageView) view.findViewById(R.id.wavemode0);
		waveMode1 = (ImageView) view.findViewById(R.id.wavemode1);
		waveMode2= (ImageView) view.findViewById(R.id.wavemode2);
		leftButton = view.findViewById(R.id.leftButton);
		rightButton = view.findViewById(R.id.rightButton);
		// Sizes depend on getWidth/getHeight, which are known only once layout has run; the
		// listener removes itself so the sizing runs once.
		getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				getViewTreeObserver().removeOnPreDrawListener(this);
				width=getWidth();
				height=getHeight();
				LayoutParams layoutParams = (RelativeLayout.LayoutParams) waveMode0.getLayoutParams();
				// For example, a 400x300 view gives each image 340x60 px, with waveMode0 at top
				// margin 165 and waveMode1 at 75; waveMode2 keeps the top margin from the XML.
				layoutParams.width = (int) (width*0.85f);
				layoutParams.height =(int) (height*0.20f);
				layoutParams.topMargin = (int) (height*0.55f);
				waveMode0.setLayoutParams(layoutParams);
				
				LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) waveMode1.getLayoutParams();
				layoutParams1.width = (int) (width*0.85f);
				layoutParams1.height =(int) (height*0.20f);
				layoutParams1.topMargin =(int) (height*0.25f);
				waveMode1.setLayoutParams(layoutParams1);
				
				LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) waveMode2.getLayoutParams();
				layoutParams2.width = (int) (width*0.85f);
				layoutParams2.height =(int) (height*0.20f);
				waveMode2.setLayoutParams(layoutParams2);
				
				
				leftButton.setOnClickListener(ColorModeView.this);
				rightButton.setOnClickListener(ColorModeView.this);
				
				// Returning false cancels this draw pass; setLayoutParams has already requested a
				// new layout, so the next pass draws with the new sizes.
				return false;
			}
		});
	}
	
	
	@Override
	public void onClick(View v) {
			// Without a live keep-alive connection the click is dropped before the lockout, so no
			// mode change and no callback happen.
			if (TCPAsyncTask.getAsyncTask().getKeepLiveConnectState()==false) {
				return;
			}
		//300ms内屏蔽重复点击
			(this.leftButton).setOnClickListener(null);
			(this.rightButton).setOnClickListener(null);

			// For 300 ms both buttons have no listener, so taps in that window are lost rather
			// than queued.
			handler.postDelayed(new Runnable()
			{

				@Override
				public void run()
				{
					(ColorModeView.this.leftButton).setOnClickListener(ColorModeView.this);
					(ColorModeView.this.rightButton).setOnClickListener(ColorModeView.this);
				}
			}, 300);
			
			lastMode=currentMode;
			
			// Worked wrap: left from close gives 0-1 = -1, which becomes flash (2); right from
			// flash gives 3, which becomes close (0).
			switch (v.getId()) {
			case R.id.leftButton:
				currentMode--;
				if (currentMode<0) {
					currentMode=mode_flash;
				}
				setViewMode(currentMode);
				break;
			case R.id.rightButton:
				currentMode++;
				if (currentMode>mode_flash) {
					currentMode=mode_close;
				}
				setViewMode(currentMode);
				break;

			default:
				break;
			}
			// A click from any other view id leaves the mode unchanged, so this check suppresses
			// the callback.
			if (colorModeListener!=null&&lastMode!=currentMode) {
				colorModeListener.onColorModeChange(currentMode);
			}
			
	}
	/**
	 * Notifies the listener only if the view was not already in close mode.
	 */
	public void reset(){
		lastMode=currentMode;
		currentMode=mode_close;
		setViewMode(currentMode);
		if (colorModeListener!=null&&lastMode!=currentMode) {
			colorModeListener.onColorModeChange(currentMode);
		}
	}
	
	
	/**
	 * Unlike reset, this notifies the listener even when the mode was already on, and it leaves
	 * lastMode untouched.
	 */
	public void start(){
		currentMode=mode_on;
		setViewMode(currentMode);
		if (colorModeListener!=null) {
			colorModeListener.onColorModeChange(currentMode);
		}
	}
	
	/**
	 * Any value outside 0..2 matches no case and leaves the visibility unchanged.
	 */
	public void setViewMode(int mode){
		switch (mode) {
		case mode_close:
			waveMode0.setVisibility(VISIBLE);
			waveMode1.setVisibility(GONE);
			waveMode2.setVisibility(GONE);
			break;
		case mode_on:
			waveMode0.setVisibility(GONE);
			waveMode1.setVisibility(VISIBLE);
			waveMode2.setVisibility(GONE);
			break;
		case mode_flash:
			waveMode0.setVisibility(GONE);
			waveMode1.setVisibility(GONE);
			waveMode2.setVisibility(VISIBLE);
			break;
		}
	}
	
	
	

	public void setOnColorModeListener(ColorModeListener colorModeListener) {
		this.colorModeListener = colorModeListener;
	}
	
	

}
