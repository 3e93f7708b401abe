package com.dalmelia.apdemo.enums;

/**
 * Robot models; the value is the protocol's robot-type byte.
 */
public enum RobotEnum {
    M0(0x0C),
    M1(0x0B),
    M1_1(0x4C),
    M2(0x0D),
    M2_1(0x4D),
    M3(0x0E),
    M4(0x0F),
    M5(0x10),
    M6(0x12),
    M7(0x13),
    M8(0x14),
    M9(0x15),
    C0(0x20);

    private final int value;

    RobotEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name();
    }

    /**
     * Unknown types fall back to M1, a model without sync files.
     */
    public static RobotEnum getRobotType(int value) {
        for (RobotEnum robot : values()) {
            if (robot.value == value) {
                return robot;
            }
        }
        return M1;
    }
}
