/*
 * Forwards messages that arrive on the given Looper's thread to a replaceable IHandler. Messages
 * that arrive before setHandler, or after it is given null, are dropped silently.
 */
package com.dalmelia.apdemo.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler that hands its messages to an IHandler.
 */
public class HandlerUtils extends Handler {

    public interface IHandler {
        void handleMessage(Message msg);
    }

    private IHandler mHandler;

    public HandlerUtils(Looper looper) {
        super(looper);
    }

    /**
     * The delegate can be swapped at any time; later messages go to the new one.
     */
    public void setHandler(IHandler handler) {
        mHandler = handler;
    }

    @Override
    public void handleMessage(Message msg) {
        if (mHandler != null) {
            mHandler.handleMessage(msg);
        }
    }
}
