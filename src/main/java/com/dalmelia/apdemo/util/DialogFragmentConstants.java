/*
 * Integer codes that choose which dialog FragmentDialogActivity shows; AppUpdate sends
 * FRAGMENT_APP_UPDATE with the server's JSON as the data.
 */
package com.dalmelia.apdemo.util;

/**
 * Values of the "dialog_fragment_action" extra of FragmentDialogActivity.
 */
public class DialogFragmentConstants {

    public static final int FRAGMENT_WIFI_SETING = 1;

    public static final int FRAGMENT_SYNC_VOICE = 2;

    public static final int FRAGMENT_SYNC_DEFAULT_VOICE = 3;

    public static final int FRAGMENT_WIFI_SETING_F12 = 4;

    public static final int FRAGMENT_APP_UPDATE = 5;
}
