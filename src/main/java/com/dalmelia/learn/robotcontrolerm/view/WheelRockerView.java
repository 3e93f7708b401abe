/*
 * Joystick view that draws a background image and a knob image scaled to its own size, moves the
 * knob after the finger and hands the knob offset to one RockerChangeListener. onSizeChanged sets
 * the centre and the three radii that onDraw and onTouchEvent both use, so touches before the
 * first layout are measured from (0, 0). Touch handling also depends on the static
 * VerticalSpeedPickerView.isEnable flag.
 */
package com.dalmelia.learn.robotcontrolerm.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalmelia.learn.robotcontrolerm.R;

/**
 * Wheel joystick. While touched it reports the knob offset from the centre in px (y grows
 * downward); on release the knob returns to the centre and (0, 0) is reported, which stops the
 * wheels.
 */
public class WheelRockerView extends View {
    /**
     * Decoded once in the constructor and scaled into mRect on every draw.
     */
    private final Bitmap mBmpRockerBg;
    private final Bitmap mBmpRockerBtn;
    private final RectF mRect = new RectF();

    private float mCenterX;
    private float mCenterY;
    /** Background radius, knob radius and the radius the knob's centre may travel on. */
    private float mRockerBg_R;
    private float mRockerBtn_R;
    private float mRockerControl_R;
    /**
     * The knob centre in view px; it equals the view centre when idle.
     */
    private float mRockerBtn_X;
    private float mRockerBtn_Y;

    private RockerChangeListener mRockerChangeListener;

    public WheelRockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBmpRockerBg = BitmapFactory.decodeResource(context.getResources(), R.drawable.leftcontrolbg);
        mBmpRockerBtn = BitmapFactory.decodeResource(context.getResources(), R.drawable.leftcontrolbtn);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCenterX = w / 2f;
        mCenterY = h / 2f;
        // A resize puts the knob back in the centre.
        mRockerBtn_X = mCenterX;
        mRockerBtn_Y = mCenterY;
        // Half the width is split between travel and knob radius in the ratio of the image
        // widths, so a knob at the edge stays inside the background.
        float f = mBmpRockerBg.getWidth() / (float) (mBmpRockerBg.getWidth() + mBmpRockerBtn.getWidth());
        mRockerBg_R = w / 2f;
        mRockerControl_R = w * f / 2;
        mRockerBtn_R = w * (1 - f) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mRect.set(mCenterX - mRockerBg_R, mCenterY - mRockerBg_R, mCenterX + mRockerBg_R, mCenterY + mRockerBg_R);
        canvas.drawBitmap(mBmpRockerBg, null, mRect, null);
        mRect.set(mRockerBtn_X - mRockerBtn_R, mRockerBtn_Y - mRockerBtn_R,
                mRockerBtn_X + mRockerBtn_R, mRockerBtn_Y + mRockerBtn_R);
        canvas.drawBitmap(mBmpRockerBtn, null, mRect, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Like the neck joystick, it does nothing while the speed picker is disabled.
        if (!VerticalSpeedPickerView.isEnable) {
            return false;
        }
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - mCenterX;
            float dy = event.getY() - mCenterY;
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            // outside the travel circle the knob stays on its edge, in the touch direction
            if (distance > mRockerControl_R) {
                // Example: a travel radius of 100 and a touch 200 px right of centre give dx = 100
                // and dy = 0, so a reported offset is never longer than the travel radius.
                dx = dx * mRockerControl_R / distance;
                dy = dy * mRockerControl_R / distance;
            }
            mRockerBtn_X = mCenterX + dx;
            mRockerBtn_Y = mCenterY + dy;
            if (mRockerChangeListener != null) {
                // Offsets are raw px, not normalised, and are reported on every down and move
                // event.
                mRockerChangeListener.report(dx, dy);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mRockerBtn_X = mCenterX;
            mRockerBtn_Y = mCenterY;
            if (mRockerChangeListener != null) {
                mRockerChangeListener.report(0f, 0f);
            }
        }
        // Other actions change nothing but still redraw; returning true keeps the gesture coming
        // to this view.
        invalidate();
        return true;
    }

    public void setRockerChangeListener(RockerChangeListener rockerChangeListener) {
        mRockerChangeListener = rockerChangeListener;
    }

    public interface RockerChangeListener {
        void report(float x, float y);
    }
}
