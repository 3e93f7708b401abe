/*
 * Connects through the model choice to a RobotStandIn and checks what MainActivity shows and sends
 * for the chosen model. The first test taps the highlighted M0 page on a first start. The second
 * starts connected to an M5, reopens the choice from the header and switches to M0. In each test,
 * the robot's robotType is set to match the page about to be tapped.
 */
package com.dalmelia.learn.robotcontrolerm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.learn.robotcontrolerm.utils.ActionUtils;
import com.dalmelia.learn.robotcontrolerm.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import robot.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land")
public class ConnectTest {

    private RobotStandIn robot;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own robot, which tearDown stops again after every test.
        robot = RobotStandIn.start();
        // M0 unless a test changes it; the first test relies on this default.
        robot.robotType = RobotEnum.M0.getValue();
    }

    @After
    public void tearDown() {
        robot.stop();
    }

    @Test
    public void tapOnTheHighlightedModelConnectsAndAdjustsTheControls() throws Exception {
        MainActivity main = AppHost.startMain(null).get();
        Activity choice = Robolectric.buildActivity(ChoiceModelActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        AppHost.run(700);
        // Nothing saved yet: page 0 (M0) of the nine is the highlighted one.
        ClipViewPager pager = choice.findViewById(R.id.viewpager);
        // Pages are tagged with their index; child 1 is the model picture and child 2 the mark
        // shown on the highlighted page.
        ViewGroup page = pager.findViewWithTag(0);
        assertEquals(9, pager.getAdapter().getCount());
        assertEquals(R.drawable.m0, shadowOf(((ImageView) page.getChildAt(1)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, page.getChildAt(2).getVisibility());

        AppHost.touch(choice, page, MotionEvent.ACTION_DOWN, 0, 0);
        AppHost.touch(choice, page, MotionEvent.ACTION_UP, 0, 0);
        // A successful connection closes the choice screen within the 5 seconds allowed.
        assertTrue(AppHost.runUntil(5000, () -> choice.isFinishing()));
        // Byte 4 of the received 0x10 0x01 frame carries the model value, the position that holds
        // the first buildProtocol argument in ProtocolUtilsTest.
        assertEquals(RobotEnum.M0.getValue(), robot.waitFor(0x10, 0x01, 0)[4]);
        // The model is saved as its page index in text, here "0".
        assertEquals("0", SharedPreferencesUtil.readString(main, "RobotModel"));
        ImageView scanIcon = main.findViewById(R.id.rightIcon);
        // The icon and the camera control change some time after the connection, so both are
        // polled in one condition rather than asserted once.
        assertTrue(AppHost.runUntil(2000, () -> shadowOf(scanIcon.getDrawable()).getCreatedFromResId() == R.drawable.scansuccess
                && main.cameraControler.getVisibility() == View.INVISIBLE));
    }

    @Test
    public void choosingAnotherModelWhileConnectedSetsUpTheNewRobot() throws Exception {
        robot.robotType = RobotEnum.M5.getValue();
        // With model 5 remembered, MainActivity connects to the M5 without the choice screen, and
        // clearImageView becomes visible for it.
        MainActivity main = AppHost.startMain(5).get();
        assertTrue(AppHost.runUntil(5000, () -> robot.waitFor(0x11, 0x0F, 0) != null && main.clearImageView.getVisibility() == View.VISIBLE));
        main.findViewById(R.id.headerView1).findViewById(R.id.rightGrass).performClick();
        Activity choice = Robolectric.buildActivity(ChoiceModelActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AppHost.run(700);
        ClipViewPager pager = choice.findViewById(R.id.viewpager);
        // Jumps straight to page 0 without animation, so no swipes are needed here.
        pager.setCurrentItem(0, false);
        AppHost.run(300);
        // The robot now reports M0, and the M5 session's frames are cleared so the wait below only
        // sees the new connection's 0x11 0x0F frame.
        robot.robotType = RobotEnum.M0.getValue();
        robot.clearReceived();
        ViewGroup page = pager.findViewWithTag(0);
        AppHost.touch(choice, page, MotionEvent.ACTION_DOWN, 0, 0);
        AppHost.touch(choice, page, MotionEvent.ACTION_UP, 0, 0);
        assertTrue(AppHost.runUntil(5000, () -> robot.waitFor(0x11, 0x0F, 0) != null));
        assertEquals("0", SharedPreferencesUtil.readString(main, "RobotModel"));
        // Gives the main screen time to apply the new model before its controls are read.
        AppHost.run(300);
        assertEquals(View.INVISIBLE, main.cameraControler.getVisibility());
        assertEquals(View.GONE, main.clearImageView.getVisibility());
        // The new model also sets the shared order delay and the neck joystick background, which
        // is read from the view's private bitmap field.
        assertEquals(250L, ActionUtils.SEND_ORDER_DELAY);
        Bitmap neck = ReflectionHelpers.getField(main.findViewById(R.id.rockerView2), "mBmpRockerBg");
        assertEquals(R.drawable.rightcontrolbg_m0, shadowOf(neck).getCreatedFromResId());
    }
}
