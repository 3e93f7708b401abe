/*
 * Click filter that forwards a click to onNoDoubleClick only when at least MIN_CLICK_DELAY_TIME ms
 * have passed since the last forwarded one.
 */
package com.dalmelia.learn.robotcontrolerm.utils;

import android.view.View;

/**
 * Drops clicks that come less than MIN_CLICK_DELAY_TIME ms after the last accepted one.
 */
public abstract class NoDoubleClickListener implements View.OnClickListener {
    /**
     * Shared by all listeners; callers widen it while a file is being sent.
     */
    public static int MIN_CLICK_DELAY_TIME = 200;
    /**
     * Starts at 0, so the first click always passes; dropped clicks do not move it.
     */
    private long lastClickTime;

    @Override
    public void onClick(View v) {
        long now = System.currentTimeMillis();
        if (now - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            lastClickTime = now;
            onNoDoubleClick(v);
        }
    }

    protected abstract void onNoDoubleClick(View v);
}
