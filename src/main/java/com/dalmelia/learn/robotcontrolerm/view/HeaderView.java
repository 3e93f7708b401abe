/*
 * Draws a header bar with a background image, two status icons and two clickable glass images. The
 * icons and glasses are sized from the header's width on the first pre-draw, and the click
 * listeners are attached at that point. A left-glass click goes to
 * OnGrassClick.onCleanerGrassClick and a right-glass click goes to onScanGrassClick. The public
 * show and hide methods swap the icon images, toggle the cleaner icon's visibility and pick the
 * background by mode.
 */
package com.dalmelia.learn.robotcontrolerm.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalmelia.learn.robotcontrolerm.R;
import com.dalmelia.learn.robotcontrolerm.utils.LayoutInflaterManager;

public class HeaderView extends RelativeLayout implements android.view.View.OnClickListener{
	
	private View view;
	private int width;
	private int height;

	private ImageView leftIcon;
	private ImageView rightIcon;
	private ImageView headBg;
	private ImageView leftGlass,rightGlass;
	/**
	 * May be null; clicks on the glasses are then ignored.
	 */
	public OnGrassClick onGrassClick;
	/**
	 * The background modes accepted by setMode.
	 */
	public static final int M_Common=0;
	public static final int M_NoClear=1;
	
	public static final int scan=0;
	public static final int scanFinish=1;
	 
	private int scanStatus;
	public HeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HeaderView(Context context) {
		super(context);
		init();
	}



	public void init(){
		// The layout is inflated without a parent and then added, so it becomes this view's single
		// child.
		view = LayoutInflaterManager.getLayout(getContext(), R.layout.layout_header, null,false);
		addView(view);
		leftIcon = (ImageView) view.findViewById(R.id.leftIcon);
		rightIcon = (ImageView) view.findViewById(R.id.rightIcon);
		leftGlass = (ImageView) view.findViewById(R.id.leftGrass);
		rightGlass = (ImageView) view.findViewById(R.id.rightGrass);
		headBg= (ImageView) view.findViewById(R.id.headBg);
		
		// Runs once and then removes itself. For example, at a width of 1000 px each icon is 30 px
		// wide with a 32 px side margin, and each glass is 60 px wide with an 18 px margin.
		getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				getViewTreeObserver().removeOnPreDrawListener(this);
				width=getWidth();
				height=getHeight();

				RelativeLayout.LayoutParams leftIconlayoutparams=(LayoutParams) leftIcon.getLayoutParams();
				leftIconlayoutparams.width=(int) (width*0.03f);
				leftIconlayoutparams.leftMargin=(int) (width*0.032f);
				leftIcon.setLayoutParams(leftIconlayoutparams);
				LayoutParams leftGlasslayoutparams=(LayoutParams) leftGlass.getLayoutParams();
				leftGlasslayoutparams.width=(int) (width*0.06);
				leftGlasslayoutparams.leftMargin=(int) (width*0.018f);
				leftGlass.setLayoutParams(leftGlasslayoutparams);
				LayoutParams rightIconlayoutparams=(LayoutParams) rightIcon.getLayoutParams();
				rightIconlayoutparams.width=(int) (width*0.03);
				rightIconlayoutparams.rightMargin=(int) (width*0.032f);
				rightIcon.setLayoutParams(rightIconlayoutparams);
				LayoutParams rightGlasslayoutparams=(LayoutParams) rightGlass.getLayoutParams();
				rightGlasslayoutparams.width=(int) (width*0.06);
				rightGlasslayoutparams.rightMargin=(int) (width*0.018f);
				rightGlass.setLayoutParams(rightGlasslayoutparams);
				
				leftGlass.setOnClickListener(HeaderView.this);
				rightGlass.setOnClickListener(HeaderView.this);
				// Returning true lets this frame draw; the new layout params take effect on the
				// layout pass that setLayoutParams requests.
				return true;
			}
		});
		
	}
	
	/**
	 * Any value other than M_Common or M_NoClear leaves the background unchanged.
	 */
	public void setMode(int Mode){
		if (Mode==M_Common) {
			headBg.setImageResource(R.drawable.headbg);
		}else if (Mode==M_NoClear) {
			headBg.setImageResource(R.drawable.headbg_noclear);
		}
	}
	
	
	public void showScanFinish(){
		rightIcon.setImageResource(R.drawable.scansuccess);
		scanStatus=scan;
	}
	public void showScan(){
		rightIcon.setImageResource(R.drawable.scanicon);
		scanStatus=scanFinish;
	}
	
	public void showCleanerOpen(){
		leftIcon.setImageResource(R.drawable.clearopen);
	}

	public void showCleanerClose(){
		leftIcon.setImageResource(R.drawable.clearclose);
	}
	
	public void hiddenCleaner(){
		// INVISIBLE, unlike GONE, keeps the icon's space in the layout, so sibling positions do
		// not shift.
		leftIcon.setVisibility(View.INVISIBLE);
	}
	
	
	public void showCleaner(){
		leftIcon.setVisibility(View.VISIBLE);

	}
	
	
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Only the two glass ids are listened to; any other id falls through to default and does
		// nothing.
		switch (id) {
		case R.id.leftGrass:
			if (onGrassClick!=null) {
				onGrassClick.onCleanerGrassClick(v);
			}
			break;
		case R.id.rightGrass:
			if (onGrassClick!=null) {
				onGrassClick.onScanGrassClick(v);
			}
			
			break;
		default:
			break;
		}
	}
	/**
	 * Callbacks for the two glass images; each one receives the clicked view.
	 */
	public interface OnGrassClick
	{
		public void  onCleanerGrassClick(View view);
		public void  onScanGrassClick(View view);
		
	}

	public void setOnGrassClick(OnGrassClick onGrassClick) {
		this.onGrassClick = onGrassClick;
	}
	
	
	Handler handler=new Handler();
	
	
	
	

}
