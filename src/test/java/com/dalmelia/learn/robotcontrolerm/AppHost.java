package com.dalmelia.learn.robotcontrolerm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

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

    private static final Set<String> created = new HashSet<>();

    /**
     * Starts MainActivity with the login skipped. With a model index, as a returning user: the robot
     * stand-in's address is remembered from an earlier scan of that model, so the app reconnects a
     * second after it starts.
     */
    public static ActivityController<MainActivity> startMain(Integer model) {
        GlobalConfig.BROADCAST_IP = RobotStandIn.ADDRESS;
        // The host's media player plays each file for 300 ms.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(300, 0);
            }
        });
        if (model != null) {
            SharedPreferencesUtils.putString(RuntimeEnvironment.getApplication(), "ipName", RobotStandIn.ADDRESS);
            SharedPreferencesUtil.writeString(RuntimeEnvironment.getApplication(), "RobotModel", model + "");
            SharedPreferencesUtil.writeString(RuntimeEnvironment.getApplication(), "init", "true");
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        run(200);
        answerLogin(controller.get(), 2);
        run(300);
        return controller;
    }

    /** Runs the main looper for ms of real time, creating the services the app starts meanwhile. */
    @SuppressWarnings("unchecked")
    public static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        long last = System.currentTimeMillis();
        while (true) {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (created.add(name)) {
                    try {
                        Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().startCommand(0, 1);
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (now >= end) {
                return;
            }
            try {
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
            run(50);
            if (check.call()) {
                return true;
            }
        }
        return check.call();
    }

    /** Opens the login screen that activity asked for, taps its button number button (1 sign in, 2 skip) and hands the result back. */
    public static void answerLogin(Activity activity, int button) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Activity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
        if (!login.isFinishing()) {
            ViewGroup content = (ViewGroup) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
            content.getChildAt(button).performClick();
        }
        shadowOf(activity).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }
}
