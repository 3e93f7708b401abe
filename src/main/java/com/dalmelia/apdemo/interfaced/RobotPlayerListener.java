package com.dalmelia.apdemo.interfaced;

public interface RobotPlayerListener {

    void onStart(int index);

    void onFileNotExist();

    void onProgress(int progress);

    void onPause();

    void onContinue();

    void onStop();

    void onTransforStart();

    void onTransforSuccess();

    void onEnd();

    void onError(int errorCode, String errorDesc);
}
