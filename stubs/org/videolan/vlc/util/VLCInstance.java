// Stand-in for the video player app's VLCInstance (org.videolan.vlc.util): hands out one shared LibVLC.
package org.videolan.vlc.util;

import android.content.Context;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;

public class VLCInstance {
    private static LibVLC instance;

    public static synchronized LibVLC getLibVlcInstance(Context context) throws LibVlcException {
        // No LibVlcException is ever thrown here, whereas the library's VLCInstance can throw one
        // when LibVLC fails to initialise.
        if (instance == null) {
            instance = new LibVLC();
        }
        return instance;
    }
}
