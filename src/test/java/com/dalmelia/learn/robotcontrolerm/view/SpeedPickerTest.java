/*
 * Measures the left wheel speed the app sends for a fixed forward drag, taps the speed picker near
 * its top, and checks that the same drag then sends a higher speed. It then taps a skill card and
 * checks that no wheel-speed frame goes out while the skill loads and plays. playMillis keeps the
 * robot's play running for the whole test. forward() does one drag and release and returns the
 * speed read while the drag was held; it needs activity and rocker set first.
 */
package com.dalmelia.learn.robotcontrolerm.view;

import static org.junit.Assert.assertNull;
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
public class SpeedPickerTest {
    @Rule
    public final RobotStandIn robot = new RobotStandIn();
    private MainActivity activity;
    private View rocker;

    /** Drags the wheel joystick forward and lets go; returns the left wheel's speed byte sent meanwhile. */
    private int forward() throws Exception {
        robot.clearReceived();
        AppHost.touch(activity, rocker, MotionEvent.ACTION_DOWN, 0, -rocker.getHeight() * 0.3f);
        // Frames whose left byte is still 100, the standstill value, are skipped, so the speed is
        // read only once the drag has taken effect.
        assertTrue(AppHost.runUntil(3000, () -> robot.waitFor(0xA3, 0x30, 0) != null && AppHost.lastPayload(robot, 0xA3, 0x30, -1)[0] != 100));
        // Masked to 0..255, so speeds above 127 still compare correctly in forward() > middle.
        int speed = AppHost.lastPayload(robot, 0xA3, 0x30, -1)[0] & 0xFF;
        AppHost.touch(activity, rocker, MotionEvent.ACTION_UP, 0, 0);
        // The left byte must be back at 100 before returning, so the next forward() starts from
        // rest.
        assertTrue(AppHost.runUntil(3000, () -> AppHost.lastPayload(robot, 0xA3, 0x30, -1)[0] == 100));
        return speed;
    }

    @Test
    public void pickerSetsTheWheelSpeedAndWhileASkillPlaysNoWheelFrameGoesOut() throws Exception {
        robot.playMillis = 60000;// the skill plays on through the test
        activity = AppHost.startMain(5).get();
        assertTrue(AppHost.runUntil(6000, () -> TCPAsyncTask.getAsyncTask().getKeepLiveConnectState()
                && robot.waitFor(0x11, 0x0F, 0) != null));
        rocker = activity.findViewById(R.id.rockerView1);
        int middle = forward();
        View picker = activity.findViewById(R.id.verticalSpeedPickerView1);
        AppHost.touch(activity, picker, MotionEvent.ACTION_DOWN, 0, -picker.getHeight() * 0.4f);// near the top: fastest
        AppHost.touch(activity, picker, MotionEvent.ACTION_UP, 0, -picker.getHeight() * 0.4f);
        assertTrue(forward() > middle);
        // A skill card tapped: the picker is disabled while the skill loads and plays
        activity.skillPlayView.findViewById(R.id.menuLayout).performClick();
        AppHost.run(300);// frames queued before go out
        robot.clearReceived();
        // This is the same drag as in forward(), now made with the picker disabled.
        AppHost.touch(activity, rocker, MotionEvent.ACTION_DOWN, 0, -rocker.getHeight() * 0.3f);
        AppHost.run(1000);// ten polls
        // A null from waitFor means no A3 30 frame came in since the clear.
        assertNull(robot.waitFor(0xA3, 0x30, 0));
    }
}
