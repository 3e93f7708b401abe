/*
 * Robolectric tests of FragmentDialogActivity. One checks which wifi screen an intent from
 * DalmeliaConnector shows, and that the dialogs close on screen off but not on back. The other
 * checks that the default sync screen sends a folder to RobotStandIn and then closes itself.
 * Activities are driven through open, and shown returns the root view of the first fragment.
 */
package com.dalmelia.apdemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.braind.fragments.SetingWifiFragment;
import com.dalmelia.apdemo.receiver.ScreenBroadcastReceiver;
import com.dalmelia.apdemo.sri.util.ServiceCtrl;
import com.dalmelia.apdemo.util.DialogFragmentConstants;
import com.dalmelia.learn.robotcontrolerm.AppHost;
import com.dalmelia.learn.robotcontrolerm.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import robot.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
public class FragmentDialogActivityTest {

    private RobotStandIn robot;

    @After
    public void tearDown() {
        // Only the sync test starts a robot, so the other test leaves robot null.
        if (robot != null) {
            robot.stop();
        }
    }

    private static FragmentDialogActivity open(Intent intent) {
        // setup() runs create, start and resume, so the fragment's view exists by the time the
        // test looks at it.
        return Robolectric.buildActivity(FragmentDialogActivity.class, intent).setup().get();
    }

    private static ViewGroup shown(FragmentDialogActivity dialog) {
        return (ViewGroup) dialog.getSupportFragmentManager().getFragments().get(0).getView();
    }

    @Test
    public void wifiScreenPromptsOnlyForF12AndClosesOnScreenOffButNotOnBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DalmeliaConnector.initialize(activity);
        DalmeliaConnector.getConnector().openWifiSettings(activity);
        // The activity that openWifiSettings started is captured rather than launched, and it is
        // reused as the base intent for both dialogs.
        Intent wifi = shadowOf(activity).getNextStartedActivity();
        FragmentDialogActivity dialog = open(wifi);
        assertTrue(dialog.getSupportFragmentManager().getFragments().get(0) instanceof SetingWifiFragment);
        assertTrue(shown(dialog).getChildAt(0) instanceof Button);
        // The same intent plus the F12 action extra, which changes the first child of the
        // fragment's view from a Button to a TextView.
        FragmentDialogActivity f12 = open(new Intent(wifi).putExtra("dialog_fragment_action", DialogFragmentConstants.FRAGMENT_WIFI_SETING_F12));
        assertEquals(activity.getString(R.string.txt_f_is_connect_wifi), ((TextView) shown(f12).getChildAt(0)).getText().toString());

        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isFinishing());
        // The receiver is called directly, and idling the main looper runs the work it posts
        // before both dialogs are checked.
        new ScreenBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isFinishing() && f12.isFinishing());
    }

    @Test
    public void defaultSyncSendsEveryFileOfTheFolderThenCloses() throws Exception {
        robot = RobotStandIn.start();
        assertTrue(AppHost.connectSdk());
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "voices");
        dir.mkdirs();
        for (String name : new String[]{"a.wav", "b.wav"}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                // 3000 zero bytes per file; only the number of stored files is checked.
                out.write(new byte[3000]);
            }
        }
        ServiceCtrl.showDefaultSyncFragment(app, dir.getAbsolutePath());
        FragmentDialogActivity dialog = open(shadowOf(app).getNextStartedActivity());
        // runUntil waits up to 5000 ms for the dialog to finish on its own after sending.
        assertTrue(AppHost.runUntil(5000, dialog::isFinishing));
        assertEquals(2, robot.files.size());
    }
}
