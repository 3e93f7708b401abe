/*
 * Sends an app-wide broadcast that carries a given action and, optionally, a Bundle of extras.
 */
package com.dalmelia.apdemo.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ActivityUtils {

    public static void sendBroadCast(Context context, String action, Bundle extras) {
        Intent intent = new Intent(action);
        // With null extras the intent carries only the action.
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.sendBroadcast(intent);
    }
}
