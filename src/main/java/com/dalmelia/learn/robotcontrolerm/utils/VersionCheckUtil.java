/*
 * Compares two dot-separated version strings part by part, reading each part of the first as
 * hexadecimal and each part of the second as decimal, and reports whether the first is newer.
 * getValue16 and getValue10 each read one part from a start index and return it with the index
 * where they stopped, which the loop uses to step past the dot.
 */
package com.dalmelia.learn.robotcontrolerm.utils;

import android.util.Log;

import java.util.Arrays;

public class VersionCheckUtil {
    private static final String TAG = "VersionCheckUtil";

    //version1 (hex parts) > version2 (decimal parts) --> return true
    public static boolean VersionComparison(String version1, String version2) {
        // A null or empty input on either side counts as not newer.
        if (null == version1 || version1.length() == 0 || null == version2 || version2.length() == 0) {
            return false;
        }
        Log.i(TAG, version1);
        Log.i(TAG, version2);

        int pos1 = 0, pos2 = 0;
        // A part missing from the shorter version counts as 0, so "1.2.1" is newer than "1.2".
        while (pos1 < version1.length() || pos2 < version2.length()) {
            int[] number1 = pos1 < version1.length() ? getValue16(version1, pos1) : new int[]{0, pos1};
            Log.i(TAG, " ===== number1 ====" + Arrays.toString(number1));
            int[] number2 = pos2 < version2.length() ? getValue10(version2, pos2) : new int[]{0, pos2};
            Log.i(TAG, " ===== number2 ====" + Arrays.toString(number2));
            // +1 skips the dot. At the end of a string the position goes past its length.
            pos1 = number1[1] + 1;
            pos2 = number2[1] + 1;
            // The first unequal part decides. Example: "1.A" against "1.9" reads 1 = 1, then 10 >
            // 9, so true; "10" against "12" is 16 > 12, also true.
            if (number1[0] < number2[0]) {
                Log.i(TAG, " ===== number1[0] ====" + number1[0]);
                Log.i(TAG, " ===== number2[0] ====" + number2[0]);
                return false;
            } else if (number1[0] > number2[0]) {
                Log.i(TAG, " ===== number1[0] ====" + number1[0]);
                Log.i(TAG, " ===== number2[0] ====" + number2[0]);
                return true;
            }
        }
        // Every part was equal, so equal versions are not newer.
        return false;
    }


    public static int[] getValue16(String version, int pos) {
        int[] value_index = new int[2];
        StringBuilder sb = new StringBuilder();
        while (pos < version.length() && version.charAt(pos) != '.') {
            sb.append(version.charAt(pos));
            pos++;
        }
        // An empty part, as in "1..2", or a character outside the base throws
        // NumberFormatException here and in getValue10, and VersionComparison does not catch it.
        value_index[0] = Integer.parseInt(sb.toString(), 16);
        value_index[1] = pos;
        return value_index;
    }

    public static int[] getValue10(String version, int pos) {
        int[] value_index = new int[2];
        StringBuilder sb = new StringBuilder();
        while (pos < version.length() && version.charAt(pos) != '.') {
            sb.append(version.charAt(pos));
            pos++;
        }
        value_index[0] = Integer.parseInt(sb.toString());
        value_index[1] = pos;
        return value_index;
    }
}
