package com.dalmelia.apdemo.sri.view;

import com.dalmelia.apdemo.api.FileTransfor;

/**
 * Sends every file of a folder (args: the folder path) to the robot, showing the progress.
 */
public class SyncDefaultRobotFileFragment extends SyncRobotFileFragment {

    public static SyncDefaultRobotFileFragment newInstance(String dir) {
        return withArgs(new SyncDefaultRobotFileFragment(), dir);
    }

    @Override
    protected void startSync(String dir) {
        FileTransfor.getInstance().sendFiles(dir, sendListener);
    }
}
