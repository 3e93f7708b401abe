/*
 * Checks the SDK's app-update flow against local UpdateServer instances, with the app itself at
 * version 1.0. Each checkAgainst starts a server announcing one version and asks the connector to
 * check against it. Only a newer version should open the offer dialog. The test then taps the
 * offer's accept button and follows the download through its notification to the installer intent.
 * Every server started is kept in servers so tearDown can stop them all.
 */
package com.dalmelia.apdemo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmelia.apdemo.activity.FragmentDialogActivity;
import com.dalmelia.appUpdate.view.UpdateAppFrengment;
import com.dalmelia.learn.robotcontrolerm.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import http.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Holds every server checkAgainst started, since each call points the app at a new one.
     */
    private final List<UpdateServer> servers = new ArrayList<>();

    @After
    public void tearDown() {
        for (UpdateServer server : servers) {
            server.stop();
        }
    }

    private void checkAgainst(String versionName) throws Exception {
        UpdateServer server = new UpdateServer(versionName).point();
        // The server is listed before the check runs, so tearDown stops it even if a later step
        // fails.
        servers.add(server);
        DalmeliaConnector.getConnector().checkAppUpdate("com.dalmelia.learn.robotcontrolerm");
    }

    @Test
    public void onlyANewerVersionIsOfferedAndAcceptingDownloadsItWithANotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // initialize needs an Activity, so a bare one is built and set up first.
        DalmeliaConnector.initialize(activity);
        // The app is 1.0: the same and an older version are not offered, 1.1 is.
        checkAgainst("1.0");
        checkAgainst("0.9");
        checkAgainst("1.1");
        // The three checks together must produce one activity start, the offer for 1.1. The final
        // assertion confirms that no second offer follows.
        assertTrue(AppHost.runUntil(3000, () -> shadowOf(app).peekNextStartedActivity() != null));
        Intent offer = shadowOf(app).getNextStartedActivity();
        assertEquals(FragmentDialogActivity.class.getName(), offer.getComponent().getClassName());
        FragmentDialogActivity dialog = Robolectric.buildActivity(FragmentDialogActivity.class, offer).setup().get();
        // The dialog's first fragment is the offer. In its root layout the message text is child 0
        // and the accept button is child 1.
        UpdateAppFrengment fragment = (UpdateAppFrengment) dialog.getSupportFragmentManager().getFragments().get(0);
        ViewGroup layout = (ViewGroup) fragment.getView();
        assertTrue(((TextView) layout.getChildAt(0)).getText().toString().contains("1.1"));

        // Accepting posts exactly one download notification and finishes the dialog at once,
        // before the download has completed.
        layout.getChildAt(1).performClick();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertTrue(dialog.isFinishing());
        // When the file is in, the notification goes and the installer opens with it.
        assertTrue(AppHost.runUntil(3000, () -> shadowOf(app).peekNextStartedActivity() != null));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer intent must point at a file of the full 32 KiB the server sends, which
        // shows the whole download landed.
        assertEquals(32 * 1024, new java.io.File(install.getData().getPath()).length());
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
