/*
 * Drags the neck joystick right and up and checks that both neck-angle frames the robot receives
 * move past their centres. It then sends ACTION_CANCEL and checks that both axes return exactly to
 * centre. Only the last frame received for each axis is read, so the frames sent along the drag do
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
public class NeckRockerTest {
    @Rule
    public final RobotStandIn robot = new RobotStandIn();

    @Test
    public void dragTurnsTheNeckRightAndUp() throws Exception {
        MainActivity activity = AppHost.startMain(5).get();// the stand-in is an M5
        assertTrue(AppHost.runUntil(6000, () -> TCPAsyncTask.getAsyncTask().getKeepLiveConnectState()
                && robot.waitFor(0x11, 0x0F, 0) != null));
        View rocker = activity.findViewById(R.id.rockerView2);
        // A positive x and a negative y go right and up, each by three tenths of the view's size,
        // so both axes must move.
        AppHost.touch(activity, rocker, MotionEvent.ACTION_DOWN, rocker.getWidth() * 0.3f, -rocker.getHeight() * 0.3f);
        // Neck-angle frames [axis][angle, 2 B]: left-right 20..240 (centre 130), up-down 0..50 (centre 16)
        assertTrue(AppHost.runUntil(3000, () -> {
            byte[] horizontal = AppHost.lastPayload(robot, 0xA3, 0x3A, 0);
            byte[] vertical = AppHost.lastPayload(robot, 0xA3, 0x3A, 1);
            // A high byte of 0 means byte 2 alone holds the angle; the horizontal byte is masked
            // because angles up to 240 exceed a signed byte, while vertical ones, up to 50, do
            // not.
            return horizontal != null && vertical != null && horizontal[1] == 0 && (horizontal[2] & 0xFF) > 130
                    && vertical[1] == 0 && vertical[2] > 16;
        }));
        // A parent taking over the gesture cancels it: the neck goes back to the centre
        AppHost.touch(activity, rocker, MotionEvent.ACTION_CANCEL, rocker.getWidth() * 0.3f, -rocker.getHeight() * 0.3f);
        // These calls index the payloads with no null check, since the first wait already saw both
        // axes.
        assertTrue(AppHost.runUntil(3000, () -> (AppHost.lastPayload(robot, 0xA3, 0x3A, 0)[2] & 0xFF) == 130
                && AppHost.lastPayload(robot, 0xA3, 0x3A, 1)[2] == 16));
    }
}
