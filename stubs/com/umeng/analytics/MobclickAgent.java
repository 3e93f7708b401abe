// Stand-in for the analytics SDK's MobclickAgent (com.umeng.analytics): nothing is collected or sent.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
