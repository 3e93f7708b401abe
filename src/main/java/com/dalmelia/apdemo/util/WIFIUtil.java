/*
 * Checks whether the update server answers HTTP, without blocking the caller.
 */
package com.dalmelia.apdemo.util;

import com.dalmelia.apdemo.sri.ApiUtils.ApiConstantPath;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class WIFIUtil {

    /**
     * Probes the sync server with an HTTP GET on a background thread; any HTTP answer counts as
     * available. The result goes to callback.compareTo on that thread.
     */
    public static void isNetWorkAvailableOfGet(final Comparable<Boolean> callback) {
        // A new thread is started per call. The callback therefore runs off the UI thread, and UI
        // updates inside it must be posted back.
        new Thread() {
            @Override
            public void run() {
                boolean available;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(ApiConstantPath.stmUpdateUrl).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    // Any status code, even 404 or 500, counts as reachable. Only connection,
                    // timeout or malformed-URL errors give false. In the worst case this takes
                    // about 10 s: 5 s to connect plus 5 s to read.
                    conn.getResponseCode();
                    conn.disconnect();
                    available = true;
                } catch (IOException e) {
                    available = false;
                }
                // The value returned by compareTo is ignored; the Comparable is used only to carry
                // the Boolean result.
                callback.compareTo(available);
            }
        }.start();
    }
}
