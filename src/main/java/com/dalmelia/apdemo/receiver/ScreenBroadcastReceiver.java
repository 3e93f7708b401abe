/*
 * Reacts to system broadcasts. A locale change points the synced JSON file name at the new
 * language. Screen on, screen off and unlock events are handled only while the app is in the
 * foreground: they update the shared GlobalConfig.IS_SCREEN_ON flag and either stop or restore the
 * robot connection through the ScanQRAsyncTask singleton. Screen-off clears
 * GlobalConfig.IS_CARRY_OUT_OFF, which reconnect later reads to decide whether to call
 * offLineConnect.
 */
package com.dalmelia.apdemo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.sri.util.DownLoadPath;
import com.dalmelia.apdemo.sri.util.ServiceCtrl;
import com.dalmelia.apdemo.sri.util.ServiceUtils;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.ActivityUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.util.WIFIUtil;

/**
 * 监听锁屏与开屏
 */
public class ScreenBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();

        // Locale changes are handled before the foreground check, so the file name is updated even
        // while the app runs in the background.
        if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
            changeLang(context);
        }
        if (Utils.isAppOnForeground(context)) {
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // 开屏
                LogMgr.d("开屏");

                GlobalConfig.IS_SCREEN_ON = true;

                reconnect(context);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // 锁屏
                LogMgr.d("锁屏");

                GlobalConfig.IS_SCREEN_ON = false;

                // Clearing this flag here lets the next screen-on or unlock pass the check in
                // reconnect and reconnect offline.
                GlobalConfig.IS_CARRY_OUT_OFF = false;

                // Dialog activities are closed by broadcast and scanning is stopped, so neither
                // stays active while the screen is locked.
                ActivityUtils.sendBroadCast(context, ActivityConfigs.BROADCAST_EVENT_KILL_DIALOGACTIVITY, null);

                ScanQRAsyncTask.getAsyncTask().closeScan();

                LogMgr.d("GlobalConfig.IS_SCREEN_ON:" + GlobalConfig.IS_SCREEN_ON);
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                // 解锁
                LogMgr.d("解锁");

                GlobalConfig.IS_SCREEN_ON = true;

                reconnect(context);
            }
        }
    }

    /**
     * 开屏或解锁后重新离线连接
     */
    private void reconnect(Context context) {
        // While IS_CARRY_OUT_OFF is true, no reconnect is attempted and the flag is only logged.
        if (GlobalConfig.IS_CARRY_OUT_OFF) {
            LogMgr.d("GlobalConfig.IS_CARRY_OUT_OFF:" + GlobalConfig.IS_CARRY_OUT_OFF);
        } else {
            GlobalConfig.IS_SCREEN_ON = true;
            ScanQRAsyncTask.getAsyncTask().offLineConnect(context);
        }
    }

    /**
     * 切换语言文件
     */
    private void changeLang(final Context context) {
        final String lang = ServiceCtrl.getLang(context);
        LogMgr.d("切换语言" + lang);
        // The Comparable serves as a callback: compareTo receives whether the network is
        // available, and only Brain-D robots get their file name changed.
        WIFIUtil.isNetWorkAvailableOfGet(new Comparable<Boolean>() {
            @Override
            public int compareTo(@NonNull Boolean networkAvailable) {
                int typeNumber = ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
                if (RobotClass.isBrainDRobot(typeNumber)) {
                    String robotName = RobotEnum.getRobotType(typeNumber).getName();
                    String version = ScanQRAsyncTask.getAsyncTask().getBrainDMediaVersion(context);
                    // Offline, the name is set only when a media version is known, and a version
                    // of 0 is stored as 1. For example, version "0" with language "cn" gives a
                    // name ending in "_cn_1".
                    if (!networkAvailable) {
                        if (version != null) {
                            if (Integer.parseInt(version) == 0) {
                                version = "1";
                            }
                            DownLoadPath.setJsonFileName(context, robotName.toLowerCase(), lang.toLowerCase(), version);
                        }
                    } else {

                        if (version != null && Integer.parseInt(version) == 0) {
                            version = "1";
                        }
                        // Online, the name is set even when the version is null, and then the
                        // update info is fetched for the new language.
                        DownLoadPath.setJsonFileName(context, robotName.toLowerCase(), lang.toLowerCase(), version);

                        ServiceUtils.getServiceUpdateInfo(context, null);
                    }
                }
                return 0;
            }
        });
    }
}
