/*
 * Draws a joystick as a background bitmap with a knob bitmap on top, centred in the view, and
 * reports the knob's offset from the centre to a RockerChangeListener. onSizeChanged, and a
 * one-shot pre-draw listener set in the constructor, fix the centre and three radii from the view
 * width and the two bitmaps' width ratio. onTouchEvent moves the knob, clamping it to the control
 * radius through getRad and getXY, and onDraw paints both bitmaps from those fields. A background
 * thread started in the constructor keeps calling postInvalidate until onDetachedFromWindow
 * interrupts it, so touch handling only updates fields and never invalidates the view itself.
 */
package com.dalmelia.learn.robotcontrolerm.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.dalmelia.learn.robotcontrolerm.R;

/**
 * 摇杆控件
 */
public class NickRockerView extends View {
    private Bitmap mBmpRockerBg;
    private Bitmap mBmpRockerBtn;
    // Redraws the view until it leaves its window
    private Thread redrawThread;

    /**
     * Centre of the view; the knob returns here on release and reported offsets are measured from
     * it. It is set only once a size is known.
     */
    private PointF mCenterPoint;

    /**
     * Half the view width; the background is stretched into a square of this half-size, so a view
     * taller than wide shows it as a centred square.
     */
    private float mRockerBg_R;
    private float mRockerBg_X;
    private float mRockerBg_Y;

    /**
     * Largest distance the knob centre may move from the background centre; touches farther out
     * are pulled back onto this circle.
     */
    private float mRockerControl_R;

    private float mRockerBtn_R;
    private float mRockerBtn_X;
    private float mRockerBtn_Y;

    public static final int M_Common = 0;
    public static final int M0 = 1;

    /**
     * 回调接口
     */
    RockerChangeListener mRockerChangeListener = null;

    public NickRockerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mBmpRockerBg = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.rightcontrolbg);
        mBmpRockerBtn = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.rightcontrolbtn);

        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @SuppressWarnings("deprecation")
            @Override
            public boolean onPreDraw() {

                // Removed at once so the sizes are set on the first draw only; returning true lets
                // that draw go ahead.
                getViewTreeObserver().removeOnPreDrawListener(this);

                Log.e("RockerView",
                        NickRockerView.this.getWidth() + "/" + NickRockerView.this.getHeight());

                // 获取RockerView中心点
                mCenterPoint = new PointF(NickRockerView.this.getWidth() / 2,
                        NickRockerView.this.getHeight() / 2);

                mRockerBg_X = mCenterPoint.x;
                mRockerBg_Y = mCenterPoint.y;
                mRockerBtn_X = mCenterPoint.x;
                mRockerBtn_Y = mCenterPoint.y;
                // Splits the width by the bitmaps' width ratio: with a 200 px background, a 100 px
                // knob and a 300 px view, tmp_f is 2/3, the control radius 100, the background
                // radius 150 and the knob radius 50, so a knob pushed to the edge (100 + 50) just
                // reaches the background rim.
                float tmp_f = mBmpRockerBg.getWidth() / ((float) (mBmpRockerBg
                        .getWidth() + mBmpRockerBtn.getWidth()));
                mRockerControl_R = NickRockerView.this.getWidth() * tmp_f / 2;

                mRockerBg_R = NickRockerView.this.getWidth() / 2;
                mRockerBtn_R = NickRockerView.this.getWidth() * (1 - tmp_f) / 2;

                return true;
            }
        });

        // Redraws about every 10 ms so knob moves show without invalidating in onTouchEvent.
        // postInvalidate is used because this is not the UI thread. The loop ends when the view
        // leaves its window.
        redrawThread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {
                    postInvalidate();

                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt from onDetachedFromWindow makes the current or next sleep
                        // throw, which ends the loop and the thread.
                        return;
                    }
                }
            }
        });
        redrawThread.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        redrawThread.interrupt();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // Focus changes recentre the knob without reporting; mCenterPoint must already have been
        // set by a size pass.
        mRockerBtn_X = mCenterPoint.x;
        mRockerBtn_Y = mCenterPoint.y;

        if (null != mRockerChangeListener) {
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        // 获取RockerView中心点
        mCenterPoint = new PointF(NickRockerView.this.getWidth() / 2,
                NickRockerView.this.getHeight() / 2);

        mRockerBg_X = mCenterPoint.x;
        mRockerBg_Y = mCenterPoint.y;
        mRockerBtn_X = mCenterPoint.x;
        mRockerBtn_Y = mCenterPoint.y;
        float tmp_f = mBmpRockerBg.getWidth() / ((float) (mBmpRockerBg.getWidth() + mBmpRockerBtn
                .getWidth()));
        mRockerControl_R = NickRockerView.this.getWidth() * tmp_f / 2;

        mRockerBg_R = NickRockerView.this.getWidth() / 2;
        mRockerBtn_R = NickRockerView.this.getWidth() * (1 - tmp_f) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawBitmap(mBmpRockerBg,
                null,
                new Rect((int) (mRockerBg_X - mRockerBg_R), (int) (mRockerBg_Y - mRockerBg_R),
                        (int) (mRockerBg_X + mRockerBg_R), (int) (mRockerBg_Y + mRockerBg_R)),
                null);

        canvas.drawBitmap(mBmpRockerBtn,
                null,
                new Rect((int) (mRockerBtn_X - mRockerBtn_R), (int) (mRockerBtn_Y - mRockerBtn_R),
                        (int) (mRockerBtn_X + mRockerBtn_R), (int) (mRockerBtn_Y + mRockerBtn_R)),
                null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // While the static flag on VerticalSpeedPickerView is false, returning false declines the
        // gesture, so its later events do not arrive here.
        if (!VerticalSpeedPickerView.isEnable) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN
                || event.getAction() == MotionEvent.ACTION_MOVE) {
            double tempRad;

            // The distance test uses truncated touch coordinates; at or beyond the control radius
            // the knob is placed on that circle in the touch direction, otherwise it sits under
            // the finger.
            if (Math.sqrt(Math.pow((mRockerBg_X - (int) event.getX()), 2)
                    + Math.pow((mRockerBg_Y - (int) event.getY()), 2)) >= mRockerControl_R) {
                // 获取用户触摸的位置，并且计算用户触摸位置与摇杆中心的弧度获得摇杆扇形
                tempRad = getRad(mRockerBg_X, mRockerBg_Y, event.getX(), event.getY());

                // 触摸位置超出有效范围，摇杆停在有效范围的边缘上
                getXY(mRockerBg_X, mRockerBg_Y, mRockerControl_R, tempRad);
            } else {
                // 获取用户触摸的位置，并且赋值给摇杆位置，即摇杆跟着用户触摸的位置跑
                mRockerBtn_X = (int) event.getX();
                mRockerBtn_Y = (int) event.getY();
            }

            if (null != mRockerChangeListener) {
                // Offsets are screen-oriented, x growing rightwards and y downwards, each within
                // plus or minus the control radius; a touch far above the centre reports (0,
                // -mRockerControl_R).
                mRockerChangeListener.report(mRockerBtn_X - mCenterPoint.x, mRockerBtn_Y - mCenterPoint.y);
            }

        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // 摇杆位置在中心位置
            mRockerBtn_X = mCenterPoint.x;
            mRockerBtn_Y = mCenterPoint.y;
            if (null != mRockerChangeListener) {
                // Release or a cancelled gesture always recentres the knob and reports zero.
                mRockerChangeListener.report(0f, 0f);
            }
        }

        return true;
    }

    /**
     * 获取 点1 点2的弧度
     */
    public double getRad(float px1, float py1, float px2, float py2) {
        // 两点的x ，y值
        float x = px2 - px1;
        // y is flipped so it grows upwards; acos of the x share of the hypotenuse then yields 0 to
        // pi.
        float y = py1 - py2;
        float xie = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
        float cosAngle = x / xie;
        float rad = (float) Math.acos(cosAngle);
        // 点2在点1的上面时，弧度取负值
        if (py2 < py1) {
            rad = -rad;
        }

        return rad;
    }

    /**
     * 根据中心点、半径和弧度计算摇杆所在位置的X，Y值
     */
    public void getXY(float centerX, float centerY, float R, double rad) {
        // Writes the knob position into the fields instead of returning it; the point lies exactly
        // R from the centre along rad.
        mRockerBtn_X = (float) (R * Math.cos(rad)) + centerX;
        mRockerBtn_Y = (float) (R * Math.sin(rad)) + centerY;
    }

    /**
     * 设置摇杆回调接口
     *
     * @param rockerChangeListener
     */
    public void setRockerChangeListener(RockerChangeListener rockerChangeListener) {
        mRockerChangeListener = rockerChangeListener;
    }

    /**
     * 摇杆回调接口
     */
    public interface RockerChangeListener {
        public void report(float x, float y);
    }

    /**
     * 切换摇杆图片
     *
     * @param Mode
     */
    public void setMode(int Mode) {
        // Old bitmaps are recycled before the new ones are decoded. Radii are not recomputed here,
        // so the previous width ratio applies until the next size change.
        if (Mode == M_Common) {
            if (!mBmpRockerBg.isRecycled()) {
                mBmpRockerBg.recycle();
            }
            if (!mBmpRockerBtn.isRecycled()) {
                mBmpRockerBtn.recycle();
            }
            mBmpRockerBg = BitmapFactory.decodeResource(this.getContext().getResources(),
                    R.drawable.rightcontrolbg);
            mBmpRockerBtn = BitmapFactory.decodeResource(this.getContext().getResources(),
                    R.drawable.rightcontrolbtn);
        } else if (Mode == M0) {
            if (!mBmpRockerBg.isRecycled()) {
                mBmpRockerBg.recycle();
            }
            if (!mBmpRockerBtn.isRecycled()) {
                mBmpRockerBtn.recycle();
            }
            mBmpRockerBg = BitmapFactory.decodeResource(this.getContext().getResources(),
                    R.drawable.rightcontrolbg_m0);
            mBmpRockerBtn = BitmapFactory.decodeResource(this.getContext().getResources(),
                    R.drawable.rightcontrolbtn_m0);
        }
    }
}
