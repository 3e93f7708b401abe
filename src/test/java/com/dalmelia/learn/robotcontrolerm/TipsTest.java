/*
 * Checks the hint shown when the wheel joystick is touched with no robot connected. The tips
 * overlay appears with an animated hand, a hitscan.wav prompt is written, and tapping the scan
 * hint opens ChoiceModelActivity. No model is remembered and the first-run flag is set, so
 * MainActivity neither reconnects nor opens the choice screen by itself.
 */
package com.dalmelia.learn.robotcontrolerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import com.dalmelia.learn.robotcontrolerm.utils.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/** Never connected: nothing to reconnect to. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land")
public class TipsTest {

    @Test
    public void joystickWithoutARobotPointsToTheScanButton() throws Exception {
        // The first-run choice screen was left earlier without connecting.
        SharedPreferencesUtil.writeString(RuntimeEnvironment.getApplication(), "init", "true");
        MainActivity main = AppHost.startMain(null).get();
        // The not-connected prompt of the start has been spoken.
        assertTrue(AppHost.runUntil(5000, () -> MainActivity.onceSpeaking && !MainActivity.isSpeaking));
        View rocker = main.findViewById(R.id.rockerView1);
        // An off-centre press, 0.2 of the width right and 0.3 of the height up, counts as joystick
        // use.
        AppHost.touch(main, rocker, MotionEvent.ACTION_DOWN, rocker.getWidth() * 0.2f, -rocker.getHeight() * 0.3f);
        AppHost.run(100);
        assertEquals(View.VISIBLE, main.tips.getVisibility());
        // The hand carries an animation while the tips show.
        assertNotNull(main.tipsHand.getAnimation());
        File prompt = new File(Environment.getExternalStorageDirectory(), "avilix_FZXX_RobotControlerM/hitscan.wav");
        // The prompt is checked as a file under external storage, given up to 2 seconds to appear.
        assertTrue(AppHost.runUntil(2000, prompt::exists));

        AppHost.touch(main, main.tipScanClick, MotionEvent.ACTION_DOWN, 0, 0);
        AppHost.touch(main, main.tipScanClick, MotionEvent.ACTION_UP, 0, 0);
        AppHost.run(100);
        // The tap on the scan hint starts the model choice directly.
        assertEquals(ChoiceModelActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
