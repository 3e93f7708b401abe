/*
 * Thin wrapper over android.util.Log that drops any message below GlobalConfig.LOG_LEVEL. The
 * one-argument overloads use the fixed tag.
 */
package com.dalmelia.apdemo.util;

import android.util.Log;

/**
 * SDK log output, filtered by GlobalConfig.LOG_LEVEL.
 */
public class LogMgr {

    private static final String TAG = "LogMgr";

    private static void print(int priority, String tag, String msg) {
        // Log priorities rise from VERBOSE to ASSERT. With LOG_LEVEL set to Log.ERROR, d() prints
        // nothing while e() still prints.
        if (priority >= GlobalConfig.LOG_LEVEL) {
            // String.valueOf prints a null message as the text null.
            Log.println(priority, tag, String.valueOf(msg));
        }
    }

    public static void d(String msg) {
        print(Log.DEBUG, TAG, msg);
    }

    public static void d(String tag, String msg) {
        print(Log.DEBUG, tag, msg);
    }

    public static void e(String msg) {
        print(Log.ERROR, TAG, msg);
    }
}
