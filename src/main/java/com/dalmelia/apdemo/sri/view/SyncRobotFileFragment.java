package com.dalmelia.apdemo.sri.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmelia.apdemo.api.FileTransfor;
import com.dalmelia.apdemo.sri.util.DownLoadPath;
import com.dalmelia.apdemo.util.LogMgr;

import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the listed files (args: JSON array of URLs) into DownLoadPath.getDownLoadAudio()
 * and sends them to the robot, showing the progress.
 */
public class SyncRobotFileFragment extends Fragment {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView statusView;
    private ProgressBar progressBar;
    private volatile boolean isStop = false;
    private volatile boolean isSending = false;

    public static SyncRobotFileFragment newInstance(String args) {
        return withArgs(new SyncRobotFileFragment(), args);
    }

    static <T extends SyncRobotFileFragment> T withArgs(T fragment, String args) {
        Bundle bundle = new Bundle();
        bundle.putString("args", args);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        statusView = new TextView(getActivity());
        statusView.setGravity(Gravity.CENTER);
        layout.addView(statusView);

        progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        layout.addView(progressBar, new LinearLayout.LayoutParams(600, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button closeButton = new Button(getActivity());
        closeButton.setText("Close");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        layout.addView(closeButton);

        showStatus("Preparing files", 0);
        startSync(getArguments().getString("args"));
        return layout;
    }

    protected void startSync(final String args) {
        new Thread() {
            public void run() {
                try {
                    JSONArray urls = new JSONArray(args);
                    String[] paths = new String[urls.length()];
                    OkHttpClient client = new OkHttpClient();
                    for (int i = 0; i < urls.length() && !isStop; i++) {
                        String url = urls.getString(i);
                        showStatus("Downloading " + (i + 1) + "/" + paths.length, i * 100 / paths.length);
                        File file = new File(DownLoadPath.getDownLoadAudio(), url.substring(url.lastIndexOf('/') + 1));
                        download(client, url, file);
                        paths[i] = file.getAbsolutePath();
                    }
                    if (!isStop) {
                        FileTransfor.getInstance().sendFiles(paths, sendListener);
                    }
                } catch (Exception e) {
                    LogMgr.e("sync download failed: " + e);
                    showStatus("Download failed", 0);
                }
            }
        }.start();
    }

    private static void download(OkHttpClient client, String url, File file) throws IOException {
        Response response = client.newCall(new Request.Builder().url(url).build()).execute();
        try {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + url);
            }
            InputStream in = response.body().byteStream();
            FileOutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            response.close();
        }
    }

    /**
     * Safe from any thread, also after the screen has closed.
     */
    private void showStatus(final String text, final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                statusView.setText(text);
                progressBar.setProgress(progress);
            }
        });
    }

    /**
     * Progress of the transfer to the robot (progress is 0-100 for the current file).
     */
    protected final FileTransfor.SendBatchFilesListener sendListener = new FileTransfor.SendBatchFilesListener() {
        @Override
        public void onStart() {
            isSending = true;
            showStatus("Sending files to the robot", 0);
        }

        @Override
        public void onProgress(int count, int index, float progress) {
            showStatus("Sending " + index + "/" + count, (int) progress);
        }

        @Override
        public void onSuccess() {
            isSending = false;
            showStatus("Sync complete", 100);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            });
        }

        @Override
        public void onFailed(String filePath, int errorType, String msg) {
            isSending = false;
            showStatus("Sending failed: " + new File(filePath).getName() + " " + msg, 0);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        isStop = true;
        if (isSending) {
            FileTransfor.getInstance().stop();
        }
    }
}
