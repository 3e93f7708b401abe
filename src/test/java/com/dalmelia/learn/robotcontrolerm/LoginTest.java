/*
 * Covers what MainActivity does once the login screen reports a signed-in user, with a
 * RobotStandIn for scans and an UpdateServer for the update check. setUp stores a user name so the
 * login answer is 1, points GlobalConfig.BROADCAST_IP at the robot and serves version 1.1. The
 * tests check the first-start choice screen and the update offer that follows it, and the absence
 * of the choice on later starts. They also check what the user centre shows once a robot is
 * connected.
 */
package com.dalmelia.learn.robotcontrolerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmelia.apdemo.activity.FragmentDialogActivity;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.learn.loginmodule.UserCenterActivity;
import com.dalmelia.learn.loginmodule.utils.LoginUtils;
import com.dalmelia.learn.robotcontrolerm.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import http.UpdateServer;
import robot.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land")
public class LoginTest {

    private RobotStandIn robot;
    private UpdateServer updates;

    @Before
    public void setUp() throws Exception {
        robot = RobotStandIn.start();
        // Version 1.1 is served unless a test sets another; tearDown stops the server along with
        // the robot.
        updates = new UpdateServer("1.1").point();
        // Scans are broadcast to the robot's address.
        GlobalConfig.BROADCAST_IP = RobotStandIn.ADDRESS;
        // The user signed in earlier: the login screen answers "1" at once.
        LoginUtils.getPreferences(RuntimeEnvironment.getApplication()).edit().putString(LoginUtils.KEY_USER_NAME, "ann").commit();
    }

    @After
    public void tearDown() {
        robot.stop();
        updates.stop();
    }

    @Test
    public void signedInFirstStartOpensTheChoiceOnceThenOffersTheUpdateThreeSecondsLater() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The login screen is requested after start, and this run lets that happen before it is
        // answered.
        AppHost.run(200);
        AppHost.answerLogin(activity, 1);
        AppHost.run(200);
        assertEquals(ChoiceModelActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // laterStartOpensNoChoice shows that a stored "true" keeps the choice from opening on
        // later starts.
        assertEquals("true", SharedPreferencesUtil.readString(activity, "init"));
        // Cleared so the next peek sees only activities started from here on.
        shadowOf(activity).clearNextStartedActivities();
        // 2500 ms after the login answer nothing else has started; the offer must then come within
        // the next 3000 ms, so by 5500 ms.
        AppHost.run(2300);
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertTrue(AppHost.runUntil(3000, () -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent offer = shadowOf(activity).getNextStartedActivity();
        assertEquals(FragmentDialogActivity.class.getName(), offer.getComponent().getClassName());
    }

    @Test
    public void laterStartOpensNoChoice() {
        // Marks the first-start choice as already done.
        SharedPreferencesUtil.writeString(RuntimeEnvironment.getApplication(), "init", "true");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.run(200);
        AppHost.answerLogin(activity, 1);
        // Discards what was started so far, so the assertion covers only the 500 ms that follow.
        shadowOf(activity).clearNextStartedActivities();
        AppHost.run(500);
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void userCentreShowsTheSignedInUserAndTheConnectedRobot() throws Exception {
        // The robot reports model 0x0E and this serial number, and version 1.0 is served here
        // instead of 1.1.
        robot.robotType = 0x0E;
        robot.serialNumber = "SN-M3-42";
        updates.setVersion("1.0");
        Activity activity = AppHost.startMain(3).get();
        // Waiting for the stored serial number ensures the connection has happened before the user
        // centre opens.
        assertTrue(AppHost.runUntil(5000, () -> LoginUtils.getPreferences(activity).contains(LoginUtils.KEY_SERIAL_NUMBER)));
        activity.findViewById(R.id.headerView1).findViewById(R.id.leftGrass).performClick();
        Intent centre = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserCenterActivity.class.getName(), centre.getComponent().getClassName());
        Activity user = Robolectric.buildActivity(UserCenterActivity.class, centre).setup().get();
        ViewGroup content = (ViewGroup) user.findViewById(android.R.id.content);
        // The first text view of the first content child holds the details; the model code is
        // expected in hex with a 0x prefix.
        String shown = ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
        assertTrue(shown, shown.contains("ann") && shown.contains("SN-M3-42") && shown.contains("0x0E"));
    }
}
