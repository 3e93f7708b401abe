/*
 * Taps the cleaner row on a model-5 screen and reads the frames the robot received to check the
 * power that was sent. The first tap must send 60 and show the 'on' icon; the second must send 0
 * and show the closed icon. cleanerPower scans every received frame, so it reports the most recent
 * cleaner command, and each wait polls it until that command arrives.
 */
package com.dalmelia.learn.robotcontrolerm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.nio.charset.StandardCharsets;

import robot.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land")
public class CleanerTest {
    @Rule
    public final RobotStandIn robot = new RobotStandIn();

    /** The power byte of the last cleaner command ('UCLEANE' 01 [power]) the robot received; -1 if none. */
    private int cleanerPower() {
        int power = -1;
        for (byte[] data : robot.received()) {
            // ISO-8859-1 maps every byte to one char, so the ASCII tag can be matched at the frame
            // start whatever bytes follow it.
            if (new String(data, StandardCharsets.ISO_8859_1).startsWith("UCLEANE")) {
                // Byte 8 comes after the seven tag letters and the 01 byte; each later cleaner
                // frame overwrites power, so the last one wins, read as a signed byte, which holds
                // the 0 and 60 checked here.
                power = data[8];
            }
        }
        return power;
    }

    @Test
    public void clearButtonTurnsTheCleanerOnAndOff() throws Exception {
        MainActivity activity = AppHost.startMain(5).get();// the stand-in is an M5
        assertTrue(AppHost.runUntil(6000, () -> TCPAsyncTask.getAsyncTask().getKeepLiveConnectState()
                && robot.waitFor(0x11, 0x0F, 0) != null));
        ImageView icon = activity.findViewById(R.id.clearImageView);
        // The tap goes to clearLayout, the row around the icon, while the icon's drawable shows
        // the state.
        activity.findViewById(R.id.clearLayout).performClick();
        assertTrue(AppHost.runUntil(3000, () -> cleanerPower() == 60));
        assertEquals(R.drawable.newclearon, shadowOf(icon.getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.clearLayout).performClick();
        assertTrue(AppHost.runUntil(3000, () -> cleanerPower() == 0));
        assertEquals(R.drawable.newclearclose, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
