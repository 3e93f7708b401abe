/*
 * Spins an ImageView endlessly with a linear 0 to 360 degree rotation, driven by one AnimatorSet
 * that initAnima builds and startAnima, stopAnima and cancelAnima control.
 */
package com.dalmelia.learn.robotcontrolerm.utils;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

public class AnimationControl {
    private ImageView imageView;
    private boolean isBeginStart;
    private AnimatorSet set;

    /**
     * With a null view no set is built, so the start and stop calls do nothing until initAnima is
     * called.
     */
    public AnimationControl(ImageView view) {
        this.imageView = view;
        isBeginStart = false;
        if (this.imageView != null) {
            initAnima(this.imageView);
        }
    }

    public void initAnima(ImageView view) {
        isBeginStart = false;
        final ObjectAnimator rotation = ObjectAnimator.ofFloat(view, "rotation", 0f, 360f);
        // The spin repeats until stopAnima or cancelAnima.
        rotation.setRepeatCount(ValueAnimator.INFINITE);
        set = new AnimatorSet();
        set.setInterpolator(new LinearInterpolator());
        set.play(rotation);
        set.setDuration(1000);
    }

    /**
     * Every start after the first on this set halves the turn time; initAnima resets this.
     */
    public void startAnima() {
        if (this.set != null) {
            if (isBeginStart == false) {
                this.set.setDuration(1000);//第一次开始动画的时候，速度为每秒一圈
            } else {
                this.set.setDuration(500);//第二次开始旋转，速度变为每秒两圈
            }
            this.set.start();
            isBeginStart = true;
        }
    }

    public void stopAnima() {
        if (set != null) {
            set.cancel();
        }
    }

    /**
     * Unlike stopAnima, which leaves the view at its current angle, end moves the animation to its
     * end values.
     */
    public void cancelAnima() {
        if (set != null) {
            set.end();
        }
    }
}
