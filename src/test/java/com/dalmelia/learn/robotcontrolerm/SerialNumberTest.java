/*
 * Checks that, for a user already signed in, connecting to a remembered model 5 RobotStandIn
 * stores the robot's serial number and model code in the login module's preferences. The wait
 * polls the same SharedPreferences object that the expected values are then read from.
 */
package com.dalmelia.learn.robotcontrolerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.dalmelia.learn.loginmodule.utils.LoginUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import robot.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land")
public class SerialNumberTest {

    @Rule
    public final RobotStandIn robot = new RobotStandIn();

    @Test
    public void signedInUserGetsTheConnectedRobotsSerialNumber() throws Exception {
        // Signed in earlier on the login screen, which keeps the name.
        final SharedPreferences user = LoginUtils.getPreferences(RuntimeEnvironment.getApplication());
        user.edit().putString(LoginUtils.KEY_USER_NAME, "anna").apply();
        robot.serialNumber = "SN-M5-424242";
        // The returned controller is not needed; the connection runs while the preferences are
        // polled.
        AppHost.startMain(5);
        assertTrue(AppHost.runUntil(6000, () -> user.getString(LoginUtils.KEY_SERIAL_NUMBER, null) != null));
        assertEquals("SN-M5-424242", user.getString(LoginUtils.KEY_SERIAL_NUMBER, null));
        // The model code is stored as text in hex with a 0x prefix.
        assertEquals("0x10", user.getString(LoginUtils.KEY_MODEL_CODE, null));
    }
}
