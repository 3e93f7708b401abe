/*
 * Tests the broadcast receiver the SDK registers during initialisation, driving it with system
 * broadcasts sent through the application. Screen off must drop the keep-alive link, and either
 * screen on or user present must restore it; a loop checks both wake actions. A locale change must
 * make the app fetch the sync JSON again under a name for the new language. The server serves M1_1
 * data and the robot reports type 0x4C, so that JSON exists for the connected model.
 */
package com.dalmelia.apdemo.receiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.sri.util.DownLoadPath;
import com.dalmelia.learn.robotcontrolerm.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import http.SyncServer;
import robot.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
public class ScreenBroadcastReceiverTest {

    private RobotStandIn robot;
    private SyncServer server;

    @After
    public void tearDown() {
        robot.stop();
        server.stop();
    }

    @Test
    public void screenOffDropsTheLinkScreenOnAndUnlockReconnectAndALocaleChangeRenamesTheSyncJson() throws Exception {
        server = new SyncServer().set("M1_1", 3, "hello.wav").point();
        robot = RobotStandIn.start();
        robot.robotType = 0x4C;
        Application app = RuntimeEnvironment.getApplication();
        // ScanQRAsyncTask.init, run by DalmeliaConnector.initialize, registers the receiver.
        assertTrue(AppHost.connectSdk());
        for (String wake : new String[]{Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT}) {
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            // Screen off is handled on the main looper, so one idle is enough before checking that
            // the link is down. The reconnect needs the network, hence runUntil below.
            ShadowLooper.idleMainLooper();
            assertFalse(TCPAsyncTask.getAsyncTask().getKeepLiveConnectState());
            app.sendBroadcast(new Intent(wake));
            assertTrue(wake, AppHost.runUntil(3000, () -> TCPAsyncTask.getAsyncTask().getKeepLiveConnectState()));
        }

        // Switching the qualifiers to zh before the broadcast makes the new file name carry cn
        // where it had en.
        RuntimeEnvironment.setQualifiers("zh");
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertTrue(AppHost.runUntil(3000, () -> new File(DownLoadPath.getJsonFile(app)).exists()));
        assertTrue(DownLoadPath.getJsonFile(app), DownLoadPath.getJsonFile(app).endsWith("m1_1_cn_3.json"));
    }
}
