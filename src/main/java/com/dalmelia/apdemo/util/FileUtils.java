/*
 * Computes a CRC32 checksum over a file's bytes by streaming it in fixed-size chunks.
 */
package com.dalmelia.apdemo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class FileUtils {

    /**
     * CRC32 of the file contents; 0 when it cannot be read.
     */
    public static long getCRC32(File file) {
        CRC32 crc = new CRC32();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // An 8 KB buffer keeps memory use fixed for any file size.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                // Only len bytes are fed, because the last read usually fills part of the buffer.
                crc.update(buffer, 0, len);
            }
        } catch (IOException e) {
            LogMgr.e("getCRC32 " + e.getMessage());
            // A missing file throws FileNotFoundException, a subclass of IOException, so it also
            // ends here. The finally block still closes any open stream before the 0 is returned.
            return 0;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return crc.getValue();
    }
}
