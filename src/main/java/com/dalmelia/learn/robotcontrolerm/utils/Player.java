/*
 * Plays sound files shipped in the app's assets through one shared MediaPlayer. playSoundFile
 * copies the named asset to external storage, points the player at that copy and prepares it
 * asynchronously. onPrepared stores the duration in a static field and starts playback, and
 * onCompletion passes the event to the listener from the latest request. releasePlayer frees the
 * MediaPlayer and clears the shared instance, so the next getInstance call builds a fresh one.
 */
package com.dalmelia.learn.robotcontrolerm.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Player implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private MediaPlayer mediaPlayer;
    private Context context;
    public static Player player;
    private String TAG = Player.class.getName();
    public PlaySoundListener playSoundListener;
    public static int currentDuration;
    private boolean canPlay;

    public boolean isCanPlay() {
        return canPlay;
    }

    public void setCanPlay(boolean canPlay) {
        this.canPlay = canPlay;
    }

    public Player(Context context) {
        this.context = context;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        setCanPlay(true);
    }

    /**
     * The context from the first call is kept for the instance's lifetime; later contexts are
     * ignored until releasePlayer clears the instance.
     */
    public static Player getInstance(Context context) {
        if (player == null) {
            synchronized (Player.class) {
                if (player == null) {
                    player = new Player(context);
                }
            }
        }
        return player;
    }


    /**
     * These replace this class's own callbacks: after setOnPreparedListener a sound no longer
     * starts by itself and currentDuration stops updating.
     */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mediaPlayer.setOnPreparedListener(listener);
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mediaPlayer.setOnCompletionListener(listener);
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mediaPlayer.setOnErrorListener(listener);
    }

    /**
     * stop, pause and resume go straight to MediaPlayer and follow its state rules, so a call in a
     * state it does not allow, such as resume after stop, fails there.
     */
    public void stop() {
        mediaPlayer.stop();
    }

    public void pause() {
        mediaPlayer.pause();
    }

    public void resume() {
        mediaPlayer.start();
    }

    /**
     * 专门用来播放音乐
     */
    public void playSoundFile(String path, PlaySoundListener listener) {
        // When playing is switched off the request is ignored and the listener is never called.
        if (!canPlay) return;
        // After releasePlayer this instance's player is null, so this method returns at once;
        // getInstance then builds a new Player.
        if (null == mediaPlayer) return;

        try {
            // The copy lands in <external storage>/dalmelia/<package name>/<path>.
            String folder = "dalmelia" + File.separator + context.getPackageName();
            // The asset is copied again on every call, overwriting the earlier copy.
            String cacheFile = getAssetsCacheFile(context, folder, path);
            if (cacheFile == null) {
                throw new IOException("no folder for " + path);
            }
            // reset drops any sound playing or preparing; its listener is replaced below and hears
            // no completion.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(cacheFile);

            playSoundListener = listener;

            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            e.printStackTrace();
            // Nothing will play: the caller hears the sound is over, after it has returned
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(listener::onCompletion);
            }
        }

    }

    private String getAssetsCacheFile(Context context, String folderName, String fileName) {
        File cacheFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + folderName, fileName);
        //不存在文件夹，则进行创建文件夹
        if (!cacheFile.getParentFile().exists()) {
            System.out.println("目标文件所在目录不存在，准备创建它！");
            if (!cacheFile.getParentFile().mkdirs()) {
                System.out.println("创建目标文件所在目录失败！");
                return null;
            }
        }
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(fileName);
            FileOutputStream fos = new FileOutputStream(cacheFile);
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = inputStream.read(buf)) > 0) {
                    fos.write(buf, 0, len);
                }
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            // If the copy fails, no partial copy is left: the returned path names a missing file,
            // which setDataSource refuses.
            e.printStackTrace();
            cacheFile.delete();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return cacheFile.getAbsolutePath();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Static, so it holds the duration in ms of the latest sound across instances, or -1 when
        // MediaPlayer cannot tell.
        currentDuration = mp.getDuration();
        mediaPlayer.start();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "mediaPlayer onError");
        // Returning false makes MediaPlayer call onCompletion next, so the listener also hears of
        // a playback error.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playSoundListener != null) {
            playSoundListener.onCompletion();
        }
    }

    public void releasePlayer() {
        if (mediaPlayer != null) {
            // stop is refused while idle or preparing
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            player = null;
        }
    }

    public interface PlaySoundListener {
        void onCompletion();
    }
}
