/*
 * Gives each dialog screen a close receiver that lives exactly as long as the activity, plus
 * readers for the two intent extras that launch it; subclasses only fill in the three setup hooks.
 */
package com.dalmelia.apdemo.activity.Base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dalmelia.apdemo.util.ActivityConfigs;

/**
 * Base of the dialog screens: onCreate runs init, initView and initData in that order, and the
 * screen closes on BROADCAST_EVENT_KILL_DIALOGACTIVITY (sent on screen off).
 */
public abstract class BaseActivity extends FragmentActivity {

    private BroadcastReceiver killReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the hooks run, so a kill broadcast that arrives while a subclass is
        // still setting up still finishes the screen.
        registerReceiver(killReceiver, new IntentFilter(ActivityConfigs.BROADCAST_EVENT_KILL_DIALOGACTIVITY));
        init();
        initView();
        initData();
    }

    public abstract void init();

    public abstract void initView();

    public abstract void initData();

    public int getAction() {
        // Returns -1 when the launching intent carried no action extra.
        return getIntent().getIntExtra("dialog_fragment_action", -1);
    }

    public String getMapData() {
        // Returns null when the intent has no data extra.
        return getIntent().getStringExtra("dialog_fragment_data");
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, pairing the registerReceiver in onCreate; without
        // it the receiver would outlive the screen.
        unregisterReceiver(killReceiver);
        super.onDestroy();
    }
}
