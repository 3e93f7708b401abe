/*
 * Plays a sound from the audio page with model 5 and checks that the robot receives it. The file
 * lands in the RobotStandIn under upload\ plus its name, with the asset's exact bytes. A 0x02 0x01
 * frame asks the robot to play, and the fragment returns to stop when the robot ends the play.
 * Lowering the reported brain version to 400 then brings the refusal toast.
 */
package com.dalmelia.learn.robotcontrolerm.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import robot.RobotStandIn;

/** Sounds on models 3-6: through RobotMediaPlayer, refused below brain version 500. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land")
public class AudioTest {

    @Rule
    public final RobotStandIn robot = new RobotStandIn();

    @Test
    public void soundIsCheckedUploadedAndPlayedOnTheRobotAndRefusedBelowBrainVersion500() throws Exception {
        MainActivity activity = AppHost.startMain(5).get();
        // Waits for the connection and a nonzero brainVersion, on which the refusal check depends.
        assertTrue(AppHost.runUntil(5000, () -> TCPAsyncTask.getAsyncTask().getKeepLiveConnectState() && MainActivity.brainVersion != 0));
        ViewPager pager = activity.findViewById(R.id.audioPlayView1).findViewById(R.id.viewpager1);
        AudioFragment audio = (AudioFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        audio.getView().findViewById(R.id.menuLayout).performClick();
        assertTrue(AppHost.runUntil(5000, () -> robot.waitFor(0x02, 0x01, 0) != null));
        // A 0x01 0x08 frame must also have reached the robot by the time the play frame has.
        assertTrue(robot.waitFor(0x01, 0x08, 0) != null);
        String name = "upload\\大蛋糕.mp3";
        // The uploaded bytes must equal the packaged asset exactly.
        assertArrayEquals(activity.getAssets().open("大蛋糕.mp3").readAllBytes(), robot.files.get(name));
        ByteArrayOutputStream play = new ByteArrayOutputStream();
        // The expected play payload is the five bytes 4, 2, 0, 0, 0 followed by the file name's
        // bytes.
        play.write(new byte[]{4, 2, 0, 0, 0});
        play.write(name.getBytes());
        // DataProcess.getData takes the payload part of the received frame for the comparison.
        assertArrayEquals(play.toByteArray(), DataProcess.getData(robot.waitFor(0x02, 0x01, 0)));
        assertEquals(AudioFragment.playing, audio.currentStatus);
        // The robot ends the play after playMillis
        assertTrue(AppHost.runUntil(4000, () -> audio.currentStatus == AudioFragment.stop));

        robot.brainVersion = 400;
        assertTrue(AppHost.runUntil(3000, () -> MainActivity.brainVersion == 400));
        audio.getView().findViewById(R.id.menuLayout).performClick();
        assertEquals("机器人版本过低", ShadowToast.getTextOfLatestToast());
        // Gives the refused click time to take any effect before the status is checked.
        AppHost.run(300);
        assertEquals(AudioFragment.stop, audio.currentStatus);
    }
}
