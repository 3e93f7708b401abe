/*
 * Checks an HTTP update server for a newer app version and downloads the APK. init and download
 * each store the application context in mContext and enqueue an OkHttp call whose callbacks run on
 * OkHttp's background threads. init hands the raw JSON answer to FragmentDialogActivity through
 * DialogFragmentUtils. UpdateAppFrengment then calls download, which streams the file into
 * Downloads, shows its progress under one notification id and launches the package installer.
 * cancelDownNotification does anything only after init or download has set mContext.
 */
package com.dalmelia.appUpdate.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.dalmelia.apdemo.util.DialogFragmentConstants;
import com.dalmelia.apdemo.util.DialogFragmentUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * App update: asks the update server for the latest version, offers it (UpdateAppFrengment) when
 * it is newer than the installed one, and downloads the APK with a progress notification.
 * Exchange: GET UPDATE_SERVER_URL + "version?appId=..." answers {"versionName":"1.1","url":"http://.../app.apk"}.
 */
public class AppUpdate {

    /**
     * One shared id lets each notify replace the previous progress notification and lets cancel
     * remove it from any method.
     */
    private static final int DOWN_NOTIFICATION_ID = 1001;

    private static AppUpdate instance;

    /**
     * A single client is reused for every call, so requests share its connection pool.
     */
    private final OkHttpClient client = new OkHttpClient();

    private Context mContext;

    /**
     * synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized AppUpdate getInstance() {
        if (instance == null) {
            instance = new AppUpdate();
        }
        return instance;
    }

    /**
     * Checks for a newer version in the background; an unreachable server shows nothing.
     */
    public void init(final Context context, String appId) {
        // The application context is kept because the callbacks can outlive the Activity that
        // started the check.
        mContext = context.getApplicationContext();
        Request request = new Request.Builder().url(GlobalConfig.UPDATE_SERVER_URL + "version?appId=" + appId).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogMgr.d("app update check failed: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read whatever the status. A non-JSON error page fails at parsing
                    // and ends in the catch below without a dialog.
                    String body = response.body().string();
                    String versionName = new JSONObject(body).getString("versionName");
                    String current = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                    // Dialog shown only when the installed version is strictly lower. A version
                    // part that is not a number throws from compareVersion and is swallowed by the
                    // catch.
                    if (Utils.compareVersion(current, versionName) < 0) {
                        Bundle args = new Bundle();
                        args.putInt("dialog_fragment_action", DialogFragmentConstants.FRAGMENT_APP_UPDATE);
                        // The whole JSON answer is passed on, so UpdateAppFrengment reads
                        // versionName and url from the same text.
                        args.putString("dialog_fragment_data", body);
                        // Uses the Context given to init, not mContext. When that Context is not
                        // an Activity, the helper adds FLAG_ACTIVITY_NEW_TASK.
                        DialogFragmentUtils.startActivityToSyncFile(args, context);
                    }
                } catch (Exception e) {
                    LogMgr.d("app update check failed: " + e);
                } finally {
                    // Closing here releases the connection even when parsing or the version lookup
                    // throws.
                    response.close();
                }
            }
        });
    }

    /**
     * Downloads the APK into Downloads with a progress notification, then opens the installer.
     */
    public void download(Context context, String url, final String versionName) {
        // Replaces the context stored by init, so a later cancelDownNotification uses this one.
        mContext = context.getApplicationContext();
        final NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification.Builder builder = new Notification.Builder(mContext)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Downloading version " + versionName)
                .setOngoing(true)
                .setProgress(100, 0, false);
        // The ongoing notification appears at 0% before the request starts and stays until one of
        // the cancel calls below removes it.
        manager.notify(DOWN_NOTIFICATION_ID, builder.build());

        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogMgr.e("app download failed: " + e);
                manager.cancel(DOWN_NOTIFICATION_ID);
            }

            @Override
            public void onResponse(Call call, Response response) {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // The name is the package name plus the version, such as <package>-1.1.apk. A
                // second download of the same version overwrites the earlier file.
                File file = new File(dir, mContext.getPackageName() + "-" + versionName + ".apk");
                try {
                    if (!response.isSuccessful()) {
                        // A non-2xx status is turned into an exception so that the shared catch
                        // removes the notification.
                        throw new IOException("HTTP " + response.code());
                    }
                    // The result of mkdirs is ignored; if the folder is still missing,
                    // FileOutputStream throws and the catch handles it.
                    dir.mkdirs();
                    // OkHttp reports -1 when the length is unknown. The percentage then stays 0
                    // for the whole download.
                    long total = response.body().contentLength();
                    InputStream in = response.body().byteStream();
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buf = new byte[8192];
                        long done = 0;
                        int shown = 0;
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                            done += len;
                            int percent = total > 0 ? (int) (done * 100 / total) : 0;
                            // A notification is posted only when the whole percentage changes, so
                            // at most about 100 updates are posted. With 4,000,000 bytes in total
                            // and 1,000,000 received, it shows 25.
                            if (percent != shown) {
                                shown = percent;
                                manager.notify(DOWN_NOTIFICATION_ID, builder.setProgress(100, percent, false).build());
                            }
                        }
                    } finally {
                        // Only the file stream is closed here; the input stream belongs to the
                        // response body, which response.close below releases.
                        out.close();
                    }
                    // The progress notification is removed before the installer opens, so no
                    // ongoing entry is left behind.
                    manager.cancel(DOWN_NOTIFICATION_ID);
                    Intent install = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(install);
                } catch (Exception e) {
                    LogMgr.e("app download failed: " + e);
                    manager.cancel(DOWN_NOTIFICATION_ID);
                } finally {
                    response.close();
                }
            }
        });
    }

    public void cancelDownNotification() {
        // Before init or download has run, mContext is null and this does nothing.
        if (mContext != null) {
            ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(DOWN_NOTIFICATION_ID);
        }
    }
}
