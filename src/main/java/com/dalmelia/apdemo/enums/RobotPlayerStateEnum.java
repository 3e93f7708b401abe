package com.dalmelia.apdemo.enums;

/**
 * Play state of RobotLivePlayer.
 */
public enum RobotPlayerStateEnum {
}
