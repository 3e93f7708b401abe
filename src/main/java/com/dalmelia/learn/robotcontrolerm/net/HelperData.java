/*
 * Static state shared with the camera thread: the probe subnet prefix, the robot address and the
 * display flags.
 */
package com.dalmelia.learn.robotcontrolerm.net;

public class HelperData {
	public static String serverSegment = "192.168.43.";
	public static String serverIP = "";
	public static boolean showCamera = true;
	public static boolean getNewServerIP = false;
}
