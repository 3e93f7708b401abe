/*
 * Launches FragmentDialogActivity from any context, such as an Activity, the application context
 * or a background callback, with the caller's extras.
 */
package com.dalmelia.apdemo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalmelia.apdemo.activity.FragmentDialogActivity;

public class DialogFragmentUtils {

    /**
     * Opens FragmentDialogActivity; args carry "dialog_fragment_action" and "dialog_fragment_data".
     */
    public static void startActivityToSyncFile(Bundle args, Context context) {
        Intent intent = new Intent(context, FragmentDialogActivity.class);
        intent.putExtras(args);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
        // context, such as the application context used by AppUpdate.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
