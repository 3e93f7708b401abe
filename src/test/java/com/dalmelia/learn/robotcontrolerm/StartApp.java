/*
 * Runs the app for a set time against a RobotStandIn, an UpdateServer and a SyncServer, then saves
 * a picture of its window. System properties set the run: seconds (default 10) and model (default
 * 5), the latter passed to AppHost.startMain as the remembered model.
 */
package com.dalmelia.learn.robotcontrolerm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import http.SyncServer;
import http.UpdateServer;
import robot.RobotStandIn;

/**
 * The start command (see the README): starts the robot, update and sync stand-ins, launches
 * MainActivity with Robolectric as the Android host, skips the login screen as a user would, runs
 * for a bounded time and leaves a screenshot of the main window in target/main-screen.png. Not a
 * test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Long.getLong reads a system property, so -Dseconds=30 runs for 30 seconds.
        long seconds = Long.getLong("seconds", 10);
        RobotStandIn.start();
        new UpdateServer("1.0").point();
        new SyncServer().point();
        // As a returning user: the robot stand-in (an M5 unless set) was found by an earlier scan.
        ActivityController<MainActivity> controller = AppHost.startMain(Integer.getInteger("model", 5));
        MainActivity activity = controller.get();
        // seconds is turned into milliseconds, so the default of 10 runs AppHost for 10000 ms.
        AppHost.run(seconds * 1000);
        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size; native graphics mode makes the
        // drawing below produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a target folder must exist there;
        // try-with-resources closes the stream even when writing throws.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }
}
