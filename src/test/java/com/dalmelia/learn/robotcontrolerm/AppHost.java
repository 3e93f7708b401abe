/*
 * Lets tests wait the way the app would on a device. run and runUntil advance the Robolectric main
 * looper by exactly the real time that has passed, so callbacks posted by the app's real-time
 * network threads run when due. Each service the app starts is built and created the first time it
 * appears. startMain and connectSdk set shared state such as GlobalConfig.BROADCAST_IP and saved
 * preferences before bringing the app up. lastPayload and touch let tests inspect frames the robot
 * got and send input to views.
 */
package com.dalmelia.learn.robotcontrolerm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalmelia.apdemo.api.DalmeliaConnector;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.SharedPreferencesUtils;
import com.dalmelia.learn.loginmodule.LoginActivity;
import com.dalmelia.learn.robotcontrolerm.utils.SharedPreferencesUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import robot.RobotStandIn;

/**
 * Plays Android's part around the app for the tests and the start command: runs the main looper in
 * step with the real clock (the app's network threads run in real time), creates each service the
 * app starts, and answers the login screen as a user would.
 */
public class AppHost {

    /**
     * Class names of services already created. The set is static, so a service is built at most
     * once per JVM, across tests, and later starts of it are ignored.
     */
    private static final Set<String> created = new HashSet<>();

    /**
     * Starts MainActivity with the login skipped. With a model index, as a returning user: the robot
     * stand-in's address is remembered from an earlier scan of that model, so the app reconnects a
     * second after it starts.
     */
    public static ActivityController<MainActivity> startMain(Integer model) {
        // Set before the activity is built so any scan or reconnect it starts goes to the robot's
        // address.
        GlobalConfig.BROADCAST_IP = RobotStandIn.ADDRESS;
        // The host's media player plays each file for 300 ms.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(300, 0);
            }
        });
        if (model != null) {
            // These three preference values are what the app reads on start to treat the user as
            // returning with that model; model + "" stores the index as a string.
            SharedPreferencesUtils.putString(RuntimeEnvironment.getApplication(), "ipName", RobotStandIn.ADDRESS);
            SharedPreferencesUtil.writeString(RuntimeEnvironment.getApplication(), "RobotModel", model + "");
            SharedPreferencesUtil.writeString(RuntimeEnvironment.getApplication(), "init", "true");
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        // Lets the activity post its login request before answerLogin looks for it; button 2 skips
        // the login.
        run(200);
        answerLogin(controller.get(), 2);
        run(300);
        return controller;
    }

    /** Runs the main looper for ms of real time, creating the services the app starts meanwhile. */
    @SuppressWarnings("unchecked")
    public static void run(long ms) {
        // end is fixed on entry, and last holds the time already given to the looper. Each pass
        // therefore advances the looper by the real time since the previous pass. For example,
        // run(50) with 20 ms sleeps idles about 20, 20 and 10 ms, about 50 ms in total.
        long end = System.currentTimeMillis() + ms;
        long last = System.currentTimeMillis();
        while (true) {
            Intent intent;
            // Drains every queued service start on each pass. created.add returns false for a name
            // seen before, so a repeated start creates nothing.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (created.add(name)) {
                    try {
                        // Creates the service, then delivers one start command with flags 0 and
                        // start id 1.
                        Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().startCommand(0, 1);
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            // The deadline is checked after idling, so the last slice of time is always run before
            // returning, even for ms 0.
            if (now >= end) {
                return;
            }
            try {
                // The sleep lets the app's threads make progress; an interrupt ends the run early
                // without rethrowing.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Runs until check holds or ms pass; returns whether it held. */
    public static boolean runUntil(long ms, java.util.concurrent.Callable<Boolean> check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Each pass runs the looper for 50 ms before checking, so check sees the effects of
            // posted callbacks. After the deadline check is called once more, so a result that
            // arrived on the last pass still counts.
            run(50);
            if (check.call()) {
                return true;
            }
        }
        return check.call();
    }

    /** Opens the login screen that activity asked for, taps its button number button (1 sign in, 2 skip) and hands the result back. */
    public static void answerLogin(Activity activity, int button) {
        // activity must already have started the login for a result; the request is taken off its
        // queue here.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Activity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
        // The login screen may finish by itself during setup. In that case no button is tapped and
        // its result is passed on as is.
        if (!login.isFinishing()) {
            // Inside the content root's first child, child 0 is the name field and the button
            // number doubles as the child index.
            ViewGroup content = (ViewGroup) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
            if (button == 1) {
                ((EditText) content.getChildAt(0)).setText("ann");
            }
            content.getChildAt(button).performClick();
        }
        // Delivers the login's result code and data to activity as onActivityResult would receive
        // them.
        shadowOf(activity).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    /** A touch of action at (dx, dy) px from the centre of view, dispatched to the activity's window as a finger gives it. */
    public static void touch(Activity activity, View view, int action, float dx, float dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // The view's window position plus half its size gives its centre, and dx and dy offset
        // from there; meta state 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f + dx, at[1] + view.getHeight() / 2f + dy, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The payload of the last frame robot received with cmd1/cmd2 (and first payload byte first, if not -1); null if none. */
    public static byte[] lastPayload(RobotStandIn robot, int cmd1, int cmd2, int first) {
        byte[] last = null;
        for (byte[] data : robot.received()) {
            // Only frames of at least 12 bytes that start with 0xAA are parsed. The & 0xFF makes
            // the comparisons unsigned, so command values above 0x7F still match.
            if (data.length >= 12 && (data[0] & 0xFF) == 0xAA && (data[5] & 0xFF) == cmd1 && (data[6] & 0xFF) == cmd2) {
                byte[] payload = DataProcess.getData(data);
                if (first == -1 || payload.length > 0 && payload[0] == first) {
                    // A later matching frame replaces an earlier one, so the last match is
                    // returned.
                    last = payload;
                }
            }
        }
        return last;
    }

    /** Connects to the robot stand-in through the SDK alone, as a program using it does (no MainActivity); true once linked. */
    public static boolean connectSdk() throws Exception {
        GlobalConfig.BROADCAST_IP = RobotStandIn.ADDRESS;
        // A bare activity is enough for initialize. reconnect then goes straight to the robot's
        // address with no scan.
        DalmeliaConnector.initialize(Robolectric.buildActivity(Activity.class).setup().get());
        DalmeliaConnector.getConnector().reconnect(RobotStandIn.ADDRESS);
        return runUntil(5000, () -> TCPAsyncTask.getAsyncTask().getKeepLiveConnectState());
    }
}
