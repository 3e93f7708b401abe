// Stand-in for the sign-in service client (loginmodule LoginUtils): the account is kept on the phone only.
package com.dalmelia.learn.loginmodule.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dalmelia.learn.loginmodule.LoginActivity;
import com.dalmelia.learn.loginmodule.UserCenterActivity;

public class LoginUtils {

    public static final String KEY_USER_NAME = "userName";
    public static final String KEY_MODEL_CODE = "modelCode";
    public static final String KEY_SERIAL_NUMBER = "serialNumber";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("login_module", Context.MODE_PRIVATE);
    }

    /**
     * The login screen answers requestCode with RESULT_OK and "loginState" "1" (signed in) or "0" (skipped).
     */
    public static void gotoLoginActivity(Activity activity, String platform, String appId, String appVersion, int requestCode) {
        activity.startActivityForResult(new Intent(activity, LoginActivity.class), requestCode);
    }

    public static void gotoCenterActivity(Activity activity, String platform, String appId, String appVersion) {
        activity.startActivity(new Intent(activity, UserCenterActivity.class));
    }

    public static boolean isUserLogin(Context context) {
        return getPreferences(context).getString(KEY_USER_NAME, null) != null;
    }

    /**
     * Keeps the connected robot's model code and serial number for the signed-in user.
     */
    public static void uploadRobotInfo(Context context, String modelCode, String serialNumber) {
        getPreferences(context).edit()
                .putString(KEY_MODEL_CODE, modelCode)
                .putString(KEY_SERIAL_NUMBER, serialNumber)
                .apply();
    }
}
