/*
 * Walks the eye-mode arrows through their cycle and checks each step by the eye frame the robot
 * receives after the tap. Left from the connect state gives off (A3 35) and shows wavemode0, and
 * right gives on (A3 31). Right again gives flashing, seen as an off frame, then an on frame, with
 * wavemode2 shown. clickAndWait clears the received list before tapping, so only frames caused by
 * that tap can pass its wait.
 */
package com.dalmelia.learn.robotcontrolerm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
public class ColorModeTest {
    @Rule
    public final RobotStandIn robot = new RobotStandIn();

    /** Clicks the arrow, then waits for an eye frame (A3 31 colour, A3 35 [1] eye off) sent after it. */
    private boolean clickAndWait(View arrow, int cmd2) throws Exception {
        AppHost.run(400);// the arrows ignore taps for 300 ms after one
        robot.clearReceived();
        arrow.performClick();
        // Only the second command byte differs between the two eye frames, so cmd2 alone picks the
        // one expected.
        return AppHost.runUntil(3000, () -> robot.waitFor(0xA3, cmd2, 0) != null);
    }

    @Test
    public void arrowsStepTheEyesThroughOffOnAndFlashing() throws Exception {
        MainActivity activity = AppHost.startMain(5).get();
        assertTrue(AppHost.runUntil(6000, () -> TCPAsyncTask.getAsyncTask().getKeepLiveConnectState()
                && robot.waitFor(0x11, 0x0F, 0) != null));
        // Both arrows are looked up inside colorModeView, not the whole activity.
        View left = activity.colorModeView.findViewById(R.id.leftButton), right = activity.colorModeView.findViewById(R.id.rightButton);
        // on (at connect) -> off -> on -> flash: off and on again a second later
        assertTrue(clickAndWait(left, 0x35));
        // The mode view is read right after the frame is seen, so the app has already updated it
        // by then.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wavemode0).getVisibility());
        assertTrue(clickAndWait(right, 0x31));
        assertTrue(clickAndWait(right, 0x35));
        // Cleared after the flash's off frame, so the wait below only passes on the on frame that
        // comes a second later, not on an earlier one.
        robot.clearReceived();
        assertTrue(AppHost.runUntil(3000, () -> robot.waitFor(0xA3, 0x31, 0) != null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wavemode2).getVisibility());
    }
}
