package com.dalmelia.apdemo.data;

import java.util.Arrays;

/**
 * Frame helpers; integers are big-endian.
 */
public class DataProcess {

    /**
     * Payload from index 11 up to the checksum; empty when there is none.
     */
    public static byte[] getData(byte[] frame) {
        if (frame.length <= 12) {
            return new byte[0];
        }
        return Arrays.copyOfRange(frame, 11, frame.length - 1);
    }

    public static int byteToInt4(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16)
                | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    public static int bytesToInt4(byte[] b, int off) {
        return byteToInt4(b, off);
    }

    public static byte[] intToByteArray(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }
}
