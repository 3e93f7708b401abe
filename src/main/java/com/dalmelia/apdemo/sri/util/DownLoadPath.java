/*
 * Builds and caches the names and paths of the synced JSON file and its audio folder. The JSON
 * file name, model_lang_version, is kept in a static field and persisted in SharedPreferences.
 * Folder and file paths are derived from it under PathUtils.FILE_SYNC. The path getters also store
 * their results in static fields, which the no-argument getDownLoadAudio reuses.
 */
package com.dalmelia.apdemo.sri.util;

import android.content.Context;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.util.PathUtils;
import com.dalmelia.apdemo.util.SharedPreferencesUtils;

import java.io.File;

public class DownLoadPath {

    public static String DOWN_LOAD_PATH = PathUtils.FILE_SYNC;

    private static String robotTypeFolderName;

    private static String jsonFile;

    private static String downLoadAudio = null;

    static String jsonFileName = null;


    /**
     * Needs at least three names. If any of the first three contains a path separator or is "." or
     * "..", the previous name is returned unchanged. For example, ("m1", "cn", "3") gives
     * "m1_cn_3", which is saved under the key jsonFileName.
     */
    public static String setJsonFileName(Context context, String... name) {
        for (int i = 0; i < 3; i++) {
            if (!isPlainName(name[i])) {
                return jsonFileName;
            }
        }
        jsonFileName = name[0] + "_" + name[1] + "_" + name[2];
        SharedPreferencesUtils.putString(context, "jsonFileName", jsonFileName);
        return jsonFileName;
    }

    private static boolean isPlainName(String value) {
        return value == null
                || (value.indexOf('/') < 0 && value.indexOf('\\') < 0
                && value.indexOf(File.separatorChar) < 0 && !value.equals("..") && !value.equals("."));
    }

    public static String getJsonFileName(Context context) {
        // The memory cache is read first, then the persisted value, and only then is a name
        // derived from the connected robot, the current language and the media version.
        if (jsonFileName == null) {
            jsonFileName = SharedPreferencesUtils.getString(context, "jsonFileName", null);
        }
        if (jsonFileName == null) {
            int typeNumber = ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
            String robotName = RobotEnum.getRobotType(typeNumber).getName();
            String version = ScanQRAsyncTask.getAsyncTask().getBrainDMediaVersion(context);

            String lang = ServiceCtrl.getLang(context);

            if (version != null) {
                if (Integer.parseInt(version) == 0) {
                    version = "1";
                }
            }

            setJsonFileName(context, robotName.toLowerCase(), lang.toLowerCase(), version);
        }
        return jsonFileName;
    }

    /**
     * 同步的wav 文件夹路径
     */
    public static String getDownLoadAudio(Context context) {
        DownLoadPath.robotTypeFolderName = DownLoadPath.getRobotTypeFolderName(DownLoadPath.getJsonFileName(context));
        DownLoadPath.downLoadAudio = DownLoadPath.robotTypeFolderName + "DownLoadAudio";
        return downLoadAudio;
    }

    /**
     * Returns null until a path getter has set robotTypeFolderName.
     */
    public static String getDownLoadAudio() {
        if (robotTypeFolderName != null) {
            DownLoadPath.downLoadAudio = DownLoadPath.robotTypeFolderName + "DownLoadAudio";
        }
        return downLoadAudio;
    }

    /**
     * 拼接同步下来的json 文件夹路径
     */
    public static String getRobotTypeFolderName(String robotTypeAndJsonVersion) {
        robotTypeFolderName = DOWN_LOAD_PATH + robotTypeAndJsonVersion + File.separator;
        return robotTypeFolderName;
    }


    /**
     * 拼接同步下来的json 文件路径
     */
    public static String getJsonFile(Context context) {

        DownLoadPath.robotTypeFolderName = DownLoadPath.getRobotTypeFolderName(DownLoadPath.getJsonFileName(context));
        // For example, the name m1_cn_3 gives FILE_SYNC + "m1_cn_3/m1_cn_3.json".
        DownLoadPath.jsonFile = DownLoadPath.robotTypeFolderName + DownLoadPath.getJsonFileName(context) + ".json";
        return DownLoadPath.jsonFile;
    }

}
