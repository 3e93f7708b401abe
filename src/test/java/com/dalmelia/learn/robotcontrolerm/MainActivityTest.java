/*
 * Follows MainActivity's first start with no RobotStandIn running. It asks the login screen for a
 * result and keeps its main layout hidden until that is answered. It then opens the model choice
 * once and shows the main layout when resumed.
 */
package com.dalmelia.learn.robotcontrolerm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.learn.loginmodule.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land")
public class MainActivityTest {

    @Before
    public void setUp() {
        GlobalConfig.BROADCAST_IP = "127.0.0.2";
    }

    @Test
    public void startAsksForLoginAndThenShowsTheMainLayout() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        AppHost.run(200);
        ShadowActivity.IntentForResult login = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // Request code 10 identifies the login result when it comes back.
        assertEquals(10, login.requestCode);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.mainLayout).getVisibility());

        // A result of 2 still lets the start go on to the model choice.
        AppHost.answerLogin(activity, 2);
        AppHost.run(200);
        // No connection record yet: the model choice opens once, then the main layout shows.
        Intent choice = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChoiceModelActivity.class.getName(), choice.getComponent().getClassName());
        // Pausing and resuming mimics the return from the choice screen, and the main layout is
        // shown on that resume.
        controller.pause().resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainLayout).getVisibility());
    }
}
