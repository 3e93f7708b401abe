/*
 * Reads the current display size in pixels from the context's resources; the values follow the
 * present orientation, so width and height swap on rotation.
 */
package com.dalmelia.learn.robotcontrolerm.utils;

import android.content.Context;

public class ScreenUtil {

    public static int getScreenWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeightPixels(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
