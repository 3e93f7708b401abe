/*
 * Runs an endless spin-and-fade on an ImageView: one AnimatorSet plays a full turn together with
 * an alpha pulse from opaque to transparent and back, both repeating forever at a linear rate. The
 * set is built in the constructor or by initAnima, and startAnima, stopAnima and cancelAnima then
 * drive that same set. Each of these does nothing while no set exists, as when the constructor got
 * a null view.
 */
package com.jalrator.voice;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

public class AnimationControl {

    private AnimatorSet set;
    private boolean isBeginStart;
    private ImageView imageView;

    public AnimationControl(ImageView anim) {
        this.imageView = anim;
        isBeginStart = false;
        if (anim != null) {
            initAnima(anim);
        }
    }

    public void initAnima(ImageView anim) {
        isBeginStart = false;
        // One cycle is a full turn, 0 to 360 degrees, so repeats join without a jump.
        ObjectAnimator animator = ObjectAnimator.ofFloat(anim, "rotation", 0F, 360F);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        ObjectAnimator objectAnim = ObjectAnimator.ofFloat(anim, "alpha", 1F, 0F, 1F);
        objectAnim.setRepeatCount(ValueAnimator.INFINITE);
        set = new AnimatorSet();
        set.setInterpolator(new LinearInterpolator());
        set.play(animator).with(objectAnim);
        // 12 seconds per cycle here, but startAnima sets the duration again before each start.
        set.setDuration(1000 * 12);
    }

    public void startAnima() {
        if (set != null) {
            if (!isBeginStart) {
                set.setDuration(1000 * 26);
            } else {
                set.setDuration(1000 * 12);
            }
            // The duration chosen just above applies to both child animators, because the set's
            // duration overrides theirs.
            set.start();
        }
    }

    public void stopAnima() {
        if (set != null) {
            // cancel stops the animators and leaves the view at its current rotation and alpha.
            set.cancel();
        }
    }

    public void cancelAnima() {
        if (set != null) {
            // end, unlike cancel, moves the animators to their end values as it stops.
            set.end();
        }
    }

}
