// Stand-in for the speech demo's FucUtil (com.djustice.jay.utils): reads an asset as text.
package com.djustice.jay.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FucUtil {

    // Returns "" when the asset cannot be read.
    public static String readFile(Context context, String file, String code) {
        String result = "";
        try {
            InputStream in = context.getAssets().open(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                result = new String(out.toByteArray(), code);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
