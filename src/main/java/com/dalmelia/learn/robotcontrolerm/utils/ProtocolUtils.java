/*
 * Builds the byte frames for robot commands such as wheel motion, LED colours, neck angle, cleaner
 * speed and data queries, and classifies reply frames by their header bytes. Each command method
 * clamps or maps its arguments into a small parameter array and passes it to buildProtocol.
 * buildProtocol puts the robot type, two command bytes and four zero bytes in front, then
 * addProtocol wraps the result in the 0xAA 0x55 header, a length field and a checksum. The ForM0,
 * ForM1 and ForM2 variants fill the same kinds of fields but use their own three leading bytes,
 * and their wheel frames carry an extra leading 0x03 parameter byte. Every member is static, every
 * field is a constant, and each call returns a new array; nothing is sent from here.
 */
package com.dalmelia.learn.robotcontrolerm.utils;

import android.util.Log;

import java.util.Random;


public class ProtocolUtils {

    /**
     * Log tag used by the error logs in lightWaveShape and the neck-angle builders.
     */
    public static final String TAG = ProtocolUtils.class.getName();

    /**
     * First payload byte of every frame built without a ForMx suffix, apart from getSerialNumber,
     * which takes the type as an argument. getReturnType also expects this value at offset 4 of a
     * reply.
     */
    public static final byte ROBOT_TYPE_M = 0x02;


    public static final byte M_REST_CMD_2 = 0x08;
    /**
     * Despite its name, this is the first command byte for most plain commands, including LED,
     * neck, cleaner, protect and query frames; rest, serial-number and RTSP frames use other
     * values.
     */
    public static final byte M_WHEEL_SPEED_OUT_CMD_1 = (byte) 0xA3;
    public static final byte M_WHEEL_SPEED_OUT_CMD_2 = 0x30;

    public static final byte M_WHEEL_SINGLE_SPEED_OUT_CMD_2 = 0x41;
    public static final byte M_EYE_LED_COLOR_CMD_2 = 0x31;
    public static final byte M_NECK_LED_COLOR_CMD_2 = 0x32;
    public static final byte M_BOTTOM_LED_COLOR_CMD_2 = 0x33;
    public static final byte M_WHEEL_LED_COLOR_CMD_2 = 0x34;
    public static final byte M_LED_COLOR_CLOSE_CMD_2 = 0x35;
    public static final byte M_LIGHT_WAVE_SHAPE_CMD_2 = 0x36;
    public static final byte M_CLEANER_TURN_ON_CMD_2 = 0x39;
    public static final byte M_NECK_ANGLE_CMD_2 = 0x3A;
    public static final byte M_WHEEL_ANGLE_CMD_2 = 0x40;
    public static final byte M_PROTECT_TURN_OFF_CMD_2 = 0x43;

    /**
     * Query command bytes; the matching builders send an empty parameter array, so their frames
     * are 12 bytes.
     */
    public static final byte M_GET_SENSOR_CMD_2 = 0x37;
    public static final byte M_GET_GRAY_CMD_2 = 0x38;
    public static final byte M_GET_WHEEL_SPEED_CMD_2 = 0x3B;

    /**
     * Speed-mode byte written into wheel frames. wheelSpeedNew and its variants map SpeedType onto
     * it: WHEEL_OPEN gives 0x02, WHEEL_CLOSED gives 0x00 and WHEEL_DISTANCE gives 0x01.
     */
    public static final byte M_TYPE_WHEELSPEED_BIHUAN = 0x00;
    public static final byte M_TYPE_WHEELSPEED_DISTANCE = 0x01;
    public static final byte M_TYPE_WHEELSPEED_KAIHUAN = 0x02;

    /**
     * Selector byte for the close-LED commands, chosen from LedType in closeLed and its variants,
     * in the same order as the enum.
     */
    public static final byte M_TYPE_ALL_LED_COLOR_CLOSE = 0x00;
    public static final byte M_TYPE_EYE_LED_COLOR_CLOSE = 0x01;
    public static final byte M_TYPE_NECK_LED_COLOR_CLOSE = 0x02;
    public static final byte M_TYPE_BOTTOM_LED_COLOR_CLOSE = 0x03;
    public static final byte M_TYPE_WHEEL_LED_COLOR_CLOSE = 0x04;
    public static final byte M_TYPE_NECK_BOTTOM_WHEEL_LED_COLOR_CLOSE = 0x05;


    /**
     * These are int constants that lightWaveShape and neckAngle store into byte variables. That
     * compiles only because they are constant expressions within byte range; making them non-final
     * or larger than 127 would break those assignments.
     */
    public static final int M_TYPE_SINUSOIDAL_WAVE_SHAPE_MODE = 0x01;
    public static final int M_TYPE_WIDE_WAVE_MODE = 0x02;
    public static final int M_TYPE_HIGH_ELECTRICAL_LEVEL_MODE = 0x03;
    public static final int M_TYPE_LOW_ELECTRICAL_LEVEL_MODE = 0x04;

    /**
     * Single parameter byte of the rest frame: REST_OPEN sends 0x01 and REST_CLOSE sends 0x00.
     */
    public static final int M_TYPE_REST_START_MODE = 0x01;
    public static final int M_TYPE_REST_CLOSE_MODE = 0x00;

    /**
     * Axis selector placed in param[0] of the neck-angle frames.
     */
    public static final int M_TYPE_NECK_LEFT_RIGHT_MODE = 0x00;
    public static final int M_TYPE_NECK_TOP_BOTTOM_MODE = 0x01;

    /**
     * Wheel selector for wheelSingleSpeed's param[0]. Right is 0x01 and left is 0x02, the reverse
     * of the order used in WheelType.
     */
    public static final byte M_TYPE_WHEEL_RIGHT_MODE = 0x01;
    public static final byte M_TYPE_WHEEL_LEFT_MODE = 0x02;
    public static final byte M_TYPE_WHEEL_LEFT_RIGHT_MODE = 0x03;

    /**
     * Light target byte for lightWaveShape, mapped from LightMode.
     */
    public static final int M_TYPE_NECK_LIGHT_MODE = 0x01;
    public static final int M_TYPE_WHEEL_LIGHT_MODE = 0x02;
    public static final int M_TYPE_BOTTOM_LIGHT_MODE = 0x03;

    /**
     * First command byte used by rest and getSerialNumber in place of M_WHEEL_SPEED_OUT_CMD_1.
     */
    public static final byte M_SPECIAL_CMD_1 = 0x11;


    // Payload layout: robot type, cmd 1, cmd 2, four reserved bytes, then the parameters.
    public static byte[] buildProtocol(byte ro_type, byte cmd_1, byte cmd_2, byte[] param) {
        byte[] sendbuff;
        // A null param yields a bare 7-byte payload, the same bytes as an empty array, so the
        // framed result is 12 bytes long.
        if (param == null) {
            byte bData[] = new byte[7];
            bData[0] = ro_type;
            bData[1] = cmd_1;
            bData[2] = cmd_2;

            sendbuff = addProtocol(bData);
        } else {
            byte[] bData = new byte[7 + param.length];
            bData[0] = ro_type;
            bData[1] = cmd_1;
            bData[2] = cmd_2;
            // Parameters start at offset 7. Offsets 3 to 6 are never written, so they keep the
            // zeros the new array starts with.
            System.arraycopy(param, 0, bData, 7, param.length);
            sendbuff = addProtocol(bData);
        }
        return sendbuff;
    }

    // Frame: 0xAA 0x55, big-endian length, payload, additive checksum byte.
    public static byte[] addProtocol(byte[] srcData) {
        // len counts the payload plus 2 header bytes, 2 length bytes and 1 checksum byte. It is
        // cast to short, so a payload longer than 32762 bytes turns negative and the array
        // allocation below throws NegativeArraySizeException.
        short len = (short) ((srcData.length) + 5);

        byte[] desData = new byte[len];

        desData[0] = (byte) 0xAA;
        desData[1] = (byte) 0x55;
        // The length field holds len minus 4, which is the payload plus the checksum byte. The
        // high byte goes at index 2 and the low byte at index 3; a 7-byte payload gives 0x00 0x08.
        // The two stores are independent, so their order does not matter.
        desData[3] = (byte) (((len - 4) & 0x00FF));
        desData[2] = (byte) ((((len - 4) >> 8) & 0x00FF));
        System.arraycopy(srcData, 0, desData, 4, srcData.length);

        byte checkByte = 0;
        // The checksum adds every byte before the last one, header and length field included. Byte
        // addition wraps modulo 256. For getSensor the frame is AA 55 00 08 02 A3 37 00 00 00 00,
        // which sums to 483, so the checksum is 0xE3.
        for (int i = 0; i < (len - 1); i++) {
            checkByte += desData[i];
        }

        // checkByte is already a byte, so the mask and cast leave it unchanged. The checksum
        // always fills the final slot.
        desData[len - 1] = (byte) (((checkByte) & 0x00FF));

        return desData;
    }

    /**
     * Speed is clamped to 3..100 and a negative distance becomes 0. The distance is then scaled
     * before the frame is built by wheelSpeedNew in WHEEL_DISTANCE mode.
     */
    public static byte[] right(int iSpeed, int iDistance) {
        if(iSpeed < 3) {
            iSpeed = 3;
        } else if(iSpeed > 100) {
            iSpeed = 100;
        }
        if(iDistance < 0) {
            iDistance = 0;
        }

        // The float product is truncated toward zero. For example, 90 gives 13.77, which becomes
        // 13, and that value is sent for both wheels.
        int iDistanceA = (int) (iDistance * 0.153f);

        // Left wheel forward and right wheel backward at equal speed turns the robot in place.
        // right(1, 90) therefore sends speeds 3 and -3, encoded as 0x67 and 0x61.
        return wheelSpeedNew(ProtocolUtils.SpeedType.WHEEL_DISTANCE, iSpeed, -iSpeed, iDistanceA, iDistanceA);
    }

    /**
     * Mirror of right with the wheel signs swapped. The distance is scaled by the same 0.153
     * factor.
     */
    public static byte[] left(int iSpeed, int iDistance) {
        if(iSpeed < 3) {
            iSpeed = 3;
        } else if(iSpeed > 100) {
            iSpeed = 100;
        }
        if(iDistance < 0) {
            iDistance = 0;
        }
        int iDistanceA = (int) (iDistance * 0.153f);
        return wheelSpeedNew(ProtocolUtils.SpeedType.WHEEL_DISTANCE, -iSpeed, iSpeed, iDistanceA, iDistanceA);
    }

    /**
     * Both wheels run at the negated speed. Unlike the turns, the distance is sent unscaled.
     */
    public static byte[] back(int iSpeed, int iDistance) {
        if(iSpeed < 3) {
            iSpeed = 3;
        } else if(iSpeed > 100) {
            iSpeed = 100;
        }
        if(iDistance < 0) {
            iDistance = 0;
        }
        return wheelSpeedNew(ProtocolUtils.SpeedType.WHEEL_DISTANCE, -iSpeed, -iSpeed, iDistance, iDistance);
    }


    /**
     * Same clamping as back, with both speeds positive. It declares throws Exception, so every
     * caller must catch or rethrow it.
     */
    public static byte[] forward(int iSpeed , int iDistance) throws Exception {
        if(iSpeed < 3) {
            iSpeed = 3;
        } else if(iSpeed > 100) {
            iSpeed = 100;
        }
        if(iDistance < 0) {
            iDistance = 0;
        }
        return wheelSpeedNew(ProtocolUtils.SpeedType.WHEEL_DISTANCE, iSpeed, iSpeed, iDistance, iDistance);
    }

    /**
     * Parameter layout is offset-encoded left speed, right speed, then the mode byte. Bytes 3 to 6
     * stay zero, so no distance is sent.
     */
    public static byte[] wheelSpeed(int leftWheelSpeed, int rightWheelSpeed) {
        if (leftWheelSpeed < -100) leftWheelSpeed = -100;
        else if (leftWheelSpeed > 100) leftWheelSpeed = 100;

        if (rightWheelSpeed < -100) rightWheelSpeed = -100;
        else if (rightWheelSpeed > 100) rightWheelSpeed = 100;

        byte param[] = new byte[7];
        // The +100 offset maps -100..100 onto 0..200. -100 gives 0x00, 0 gives 0x64 and 100 gives
        // 0xC8, which is negative as a Java byte but goes out with the same bit pattern.
        param[0] = (byte) (leftWheelSpeed + 100);
        param[1] = (byte) (rightWheelSpeed + 100);
        param[2] = M_TYPE_WHEELSPEED_BIHUAN;

        byte sendbuff[] = buildProtocol(ROBOT_TYPE_M, M_WHEEL_SPEED_OUT_CMD_1, M_WHEEL_SPEED_OUT_CMD_2, param);

        return sendbuff;
    }

    /**
     * Parameters are left speed, right speed, mode, left distance and right distance, packed into
     * 7 bytes. Only the speeds are clamped; the distances pass through as given.
     */
    public static byte[] wheelSpeedNew(SpeedType speedType,int leftWheelSpeed, int rightWheelSpeed, int leftWheelDistance,int rightWheelDistance) {
        if (leftWheelSpeed < -100) {
            leftWheelSpeed = -100;
        } else if (leftWheelSpeed > 100) {
            leftWheelSpeed = 100;
        }

        if (rightWheelSpeed < -100) {
            rightWheelSpeed = -100;
        } else if (rightWheelSpeed > 100) {
            rightWheelSpeed = 100;
        }

        byte param[] = new byte[7];
        // A null speedType throws NullPointerException at this switch. Every current enum value
        // has its own case.
        switch (speedType) {
            case WHEEL_OPEN:
                param[2] = M_TYPE_WHEELSPEED_KAIHUAN;
                break;
            case WHEEL_CLOSED:
                param[2] = M_TYPE_WHEELSPEED_BIHUAN;
                break;
            case WHEEL_DISTANCE:
                param[2] = M_TYPE_WHEELSPEED_DISTANCE;
                break;
            default:
                param[2] = M_TYPE_WHEELSPEED_BIHUAN;
                break;
        }

        param[0] = (byte) (leftWheelSpeed + 100);
        param[1] = (byte) (rightWheelSpeed + 100);

        // Only the first two bytes returned by TypeConvertUtil.intToBytes are kept for each
        // distance. The receiver sees nothing of the int beyond those two bytes.
        byte[] leftWheelDistanceByte = TypeConvertUtil.intToBytes(leftWheelDistance);
        param[3] = leftWheelDistanceByte[0];
        param[4] = leftWheelDistanceByte[1];

        byte[] rightWheelDistanceByte = TypeConvertUtil.intToBytes(rightWheelDistance);
        param[5] = rightWheelDistanceByte[0];
        param[6] = rightWheelDistanceByte[1];


        byte sendbuff[] = buildProtocol(ROBOT_TYPE_M, M_WHEEL_SPEED_OUT_CMD_1, M_WHEEL_SPEED_OUT_CMD_2, param);

        return sendbuff;
    }

    /**
     * Same fields as wheelSpeedNew, shifted by one to make room for the leading 0x03 byte, giving
     * an 8-byte parameter array and a 20-byte frame.
     */
    public static byte[] wheelSpeedNewForM0(SpeedType speedType, int leftWheelSpeed, int rightWheelSpeed, int leftWheelDistance, int rightWheelDistance) {
        byte[] param = new byte[8];
        param[0] = 0x03;

        if (leftWheelSpeed < -100) {
            leftWheelSpeed = -100;
        } else if (leftWheelSpeed > 100) {
            leftWheelSpeed = 100;
        }

        if (rightWheelSpeed < -100) {
            rightWheelSpeed = -100;
        } else if (rightWheelSpeed > 100) {
            rightWheelSpeed = 100;
        }
        switch (speedType) {
            case WHEEL_OPEN:
                param[3] = M_TYPE_WHEELSPEED_KAIHUAN;
                break;
            case WHEEL_CLOSED:
                param[3] = M_TYPE_WHEELSPEED_BIHUAN;
                break;
            case WHEEL_DISTANCE:
                param[3] = M_TYPE_WHEELSPEED_DISTANCE;
                break;
            default:
                param[3] = M_TYPE_WHEELSPEED_BIHUAN;
                break;
        }

        param[1] = (byte) (leftWheelSpeed + 100);
        param[2] = (byte) (rightWheelSpeed + 100);

        byte[] leftWheelDistanceByte = TypeConvertUtil.intToBytes(leftWheelDistance);
        param[4] = leftWheelDistanceByte[0];
        param[5] = leftWheelDistanceByte[1];

        byte[] rightWheelDistanceByte = TypeConvertUtil.intToBytes(rightWheelDistance);
        param[6] = rightWheelDistanceByte[0];
        param[7] = rightWheelDistanceByte[1];


        // This variant uses its own robot-type and command bytes instead of ROBOT_TYPE_M and the
        // M_ constants.
        byte sendbuff[] = buildProtocol((byte) 0x0C, (byte) 0xA6, (byte) 0x5B, param);

        return sendbuff;
    }

    /**
     * Identical to wheelSpeedNewForM0 except for the robot-type and second command bytes passed to
     * buildProtocol.
     */
    public static byte[] wheelSpeedNewForM1(SpeedType speedType, int leftWheelSpeed, int rightWheelSpeed, int leftWheelDistance, int rightWheelDistance) {
        byte[] param = new byte[8];
        param[0] = 0x03;

        if (leftWheelSpeed < -100) {
            leftWheelSpeed = -100;
        } else if (leftWheelSpeed > 100) {
            leftWheelSpeed = 100;
        }

        if (rightWheelSpeed < -100) {
            rightWheelSpeed = -100;
        } else if (rightWheelSpeed > 100) {
            rightWheelSpeed = 100;
        }
        switch (speedType) {
            case WHEEL_OPEN:
                param[3] = M_TYPE_WHEELSPEED_KAIHUAN;
                break;
            case WHEEL_CLOSED:
                param[3] = M_TYPE_WHEELSPEED_BIHUAN;
                break;
            case WHEEL_DISTANCE:
                param[3] = M_TYPE_WHEELSPEED_DISTANCE;
                break;
            default:
                param[3] = M_TYPE_WHEELSPEED_BIHUAN;
                break;
        }

        param[1] = (byte) (leftWheelSpeed + 100);
        param[2] = (byte) (rightWheelSpeed + 100);

        byte[] leftWheelDistanceByte = TypeConvertUtil.intToBytes(leftWheelDistance);
        param[4] = leftWheelDistanceByte[0];
        param[5] = leftWheelDistanceByte[1];

        byte[] rightWheelDistanceByte = TypeConvertUtil.intToBytes(rightWheelDistance);
        param[6] = rightWheelDistanceByte[0];
        param[7] = rightWheelDistanceByte[1];


        byte sendbuff[] = buildProtocol((byte) 0x4C, (byte) 0xA6, (byte) 0x9F, param);

        return sendbuff;
    }

    /**
     * Same layout as the other ForMx wheel builders. It clamps through checkWheelSpeed and differs
     * from the ForM1 variant only in its robot-type byte.
     */
    public static byte[] wheelSpeedNewForM2(SpeedType speedType, int leftWheelSpeed, int rightWheelSpeed, int leftWheelDistance, int rightWheelDistance) {
        byte[] param = new byte[8];
        param[0] = 0x03;

        leftWheelSpeed = checkWheelSpeed(leftWheelSpeed);
        rightWheelSpeed = checkWheelSpeed(rightWheelSpeed);
        switch (speedType) {
            case WHEEL_OPEN:
                param[3] = M_TYPE_WHEELSPEED_KAIHUAN;
                break;
            case WHEEL_CLOSED:
                param[3] = M_TYPE_WHEELSPEED_BIHUAN;
                break;
            case WHEEL_DISTANCE:
                param[3] = M_TYPE_WHEELSPEED_DISTANCE;
                break;
            default:
                param[3] = M_TYPE_WHEELSPEED_BIHUAN;
                break;
        }

        param[1] = (byte) (leftWheelSpeed + 100);
        param[2] = (byte) (rightWheelSpeed + 100);

        byte[] leftWheelDistanceByte = TypeConvertUtil.intToBytes(leftWheelDistance);
        param[4] = leftWheelDistanceByte[0];
        param[5] = leftWheelDistanceByte[1];

        byte[] rightWheelDistanceByte = TypeConvertUtil.intToBytes(rightWheelDistance);
        param[6] = rightWheelDistanceByte[0];
        param[7] = rightWheelDistanceByte[1];


        byte sendbuff[] = buildProtocol((byte) 0x4D, (byte) 0xA6, (byte) 0x9F, param);

        return sendbuff;
    }

    /**
     * Limits a speed to -100..100, so 150 becomes 100, -250 becomes -100 and 40 is unchanged. This
     * keeps speed + 100 within 0..200.
     */
    public static int checkWheelSpeed(int wheelSpeed) {
        if (wheelSpeed < -100) {
            wheelSpeed = -100;
        } else if (wheelSpeed > 100) {
            wheelSpeed = 100;
        }
        return wheelSpeed;
    }

    /**
     * Takes a packed 0xRRGGBB value. Negative values become black and anything above WHITE becomes
     * white before the value is split into channels.
     */
    public static byte[] eyeLed(int color) {
        if (color < 0)
            color = 0;
        else if (color > LedColor.WHITE)
            color = LedColor.WHITE;
        // convertColor returns red, green and blue in that order, which are re-read here into
        // separate variables.
        byte[] b_color = convertColor(color);
        byte blue = b_color[2];
        byte green = b_color[1];
        byte red = b_color[0];

        // Sixteen identical red-green-blue triples make 48 bytes. The resulting frame has a
        // 55-byte payload and is 60 bytes long.
        byte bcolor_data[] = new byte[]{red, green, blue,
                red, green, blue,
                red, green, blue,
                red, green, blue,
                red, green, blue,
                red, green, blue,
                red, green, blue,
                red, green, blue,
                red, green, blue,
                red, green, blue,
                red, green, blue,
                red, green, blue,
                red, green, blue,
                red, green, blue,
                red, green, blue,
                red, green, blue};
        return eyeLed(bcolor_data);
    }

    /**
     * Each channel is clamped to 0..255, then the same triple is written into 16 consecutive
     * slots, giving the same 48-byte layout as the packed-colour overload.
     */
    public static byte[] eyeLed(int R, int G, int B) {
        if (R < 0) R = 0;
        else if (R > 255) R = 255;
        if (G < 0) G = 0;
        else if (G > 255) G = 255;
        if (B < 0) B = 0;
        else if (B > 255) B = 255;
        byte param[] = new byte[48];
        for (int i = 0; i < 16; i++) {
            param[i * 3] = (byte) R;
            param[i * 3 + 1] = (byte) G;
            param[i * 3 + 2] = (byte) B;
        }
        return eyeLed(param);
    }

    /**
     * Builds 10 triples (30 bytes) instead of 16, then frames them with the ForM0 header bytes,
     * giving a 42-byte frame.
     */
    public static byte[] eyeLedForM0(int R, int G, int B) {
        if (R < 0) R = 0;
        else if (R > 255) R = 255;
        if (G < 0) G = 0;
        else if (G > 255) G = 255;
        if (B < 0) B = 0;
        else if (B > 255) B = 255;
        byte param[] = new byte[30];
        for (int i = 0; i < 10; i++) {
            param[i * 3] = (byte) R;
            param[i * 3 + 1] = (byte) G;
            param[i * 3 + 2] = (byte) B;
        }
        return eyeLedForM0(param);
    }

    /**
     * Same 10-triple layout as eyeLedForM0, framed with the ForM1 header bytes.
     */
    public static byte[] eyeLedForM1(int R, int G, int B) {
        if (R < 0) R = 0;
        else if (R > 255) R = 255;
        if (G < 0) G = 0;
        else if (G > 255) G = 255;
        if (B < 0) B = 0;
        else if (B > 255) B = 255;
        byte param[] = new byte[30];
        for (int i = 0; i < 10; i++) {
            param[i * 3] = (byte) R;
            param[i * 3 + 1] = (byte) G;
            param[i * 3 + 2] = (byte) B;
        }
        return eyeLedForM1(param);
    }

    /**
     * Same 10-triple layout, with clamping done by checkEyeLedColor.
     */
    public static byte[] eyeLedForM2(int R, int G, int B) {
        R = checkEyeLedColor(R);
        G = checkEyeLedColor(G);
        B = checkEyeLedColor(B);

        byte param[] = new byte[30];
        for (int i = 0; i < 10; i++) {
            param[i * 3] = (byte) R;
            param[i * 3 + 1] = (byte) G;
            param[i * 3 + 2] = (byte) B;
        }
        return eyeLedForM2(param);
    }

    /**
     * Limits a colour channel to 0..255, so 300 becomes 255 and -5 becomes 0.
     */
    public static int checkEyeLedColor(int color) {
        if (color < 0) color = 0;
        else if (color > 255) color = 255;
        return color;
    }

    /**
     * The caller's array goes into the payload as is, with no check on its length or content. A
     * null array produces a frame with no colour data.
     */
    public static byte[] eyeLed(byte[] colorData) {
        byte sendbuff[] = buildProtocol(ROBOT_TYPE_M, M_WHEEL_SPEED_OUT_CMD_1, M_EYE_LED_COLOR_CMD_2, colorData);
        return sendbuff;
    }

    /**
     * Raw ForM0 eye-LED frame; the caller decides how many triples to include.
     */
    public static byte[] eyeLedForM0(byte[] colorData) {
        byte sendbuff[] = buildProtocol((byte) 0x0C, (byte) 0xA6, (byte) 0x51, colorData);
        return sendbuff;
    }

    public static byte[] eyeLedForM1(byte[] colorData) {
        byte sendbuff[] = buildProtocol((byte) 0x4C, (byte) 0xA6, (byte) 0x95, colorData);
        return sendbuff;
    }

    public static byte[] eyeLedForM2(byte[] colorData) {
        byte sendbuff[] = buildProtocol((byte) 0x4D, (byte) 0xA6, (byte) 0x95, colorData);
        return sendbuff;
    }

    /**
     * A new Random is created on every call. nextInt(256) returns 0..255, so the clamping in
     * eyeLed never changes these values.
     */
    public static byte[] eyeLedRandom() {
        Random r = new Random();
        int R = r.nextInt(256);
        int G = r.nextInt(256);
        int B = r.nextInt(256);
        return eyeLed(R, G, B);
    }

    /**
     * Sends one clamped red-green-blue triple, so the neck LEDs are set to a single colour.
     */
    public static byte[] neckLed(int R, int G, int B) {
        if (R < 0) R = 0;
        else if (R > 255) R = 255;
        if (G < 0) G = 0;
        else if (G > 255) G = 255;
        if (B < 0) B = 0;
        else if (B > 255) B = 255;

        byte param[] = new byte[]{(byte) R, (byte) G, (byte) B};

        byte sendbuff[] = buildProtocol(ROBOT_TYPE_M, M_WHEEL_SPEED_OUT_CMD_1, M_NECK_LED_COLOR_CMD_2, param);

        return sendbuff;
    }

    /**
     * Passes the caller's bytes through unchecked. The packed-colour overload below relies on this
     * with a 3-byte array.
     */
    public static byte[] neckLed(byte[] param) {
        byte sendbuff[] = buildProtocol(ROBOT_TYPE_M, M_WHEEL_SPEED_OUT_CMD_1, M_NECK_LED_COLOR_CMD_2, param);
        return sendbuff;
    }

    /**
     * Clamps to 0..WHITE and splits the value into three bytes. For example, 0x00FF8000 sends FF
     * 80 00.
     */
    public static byte[] neckLed(int color) {
        if (color < 0)
            color = 0;
        else if (color > LedColor.WHITE)
            color = LedColor.WHITE;
        byte[] b_color = convertColor(color);

        return neckLed(b_color);
    }

    /**
     * Same shape as neckLed with the bottom-LED command byte.
     */
    public static byte[] bottomLed(int R, int G, int B) {
        if (R < 0) R = 0;
        else if (R > 255) R = 255;
        if (G < 0) G = 0;
        else if (G > 255) G = 255;
        if (B < 0) B = 0;
        else if (B > 255) B = 255;

        byte param[] = new byte[]{(byte) R, (byte) G, (byte) B};

        byte sendbuff[] = buildProtocol(ROBOT_TYPE_M, M_WHEEL_SPEED_OUT_CMD_1, M_BOTTOM_LED_COLOR_CMD_2, param);

        return sendbuff;

    }

    public static byte[] bottomLed(byte[] param) {
        byte sendbuff[] = buildProtocol(ROBOT_TYPE_M, M_WHEEL_SPEED_OUT_CMD_1, M_BOTTOM_LED_COLOR_CMD_2, param);
        return sendbuff;
    }

    /**
     * Packed-colour form of bottomLed, clamped to 0..WHITE.
     */
    public static byte[] bottomLed(int color) {
        if (color < 0)
            color = 0;
        else if (color > LedColor.WHITE)
            color = LedColor.WHITE;
        byte[] b_color = convertColor(color);

        return bottomLed(b_color);
    }

    /**
     * Same shape as neckLed with the wheel-LED command byte.
     */
    public static byte[] wheelLed(int R, int G, int B) {
        if (R < 0) R = 0;
        else if (R > 255) R = 255;
        if (G < 0) G = 0;
        else if (G > 255) G = 255;
        if (B < 0) B = 0;
        else if (B > 255) B = 255;

        byte param[] = new byte[]{(byte) R, (byte) G, (byte) B};

        byte sendbuff[] = buildProtocol(ROBOT_TYPE_M, M_WHEEL_SPEED_OUT_CMD_1, M_WHEEL_LED_COLOR_CMD_2, param);

        return sendbuff;
    }

    public static byte[] wheelLed(byte[] param) {
        byte sendbuff[] = buildProtocol(ROBOT_TYPE_M, M_WHEEL_SPEED_OUT_CMD_1, M_WHEEL_LED_COLOR_CMD_2, param);

        return sendbuff;
    }

    /**
     * Packed-colour form of wheelLed, clamped to 0..WHITE.
     */
    public static byte[] wheelLed(int color) {
        if (color < 0)
            color = 0;
        else if (color > LedColor.WHITE)
            color = LedColor.WHITE;
        byte[] b_color = convertColor(color);

        return wheelLed(b_color);
    }

    // 0xRRGGBB -> {R, G, B}
    public static byte[] convertColor(int color) {
        // Only bits 0 to 23 are used. 0x01FF8000 and 0x00FF8000 both give {0xFF, 0x80, 0x00}.
        byte[] b_color = new byte[3];
        b_color[0] = (byte) ((color >> 16) & 0xff);
        b_color[1] = (byte) ((color >> 8) & 0xff);
        b_color[2] = (byte) (color & 0xff);

        return b_color;
    }

    /**
     * Comparisons use ==, so a null inLed falls through to the last branch and closes all LEDs
     * rather than throwing.
     */
    public static byte[] closeLed(LedType inLed) {
        byte param[] = new byte[1];

        if (LedType.ALL == inLed) {
            param[0] = M_TYPE_ALL_LED_COLOR_CLOSE;
        } else if (LedType.EYE == inLed) {
            param[0] = M_TYPE_EYE_LED_COLOR_CLOSE;
        } else if (LedType.NECK == inLed) {
            param[0] = M_TYPE_NECK_LED_COLOR_CLOSE;
        } else if (LedType.BOTTOM == inLed) {
            param[0] = M_TYPE_BOTTOM_LED_COLOR_CLOSE;
        } else if (LedType.WHEEL == inLed) {
            param[0] = M_TYPE_WHEEL_LED_COLOR_CLOSE;
        } else if (LedType.NECK_BOTTOM_WHEEL == inLed) {
            param[0] = M_TYPE_NECK_BOTTOM_WHEEL_LED_COLOR_CLOSE;
        } else {
            param[0] = M_TYPE_ALL_LED_COLOR_CLOSE;
        }


        byte sendbuff[] = buildProtocol(ROBOT_TYPE_M, M_WHEEL_SPEED_OUT_CMD_1, M_LED_COLOR_CLOSE_CMD_2, param);
        return sendbuff;
    }

    /**
     * Only ALL and EYE have their own codes here. NECK, BOTTOM, WHEEL, NECK_BOTTOM_WHEEL and null
     * all send the ALL code 0x00.
     */
    public static byte[] closeLedForM0(LedType inLed) {
        byte param[] = new byte[1];
        if (LedType.ALL == inLed) {
            param[0] = M_TYPE_ALL_LED_COLOR_CLOSE;
        } else if (LedType.EYE == inLed) {
            param[0] = M_TYPE_EYE_LED_COLOR_CLOSE;
        } else {
            param[0] = M_TYPE_ALL_LED_COLOR_CLOSE;
        }

        byte sendbuff[] = buildProtocol((byte) 0x0C, (byte) 0xA6, (byte) 0x55, param);
        return sendbuff;
    }

    /**
     * Same mapping as closeLed, including null becoming ALL, framed with the ForM1 header bytes.
     */
    public static byte[] closeLedForM1(LedType inLed) {
        byte param[] = new byte[1];

        if (LedType.ALL == inLed) {
            param[0] = M_TYPE_ALL_LED_COLOR_CLOSE;
        } else if (LedType.EYE == inLed) {
            param[0] = M_TYPE_EYE_LED_COLOR_CLOSE;
        } else if (LedType.NECK == inLed) {
            param[0] = M_TYPE_NECK_LED_COLOR_CLOSE;
        } else if (LedType.BOTTOM == inLed) {
            param[0] = M_TYPE_BOTTOM_LED_COLOR_CLOSE;
        } else if (LedType.WHEEL == inLed) {
            param[0] = M_TYPE_WHEEL_LED_COLOR_CLOSE;
        } else if (LedType.NECK_BOTTOM_WHEEL == inLed) {
            param[0] = M_TYPE_NECK_BOTTOM_WHEEL_LED_COLOR_CLOSE;
        } else {
            param[0] = M_TYPE_ALL_LED_COLOR_CLOSE;
        }

        byte sendbuff[] = buildProtocol((byte) 0x4C, (byte) 0xA6, (byte) 0x99, param);
        return sendbuff;
    }

    /**
     * Same mapping as closeLed, framed with the ForM2 header bytes.
     */
    public static byte[] closeLedForM2(LedType inLed) {
        byte param[] = new byte[1];

        if (LedType.ALL == inLed) {
            param[0] = M_TYPE_ALL_LED_COLOR_CLOSE;
        } else if (LedType.EYE == inLed) {
            param[0] = M_TYPE_EYE_LED_COLOR_CLOSE;
        } else if (LedType.NECK == inLed) {
            param[0] = M_TYPE_NECK_LED_COLOR_CLOSE;
        } else if (LedType.BOTTOM == inLed) {
            param[0] = M_TYPE_BOTTOM_LED_COLOR_CLOSE;
        } else if (LedType.WHEEL == inLed) {
            param[0] = M_TYPE_WHEEL_LED_COLOR_CLOSE;
        } else if (LedType.NECK_BOTTOM_WHEEL == inLed) {
            param[0] = M_TYPE_NECK_BOTTOM_WHEEL_LED_COLOR_CLOSE;
        } else {
            param[0] = M_TYPE_ALL_LED_COLOR_CLOSE;
        }

        byte sendbuff[] = buildProtocol((byte) 0x4D, (byte) 0xA6, (byte) 0x99, param);
        return sendbuff;
    }

    /**
     * Sends two bytes: the light target followed by the wave shape. A null argument throws
     * NullPointerException at its switch.
     */
    public static byte[] lightWaveShape(LightMode inLightM, ShapeMode inWaveShapeM) {
        byte param[] = new byte[2];

        byte bLightType = 0;
        byte bWaveShape = 0;

        switch (inLightM) {
            case LIGHT_MODE_NECK:
                bLightType = M_TYPE_NECK_LIGHT_MODE;
                break;
            case LIGHT_MODE_WHEEL:
                bLightType = M_TYPE_WHEEL_LIGHT_MODE;
                break;
            case LIGHT_MODE_BOTTOM:
                bLightType = M_TYPE_BOTTOM_LIGHT_MODE;
                break;
            default:
                bLightType = M_TYPE_NECK_LIGHT_MODE;
                Log.e(TAG, "light mode is error!");
                break;
        }

        switch (inWaveShapeM) {
            case SHAPE_MODE_SIN:
                bWaveShape = M_TYPE_SINUSOIDAL_WAVE_SHAPE_MODE;
                break;
            case SHAPE_MODE_WIDE:
                bWaveShape = M_TYPE_WIDE_WAVE_MODE;
                break;
            case SHAPE_MODE_HIGHT:
                bWaveShape = M_TYPE_HIGH_ELECTRICAL_LEVEL_MODE;
                break;
            case SHAPE_MODE_LOW:
                bWaveShape = M_TYPE_LOW_ELECTRICAL_LEVEL_MODE;
                break;
            default:
                bWaveShape = M_TYPE_SINUSOIDAL_WAVE_SHAPE_MODE;
                Log.e(TAG, "shape mode is error!");
                break;
        }

        param[0] = bLightType;
        param[1] = bWaveShape;

        byte sendbuff[] = buildProtocol(ROBOT_TYPE_M, M_WHEEL_SPEED_OUT_CMD_1, M_LIGHT_WAVE_SHAPE_CMD_2, param);
        return sendbuff;
    }

    /**
     * The speed is cast straight to a byte with no clamping, so only its low 8 bits are sent. 300
     * goes out as 0x2C and -1 as 0xFF.
     */
    public static byte[] cleanerTurnOn(int cleanerSpeed) {
        byte bData[] = new byte[1];
        bData[0] = (byte) cleanerSpeed;

        byte sendbuff[] = buildProtocol(ROBOT_TYPE_M, M_WHEEL_SPEED_OUT_CMD_1, M_CLEANER_TURN_ON_CMD_2, bData);
        return sendbuff;
    }

    /**
     * Uses command bytes 0x02 and 0x07 with a single flag byte: 1 here and 0 in rtspTurnOff.
     */
    public static byte[] rtspTurnOn() {
        byte bData[] = new byte[1];
        bData[0] = 0x01;
        byte sendbuff[] = buildProtocol(ROBOT_TYPE_M, (byte) 0x02, (byte) 0x07, bData);
        return sendbuff;
    }

    public static byte[] rtspTurnOff() {
        byte bData[] = new byte[1];
        bData[0] = 0x00;
        byte sendbuff[] = buildProtocol(ROBOT_TYPE_M, (byte) 0x02, (byte) 0x07, bData);
        return sendbuff;
    }

    // The angle is sent with an offset so that it is never negative.
    public static byte[] neckAngle(NeckMode neckMode, int inAngle) {
        byte param[] = new byte[3];
        byte bNeckModel = 0;
        int inRealAngle = 0;

        // The offset ranges are 0..260 for left-right (input -130..130) and 0..50 for top-bottom
        // (input -15..35).
        switch (neckMode) {
            case NECK_LEFT_RIGHT:
                bNeckModel = M_TYPE_NECK_LEFT_RIGHT_MODE;
                // Worked example: -30 becomes 100, while 200 becomes 330 and is clamped to 260.
                // For top-bottom, -20 becomes -5 and is clamped to 0.
                inRealAngle = inAngle + 130;
                if (inRealAngle < 0) inRealAngle = 0;
                else if (inRealAngle > 260) inRealAngle = 260;
                break;
            case NECK_TOP_BOTTOM:
                bNeckModel = M_TYPE_NECK_TOP_BOTTOM_MODE;
                inRealAngle = inAngle + 15;
                if (inRealAngle < 0) inRealAngle = 0;
                else if (inRealAngle > 50) inRealAngle = 50;
                break;
            default:
                bNeckModel = M_TYPE_NECK_LEFT_RIGHT_MODE;
                inRealAngle = inAngle + 130;
                if (inRealAngle < 0) inRealAngle = 0;
                else if (inRealAngle > 50) inRealAngle = 50;
                Log.e(TAG, "neck mode is error!");
                break;
        }

        // Offset left-right angles reach 260, which does not fit in one byte, so two bytes from
        // intToBytes are sent after the mode byte.
        byte byAngleTemp[] = TypeConvertUtil.intToBytes(inRealAngle);

        param[0] = bNeckModel;
        param[1] = byAngleTemp[0];
        param[2] = byAngleTemp[1];

        byte sendbuff[] = buildProtocol(ROBOT_TYPE_M, M_WHEEL_SPEED_OUT_CMD_1, M_NECK_ANGLE_CMD_2, param);
        return sendbuff;
    }

    /**
     * Same angle mapping as neckAngle, framed with the ForM0 header bytes.
     */
    public static byte[] neckAngleForM0(NeckMode neckMode, int inAngle) {
        byte param[] = new byte[3];
        byte bNeckModel = 0;
        int inRealAngle = 0;

        switch (neckMode) {
            case NECK_LEFT_RIGHT:
                bNeckModel = M_TYPE_NECK_LEFT_RIGHT_MODE;
                inRealAngle = inAngle + 130;
                if (inRealAngle < 0) inRealAngle = 0;
                else if (inRealAngle > 260) inRealAngle = 260;
                break;
            case NECK_TOP_BOTTOM:
                bNeckModel = M_TYPE_NECK_TOP_BOTTOM_MODE;
                inRealAngle = inAngle + 15;
                if (inRealAngle < 0) inRealAngle = 0;
                else if (inRealAngle > 50) inRealAngle = 50;
                break;
            default:
                bNeckModel = M_TYPE_NECK_LEFT_RIGHT_MODE;
                inRealAngle = inAngle + 130;
                if (inRealAngle < 0) inRealAngle = 0;
                else if (inRealAngle > 50) inRealAngle = 50;
                Log.e(TAG, "neck mode is error!");
                break;
        }

        byte byAngleTemp[] = TypeConvertUtil.intToBytes(inRealAngle);

        param[0] = bNeckModel;
        param[1] = byAngleTemp[0];
        param[2] = byAngleTemp[1];

        byte sendbuff[] = buildProtocol((byte) 0x0C, (byte) 0xA6, (byte) 0x59, param);
        return sendbuff;
    }

    /**
     * Same angle mapping as neckAngle, framed with the ForM1 header bytes.
     */
    public static byte[] neckAngleForM1(NeckMode neckMode, int inAngle) {
        byte param[] = new byte[3];
        byte bNeckModel = 0;
        int inRealAngle = 0;

        switch (neckMode) {
            case NECK_LEFT_RIGHT:
                bNeckModel = M_TYPE_NECK_LEFT_RIGHT_MODE;
                inRealAngle = inAngle + 130;
                if (inRealAngle < 0) inRealAngle = 0;
                else if (inRealAngle > 260) inRealAngle = 260;
                break;
            case NECK_TOP_BOTTOM:
                bNeckModel = M_TYPE_NECK_TOP_BOTTOM_MODE;
                inRealAngle = inAngle + 15;
                if (inRealAngle < 0) inRealAngle = 0;
                else if (inRealAngle > 50) inRealAngle = 50;
                break;
            default:
                bNeckModel = M_TYPE_NECK_LEFT_RIGHT_MODE;
                inRealAngle = inAngle + 130;
                if (inRealAngle < 0) inRealAngle = 0;
                else if (inRealAngle > 50) inRealAngle = 50;
                Log.e(TAG, "neck mode is error!");
                break;
        }

        byte byAngleTemp[] = TypeConvertUtil.intToBytes(inRealAngle);

        param[0] = bNeckModel;
        param[1] = byAngleTemp[0];
        param[2] = byAngleTemp[1];

        byte sendbuff[] = buildProtocol((byte) 0x4C, (byte) 0xA6, (byte) 0x9D, param);
        return sendbuff;
    }

    /**
     * Angle offset and clamping come from checkAngle. The switch here only picks the axis byte, so
     * both must change together if a NeckMode value is added.
     */
    public static byte[] neckAngleForM2(NeckMode neckMode, int inAngle) {
        byte param[] = new byte[3];
        byte bNeckModel = 0;
        int inRealAngle = 0;

        inRealAngle = checkAngle(neckMode, inAngle);
        switch (neckMode) {
            case NECK_LEFT_RIGHT:
                bNeckModel = M_TYPE_NECK_LEFT_RIGHT_MODE;
                break;
            case NECK_TOP_BOTTOM:
                bNeckModel = M_TYPE_NECK_TOP_BOTTOM_MODE;
                break;
            default:
                bNeckModel = M_TYPE_NECK_LEFT_RIGHT_MODE;
                break;
        }

        byte byAngleTemp[] = TypeConvertUtil.intToBytes(inRealAngle);

        param[0] = bNeckModel;
        param[1] = byAngleTemp[0];
        param[2] = byAngleTemp[1];

        byte sendbuff[] = buildProtocol((byte) 0x4D, (byte) 0xA6, (byte) 0x9D, param);
        return sendbuff;
    }

    /**
     * Converts a signed angle to the offset value sent on the wire. For example, left-right 0
     * gives 130 and top-bottom 0 gives 15. A null neckMode throws NullPointerException.
     */
    public static int checkAngle(NeckMode neckMode, int inAngle) {
        int inRealAngle = 0;
        switch (neckMode) {
            case NECK_LEFT_RIGHT:
                inRealAngle = inAngle + 130;
                if (inRealAngle < 0) inRealAngle = 0;
                else if (inRealAngle > 260) inRealAngle = 260;
                break;
            case NECK_TOP_BOTTOM:
                inRealAngle = inAngle + 15;
                if (inRealAngle < 0) inRealAngle = 0;
                else if (inRealAngle > 50) inRealAngle = 50;
                break;
            default:
                inRealAngle = inAngle + 130;
                if (inRealAngle < 0) inRealAngle = 0;
                else if (inRealAngle > 50) inRealAngle = 50;
                break;
        }

        return inRealAngle;
    }

    /**
     * The 8 parameter bytes are wheel selector, left speed, right speed, mode, then two bytes each
     * for the left and right distance.
     */
    public static byte[] wheelSingleSpeed(WheelType wheelType, int inLeftWheelSpeed, int inRightWheelSpeed, SpeedType speedType, int leftWheelDistance, int rightWheelDistance) {
        byte param[] = new byte[8];
        byte byWheelType;

        switch (wheelType) {
            case WHEEL_LEFT:
                byWheelType = M_TYPE_WHEEL_LEFT_MODE;
                break;
            case WHEEL_RIGHT:
                byWheelType = M_TYPE_WHEEL_RIGHT_MODE;
                break;
            case WHEEL_ALL:
                byWheelType = M_TYPE_WHEEL_LEFT_RIGHT_MODE;
                break;
            default:
                byWheelType = M_TYPE_WHEEL_LEFT_MODE;
                break;
        }

        switch (speedType) {
            case WHEEL_OPEN:
                param[3] = M_TYPE_WHEELSPEED_KAIHUAN;
                break;
            case WHEEL_CLOSED:
                param[3] = M_TYPE_WHEELSPEED_BIHUAN;
                break;
            case WHEEL_DISTANCE:
                param[3] = M_TYPE_WHEELSPEED_DISTANCE;
                break;
            default:
                param[3] = M_TYPE_WHEELSPEED_KAIHUAN;
                break;
        }

        param[0] = byWheelType;
        // Speeds are not clamped here, so callers must keep them within -100..100. For instance,
        // 200 becomes 300 and is sent as 0x2C.
        param[1] = (byte) (inLeftWheelSpeed + 100);
        param[2] = (byte) (inRightWheelSpeed + 100);


        byte[] leftWheelDistanceByte = TypeConvertUtil.intToBytes(leftWheelDistance);
        param[4] = leftWheelDistanceByte[0];
        param[5] = leftWheelDistanceByte[1];

        byte[] rightWheelDistanceByte = TypeConvertUtil.intToBytes(rightWheelDistance);
        param[6] = rightWheelDistanceByte[0];
        param[7] = rightWheelDistanceByte[1];

        byte sendbuff[] = buildProtocol(ROBOT_TYPE_M, M_WHEEL_SPEED_OUT_CMD_1, M_WHEEL_SINGLE_SPEED_OUT_CMD_2, param);
        return sendbuff;
    }

    /**
     * Sends a single zero parameter byte with the protect-off command byte.
     */
    public static byte[] protectTurnOff() {
        byte bData[] = new byte[1];
        bData[0] = 0x0;

        byte sendbuff[] = buildProtocol(ROBOT_TYPE_M, M_WHEEL_SPEED_OUT_CMD_1, M_PROTECT_TURN_OFF_CMD_2, bData);

        return sendbuff;
    }

    /**
     * REST_OPEN sends 0x01 and REST_CLOSE sends 0x00. A null restStatus throws
     * NullPointerException at the switch.
     */
    public static byte[] rest(RestStatus restStatus) {
        byte[] sendbuff;
        byte restM;

        switch (restStatus) {
            case REST_OPEN:
                restM = M_TYPE_REST_START_MODE;
                break;
            case REST_CLOSE:
                restM = M_TYPE_REST_CLOSE_MODE;
                break;
            default:
                restM = M_TYPE_REST_START_MODE;
                break;
        }

        byte param[] = new byte[1];
        param[0] = restM;

        // Uses M_SPECIAL_CMD_1 rather than M_WHEEL_SPEED_OUT_CMD_1 as the first command byte.
        sendbuff = buildProtocol(ROBOT_TYPE_M, M_SPECIAL_CMD_1, M_REST_CMD_2, param);
        return sendbuff;
    }


    /**
     * Empty-parameter query frame, producing the 12-byte frame AA 55 00 08 02 A3 37 00 00 00 00
     * E3.
     */
    public static byte[] getSensor() {
        byte sendbuff[] = buildProtocol(ROBOT_TYPE_M, M_WHEEL_SPEED_OUT_CMD_1, M_GET_SENSOR_CMD_2, new byte[0]);
        return sendbuff;
    }

    /**
     * The robot type is taken from the caller rather than fixed to ROBOT_TYPE_M, so any robot-type
     * byte can be queried.
     */
    public static byte[] getSerialNumber(byte robotType) {
        byte sendbuff[] = buildProtocol(robotType, M_SPECIAL_CMD_1, (byte) 0x0f, new byte[0]);

        return sendbuff;
    }


    /**
     * Same 12-byte query shape as getSensor, with the gray command byte.
     */
    public static byte[] getGray() {
        byte sendbuff[] = buildProtocol(ROBOT_TYPE_M, M_WHEEL_SPEED_OUT_CMD_1, M_GET_GRAY_CMD_2, new byte[0]);
        return sendbuff;
    }

    /**
     * Same 12-byte query shape as getSensor, with the wheel-speed command byte.
     */
    public static byte[] getWheelSpeed() {
        byte sendbuff[] = buildProtocol(ROBOT_TYPE_M, M_WHEEL_SPEED_OUT_CMD_1, M_GET_WHEEL_SPEED_CMD_2, new byte[0]);
        return sendbuff;
    }

    // Returns null for frames that are not sensor replies or are too short.
    public static SensorType getReturnType(byte[] retbuff) {
        // Stays null unless one of the three patterns below matches.
        SensorType sensorType = null;
        // A null array or one shorter than 7 bytes throws inside this block. The catch swallows
        // the exception and the method returns null.
        try {
            // Classification looks only at the header, the robot type at offset 4 and the two
            // bytes at offsets 5 and 6. The length field and checksum are not examined.
            if (retbuff[0] == (byte) 0xAA && retbuff[1] == (byte) 0x55) {
                if (retbuff[4] == ROBOT_TYPE_M) {
                    if (retbuff[5] == (byte) 0xF0 && retbuff[6] == 0x30) {
                        sensorType = SensorType.GENERAL;
                    } else if (retbuff[5] == (byte) 0xF0 && retbuff[6] == 0x31) {
                        sensorType = SensorType.GRAY;
                    } else if (retbuff[5] == (byte) 0xF0 && retbuff[6] == 0x32) {
                        sensorType = SensorType.WHEELSPEED;
                    }
                }
            }
        } catch (Exception e) {
        }

        return sensorType;
    }

    /**
     * Packed 0xRRGGBB colours for the int overloads of eyeLed, neckLed, bottomLed and wheelLed.
     * WHITE is also the upper clamp in those methods.
     */
    public static class LedColor {
        public final static int BLUE = 0x000000ff;
        public final static int GREEN = 0x0000ff00;
        public final static int RED = 0x00ff0000;
        public final static int WHITE = 0x00ffffff;
    }

    /**
     * Selects which light lightWaveShape targets: neck 0x01, wheel 0x02 or bottom 0x03.
     */
    public enum LightMode {
        LIGHT_MODE_NECK,
        LIGHT_MODE_WHEEL,
        LIGHT_MODE_BOTTOM
    }

    /**
     * Wave-shape choice for lightWaveShape, sent as 0x01 to 0x04 in declaration order.
     */
    public enum ShapeMode {
        SHAPE_MODE_SIN,
        SHAPE_MODE_WIDE,
        SHAPE_MODE_HIGHT,
        SHAPE_MODE_LOW
    }

    /**
     * Close-LED selector. closeLed and the ForM1 and ForM2 variants map it to 0x00 through 0x05 in
     * declaration order.
     */
    public enum LedType {
        ALL,
        EYE,
        NECK,
        BOTTOM,
        WHEEL,
        NECK_BOTTOM_WHEEL
    }

    /**
     * Axis for the neck-angle builders. It picks both the mode byte and the offset and clamp
     * range.
     */
    public enum NeckMode {
        NECK_LEFT_RIGHT,
        NECK_TOP_BOTTOM
    }

    /**
     * Result of getReturnType, chosen by byte 6 of a reply: 0x30, 0x31 or 0x32.
     */
    public enum SensorType {
        GENERAL,
        GRAY,
        WHEELSPEED
    }

    /**
     * Wheel choice for wheelSingleSpeed. WHEEL_ALL maps to 0x03, WHEEL_LEFT to 0x02 and
     * WHEEL_RIGHT to 0x01.
     */
    public enum WheelType {
        WHEEL_ALL,
        WHEEL_LEFT,
        WHEEL_RIGHT
    }

    /**
     * Speed mode for the wheel builders, written as the mode byte via the M_TYPE_WHEELSPEED_
     * constants.
     */
    public enum SpeedType {
        WHEEL_OPEN,
        WHEEL_CLOSED,
        WHEEL_DISTANCE
    }

    /**
     * Chooses whether rest sends 0x01 or 0x00.
     */
    public enum RestStatus {
        REST_OPEN,
        REST_CLOSE
    }
}
