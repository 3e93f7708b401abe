/*
 * Drives the model choice with no robot answering: MainActivity starts with no remembered model,
 * and the ChoiceModelActivity it launches is built from that intent. The test drags the pager to
 * the M3 page and taps it. The scan then runs out its UDPAsyncTask time limit. Afterwards the test
 * expects the prompt file to exist, the choice screen to still be open, scanIndex to be back at 0
 * and no model to be saved.
 */
package com.dalmelia.learn.robotcontrolerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.learn.robotcontrolerm.utils.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** No robot stand-in: nothing answers the scan. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land")
public class ConnectFailureTest {

    @Test
    public void scanThatNobodyAnswersGivesUpWithAPromptAndKeepsTheChoiceOpen() throws Exception {
        // A null model means nothing is remembered, so MainActivity opens the choice screen; its
        // intent is read from the shadow below.
        MainActivity main = AppHost.startMain(null).get();
        Activity choice = Robolectric.buildActivity(ChoiceModelActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Lets the choice screen lay out and settle before the pager's width is read.
        AppHost.run(700);
        ClipViewPager pager = choice.findViewById(R.id.viewpager);
        // Three swipes of one page to the left bring M3 to the middle; a tap on it scans for an M3.
        float page = pager.getWidth() + ViewConfiguration.get(choice).getScaledPagingTouchSlop();
        for (int swipe = 0; swipe < 3; swipe++) {
            AppHost.touch(choice, pager, MotionEvent.ACTION_DOWN, 0, 0);
            // The halfway move crosses the slop and starts the drag, and the following moves carry
            // it to the full distance.
            AppHost.touch(choice, pager, MotionEvent.ACTION_MOVE, -page / 2, 0);
            AppHost.touch(choice, pager, MotionEvent.ACTION_MOVE, -page, 0);
            AppHost.run(200);// the finger rests before it lifts: no fling
            AppHost.touch(choice, pager, MotionEvent.ACTION_MOVE, -page, 0);
            AppHost.touch(choice, pager, MotionEvent.ACTION_UP, -page, 0);
            AppHost.run(300);
        }
        // Pages carry their index as a tag, so tag 3 finds the M3 page once it sits in the middle.
        View m3 = pager.findViewWithTag(3);
        AppHost.touch(choice, m3, MotionEvent.ACTION_DOWN, 0, 0);
        AppHost.touch(choice, m3, MotionEvent.ACTION_UP, 0, 0);
        AppHost.run(100);
        // scanIndex holds the model being scanned while the scan runs.
        assertEquals(3, ChoiceModelActivity.scanIndex);
        File prompt = new File(Environment.getExternalStorageDirectory(), "avilix_FZXX_RobotControlerM/notrecognition.wav");
        // MAX_TIME is multiplied by 1000 to give the limit in milliseconds; the extra 3000 ms
        // leave room for the prompt file to be written after the scan gives up.
        assertTrue(AppHost.runUntil(UDPAsyncTask.MAX_TIME * 1000 + 3000, prompt::exists));
        assertFalse(choice.isFinishing());
        // Back at 0 once the scan has ended, and RobotModel stays unset because nothing connected.
        assertEquals(0, ChoiceModelActivity.scanIndex);
        assertNull(SharedPreferencesUtil.readString(main, "RobotModel"));
    }
}
