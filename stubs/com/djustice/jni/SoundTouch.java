// Stand-in for the SoundTouch JNI wrapper (com.djustice.jni): there is no native library, so
// tempo and pitch are ignored and processFile copies the samples through unchanged.
package com.djustice.jni;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SoundTouch {
    private static String errorString = "";

    public void setTempo(float tempo) {
    }

    public void setPitchSemiTones(float pitch) {
    }

    public int processFile(String inputFile, String outputFile) {
        try {
            InputStream in = new FileInputStream(inputFile);
            try {
                OutputStream out = new FileOutputStream(outputFile);
                try {
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            errorString = e.toString();
            return -1;
        }
        return 0;
    }

    public static String getErrorString() {
        return errorString;
    }
}
