/*
 * Keeps one non-interactive dialog, shown through the most recent Activity handed to getInstance
 * and removed by closeStm32UpdateDialog.
 */
package com.dalmelia.apdemo.async;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/**
 * The dialog shown while the main board (STM32/BrainD) firmware is being uploaded.
 */
public class VersionUpdator {

    private static VersionUpdator instance;

    private Context context;
    private AlertDialog stm32UpdateDialog;

    public static synchronized VersionUpdator getInstance(Context context) {
        if (instance == null) {
            instance = new VersionUpdator();
        }
        // A null context keeps the last one, so callers passing a possibly null context do not
        // erase it.
        if (context != null) {
            instance.context = context;
        }
        return instance;
    }

    void showStm32UpdateDialog() {
        // Without an Activity context nothing is shown.
        if (!(context instanceof Activity)) {
            return;
        }
        final Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rechecked on the UI thread, so repeated calls never stack dialogs.
                if (activity.isFinishing() || isStm32UpdateDialogShowing()) {
                    return;
                }
                stm32UpdateDialog = new AlertDialog.Builder(activity)
                        .setMessage("主板固件升级中，请勿断开机器人连接…")
                        .show();
            }
        });
    }

    public void closeStm32UpdateDialog() {
        // Dialog.dismiss posts itself to the dialog's thread when needed
        if (stm32UpdateDialog != null) {
            stm32UpdateDialog.dismiss();
            // Cleared so isStm32UpdateDialogShowing turns false and the next show builds a new
            // dialog.
            stm32UpdateDialog = null;
        }
    }

    public boolean isStm32UpdateDialogShowing() {
        return stm32UpdateDialog != null && stm32UpdateDialog.isShowing();
    }
}
