package com.dalmelia.apdemo.sri.util;

import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.control.SendFileAsyncTask;

public class SendFileUtils {

    /** Bank of the resource-sync files, the same one FileTransfor checks against */
    public static final int SYNC_BANK = 17;

    /**
     * Uploads one sync file over the heartbeat channel. Error codes reach the callback as
     * FileTransfor reads them: 2 (resend) for a timeout or send failure while the robot is still
     * connected, 1 once the connection is gone.
     */
    public static void sendFileToRobot(int fileType, String filePath, String fileName,
            final SendFileAsyncTask.SendFileCallBack callBack) {
        TCPAsyncTask.getAsyncTask().sendFile2BrainD(fileType, SYNC_BANK, filePath, fileName,
                new SendFileAsyncTask.SendFileCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        callBack.onSuccess(data);
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                        if (!TCPAsyncTask.getAsyncTask().getKeepLiveConnectState()) {
                            errorCode = 1;
                        } else if (errorCode == 8) {
                            errorCode = 2;
                        }
                        callBack.onFailure(errorCode, errorMessage);
                    }

                    @Override
                    public void updateProgress(float progress) {
                        callBack.updateProgress(progress);
                    }
                });
    }
}
