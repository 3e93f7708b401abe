package com.dalmelia.apdemo.sri.util;

import android.content.Context;

import com.dalmelia.apdemo.util.LogMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class JsonFileUtils {

    /**
     * Writes the json to DownLoadPath.getJsonFile; nothing is written when it is null.
     */
    public static void saveJsonFile(Context context, String jsonData) {
        if (jsonData == null) {
            return;
        }
        File file = new File(DownLoadPath.getJsonFile(context));
        file.getParentFile().mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(jsonData.getBytes("UTF-8"));
        } catch (IOException e) {
            LogMgr.e("saveJsonFile " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
