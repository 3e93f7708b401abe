package com.dalmelia.apdemo.interfaced;

public interface DialogEventCallback {

    void onCancelReconnect();
}
