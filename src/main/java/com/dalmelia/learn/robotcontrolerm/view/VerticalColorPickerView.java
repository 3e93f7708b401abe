/*
 * Lets the user pick a colour by dragging along a vertical colour bar, with two arrow images
 * marking the choice. A one-shot pre-draw listener scales the arrow bitmaps to half the view
 * width, works out the pixel height of one step of the 0 to 255 scale and keeps a mutable copy of
 * the bar's background bitmap. Touches map their Y to a step, setScale redraws both arrows there,
 * and the bar colour beside the arrows is read from the copy into the static pixel and passed to
 * the listener; lifting the finger calls selectEnd. The static isEnable and pixel are shared by
 * every instance.
 */
package com.dalmelia.learn.robotcontrolerm.view;

import android.content.Context;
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
import android.widget.RelativeLayout;

import com.dalmelia.learn.robotcontrolerm.R;

public class VerticalColorPickerView extends FrameLayout {
    private int maxScale = 255;
    private View iv_color_range;
    private ImageView iv_color_picker_down;
    private ImageView iv_color_picker_up;
    /**
     * 初始位置
     */
    private int currentScale = -1;
    /**
     * currentScale and lastScale start at -1, meaning no touch yet, so the first touch does not
     * copy -1 into lastScale.
     */
    private int lastScale = -1;
    private Bitmap downBitmap;
    private Bitmap upBitmap;
    private float averageScale;
    private Paint paint;
    private float space;
    private Canvas downCanvas;
    private Canvas upCanvas;
    private Matrix matrix = new Matrix();
    public interface onColorChangedListener {
        void colorChanged(int r, int g, int b, int scale);
        void selectEnd();
    }
    private onColorChangedListener colorChangedListener;

    /**
     * Static, so disabling one picker disables touches on every instance.
     */
    public static boolean isEnable = true;
    public static int pixel = 0xFFFF0D00;

    public VerticalColorPickerView(Context context) {
        super(context);
        init(context);
    }

    public VerticalColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(final Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.vertical_color_picker, this);
        iv_color_range = view.findViewById(R.id.ring_color_bg);
        iv_color_picker_up = (ImageView) view.findViewById(R.id.ring_color_thumb_up_arrow);
        iv_color_picker_down = (ImageView) view.findViewById(R.id.ring_color_thumb_down_arrow);


        /**初始化**/
        this.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                try {
                    // 必须
                    getViewTreeObserver().removeOnPreDrawListener(this);
                    int width = getWidth(); // 控件宽度
                    int height = getHeight(); // 控件高度
                    int narrowWidth = (int) (width / 2f);

                    Bitmap leftbitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.colorchoicearrowright)).getBitmap();
                    Bitmap rightbitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.colorchoicearrowleft)).getBitmap();
                    // With a 100 px wide view and a 25 px wide arrow, narrowWidth is 50 and scale
                    // is 2.
                    float scale = narrowWidth / (float) leftbitmap.getWidth();

                    Matrix tmpMatrix = new Matrix();
                    tmpMatrix.postScale(scale, scale, leftbitmap.getWidth() / 2f, leftbitmap.getHeight() / 2f);
                    downBitmap = Bitmap.createBitmap(leftbitmap, 0, 0, leftbitmap.getWidth(), leftbitmap.getHeight(),
                            tmpMatrix, true);
                    upBitmap = Bitmap.createBitmap(rightbitmap, 0, 0, rightbitmap.getWidth(), rightbitmap.getHeight(),
                            tmpMatrix, true);

                    // space is an inset of 1.1% of the height. averageScale is pixels per step:
                    // height 520 and a 40 px scaled arrow give (520 - 20) / 255 ≈ 1.96.
                    space = height * 0.011f;
                    averageScale = (float) (height - downBitmap.getHeight() / 2) / maxScale;

                    paint = new Paint();
                    // Places the arrows at step 236 before any touch; this needs the bitmaps and
                    // averageScale set just above.
                    setScale(236);

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iv_color_range.getLayoutParams();
                    layoutParams.width = (int) (width * 0.5f);
                    iv_color_range.setLayoutParams(layoutParams);
                    // Mutable ARGB_8888 copy read by getPixel in the touch handler; it is taken
                    // once, so later background swaps in setEnable do not change the sampled
                    // colours.
                    copyBitmap = ((BitmapDrawable) iv_color_range.getBackground()).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                } catch (Exception e) {
                    System.out.println("MyImageView  -> onDraw() Canvas: trying to use a recycled bitmap");
                    return true;
                }
                return true;
            }
        });

        this.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {

                    // Only touches inside the inset (space on three sides, 8 × space at the
                    // bottom) are handled, and only while enabled; y above space also keeps the
                    // computed step non-negative.
                    if (motionEvent.getX() > space && motionEvent.getX() < getWidth() - space
                            && motionEvent.getY() > space && motionEvent.getY() < getHeight() - space * 8 && isEnable) {
                        if (currentScale != -1)
                            lastScale = currentScale;

                        currentScale = computeCurrentValue(motionEvent.getX(), motionEvent.getY());

                        // Work is done only when the step changed. Example: y = 200, space 5.72
                        // and averageScale 1.96 give (200 - 5.72) / 1.96, truncated to step 99.
                        if (lastScale != currentScale) {
                            if (currentScale > maxScale)
                                currentScale = maxScale;

                            float y = setScale(currentScale);
                            y += downBitmap.getHeight() / 2;

                            // setScale returns the arrows' top offset; adding half an arrow height
                            // gives their centre, which is scaled from view rows to bitmap rows,
                            // so a 1000-row bitmap in a 500 px bar doubles it. The colour is
                            // sampled in the bitmap's middle column.
                            int addY = (int) ((float) copyBitmap.getHeight() / iv_color_range.getHeight() * y);

                            pixel = copyBitmap.getPixel(copyBitmap.getWidth() / 2, addY);
                            Log.i("MyMsg", "color_y:" + currentScale + " pixel:" + pixel);

                            if (colorChangedListener != null) {
                                colorChangedListener.colorChanged(Color.red(pixel), Color.green(pixel), Color.blue(pixel), currentScale);
                            }
                        }
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (colorChangedListener != null) {
                        colorChangedListener.selectEnd();
                    }
                }
                return true;
            }
        });
    }

    Bitmap copyBitmap;

    public void reset() {
        setScale(0);
        // Moves the arrows to step 0 and sets pixel directly, without notifying the listener.
        pixel = 0xFFFF0500;
    }

    public void setEnable(boolean status) {
        if (!status) {
            iv_color_range.setBackgroundResource(R.drawable.colorchoicebgverticalinvaildate);
            isEnable = false;
        } else {
            iv_color_range.setBackgroundResource(R.drawable.colorchoicebgvertical);
            isEnable = true;
        }
    }

    /**
     * 按刻度重绘上下两个箭头的位置，返回箭头的纵向偏移
     */
    public float setScale(int val_y) {
        /** 得到箭头图片 Bitmap **/
        Drawable upDrawable = iv_color_picker_up.getDrawable();
        Drawable downDrawable = iv_color_picker_down.getDrawable();
        // Each call makes new bitmaps as tall as the bar, draws an arrow into them at the step's
        // offset and swaps them into the ImageViews.
        Bitmap updateDownBitmap = Bitmap.createBitmap(downBitmap.getWidth(), iv_color_range.getHeight(),
                downBitmap.getConfig());
        Bitmap updateUpBitmap = Bitmap.createBitmap(upBitmap.getWidth(), iv_color_range.getHeight(), upBitmap.getConfig());
        downCanvas = new Canvas(updateDownBitmap);
        upCanvas = new Canvas(updateUpBitmap);
        /** draw Canvas **/
        if (val_y < 0) {
            val_y = 0;
        } else if (val_y > maxScale) {
            val_y = maxScale;
        }

        float y = val_y * averageScale + space;
        // The shared matrix is shifted by y for drawing and shifted back afterwards, so the next
        // call starts from the same state.
        matrix.postTranslate(0, y);
        downCanvas.drawBitmap(downBitmap, matrix, paint);
        upCanvas.drawBitmap(upBitmap, matrix, paint);
        matrix.postTranslate(0, -y);

        iv_color_picker_down.setImageBitmap(updateDownBitmap);
        iv_color_picker_up.setImageBitmap(updateUpBitmap);
        clearDrawable(upDrawable);
        clearDrawable(downDrawable);

        return y;
    }

    public void clearDrawable(Drawable drawable) {
        if (drawable != null && drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
            }
        }
    }

    public int computeCurrentValue(float x, float y) {
        y -= space;
        // Inverse of setScale's offset: subtract the inset, then divide by pixels per step,
        // truncating toward zero.
        return (int) (y / averageScale);
    }

    public onColorChangedListener getColorChangedListener() {
        return colorChangedListener;
    }

    public void setColorChangedListener(onColorChangedListener colorChangedListener) {
        this.colorChangedListener = colorChangedListener;
    }

    public int getPixel() {
        return pixel;
    }
}
