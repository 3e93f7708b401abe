/*
 * Drags the wheel joystick forward on a model-3 screen and checks that the last wheel-speed frame
 * has both bytes above 100. It then releases the joystick and checks that both bytes return to
 * exactly 100. Only the last frame received is compared, so frames sent while the speed changes do
 * not matter.
 */
package com.dalmelia.learn.robotcontrolerm.view;

import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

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
public class WheelRockerTest {
    @Rule
    public final RobotStandIn robot = new RobotStandIn();

    @Test
    public void forwardDragDrivesBothWheelsAndReleaseStopsThem() throws Exception {
        robot.robotType = 0x0E;// M3
        MainActivity activity = AppHost.startMain(3).get();
        // The serial-number query goes out once the wheels poll
        assertTrue(AppHost.runUntil(6000, () -> TCPAsyncTask.getAsyncTask().getKeepLiveConnectState()
                && robot.waitFor(0x11, 0x0F, 0) != null));
        View rocker = activity.findViewById(R.id.rockerView1);
        AppHost.touch(activity, rocker, MotionEvent.ACTION_DOWN, 0, -rocker.getHeight() * 0.3f);
        // Wheel-speed frames carry [left + 100][right + 100]: both above 100 go forward
        assertTrue(AppHost.runUntil(3000, () -> {
            byte[] speeds = AppHost.lastPayload(robot, 0xA3, 0x30, -1);
            // Masked because speeds above 127 would read as negative signed bytes.
            return speeds != null && (speeds[0] & 0xFF) > 100 && (speeds[1] & 0xFF) > 100;
        }));
        AppHost.touch(activity, rocker, MotionEvent.ACTION_UP, 0, -rocker.getHeight() * 0.3f);
        assertTrue(AppHost.runUntil(3000, () -> {
            byte[] speeds = AppHost.lastPayload(robot, 0xA3, 0x30, -1);
            // There is no null check because the first wait already saw a frame, and 100 fits a
            // signed byte, so the plain compare is exact.
            return speeds[0] == 100 && speeds[1] == 100;
        }));
    }
}
