/*
 * Shows a horizontal color strip with an arrow marker above and below it, and turns a finger
 * position on the strip into a color read from the strip's own image. Arrow bitmaps, margins and
 * step width are built once, on the first pre-draw pass, when the view's size is known; setScale
 * and the touch handler both depend on them. Each touch step maps x to a scale, redraws both
 * arrows at that offset, samples the color under them and reports it to the listener; lifting the
 * finger reports the end of a selection.
 */
package com.dalmelia.learn.robotcontrolerm.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalmelia.learn.robotcontrolerm.R;

public class HorizontalColorPickerView  extends FrameLayout {
	/**
	 * Static, so the last picked ARGB color is shared by every instance; it is overwritten on each
	 * color change and by reset.
	 */
	public static int pixel = 0xFFFF1000;
	private ImageView iv_color_picker_down;
	private ImageView iv_color_picker_up;
	private View iv_color_range;
	private Bitmap downBitmap;
	private Bitmap upBitmap;
	/**
	 * Horizontal pixels per scale step: the distance the arrow's left edge can travel, divided by
	 * maxScale.
	 */
	private float averageScale;
	private Paint paint;
	private Canvas downCanvas;
	private Canvas upCanvas;
	private Matrix matrix ;
	private int space;
	private int maxScale = 255;
	/**
	 * -1 means no touch yet; lastScale keeps the prior value so moves that land on the same step
	 * skip the redraw and the listener call.
	 */
	private int currentScale = -1;

	private int lastScale = -1;

	private onColorChangedListener colorChangedListener;

	public HorizontalColorPickerView(Context context) {
		super(context);
		matrix = new Matrix();
		init(context);
	}

	public HorizontalColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		matrix = new Matrix();
		init(context);
	}


	private void init(final Context context) {
		View inflate = LayoutInflater.from(context).inflate(
				R.layout.horizontal_color_picker, this);
		iv_color_range = inflate.findViewById(R.id.ring_color_bg);
		iv_color_picker_up = (ImageView) inflate.findViewById(R.id.ring_color_thumb_up_arrow);
		iv_color_picker_down = (ImageView) inflate.findViewById(R.id.ring_color_thumb_down_arrow);
        getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						try{
						// Removed first so this setup runs just once, on the first pass with a
						// real size.
						getViewTreeObserver().removeOnPreDrawListener(this);

						int width = getWidth();
						int height = getHeight();// 进度条高度

						// The arrow is scaled to the view height over 2.3; a 92 px tall view gives
						// a 40 px arrow.
						int progress_thumb_height = (int) (height/2.3f);//设置圆环高度
						
						Resources res = getResources();
						BitmapDrawable bd = ((BitmapDrawable) res.getDrawable(R.drawable.colorchoicearrow));
						Bitmap sourceDownBitmap = bd.getBitmap();
						float scale = (float)progress_thumb_height/(float)sourceDownBitmap.getHeight();
						// This local matrix shadows the field, which setScale uses only for
						// translation.
						Matrix matrix = new Matrix();
						matrix.postScale(scale, scale, sourceDownBitmap.getWidth()/2f, sourceDownBitmap.getHeight()/2f);
						downBitmap = Bitmap.createBitmap(sourceDownBitmap, 0, 0, sourceDownBitmap.getWidth(), sourceDownBitmap.getHeight(), matrix, true);
					
						// The half turn is added after the scale, so upBitmap is the same scaled
						// arrow turned upside down.
						matrix.postRotate(180,0.5f,0.5f);
						upBitmap = Bitmap.createBitmap(sourceDownBitmap, 0, 0, sourceDownBitmap.getWidth(), sourceDownBitmap.getHeight(), matrix, true);
						
						space = (int) (width * 0.04f);
						// Example: width 500 and a 40 px arrow give space 20 and averageScale
						// 460/255 ≈ 1.80, so scale 255 puts the arrow's left edge at 460, flush
						// with the right end.
						averageScale = (float)(width-downBitmap.getWidth())/ maxScale;
						paint = new Paint();
						setScale(0);
						// Made after setScale(0), so copyBitmap is still null during that first
						// call, which does not read it.
						copyBitmap = ((BitmapDrawable)iv_color_range.getBackground()).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
						}catch(Exception e){
							System.out.println("MyImageView  -> onDraw() Canvas: trying to use a recycled bitmap");
						}
						return true;
					}
				});

		iv_color_range.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN
                        || event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (event.getX() > space && event.getX() < getWidth() - space
                            && event.getY() > space && event.getY() < getHeight() - space) {
                        if (currentScale != -1) {
                            lastScale = currentScale;
                        }
                        currentScale = computeCurrentValue(event.getX(), event.getY());
                        if (lastScale != currentScale) {
                            setScale(currentScale);
                            // Maps the arrow centre from view pixels to strip-bitmap pixels: with
                            // the example above, scale 99 and a 1000 px bitmap give (20 +
                            // 178.6)/500*1000 ≈ 397.
                            int x = (int) ((downBitmap.getWidth() / 2 + averageScale * currentScale) / iv_color_range.getWidth() * copyBitmap.getWidth());
                            // Keeps the sample column between 1.5 × space and bitmap width minus 2
                            // × space.
                            if (x > copyBitmap.getWidth() - space * 2f) {
                                x = (int) (copyBitmap.getWidth() - space * 2f);
                            } else if (x < space * 1.5f) {
                                x = (int) (space * 1.5f);
                            }
                            pixel = copyBitmap.getPixel(x, copyBitmap.getHeight() / 2);
                            Log.i("MyMsg", "pixel:" + pixel);
                            if (colorChangedListener != null) {
                                // Arguments follow the interface's red, blue, green order.
                                colorChangedListener.colorChanged(Color.red(pixel), Color.blue(pixel), Color.green(pixel));
                            }
                        }
                    }

                }else if(event.getAction() == MotionEvent.ACTION_UP){
                    // Lifting the finger ends the selection even when no color changed.
                    if(colorChangedListener != null){
                        colorChangedListener.selectEnd();
                    }
                }
                return true;
            }
        });
	}

	/**
	 * Moves the arrows back to the left end and sets the shared color to a fixed value; like
	 * setScale, it needs the pre-draw setup to have run.
	 */
	public void reset(){
		setScale(0);
		pixel = 0xFFFF0500;

	}

	/**
	 * Draws each arrow into a fresh strip-wide bitmap at scale × averageScale; the scale is
	 * clamped to 0..maxScale, so the touch handler may pass values past 255.
	 */
	public void setScale(int newScale) {
		Drawable upDrawable = iv_color_picker_up.getDrawable();
		Drawable downDrawable = iv_color_picker_down.getDrawable();
		Bitmap updateDownBitmap = Bitmap.createBitmap(iv_color_range.getWidth(),
				                                      downBitmap.getHeight(),
				                                      downBitmap.getConfig());
		Bitmap updateUpBitmap = Bitmap.createBitmap(iv_color_range.getWidth(), 
				                                     upBitmap.getHeight(),
				                                     upBitmap.getConfig());
		downCanvas = new Canvas(updateDownBitmap);
		upCanvas  = new Canvas(updateUpBitmap);
		int scale;
		if(newScale<0){
			scale=0;
		}else if(newScale>maxScale){
			scale = maxScale;
		}else {
			scale = newScale;
		}
		float position = scale* averageScale;
		matrix.postTranslate(position, 0);
		downCanvas.drawBitmap(downBitmap, matrix, paint);
		upCanvas.drawBitmap(upBitmap, matrix, paint);
		// Undoes the translation so the shared matrix is unchanged for the next call.
		matrix.postTranslate(-position, 0);
		iv_color_picker_down.setImageBitmap(updateDownBitmap);
		iv_color_picker_up.setImageBitmap(updateUpBitmap);
		clearDrawable(upDrawable);
		clearDrawable(downDrawable);
	}

	public void clearDrawable(Drawable drawable){
		if(drawable != null && (drawable instanceof BitmapDrawable)) {
			BitmapDrawable bd = (BitmapDrawable) drawable;
			Bitmap bitmap = bd.getBitmap();
			if (bitmap != null && !bitmap.isRecycled())
			{
			}
		}
	}
	Bitmap copyBitmap;
	public int computeCurrentValue(float x, float y) {
		// Inverse of the arrow offset: x 200 with space 20 and averageScale 1.80 gives
		// (200−20)/1.80 ≈ 99; the result is not clamped.
		int scale = (int) ((x - space) / (averageScale));

		return scale;

	}

	public interface onColorChangedListener {
	       void colorChanged(int r, int b, int g);
	       void selectEnd();
	}

	public onColorChangedListener getColorChangedListener() {
		return colorChangedListener;
	}

	public void setColorChangedListener(
			onColorChangedListener colorChangedListener) {
		this.colorChangedListener = colorChangedListener;
	}

	public int  getPixel(){
		return pixel;
	}
}
