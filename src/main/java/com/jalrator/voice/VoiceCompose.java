/*
 * Speaks text or plays a bundled sound through a MediaPlayer and tells an OnSayMusicPlayedListener
 * whether it played. For text, speakTake has the iFlytek local engine write answ.wav, onCompleted
 * starts process(), and a ProcessTask runs SoundTouch off the main thread to write changeansw.wav
 * at changed tempo and pitch. onPostExecute then calls playLocalFile on that file. speakTakeByPath
 * instead copies an asset to external storage and plays it directly. The shared flags canSpeak and
 * isStopped are checked just before playback starts, so composeDestroy and stopCompose can block a
 * sound that is still on its way.
 */
package com.jalrator.voice;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.djustice.jni.SoundTouch;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class VoiceCompose {

    private Context mContext;
    private SpeechSynthesizer mTts;
    private String voicer = "xiaoyan";
    private MediaPlayer mediaPlayer;
    private OnSayMusicPlayedListener listener;
    private boolean isPlayed;//表示音频文件是否播放完成
    private int tempen = 80;//播放的语速
    private double stepen = 3;//播放的音调
    /**
     * Starts at the processed file; speakTakeByPath points it at a copied asset, and speakTake
     * points it back.
     */
    private String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "mscSoul" + File.separator +
            "changeansw.wav";
    /**
     * Cleared by composeDestroy and set again only by composeCreate.
     */
    boolean canSpeak = true;
    // Set by stopCompose: a sound still preparing or being processed does not start
    private boolean isStopped;

    public interface OnSayMusicPlayedListener {
        void sayPlayed(boolean isPlayed);
    }

    public VoiceCompose(Context context, OnSayMusicPlayedListener listener) {
        this.mContext = context;
        this.listener = listener;
        initData();
    }

    private void initData() {
        mTts = SpeechSynthesizer.createSynthesizer(mContext, mInitListener);
        setTtsParam();
    }

    //播报提示音
    public void speakTake(String mess) {
        isStopped = false;
        // This writes the audio to a file instead of speaking it; mTtsListener.onCompleted picks
        // it up.
        mTts.synthesizeToUri(mess, Environment.getExternalStorageDirectory().getAbsolutePath() + "/mscSoul/answ.wav", mTtsListener);
        // The path must name the processed file by the time onPostExecute calls playLocalFile,
        // even after speakTakeByPath changed it.
        path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "mscSoul" + File.separator +
                "changeansw.wav";
    }

    //复制assets中的文件到外部存储中，然后再进行播放
    public void speakTakeByPath(String folderPath, String fileName) {//folderPath代表文件夹的名字，fileName代表文件的名字
        // The result is ignored: after a failed copy the file is missing, and playback reports it.
        isStopped = false;
        getAssetsCacheFile(mContext, folderPath, fileName);
        // This must name the same place getAssetsCacheFile writes to: external storage, then
        // folderPath, then fileName.
        path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + folderPath + File.separator + fileName;
        playLocalFile();
    }

    /**
     * The asset is read from the assets root by fileName alone, but written under folderPath. Null
     * comes only from a failed mkdirs; after an IOException the partial file is deleted.
     */
    private String getAssetsCacheFile(Context context, String folderPath, String fileName) {
        File cacheFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + folderPath, fileName);
        if (!cacheFile.getParentFile().exists()) {
            System.out.println("目标文件所在目录不存在，准备创建它！");
            if (!cacheFile.getParentFile().mkdirs()) {
                System.out.println("创建目标文件所在目录失败！");
                return null;
            }
        }
        try {
            InputStream inStream = context.getAssets().open(fileName);
            try {
                FileOutputStream outStream = new FileOutputStream(cacheFile);
                try {
                    byte[] buf = new byte[1024];
                    int len;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((len = inStream.read(buf)) > 0) {
                        outStream.write(buf, 0, len);
                    }
                } finally {
                    outStream.close();
                }
            } finally {
                inStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            cacheFile.delete();
        }
        return cacheFile.getAbsolutePath();
    }

    /**
     * 合成回调监听。
     */
    private SynthesizerListener mTtsListener = new SynthesizerListener() {
        @Override
        public void onSpeakBegin() {

        }

        @Override
        public void onSpeakPaused() {

        }

        @Override
        public void onSpeakResumed() {

        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos,
                                     String info) {
            // 合成进度
        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
            // 播放进度
        }

        @Override
        public void onCompleted(SpeechError error) {
            // On a synthesis error, nothing plays and the listener hears so.
            if (error == null) {
                process();
            } else {
                listener.sayPlayed(false);
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

    /**
     * The Long result is 0 on success and -1 on failure, and onPostExecute branches on it.
     */
    protected class ProcessTask extends AsyncTask<ProcessTask.Parameters, Integer, Long> {
        /**
         * Parameters is an inner, non-static class, so process() must create it through an
         * existing task.
         */
        public final class Parameters {
            String inFileName;
            String outFileName;
            float tempo;
            float pitch;
        }

        // 调用SoundTouch，在后台线程进行处理
        public final long doSoundTouchProcessing(Parameters parameters){
            int res = 0;
            // A fresh SoundTouch per run, so tempo and pitch settings never carry over between
            // runs.
            SoundTouch st = new SoundTouch();
            st.setTempo(parameters.tempo);
            st.setPitchSemiTones(parameters.pitch);
            // 处理音频文件
            Log.i("SoundTouch","process file "+parameters.inFileName);
            res = st.processFile(parameters.inFileName,parameters.outFileName);

            if( res != 0 ) {
                Log.e("SoundTouch", SoundTouch.getErrorString());
                return -1l;
            }
            return 0l;
        }

        @Override
        protected Long doInBackground(Parameters... aparams) {
            // Only the first Parameters object is processed.
            return doSoundTouchProcessing(aparams[0]);
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            // This runs on the main thread; a failed processing leaves nothing new to play.
            if (result == 0) {
                playLocalFile();
            } else {
                listener.sayPlayed(false);
            }
        }
    }
    /**
     * 初始化监听器。
     */
    private InitListener mInitListener = new InitListener() {
        // The init result code is ignored here.
        @Override
        public void onInit(int code) {
        }
    };

    //对合成的音频进行变速变调处理
    protected void process() {
        try {
            VoiceCompose.ProcessTask task = new VoiceCompose.ProcessTask();
            // The worker takes an input and output path, a tempo and a pitch in semitones.
            VoiceCompose.ProcessTask.Parameters params = task.new Parameters();
            params.inFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mscSoul/answ.wav";
            params.outFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mscSoul/changeansw.wav";
            // tempen 80 becomes 80.0f, then 0.8f, so speech plays at 80% speed.
            params.tempo = Float.parseFloat(String.valueOf(tempen)) * 0.01f;
            // stepen 3 becomes 3.0f, a raise of three semitones.
            params.pitch = Float.parseFloat(String.valueOf(stepen));
            task.execute(params);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    // 参数设置
    private void setTtsParam() {
        // 清空参数
        mTts.setParameter("params", null);
        //设置使用本地引擎
        mTts.setParameter("engine_type", "local");
        //设置发音人
        mTts.setParameter("voice_name", voicer);
        //设置播放合成音频打断音乐播放
        mTts.setParameter("request_audio_focus", "true");
        //设置音频格式
        mTts.setParameter("audio_format", "wav");
    }

    /**
     * 音频播放
     */
    private void playLocalFile() {
        isPlayed = false;//每次播放之前要先将状态置为false
        // The player is created lazily and reused, and it is rebuilt after composeDestroy has
        // released it.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        try {
            // reset returns a reused player to the idle state, where setDataSource is allowed.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            // Preparation is asynchronous, so playback starts in onPrepared, not here.
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            e.printStackTrace();
            // Nothing will play
            listener.sayPlayed(false);
        }
        // Both listeners are installed again on each call, also after a failed setup; they replace
        // any earlier ones.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback is skipped if the player was replaced, or if composeDestroy or
                // stopCompose ran before preparation finished.
                if (mediaPlayer == mp && canSpeak && !isStopped) {
                    mediaPlayer.start();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Reached only when playback runs to its end, so true is reported only then.
                isPlayed = true;
                listener.sayPlayed(isPlayed);
            }
        });
    }

    //对该界面的关闭进行的一系列操作
    public void composeDestroy() {
        canSpeak = false;
        if (mTts != null) {
            mTts.stopSpeaking();//停止播放
        }
        if (mediaPlayer != null) {
            // pause and stop run only while the player is playing; reset below handles the other
            // states.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            // Dropping the reference makes the next playLocalFile build a new player, and
            // onPrepared's identity check ignores callbacks from the old one.
            mediaPlayer = null;
        }
    }

    public void composeCreate() {
        // The player is not rebuilt here; playLocalFile does that when the next sound arrives.
        canSpeak = true;
    }

    //中断正在播放的声音
    public void stopCompose() {
        // The next speakTake or speakTakeByPath clears this flag again.
        isStopped = true;
        if (mTts != null) {
            mTts.stopSpeaking();
        }
        // Unlike composeDestroy, this keeps the player for reuse instead of releasing it.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                mediaPlayer.stop();
            }
        }
    }
}
