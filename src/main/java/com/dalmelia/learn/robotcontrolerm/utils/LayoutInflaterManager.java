/*
 * Inflates a layout resource with the context's LayoutInflater, passing root and attachToRoot
 * through, so with attachToRoot true the returned view is root.
 */
package com.dalmelia.learn.robotcontrolerm.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LayoutInflaterManager {

    public static View getLayout(Context context, int layoutResId, ViewGroup root, boolean attachToRoot) {
        return LayoutInflater.from(context).inflate(layoutResId, root, attachToRoot);
    }
}
