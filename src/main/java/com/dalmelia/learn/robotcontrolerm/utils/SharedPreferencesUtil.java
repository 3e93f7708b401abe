/*
 * Reads and writes strings in one private preferences file named by NAME.
 */
package com.dalmelia.learn.robotcontrolerm.utils;

import android.content.Context;

/**
 * String values kept in one preferences file of the app.
 */
public class SharedPreferencesUtil {
    private static final String NAME = "robotcontrolerm";

    /**
     * Returns null when the key has never been written.
     */
    public static String readString(Context ctx, String key) {
        return ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void writeString(Context ctx, String key, String value) {
        // commit() writes synchronously on the calling thread, and its boolean result is ignored.
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
