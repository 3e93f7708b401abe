/*
 * Custom view that draws a translucent white circle as a track, with a white arc over it whose
 * sweep is proportional to progress. Each setter stores its value and calls invalidate, so onDraw
 * repaints with the new value.
 */
package com.dalmelia.learn.robotcontrolerm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring that fills clockwise from the top as progress goes from 0 to 100.
 */
public class RoundProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float roundWidth;
    private int progress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // The default stroke is 4 dp converted to px, e.g. 8 px at density 2.
        roundWidth = 4 * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Ring stroke width in px.
     */
    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
        invalidate();
    }

    public void setProgress(int progress) {
        // Stored as given; onDraw maps 100 to a full turn.
        this.progress = progress;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The stroke is centred on the path, so taking off half its width keeps it inside the
        // view: a 100 x 80 view with an 8 px stroke gives r = 40 - 4 = 36.
        float r = Math.min(cx, cy) - roundWidth / 2;
        paint.setStrokeWidth(roundWidth);
        // track, then the done part on top of it
        paint.setColor(0x66FFFFFF);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(Color.WHITE);
        oval.set(cx - r, cy - r, cx + r, cy + r);
        // Angle -90 is twelve o'clock; progress 25 gives a 90 degree sweep clockwise.
        canvas.drawArc(oval, -90, 360f * progress / 100, false, paint);
    }
}
