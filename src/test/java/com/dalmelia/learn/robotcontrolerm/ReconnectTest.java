/*
 * Starts MainActivity with model 5 remembered, so it reconnects to the RobotStandIn on its own. It
 * holds a finger on the wheel joystick until wheel frames arrive, then ends the robot's
 * keep-alives. Once the scan icon drops back, the test expects no further frames even though the
 * finger was never lifted.
 */
package com.dalmelia.learn.robotcontrolerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import robot.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land")
public class ReconnectTest {

    /**
     * As a JUnit rule the robot is set up and taken down around each test, so no setUp or tearDown
     * is needed.
     */
    @Rule
    public final RobotStandIn robot = new RobotStandIn();

    @Test
    public void reconnectsToTheRememberedRobotAndStopsWhenItsKeepAlivesEnd() throws Exception {
        MainActivity main = AppHost.startMain(5).get();
        ImageView scanIcon = main.findViewById(R.id.rightIcon);
        assertTrue(AppHost.runUntil(5000, () -> shadowOf(scanIcon.getDrawable()).getCreatedFromResId() == R.drawable.scansuccess));
        // A finger held forward on the wheel joystick: wheel frames keep coming.
        View rocker = main.findViewById(R.id.rockerView1);
        // Only ACTION_DOWN is sent; 0.3 of the height upward is the forward position.
        AppHost.touch(main, rocker, MotionEvent.ACTION_DOWN, 0, -rocker.getHeight() * 0.3f);
        assertTrue(AppHost.runUntil(3000, () -> robot.waitFor(0xA3, 0x30, 0) != null));

        // From here on the app must notice the missing keep-alives by itself, within 6 seconds.
        robot.stopKeepAlive();
        assertTrue(AppHost.runUntil(6000, () -> shadowOf(scanIcon.getDrawable()).getCreatedFromResId() == R.drawable.scanicon));
        // Cleared after the icon changes, so only frames sent in the following second are counted.
        robot.clearReceived();
        AppHost.run(1000);
        assertEquals(0, robot.received().size());
    }
}
