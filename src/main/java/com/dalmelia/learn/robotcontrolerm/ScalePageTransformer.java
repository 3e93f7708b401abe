/*
 * Shrinks pages as they move away from the centre of a ViewPager.
 */
package com.dalmelia.learn.robotcontrolerm;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * The current page is shown at full size; pages one or more positions away at half size, with a
 * linear change in between.
 */
public class ScalePageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        // Position 0 gives 1.0, ±0.5 gives 0.75, and ±1 or further is held at 0.5 by the min.
        float scale = 1 - (1 - MIN_SCALE) * Math.min(Math.abs(position), 1);
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
