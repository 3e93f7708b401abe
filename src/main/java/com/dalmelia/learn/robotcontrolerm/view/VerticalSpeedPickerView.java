/*
 * Turns a vertical drag into a whole-number speed step from 0 to maxScale and moves a marker block
 * to match. The block is placed by giving it a bottom margin. Once the first layout is done, a
 * one-shot pre-draw listener measures the bar, works out the pixels per step and parks the block
 * at step 25. On a touch down or move inside the padded band, the finger height, measured from the
 * bottom, becomes the step. That step goes into the static currentScale and then to the listener.
 * Lifting the finger calls selectEnd. The static currentScale and isEnable are shared with
 * WheelRockerControler, which reads both.
 */
package com.dalmelia.learn.robotcontrolerm.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalmelia.learn.robotcontrolerm.R;

public class VerticalSpeedPickerView extends FrameLayout {

	private int maxScale = 50;
	private int lastScale = -1;
	private Paint paint;

	private View ring_color_bg;
	private ImageView iv_color_picker_up;
	private ImageView iv_color_picker_down;
	private float space;
	private onColorChangedListener colorChangedListener;

	private int mSpace;
	private int mSpeedBarHeight;
	private float averageScale;

	private View speed_bar_block;
	
	/**
	 * Static, so disabling one picker disables every instance; WheelRockerControler's poll loop
	 * also stops queuing commands while it is false.
	 */
	public static boolean isEnable = true;

	public static int pixel;
	
	/**
	 * Currently selected speed scale, -1 before the first selection.
	 */
	public static int currentScale = -1;


	public VerticalSpeedPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VerticalSpeedPickerView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context mContext) {

		View view = LayoutInflater.from(mContext).inflate(
				R.layout.vertical_speed_picker, this);
		speed_bar_block = view.findViewById(R.id.speed_bar_block);
		ring_color_bg = view.findViewById(R.id.ring_color_bg);
		// The view height is only known after layout, and averageScale stays 0 until this runs.
		// The listener removes itself first, so the measuring runs once.
		getViewTreeObserver()
				.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						try{
						getViewTreeObserver().removeOnPreDrawListener(this);
						// padding above and below the speed bar
						mSpace = dip2px(getContext(), 30);
						
						// usable height of the speed bar
						mSpeedBarHeight = getHeight() - mSpace * 2;
						
						// A 470 px bar over 49 steps gives 9.59 px per step.
						averageScale = mSpeedBarHeight/(float)(maxScale - 1);
						
						setPosition(25);
					}catch(Exception e){
						System.out.println("MyImageView  -> onDraw() Canvas: trying to use a recycled bitmap");
					}
						return true;

					}
				});
		setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if(motionEvent.getAction() == MotionEvent.ACTION_DOWN||motionEvent.getAction() == MotionEvent.ACTION_MOVE){
					// Touches inside the mSpace padding at the top or bottom are ignored, so the
					// step stays within the bar.
					if(motionEvent.getY()>mSpace && motionEvent.getY()<getHeight()-mSpace){
						if(isEnable){
							if(currentScale!=-1){
								lastScale=currentScale;
							}
							// measure from the bottom edge of the view
							currentScale = computeCurrentValue(motionEvent.getX(), getHeight()-motionEvent.getY());
							// lastScale holds the value from before this event, so the block moves
							// and the listener fires only when the step actually changes.
							if(lastScale!=currentScale){
								if(currentScale>maxScale){
									currentScale=maxScale;
								}
								setPosition(currentScale);
								Log.i("MyMsg", "posstion:"+currentScale);
								if(colorChangedListener!=null){
									colorChangedListener.colorChanged(currentScale);
								}
							}
						}
					}
				}else if(motionEvent.getAction() == MotionEvent.ACTION_UP){
					if(colorChangedListener!=null){
						colorChangedListener.selectEnd();
					}
				}
				return true;
			}
		});
	}
	public int getPixel() {
		return pixel;
	}

	/**
	 * Bottom margin is step times pixels per step plus the padding. For example, step 25 with 9.59
	 * px per step and 30 px padding gives (int)239.75 + 30 = 269. The cast requires the block to
	 * sit in a RelativeLayout.
	 */
	public void setPosition(int i) {
		currentScale = i;
		RelativeLayout.LayoutParams mSpeedBlockLayoutParams = (RelativeLayout.LayoutParams)speed_bar_block.getLayoutParams();
		int mMarginsBottomPosition = (int)(currentScale*averageScale)+mSpace;
		mSpeedBlockLayoutParams.setMargins(0, 0, 0, mMarginsBottomPosition);
		speed_bar_block.setLayoutParams(mSpeedBlockLayoutParams);
	}
	
	public int computeCurrentValue(float mX,float mY) {
		float mins = mY - mSpace;
		// The cast truncates toward zero. For example, a finger 126 px above the bottom with 30 px
		// padding gives 96 / 9.59 = 10.01, which becomes step 10.
		int currentValue = (int) (mins / averageScale);
		return currentValue;
	}
	
	/**
	 * Writes the static flag, so the enabled state and the background drawable swap apply to every
	 * picker together.
	 */
	public void setEnable(boolean isEnable){
		if(!isEnable){
			ring_color_bg.setBackgroundResource(R.drawable.speedbarinvailate);
			this.isEnable = false;
		}else{
			ring_color_bg.setBackgroundResource(R.drawable.speedbar);
			this.isEnable = true;
		}
	}
	public static int dip2px(Context context, float dpValue) {  
	    final float scale = context.getResources().getDisplayMetrics().density;  
	    // Adding 0.5 before the cast rounds to the nearest pixel. For example, 30 dp at density
	    // 2.75 gives 82.5 + 0.5, which becomes 83 px.
	    return (int) (dpValue * scale + 0.5f);  
	}
	
	public static int px2dip(Context context, float pxValue) {
	    final float scale = context.getResources().getDisplayMetrics().density;
	    return (int) (pxValue / scale + 0.5f);
	}
	

	/**
	 * colorChanged receives the new speed step, not a colour. selectEnd fires when the finger is
	 * lifted.
	 */
	public interface onColorChangedListener{
		void colorChanged(int color);
	    void selectEnd(); 
	}
	
	public onColorChangedListener getColorChangedListener() {
		return colorChangedListener;
	}

	public void setColorChangedListener(onColorChangedListener colorChangedListener) {
		this.colorChangedListener = colorChangedListener;
	}
	

}
