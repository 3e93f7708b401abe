/*
 * Taps play on the current skill card of a model-5 screen and checks that the zip from the assets
 * reaches the robot whole over the file channel. The 0x02 0x01 frame that follows must carry
 * exactly SkillFragment.commandData for that skill, and the fragment must be playing with the
 * speed picker disabled. The robot then reports the end of play by itself, which must put the
 * fragment back to stop and enable the picker again.
 */
package com.dalmelia.learn.robotcontrolerm.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.learn.robotcontrolerm.AppHost;
import com.dalmelia.learn.robotcontrolerm.MainActivity;
import com.dalmelia.learn.robotcontrolerm.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import robot.RobotStandIn;

/** Skills on models 3-6: the zip goes over the file channel, then the robot plays it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land")
public class SkillM5Test {

    @Rule
    public final RobotStandIn robot = new RobotStandIn();

    @Test
    public void playSendsTheZipOverTheFileChannelThenPlaysItAndThePlayEndEnablesTheButtons() throws Exception {
        MainActivity activity = AppHost.startMain(5).get();
        // A non-zero MainActivity.brainVersion is the sign here that the robot has answered at
        // connect.
        assertTrue(AppHost.runUntil(5000, () -> TCPAsyncTask.getAsyncTask().getKeepLiveConnectState() && MainActivity.brainVersion != 0));
        ViewPager pager = activity.findViewById(R.id.skillPlayView1).findViewById(R.id.viewpager2);
        SkillFragment skill = (SkillFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        skill.getView().findViewById(R.id.menuLayout).performClick();
        // Waiting for the 0x02 0x01 frame rather than the upload means the zip is already whole in
        // robot.files when it is compared next.
        assertTrue(AppHost.runUntil(5000, () -> robot.waitFor(0x02, 0x01, 0) != null));
        assertArrayEquals(activity.getAssets().open("M5_ATranquilNight_1.zip").readAllBytes(), robot.files.get("M5_ATranquilNight_1.zip"));
        // The expected data is built by commandData itself from a SkillInfo holding only the bin
        // and sound names, so the assert checks the app sends just what those two names give.
        SkillFragment.SkillInfo info = skill.new SkillInfo();
        info.setBinName("M5_ATranquilNight_1");
        info.setVideoName("M5_ATranquilNight_1.mp3");
        assertArrayEquals(SkillFragment.commandData(info), DataProcess.getData(robot.waitFor(0x02, 0x01, 0)));
        assertEquals(SkillFragment.playing, skill.currentStatus);
        // isEnable is static, so it is shared by every picker and by later tests in the same JVM.
        assertFalse(VerticalSpeedPickerView.isEnable);

        // The robot reports the end of the play (A2 04) after playMillis.
        assertTrue(AppHost.runUntil(4000, () -> skill.currentStatus == SkillFragment.stop));
        assertTrue(VerticalSpeedPickerView.isEnable);
    }
}
