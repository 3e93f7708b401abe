/*
 * Switches the cleaner on or off by writing index 8 of the shared Command.cleanerByte packet and
 * sending it ten times over UDP from a background thread, with powerStatus holding the last
 * requested state.
 */
package com.dalmelia.learn.robotcontrolerm.view;

import android.util.Log;

import com.dalmelia.learn.robotcontrolerm.common.Command;
import com.dalmelia.learn.robotcontrolerm.net.NetMonitor;
import com.dalmelia.learn.robotcontrolerm.net.SendUdp;
import com.dalmelia.learn.robotcontrolerm.utils.ActionUtils;

public class CleanerControler {

    /**
     * Set on the caller's thread as soon as the worker is started, before any packet is sent, so
     * it reports the request rather than a confirmed state.
     */
    public static boolean powerStatus;

    public static void openCleaner() {
        Command.cleanerByte[8] = (byte) 60;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i("MyMsg","openCleaner");
                // Ten sends spaced by ActionUtils.SEND_ORDER_DELAY; an interrupt only prints its
                // stack trace and the loop goes on.
                for (int j = 0; j < 10; j++) {
                    new SendUdp(NetMonitor.udpSocket, Command.cleanerByte).start();
                    try {
                        Thread.sleep(ActionUtils.SEND_ORDER_DELAY);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
        powerStatus = true;
    }

    public static void closeCleaner() {
        // As in openCleaner, the value is set before the worker starts, so an open right after
        // keeps its own.
        Command.cleanerByte[8] = (byte) 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int j = 0; j < 10; j++) {
                    new SendUdp(NetMonitor.udpSocket, Command.cleanerByte).start();
                    try {
                        Thread.sleep(ActionUtils.SEND_ORDER_DELAY);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
        powerStatus = false;
    }
}
