/*
 * Checks the byte frames ProtocolUtils builds and VersionCheckUtil's version comparison. Frames
 * begin 0xAA 0x55 and carry a two-byte big-endian length, then the three builder arguments at
 * bytes 4 to 6 and four zero bytes. The payload follows from byte 11, with a checksum last, which
 * the checksum helper recomputes.
 */
package com.dalmelia.learn.robotcontrolerm.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolUtilsTest {

    /**
     * Adds every byte but the last with byte wrap-around, so only the low 8 bits of the sum are
     * kept, as in the frame's last byte.
     */
    private static byte checksum(byte[] frame) {
        byte sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        return sum;
    }

    @Test
    public void bareFrameHasHeaderLengthAndChecksum() {
        byte[] frame = ProtocolUtils.buildProtocol((byte) 0x10, (byte) 0x11, (byte) 0x0F, null);
        // Length 8 is the 12-byte frame minus 4; the zero bytes add nothing, so the checksum is
        // the sum of the six nonzero bytes.
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x55, 0x00, 0x08, 0x10, 0x11, 0x0F, 0, 0, 0, 0,
                (byte) (0xAA + 0x55 + 0x08 + 0x10 + 0x11 + 0x0F)}, frame);
    }

    @Test
    public void payloadStartsAtElevenAndLengthCountsIt() {
        byte[] frame = ProtocolUtils.buildProtocol((byte) 2, (byte) 0xA3, (byte) 0x30, new byte[300]);
        // 300 payload bytes plus the 12 of a bare frame give 312, and the length field reads
        // 0x0134 = 308 = 312 - 4.
        assertEquals(312, frame.length);
        assertEquals(0x01, frame[2]);
        assertEquals(0x34, frame[3]);
        assertEquals(checksum(frame), frame[frame.length - 1]);
    }

    @Test
    public void wheelSpeedClampsAndOffsetsSpeeds() {
        // Speeds are clamped and then offset by 100: 40 becomes 140, and -150 is clamped to the
        // low end, giving 0.
        byte[] frame = ProtocolUtils.wheelSpeedNew(ProtocolUtils.SpeedType.WHEEL_OPEN, -150, 40, 0, 0);
        assertEquals(ProtocolUtils.M_WHEEL_SPEED_OUT_CMD_1, frame[5]);
        assertEquals(ProtocolUtils.M_WHEEL_SPEED_OUT_CMD_2, frame[6]);
        assertEquals(0, frame[11]);
        // 140 does not fit a signed byte, so it is masked to compare as unsigned.
        assertEquals(140, frame[12] & 0xFF);
        assertEquals(ProtocolUtils.M_TYPE_WHEELSPEED_KAIHUAN, frame[13]);
        assertEquals(checksum(frame), frame[frame.length - 1]);
    }

    @Test
    public void versionComparisonReadsHexAgainstDecimal() {
        // "01.0C.00.20" is 1.12.0.32 in decimal parts.
        assertTrue(VersionCheckUtil.VersionComparison("01.0C.00.20", "01.11.00.32"));
        assertFalse(VersionCheckUtil.VersionComparison("01.0C.00.20", "01.12.00.32"));
        assertFalse(VersionCheckUtil.VersionComparison("01.0C.00.20", "01.12.00.33"));
        // An empty first version gives false.
        assertFalse(VersionCheckUtil.VersionComparison("", "01.12.00.33"));
        // An extra nonzero part makes the longer version newer
        assertTrue(VersionCheckUtil.VersionComparison("01.0C.00.20.01", "01.12.00.32"));
    }

    @Test
    public void bothWheelsAreNamedAsBoth() {
        byte[] both = ProtocolUtils.wheelSingleSpeed(ProtocolUtils.WheelType.WHEEL_ALL, 20, 30, ProtocolUtils.SpeedType.WHEEL_OPEN, 0, 0);
        // Byte 11, the first payload byte, names the wheel mode; WHEEL_ALL gives the
        // left-and-right mode.
        assertEquals(ProtocolUtils.M_TYPE_WHEEL_LEFT_RIGHT_MODE, both[11]);
    }
}
