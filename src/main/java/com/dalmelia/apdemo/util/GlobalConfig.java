/*
 * Process-wide mutable settings shared across threads. The volatile fields make each single write
 * visible to other threads at once. A read-then-write sequence on them is not atomic, so two
 * threads can interleave between the read and the write.
 */
package com.dalmelia.apdemo.util;

import android.util.Log;

/**
 * SDK-wide settings and state, written from the UI, timer and network threads.
 */
public class GlobalConfig {

    /** Address of the connected robot */
    public static volatile String ROBOT_IP = "";

    /**
     * This is the IPv4 limited-broadcast address, which reaches every host on the local network
     * segment.
     */
    public static volatile String BROADCAST_IP = "255.255.255.255";

    public static volatile int APP_TYPE;

    public static volatile String APP_VERSION;

    /** Programming run state from the keep-alive */
    public static volatile int PROGRAMME_RUN;

    public static volatile String ROBOT_SN;

    /** Lowest android.util.Log priority LogMgr prints */
    public static volatile int LOG_LEVEL = Log.VERBOSE;

    public static volatile boolean IS_OPEN_FILE_SYNC = false;

    /** True after screen on or unlock, false after screen off */
    public static volatile boolean IS_SCREEN_ON = true;

    /** When true, no reconnect on screen on or unlock */
    public static volatile boolean IS_CARRY_OUT_OFF = false;

    public static volatile boolean IS_CONNECT_AGAIN = false;

    public static volatile int BRAIN_TYPE;

    /** TCP keep-alive (heartbeat) channel */
    public static final int TCP_KEEP_LIVE_PORT = 7778;

    /** TCP file channel */
    public static final int TCP_FILE_PORT = 7779;

    /**
     * Ends with a slash because AppUpdate.init appends "version?appId=" directly to it.
     */
    public static volatile String UPDATE_SERVER_URL = "http://127.0.0.1:8090/";
}
