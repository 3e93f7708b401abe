/*
 * Holds the sync configuration tables and small helpers around them: which robot models support
 * file sync, the minimum firmware version for each model, and the language suffixes. getLang and
 * getJsonVersion pick the language-specific parts. The two support checks gate server requests,
 * and the show methods open the sync dialog activity only while the app is in the foreground.
 */
package com.dalmelia.apdemo.sri.util;

import android.content.Context;
import android.os.Bundle;

import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.util.CallbackConfig;
import com.dalmelia.apdemo.util.DialogFragmentConstants;
import com.dalmelia.apdemo.util.DialogFragmentUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;
import com.example.mylibrary.utils.JsonUtil;

import java.util.List;

public class ServiceCtrl {

    /**
     * 有json文件的 机器人型号
     */
    public static final String[] robotArray = {RobotEnum.M0.getName()//
            , RobotEnum.M1_1.getName()//
            , RobotEnum.M2_1.getName()//
            , RobotEnum.C0.getName()
    };

    /**
     * 机器人版本，当前机器人版本不低于此处配置的版本时才请求后台的信息
     */
    public static final String[] robotVersionArray = {"01.12.01.01", "01.76.00.18", "01.76.00.18", "02.08.01.02"};

    /**
     * 语言后缀 cn en tr sp
     */
    public static String[] lang = {"cn", "en", "tr", "tr", "tr", "sp"};

    public static String getLang(Context context){
        String lang = ServiceCtrl.lang[0];

        // Only the system language "zh" maps to "cn"; every other language maps to "en".
        String currentLanguage = Utils.getLanguage(context);
        if (currentLanguage.equals("zh")) {
            lang = ServiceCtrl.lang[0];
        } else {
            lang = ServiceCtrl.lang[1];
        }
        return lang;
    }

    /**
     * 获取当前语言对应的语言后缀
     */
    public static String getJsonFileLang(Context context) {
        Utils.SetCurrLang(context);
        String lang;
        // CurrLang 0 maps to cn, 2 maps to tr, and any other value maps to en.
        if (CallbackConfig.CurrLang == 0) {
            lang = ServiceCtrl.lang[0];
        } else if (CallbackConfig.CurrLang == 2) {
            lang = ServiceCtrl.lang[2];
        } else {
            lang = ServiceCtrl.lang[1];
        }
        return lang;
    }

    public static String getJsonVersion(Context context,String jsonVersion) {
        if (jsonVersion != null) {
            String language = getLang(context);
            String[] jsonArray = jsonVersion.split("_");
            if (jsonArray.length>0){
                // The version string holds one part per language, separated by underscores. For
                // "3_5", cn gets "3" and other languages get "5", while a single-part string
                // serves every language. Null input is logged and returns null.
                return language.equals(ServiceCtrl.lang[0])||jsonArray.length==1
                        ? jsonArray[0]
                        :  jsonArray[1];
            }
        }
        LogMgr.d("获取当前语言对应的json版本号 文件失败");
        return null;
    }

    /**
     * 当前机器人是否支持 同步
     *
     * @param robotName 机器人型号
     */
    public static boolean isSupportRobot(String robotName) {
        boolean isSupport = false;
        for (int i = 0; i < ServiceCtrl.robotArray.length; i++) {
            if (ServiceCtrl.robotArray[i].equals(robotName)) {
                isSupport = true;//在数组中，表示当前的机器人支持 同步
                break;
            }
        }
        return isSupport;
    }

    /**
     * 是否需要请求 后台json信息
     *
     * @param robotName    机器人型号
     * @param robotVersion 机器人版本
     */
    public static boolean isNeedGetService(String robotName, String robotVersion) {
        // A model found in robotArray is refused only when compareVersion returns a negative
        // number. A model that is not listed, or an exception during the comparison, still yields
        // true.
        int number = -1;//比较版本号
        try {
            for (int i = 0; i < ServiceCtrl.robotVersionArray.length; i++) {
                if (robotName.equals(ServiceCtrl.robotArray[i])) {// robotName 在数据中
                    number = Utils.compareVersion(robotVersion, ServiceCtrl.robotVersionArray[i]);
                    if (number < 0) {
                        return false;// 当前固件版本小于 配置表中的 固件版本 ，不请求json信息
                    }
                    //当前固件版本大于或等于配置表中的 固件版本 ，请求json信息
                    break;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return true;
    }

    /**
     * 弹出文件同步框
     */
    public static void showSyncFragment(Context context, List<String> syncFileList) {
        if (!Utils.isAppOnForeground(context)) {
            LogMgr.d("同步--后台运行暂不同步不提示");
            return;//app在后台
        }
        Bundle args = new Bundle();
        args.putInt("dialog_fragment_action", DialogFragmentConstants.FRAGMENT_SYNC_VOICE);

        // 传送文件数组列表
        String data = JsonUtil.toJson(syncFileList);
        args.putString("dialog_fragment_data", data);

        DialogFragmentUtils.startActivityToSyncFile(args, context);

    }

    /**
     * 启动同步声音页面--默认的
     */
    public static void showDefaultSyncFragment(Context context, String dir) {
        if (!Utils.isAppOnForeground(context)) {
            LogMgr.d("同步--后台运行暂不同步不提示");
            return;//app在后台
        }
        Bundle args = new Bundle();

        args.putInt("dialog_fragment_action",
                DialogFragmentConstants.FRAGMENT_SYNC_DEFAULT_VOICE);
        // Here the data is a directory instead of a file list.
        args.putString("dialog_fragment_data", dir);

        DialogFragmentUtils.startActivityToSyncFile(args, context);

    }

}
