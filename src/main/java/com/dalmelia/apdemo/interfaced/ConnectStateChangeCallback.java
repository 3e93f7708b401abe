package com.dalmelia.apdemo.interfaced;

public interface ConnectStateChangeCallback {

    void onStartConnect();

    void onSuccess(int type, String string);

    void onFailure(int type, String string);

    void onDiscontinue(int type);

    /** Raw keep-alive packet from the robot */
    void onKeepLive(byte[] data);
}
