/*
 * Builds the folder path for synced files once, when the class loads, from the external storage
 * root.
 */
package com.dalmelia.apdemo.util;

import android.os.Environment;

import java.io.File;

public class PathUtils {

    /** Root folder of synced robot files, ends with a separator */
    public static String FILE_SYNC = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "apdemo" + File.separator + "FileSync" + File.separator;
}
