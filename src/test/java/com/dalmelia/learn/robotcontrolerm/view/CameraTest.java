/*
 * Checks the RTSP camera path for a robot that reports brain version 10007. After connecting, the
 * app opens the stream by itself, turns the light on and hides the loading view. The light button
 * then toggles the stream off and on, and robot.rtsp follows each tap. The light's icon is
 * compared by the resource id that Robolectric records the drawable was created from.
 */
package com.dalmelia.learn.robotcontrolerm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.learn.robotcontrolerm.AppHost;
import com.dalmelia.learn.robotcontrolerm.MainActivity;
import com.dalmelia.learn.robotcontrolerm.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import robot.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land")
public class CameraTest {
    @Rule
    public final RobotStandIn robot = new RobotStandIn();

    @Test
    public void rtspCameraPlaysOnConnectAndTheLightTogglesIt() throws Exception {
        // Set before startMain, so the version the robot reports at connect already leads to the
        // RTSP player rather than the legacy camera of CameraLegacyTest.
        robot.brainVersion = 10007;
        MainActivity activity = AppHost.startMain(5).get();
        assertTrue(AppHost.runUntil(6000, () -> TCPAsyncTask.getAsyncTask().getKeepLiveConnectState()
                && robot.waitFor(0x11, 0x0F, 0) != null));
        ImageView light = activity.findViewById(R.id.showlight);
        View loading = activity.findViewById(R.id.video_loading);
        // Once connected the camera opens by itself; the player's playing event hides the loading view
        assertTrue(AppHost.runUntil(4000, () -> robot.rtsp == 1 && activity.cameraControler.getShowLightStatus()
                && loading.getVisibility() == View.GONE));
        assertEquals(R.drawable.showon, shadowOf(light.getDrawable()).getCreatedFromResId());
        light.performClick();
        // The wait also needs the light to be clickable again, so the second tap below only comes
        // once the button accepts taps.
        assertTrue(AppHost.runUntil(3000, () -> robot.rtsp == 0 && light.isClickable()));
        assertEquals(R.drawable.showoff, shadowOf(light.getDrawable()).getCreatedFromResId());
        light.performClick();
        // The second tap reopens the stream, and the light status comes back on.
        assertTrue(AppHost.runUntil(3000, () -> robot.rtsp == 1 && activity.cameraControler.getShowLightStatus()));
    }
}
