/*
 * Plays and stops a skill on a model-0 screen with robotType 0x0C and checks each part of the
 * flow. The bin from the assets must reach the robot as default.bin, and a 0x11 0x12 frame with
 * first data byte 1 starts the play and one with 0 stops it. The phone's player must be given the
 * mp3 under external storage, and the loading ring must read 100. The media-info provider records
 * every source the player opens and answers 60 s, so the sound is still playing when stop is
 * tapped. A last run with a 300 ms sound checks that the row returns to stop by itself.
 */
package com.dalmelia.learn.robotcontrolerm.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.learn.robotcontrolerm.AppHost;
import com.dalmelia.learn.robotcontrolerm.MainActivity;
import com.dalmelia.learn.robotcontrolerm.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import robot.RobotStandIn;

/** Skills on models 0-2: the bin goes to the robot as default.bin, the robot moves, the phone plays the sound. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land")
public class SkillM0Test {

    @Rule
    public final RobotStandIn robot = new RobotStandIn();

    @Before
    public void setUp() {
        // Set before startMain, so the robot already reports this type when the app connects.
        robot.robotType = 0x0C;
        robot.playMillis = 60000;// no end of play before the stop
    }

    @Test
    public void playSendsTheBinThenStartsTheRobotAndTheLocalSoundAndStopStopsIt() throws Exception {
        MainActivity activity = AppHost.startMain(0).get();
        final List<DataSource> sources = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);// still playing at the stop
        });
        // This path waits on stm32Version being filled, where the model-5 tests wait for the 0x11
        // 0x0F frame.
        assertTrue(AppHost.runUntil(5000, () -> TCPAsyncTask.getAsyncTask().getKeepLiveConnectState() && !MainActivity.stm32Version.isEmpty()));
        ViewPager pager = activity.findViewById(R.id.skillPlayView1).findViewById(R.id.viewpager2);
        // The skill's view is used below, so getItem has to hand back the fragment already on
        // screen; a fragment that was never shown would have a null view.
        SkillFragment skill = (SkillFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        skill.getView().findViewById(R.id.menuLayout).performClick();
        // Both must hold: the fragment reports playing, and the phone's player has opened at least
        // one source.
        assertTrue(AppHost.runUntil(8000, () -> skill.currentStatus == SkillFragment.playing && !sources.isEmpty()));
        assertArrayEquals(activity.getAssets().open("M0_ATranquilNight_1.bin").readAllBytes(), robot.files.get("default.bin"));
        // getData gives the frame's data bytes, and its first byte is 1 when the play starts.
        assertEquals(1, DataProcess.getData(robot.waitFor(0x11, 0x12, 0))[0]);
        File mp3 = new File(Environment.getExternalStorageDirectory(), "dalmelia/" + activity.getPackageName() + "/M0_ATranquilNight_1.mp3");
        // sources.get(0) is the first source the player opened, which must be the mp3 in
        // dalmelia/<package>/ under external storage.
        assertEquals(DataSource.toDataSource(mp3.getAbsolutePath()), sources.get(0));
        assertEquals(100, ((RoundProgressBar) skill.getView().findViewById(R.id.loadings)).getProgress());

        // Cleared so that the 0x11 0x12 frame found next is the stop frame, not the start frame
        // from above.
        robot.clearReceived();
        skill.getView().findViewById(R.id.menuLayout).performClick();
        assertTrue(AppHost.runUntil(2000, () -> robot.waitFor(0x11, 0x12, 0) != null));
        assertEquals(0, DataProcess.getData(robot.waitFor(0x11, 0x12, 0))[0]);
        assertEquals(SkillFragment.stop, skill.currentStatus);

        // The phone's sound ends before the robot's play: the row still ends by itself
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        AppHost.run(300);
        skill.getView().findViewById(R.id.menuLayout).performClick();
        assertTrue(AppHost.runUntil(8000, () -> skill.currentStatus == SkillFragment.playing));
        // playMillis keeps the robot's play at 60 s, so reaching stop within 3 s can only come
        // from the 300 ms sound ending.
        assertTrue(AppHost.runUntil(3000, () -> skill.currentStatus == SkillFragment.stop));
    }
}
