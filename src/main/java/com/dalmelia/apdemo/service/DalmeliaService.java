package com.dalmelia.apdemo.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.dalmelia.apdemo.async.TCPAsyncTask;

/**
 * Hosts the robot heartbeat (the TCP keep-alive connection) while the app is connected.
 */
public class DalmeliaService extends Service {

    /** Set once created; kept after onDestroy so late callers still reach pullUpHeartBeat */
    public static DalmeliaService service;

    @Override
    public void onCreate() {
        super.onCreate();
        service = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * (Re)starts the heartbeat: opens the keep-alive connection to ip unless it is open already.
     */
    public void pullUpHeartBeat(String ip) {
        if (!TextUtils.isEmpty(ip)) {
            TCPAsyncTask.getAsyncTask().connect(ip);
        }
    }
}
