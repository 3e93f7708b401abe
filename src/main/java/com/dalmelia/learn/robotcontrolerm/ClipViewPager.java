/*
 * ViewPager that turns short taps into callbacks while normal paging still works.
 * dispatchTouchEvent records where a press starts. On release within the touch slop,
 * findTouchedChild finds the page under the finger using screen coordinates and scale, and
 * getPosition turns that page's left edge into a page index. setRobotClick must be called first,
 * or taps are ignored.
 */
package com.dalmelia.learn.robotcontrolerm;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * ViewPager whose neighbouring pages are drawn outside its bounds. A tap (not a drag) on the
 * current page calls robotOnClick; a tap on another visible page shows it and calls switchOnClick.
 */
public class ClipViewPager extends ViewPager {
    private RobotClick robotClick;
    private float downX;
    private float downY;
    private final int touchSlop;

    public ClipViewPager(Context context) {
        this(context, null);
    }

    public ClipViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setRobotClick(RobotClick robotClick) {
        this.robotClick = robotClick;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Raw coordinates, because events may be forwarded from a wider parent in its own frame.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // The press start is stored for comparison against the release point.
            downX = ev.getRawX();
            downY = ev.getRawY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP
                && Math.abs(ev.getRawX() - downX) < touchSlop && Math.abs(ev.getRawY() - downY) < touchSlop) {
            // Movement below touchSlop on both axes counts as a tap. Larger movements are treated
            // as swipes and fire no callback.
            View child = findTouchedChild(ev.getRawX(), ev.getRawY());
            if (child != null && robotClick != null) {
                int position = getPosition(child);
                if (position == getCurrentItem()) {
                    robotClick.robotOnClick();
                } else {
                    // The tapped neighbour is scrolled into the centre before switchOnClick runs.
                    setCurrentItem(position);
                    robotClick.switchOnClick();
                }
            }
        }
        // Every event is still passed on, so swipes keep paging and the page's own views also see
        // the tap.
        return super.dispatchTouchEvent(ev);
    }

    private View findTouchedChild(float rawX, float rawY) {
        int[] location = new int[2];
        // The first child whose drawn area contains the point is returned. Child order does not
        // follow page order, which is why getPosition derives the index from the page's left edge.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // the location already includes the page's scale
            child.getLocationOnScreen(location);
            // The box is the drawn size: a 600x800 page at scale 0.5 covers 300x400 pixels from
            // its on-screen origin.
            if (rawX >= location[0] && rawX <= location[0] + child.getWidth() * child.getScaleX()
                    && rawY >= location[1] && rawY <= location[1] + child.getHeight() * child.getScaleY()) {
                return child;
            }
        }
        return null;
    }

    /**
     * Pages are laid out side by side, one client width plus the page margin apart.
     */
    private int getPosition(View child) {
        // With width 1080, padding 240 on each side and a margin of 20, pageWidth is 620. A child
        // whose left is 1480 gives (1480-240)/620 = 2.
        int pageWidth = getWidth() - getPaddingLeft() - getPaddingRight() + getPageMargin();
        // Rounding absorbs small offsets from the page layout.
        return Math.round((child.getLeft() - getPaddingLeft()) / (float) pageWidth);
    }

    public interface RobotClick {
        void robotOnClick();

        void switchOnClick();
    }
}
