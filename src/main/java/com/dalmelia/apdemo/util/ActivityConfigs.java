/*
 * Holds app-wide settings and broadcast action strings. Senders pass an action to
 * ActivityUtils.sendBroadCast, and a receiver gets it only when it registered the same exact
 * string.
 */
package com.dalmelia.apdemo.util;

public class ActivityConfigs {

    /** While false, resource files are not synced */
    public static boolean isUpdateSyncFile = true;

    /** Broadcast action that closes FragmentDialogActivity */
    public static final String BROADCAST_EVENT_KILL_DIALOGACTIVITY = "com.dalmelia.apdemo.KILL_DIALOG_ACTIVITY";

    /** Broadcast action that closes the BrainD upgrade dialog */
    public static final String BROADCAST_EVENT_KILL_SCANC0ACTIVITY = "com.dalmelia.apdemo.KILL_SCANC0_ACTIVITY";
}
