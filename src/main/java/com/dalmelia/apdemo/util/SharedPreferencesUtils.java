/*
 * Stores and reads strings in one private preferences file, and creates the file on first use.
 */
package com.dalmelia.apdemo.util;

import android.content.Context;

public class SharedPreferencesUtils {

    private static final String FILE_NAME = "apdemo_config";

    public static void putString(Context context, String key, String value) {
        // apply writes to disk in the background, but the in-memory copy changes at once, so a
        // getString that follows sees the new value.
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }
}
