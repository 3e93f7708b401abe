package com.dalmelia.learn.robotcontrolerm.common;

/**
 * Legacy unframed UDP commands: 'U', an ASCII tag, a sub-command byte, then parameters. Callers
 * write the parameters into these shared arrays before sending.
 */
public class Command {
    /** [8] = power, 0 off. */
    public static byte[] cleanerByte = {'U', 'C', 'L', 'E', 'A', 'N', 'E', 0x01,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /** [6] = 1 start, 0 stop streaming camera frames. */
    public static byte[] videoByte = {'U', 'V', 'I', 'D', 'E', 'O',
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /** [8] = axis (0 horizontal, 1 vertical), [9] = angle. */
    public static byte[] neckMotorByte = {'U', 'N', 'E', 'C', 'K', 'M', 'T', 0x01,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /** [4..6] = r, g, b. */
    public static byte[] eyeRgbByte = {'U', 'E', 'Y', 0x01,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /** [4..19] = on/off of each of the 16 LEDs. */
    public static byte[] eyeLightByte = {'U', 'E', 'Y', 0x02,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
}
