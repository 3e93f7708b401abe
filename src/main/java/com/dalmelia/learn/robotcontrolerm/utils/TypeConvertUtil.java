/*
 * Packs an int into two big-endian bytes and reads two such bytes back as an unsigned value.
 */
package com.dalmelia.learn.robotcontrolerm.utils;

/**
 * 进制转换工具
 */
public class TypeConvertUtil {
    /**
     * short(int) byte[0-high ,1-low]
     */
    public static byte[] intToBytes(int i) {
        byte[] target = new byte[2];
        // Only the low 16 bits survive: 300 gives {0x01, 0x2C}, and -1 gives {0xFF, 0xFF}, which
        // reads back as 65535.
        target[0] = (byte) ((i >> 8) & 0xFF);
        target[1] = (byte) (i & 0xFF);
        return target;
    }


    public static int bytesToInt(byte[] b) {
        return bytesToInt(b, 0);
    }

    /**
     * byte[0-high ,1-low] short(int)
     */
    public static int bytesToInt(byte[] b, int offset) {
        int mask = 0xFF;
        int i = 0;
        i |= (b[offset + 0] & mask) << 8;
        i |= b[offset + 1] & mask;

        return i;
    }
}
