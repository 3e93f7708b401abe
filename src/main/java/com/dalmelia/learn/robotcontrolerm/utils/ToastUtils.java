/*
 * Shows a toast and cancels it after the given delay.
 */
package com.dalmelia.learn.robotcontrolerm.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {
    /**
     * Bound to the main looper, so the cancel runs on the main thread whatever thread posted it.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Shows text for duration ms. A null context (a detached fragment) shows nothing.
     */
    public static void showToast(Context context, String text, int duration) {
        if (context == null) {
            return;
        }
        // The toast is made with LENGTH_SHORT; duration only sets when the posted cancel hides it.
        final Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.cancel();
            }
        }, duration);
    }
}
