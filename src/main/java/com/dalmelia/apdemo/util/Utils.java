/*
 * Static helpers for resource lookup, foreground detection, version comparison, language
 * selection, hex logging, progress percentages and reading the BrainD file-exists reply.
 */
package com.dalmelia.apdemo.util;

import android.app.ActivityManager;
import android.content.Context;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.data.DataProcess;

import java.util.List;
import java.util.Locale;

public class Utils {

    /**
     * Resolves "R.type.name" against the application's package.
     */
    public static int getResourceIdByName(String resName) {
        // "R.drawable.icon" splits into ["R","drawable","icon"] and becomes
        // getIdentifier("icon","drawable",package). A name with fewer than three parts throws
        // ArrayIndexOutOfBoundsException.
        String[] parts = resName.split("\\.");
        // The lookup uses the context held by the current ScanQRAsyncTask, so that task must
        // already exist when this runs.
        Context context = ScanQRAsyncTask.getAsyncTask().mContext;
        // getIdentifier returns 0 when no resource of that name and type exists.
        return context.getResources().getIdentifier(parts[2], parts[1], context.getPackageName());
    }

    public static boolean isAppOnForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // With no process list available, the app is treated as not in the foreground.
        if (processes == null) {
            return false;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only a process named exactly like the package matches, so a secondary process whose
            // name has a ":" suffix is never counted.
            if (process.processName.equals(packageName)
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares dotted versions part by part as numbers: below 0 when current is lower.
     */
    public static int compareVersion(String current, String required) {
        String[] a = current.split("\\.");
        String[] b = required.split("\\.");
        // Missing parts count as 0, so "1.0" vs "1" gives 0. Parts compare as numbers, so "1.2" vs
        // "1.10" gives -1. A non-numeric part such as "2-beta" throws NumberFormatException.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
            int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    public static String getLanguage(Context context) {
        // Returns only the language code: zh_TW yields "zh", and the region is dropped.
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * Index into ServiceCtrl.lang: 0 simplified Chinese, 1 English, 2 traditional Chinese, 5 Spanish.
     */
    public static void SetCurrLang(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String country = locale.getCountry();
        if (locale.getLanguage().equals("zh")) {
            // Locale country codes are uppercase, so zh_HK gives 2 and zh_CN gives 0. Under the
            // branches below, es_MX gives 5 and fr_FR gives 1.
            CallbackConfig.CurrLang = country.equals("TW") || country.equals("HK") || country.equals("MO") ? 2 : 0;
        } else if (locale.getLanguage().equals("es")) {
            CallbackConfig.CurrLang = 5;
        } else {
            CallbackConfig.CurrLang = 1;
        }
    }

    /**
     * Hex dump for logs.
     */
    public static String bytesToString(byte[] data) {
        if (data == null) {
            return "null";
        }
        // A null array is written as the text "null" instead of throwing.
        return bytesToString(data, data.length);
    }

    public static String bytesToString(byte[] data, int len) {
        StringBuilder sb = new StringBuilder();
        // len must not exceed data.length. Bytes are written as two-digit uppercase hex separated
        // by spaces, so {0x0A, (byte)0xFF} gives "0A FF".
        for (int i = 0; i < len; i++) {
            // Masking with 0xFF keeps negative bytes in 0..255, so each byte prints as two digits.
            sb.append(String.format("%02X ", data[i] & 0xFF));
        }
        return sb.toString().trim();
    }

    public static int byte2Int(byte b) {
        // Unsigned view of a byte: (byte)0x80 becomes 128 instead of -128.
        return b & 0xFF;
    }

    public static int getProgress(long current, long total) {
        if (total <= 0) {
            return 0;
        }
        // Integer percentage that truncates: 512 of 2048 gives 25, and 2047 of 2048 gives 99. A
        // zero or negative total gives 0.
        return (int) (current * 100 / total);
    }

    /**
     * A0 07 reply: payload byte 0 is 1 when the robot already holds the file.
     */
    public static boolean isBrainDFileExist(byte[] reply) {
        byte[] data = DataProcess.getData(reply);
        // An empty payload counts as "file not present".
        return data.length > 0 && data[0] == 1;
    }
}
