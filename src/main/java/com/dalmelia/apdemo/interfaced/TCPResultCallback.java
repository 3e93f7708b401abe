package com.dalmelia.apdemo.interfaced;

public interface TCPResultCallback {

    /** Reply frame */
    void onSuccess(byte[] data);

    void onFailure(String string);
}
