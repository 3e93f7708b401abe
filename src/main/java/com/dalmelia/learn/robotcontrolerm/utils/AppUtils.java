/*
 * Reads the installed package's versionName through the PackageManager; a lookup failure is
 * printed and turns into null, so callers must handle a null result.
 */
package com.dalmelia.learn.robotcontrolerm.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {

    /**
     * The app's versionName, or null when the package info cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
