/*
 * Starts the model-5 screen against the RobotStandIn rule and waits until the keep-alive link is
 * up and the robot has received a 0x11 0x0F frame. It then checks that the legacy camera view
 * shows decoded frames with the light on, and that setting the robot's programme state to 0 stops
 * the video and turns the light off. Each step is an AppHost.runUntil wait with a millisecond
 * limit, and a false result fails the assertTrue around it.
 */
package com.dalmelia.learn.robotcontrolerm.view;

import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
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
public class CameraLegacyTest {
    @Rule
    public final RobotStandIn robot = new RobotStandIn();

    @Test
    public void legacyCameraShowsTheRobotsFramesUntilTheProgrammeStops() throws Exception {
        MainActivity activity = AppHost.startMain(5).get();// brain version 600: the legacy camera
        // Both conditions must hold before the camera is checked: the serial-number query 0x11
        // 0x0F only goes out once the wheels poll, so it shows the app is past the socket connect.
        assertTrue(AppHost.runUntil(6000, () -> TCPAsyncTask.getAsyncTask().getKeepLiveConnectState()
                && robot.waitFor(0x11, 0x0F, 0) != null));
        // surfaceOld gets a BitmapDrawable only once frames arrive, so a drawable still set from
        // the layout fails the instanceof check.
        ImageView surface = activity.findViewById(R.id.surfaceOld);
        // Once connected the camera opens by itself: the robot streams JPEG frames, shown as bitmaps
        assertTrue(AppHost.runUntil(4000, () -> robot.video && surface.getDrawable() instanceof BitmapDrawable
                && activity.cameraControler.getShowLightStatus()));
        // Programme state 0 in the keep-alive turns the light off
        robot.programmeRun = 0;
        // Video and light must both drop within 4 s of the programme-state change, with no tap
        // from the test.
        assertTrue(AppHost.runUntil(4000, () -> !robot.video && !activity.cameraControler.getShowLightStatus()));
    }
}
