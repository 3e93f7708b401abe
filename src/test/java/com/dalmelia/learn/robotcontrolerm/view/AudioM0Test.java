/*
 * Plays a sound from the audio page on a model 0 robot and checks that it goes to the phone's
 * media player, not to the robot. ShadowMediaPlayer's info provider records each data source and
 * gives every sound a 300 ms length, so playing ends on its own. The test then waits for the
 * reported STM32 version to drop to 01.12.00.19. It expects the refusal toast and no new source
 * played.
 */
package com.dalmelia.learn.robotcontrolerm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.learn.robotcontrolerm.AppHost;
import com.dalmelia.learn.robotcontrolerm.MainActivity;
import com.dalmelia.learn.robotcontrolerm.R;
import com.dalmelia.learn.robotcontrolerm.utils.Player;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import robot.RobotStandIn;

/** Sounds on models 0-2: played on the phone, refused below the STM32 version 01.0C.00.20. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land")
public class AudioM0Test {

    @Rule
    public final RobotStandIn robot = new RobotStandIn();

    @Before
    public void setUp() {
        // 0x0C is the type the robot reports here, paired with model 0 in startMain.
        robot.robotType = 0x0C;
    }

    @Test
    public void soundPlaysOnThePhoneAndIsRefusedBelowTheStm32Version() throws Exception {
        MainActivity activity = AppHost.startMain(0).get();
        // Sources are recorded in play order, so index 0 is the first sound played.
        final List<DataSource> sources = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        // Both the keep-alive connection and a known STM32 version are awaited, since the version
        // decides whether a sound is refused.
        assertTrue(AppHost.runUntil(5000, () -> TCPAsyncTask.getAsyncTask().getKeepLiveConnectState() && !MainActivity.stm32Version.isEmpty()));
        ViewPager pager = activity.findViewById(R.id.audioPlayView1).findViewById(R.id.viewpager1);
        // The fragment on the pager's current page is fetched from the adapter; menuLayout is the
        // control clicked to play.
        AudioFragment audio = (AudioFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        audio.getView().findViewById(R.id.menuLayout).performClick();
        assertEquals(AudioFragment.playing, audio.currentStatus);
        // The sound file is expected under external storage, in a folder named after the package.
        File mp3 = new File(Environment.getExternalStorageDirectory(), "dalmelia/" + activity.getPackageName() + "/大蛋糕.mp3");
        assertEquals(DataSource.toDataSource(mp3.getAbsolutePath()), sources.get(0));
        // The sound lasts 300 ms
        assertTrue(AppHost.runUntil(2000, () -> audio.currentStatus == AudioFragment.stop));
        // No 0x02 0x01 frame reaches the robot for this model, unlike AudioTest, where the robot
        // plays the sound.
        assertNull(robot.waitFor(0x02, 0x01, 0));
        // After the player is released a new one plays the sound
        Player.getInstance(activity).releasePlayer();
        audio.getView().findViewById(R.id.menuLayout).performClick();
        assertTrue(AppHost.runUntil(2000, () -> sources.size() == 2 && audio.currentStatus == AudioFragment.stop));

        robot.stm32Version = "01.12.00.19";
        // The app picks up the new version from the robot within 3 seconds.
        assertTrue(AppHost.runUntil(3000, () -> MainActivity.stm32Version.equals("01.12.00.19")));
        audio.getView().findViewById(R.id.menuLayout).performClick();
        // The click is refused with a toast, the status stays stop and no third source is
        // recorded.
        assertEquals("机器人版本过低", ShadowToast.getTextOfLatestToast());
        assertEquals(AudioFragment.stop, audio.currentStatus);
        assertEquals(2, sources.size());
    }
}
