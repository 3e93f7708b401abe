/*
 * Drives the SDK's robot-file sync end to end against a local SyncServer and a RobotStandIn. The
 * test links the SDK through AppHost.connectSdk. It then calls syncWith repeatedly to change the
 * model and firmware the robot reports and to ask for a sync. Only a pair that qualifies makes the
 * app start a FragmentDialogActivity, fetch the server's JSON, download the audio it lists and
 * push that audio to the robot. The server and robot are fields so that tearDown can stop both
 * after the test.
 */
package com.dalmelia.apdemo.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dalmelia.apdemo.activity.FragmentDialogActivity;
import com.dalmelia.apdemo.sri.domain.GetJsonFileInterface;
import com.dalmelia.apdemo.sri.util.DownLoadPath;
import com.dalmelia.apdemo.sri.view.SyncRobotFileFragment;
import com.dalmelia.learn.robotcontrolerm.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import http.SyncServer;
import robot.RobotStandIn;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private RobotStandIn robot;
    private SyncServer server;

    @After
    public void tearDown() {
        robot.stop();
        server.stop();
    }

    /** Lets the robot report type and firmware, waits for the app to see them and asks for a sync. */
    private void syncWith(int type, String stm32Version, Application app) throws Exception {
        // The app only learns these values over the connection, so the next line polls the
        // connector for up to 3 s until both match. Asking for a sync before that would have
        // startFileSync judge the previous model or firmware.
        robot.robotType = type;
        robot.stm32Version = stm32Version;
        DalmeliaConnector connector = DalmeliaConnector.getConnector();
        assertTrue(AppHost.runUntil(3000, () -> connector.getConnectedRobotType() == type && connector.getSTM32Version().equals(stm32Version)));
        DalmeliaConnector.startFileSync(app);
    }

    @Test
    public void onlyASupportedRobotWithRecentFirmwareSyncsTheServersFiles() throws Exception {
        server = new SyncServer().set("M1_1", 3, "hello.wav").point();
        robot = RobotStandIn.start();
        assertTrue(AppHost.connectSdk());
        Application app = RuntimeEnvironment.getApplication();
        syncWith(0x10, "01.76.00.18", app); // M5: no media to sync
        syncWith(0x4C, "01.76.00.17", app); // M1_1 below the first firmware that syncs
        // Gives a wrongly started sync a full second to show up before checking that nothing was
        // launched. getNextStartedActivity also takes the entry off the queue, so the later peek
        // sees only a new start.
        AppHost.run(1000);
        assertNull(shadowOf(app).getNextStartedActivity());

        syncWith(0x4C, "01.76.00.18", app);
        assertTrue(AppHost.runUntil(3000, () -> shadowOf(app).peekNextStartedActivity() != null));
        Intent sync = shadowOf(app).getNextStartedActivity();
        // The JSON is read from the path DownLoadPath computes for the app. That name must carry
        // m1_1, en and version 3, matching what SyncServer.set was given.
        String json = new String(Files.readAllBytes(new File(DownLoadPath.getJsonFile(app)).toPath()), "UTF-8");
        assertTrue(json, DownLoadPath.getJsonFile(app).endsWith("m1_1_en_3.json") && json.contains("hello.wav"));
        // Building the dialog from the captured intent runs the sync fragment, which finishes the
        // activity once the transfer is done. The 5 s limit covers both the download and the send.
        FragmentDialogActivity dialog = Robolectric.buildActivity(FragmentDialogActivity.class, sync).setup().get();
        assertTrue(dialog.getSupportFragmentManager().getFragments().get(0) instanceof SyncRobotFileFragment);
        assertTrue(AppHost.runUntil(5000, dialog::isFinishing));
        assertArrayEquals(Files.readAllBytes(new File(DownLoadPath.getDownLoadAudio(), "hello.wav").toPath()), robot.files.get("hello.wav"));

        // A one-element array lets the anonymous callback hand its result back. Success stores the
        // path and failure stores the message, so either ends the wait below, and the equality
        // check then tells them apart.
        final String[] path = new String[1];
        DalmeliaConnector.getConnector().getRobotJsonPath(new GetJsonFileInterface() {
            @Override public void onSuccess(String jsonFilePath) { path[0] = jsonFilePath; }
            @Override public void onFailure(String message) { path[0] = message; }
        });
        assertTrue(AppHost.runUntil(3000, () -> path[0] != null));
        assertEquals(DownLoadPath.getJsonFile(app), path[0]);
    }
}
