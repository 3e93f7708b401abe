/*
 * Base activity that records screen size and density at creation and lets subclasses size views as
 * percentages of the screen. Views registered with addPercentList carry
 * RelativeLayout.LayoutParams whose width, height and margins hold percents. On the first window
 * focus each is converted once to pixels from widthPixels and heightPixels, and isPercent stops a
 * repeat. A view registered after that conversion keeps its raw values.
 */
package com.dalmelia.learn.robotcontrolerm;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends FragmentActivity {
	private int widthPixels;
	private int heightPixels;
	private float density;
	private int densityDpi;
	/**
	 * Set after the first conversion so later focus changes don't scale already-converted pixel
	 * values again.
	 */
	private boolean isPercent;
	private List<View> percentList = new ArrayList<View>();
	Handler handler1 = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		widthPixels = dm.widthPixels;
		heightPixels = dm.heightPixels;
		density = dm.density;
		densityDpi = dm.densityDpi;
	}
	public void addPercentList(View view) {
		percentList.add(view);
	}
	public int getWidthPixels() {
		return widthPixels;
	}

	public int getHeightPixels() {
		return heightPixels;
	}

	public float getDensity() {
		return density;
	}

	public int getDensityDpi() {
		return densityDpi;
	}
	/**
	 * True for large and extra-large layouts, since the masked size bucket is compared by order.
	 */
	public boolean isTablet() {
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	// 首次获得焦点时，把登记的视图尺寸和边距从百分比换算成像素
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if (!isPercent) {
				for (int i = 0; i < percentList.size(); i++) {
					View v = percentList.get(i);
					// Each registered view needs RelativeLayout.LayoutParams and a non-null tag,
					// or the cast or the equals call throws; any other tag converts only the
					// margins.
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
					if (v.getTag().equals("squareY")) {
						// A percent of the screen: a height of 10 on a 1920-pixel height is 192 px.
						params.height = params.height * getHeightPixels() / 100;
						params.width = params.height;
					} else if (v.getTag().equals("squareX")) {
						// squareX: width is a percent of screen width and height copies it.
						params.width = params.width * getWidthPixels() / 100;
						params.height = params.width;
					} else if (v.getTag().equals("percent")) {
						params.width = params.width * getWidthPixels() / 100;
						params.height = params.height * getHeightPixels() / 100;
					}
					// Margins scale on every view, horizontal ones by width and vertical ones by
					// height; integer division truncates, e.g. 5 on 1080 px gives 54.
					params.leftMargin = params.leftMargin * getWidthPixels() / 100;
					params.rightMargin = params.rightMargin * getWidthPixels() / 100;
					params.topMargin = params.topMargin * getHeightPixels() / 100;
					params.bottomMargin = params.bottomMargin * getHeightPixels() / 100;
					v.setLayoutParams(params);
				}
				isPercent = true;
			}
		}
	}
}
