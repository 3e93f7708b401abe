/*
 * Entry point the host app calls to run the version check and to clear the download notification.
 * Both calls go to the AppUpdate singleton.
 */
package com.dalmelia.dialogdemo;

import android.app.Activity;

import com.dalmelia.appUpdate.util.AppUpdate;

/**
 * App version check for the host app; the work is done by AppUpdate.
 */
public class ShowDialog {

    private static ShowDialog dialog;

    public static ShowDialog getDialog() {
        if (dialog == null) {
            dialog = new ShowDialog();
        }
        return dialog;
    }

    /**
     * Offers a newer version of this app, if the update server has one.
     */
    public void loadVersion(Activity activity) {
        // The app's own package name is sent as the appId query value.
        AppUpdate.getInstance().init(activity, activity.getPackageName());
    }

    public void cancelDownNotification() {
        // Removes a download progress notification if AppUpdate has already stored a context.
        AppUpdate.getInstance().cancelDownNotification();
    }
}
