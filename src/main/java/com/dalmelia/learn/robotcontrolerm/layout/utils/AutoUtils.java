/*
 * Scales a view's fixed pixel sizes and margins from the design size declared in the app's
 * manifest meta-data to the real screen. Each call reads that meta-data again through the
 * PackageManager. It then works out one factor for the long side of the screen and one for the
 * short side, and writes the changed LayoutParams back to the view.
 */
package com.dalmelia.learn.robotcontrolerm.layout.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

public class AutoUtils {

    /**
     * Scales the px sizes and margins of the view's LayoutParams from the design size declared in
     * the manifest (meta-data design_width / design_height) to the screen. Without a declared
     * design size the view keeps its sizes.
     */
    public static void autoSize(View view) {
        Context context = view.getContext();
        Bundle meta;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            meta = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        // A missing key reads as 0, so an absent or non-positive design size returns before any
        // division by it.
        if (meta == null || meta.getInt("design_width") <= 0 || meta.getInt("design_height") <= 0) {
            return;
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // landscape screens: the longer side is the width
        float sx = Math.max(dm.widthPixels, dm.heightPixels) / (float) meta.getInt("design_width");
        float sy = Math.min(dm.widthPixels, dm.heightPixels) / (float) meta.getInt("design_height");
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            return;
        }
        // MATCH_PARENT and WRAP_CONTENT are negative and stay as they are
        if (params.width > 0) {
            // The cast truncates, so a width of 300 scaled by 0.667 becomes 200.
            params.width = (int) (params.width * sx);
        }
        if (params.height > 0) {
            params.height = (int) (params.height * sy);
        }
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) params;
            mp.leftMargin = (int) (mp.leftMargin * sx);
            mp.rightMargin = (int) (mp.rightMargin * sx);
            mp.topMargin = (int) (mp.topMargin * sy);
            mp.bottomMargin = (int) (mp.bottomMargin * sy);
        }
        view.setLayoutParams(params);
    }
}
