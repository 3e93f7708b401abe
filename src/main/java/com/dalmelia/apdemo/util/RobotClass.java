/*
 * Maps numeric robot type codes onto RobotEnum models.
 */
package com.dalmelia.apdemo.util;

import com.dalmelia.apdemo.enums.RobotEnum;

public class RobotClass {

    /**
     * Robots with a BrainD board.
     */
    public static boolean isBrainDRobot(int robotType) {
        // Any type code outside these four models, including an unknown code, returns false.
        return robotType == RobotEnum.M0.getValue()
                || robotType == RobotEnum.M1_1.getValue()
                || robotType == RobotEnum.M2_1.getValue()
                || robotType == RobotEnum.C0.getValue();
    }

    /**
     * The model whose value goes out as the frame's type byte, or null when the type is unknown.
     */
    public static RobotEnum getSendRobotType(int brainType) {
        // Linear scan in declaration order. If two constants share a value, the one declared first
        // wins.
        for (RobotEnum robot : RobotEnum.values()) {
            if (robot.getValue() == brainType) {
                return robot;
            }
        }
        return null;
    }
}
