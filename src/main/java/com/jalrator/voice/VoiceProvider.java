/*
 * Wraps an iFlytek speech recognizer, a question-answering helper and a speech synthesizer behind
 * one process-wide singleton that an Activity drives. setInitParam must be called first: it stores
 * the Activity, the result listener and the screen-on flag, and registers the app id with
 * SpeechUtility. setValues then builds the three helpers, and until it runs every recognise,
 * answer and compose call does nothing. Helper callbacks arrive at the listener interfaces this
 * class implements and are forwarded to the one OnReturnVoiceResultListener. A busy flag lets
 * startRecognise request only one listening session at a time.
 */
package com.jalrator.voice;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.WindowManager;
import android.widget.ImageView;

import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechUtility;
import com.jalrator.zhangjfvoicelibrary.R;

/**
 * 名称：VoiceProvider
 * 描述：语音库供应者
 *
 */
public class VoiceProvider implements VoiceRecognise.OnGetVoiceResultListener, AnswerQuest.OnGetResponseListener, VoiceCompose.OnSayMusicPlayedListener {
    private Context mContext;
    /**
     * Created eagerly, and getInstance always returns this same object, so its context, listener
     * and helpers are shared by every caller in the process.
     */
    private static VoiceProvider instance = new VoiceProvider();
    private AudioManager audiomanage;

    public static VoiceProvider getInstance() {

        return instance;
    }

    /**
     * 功能：初始化参数
     *
     * @param mContext
     * @param netType  网络类型
     */
    public void setInitParam(Context mContext, OnReturnVoiceResultListener resultListener, int netType) {
        // The context is later cast to Activity for the window flag, the audio service and finish,
        // so it must be an Activity.
        this.mContext = mContext;
        listener = resultListener;
        ((Activity) mContext).getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // SpeechUtility is set up here, before setValues creates the recognizer and synthesizer
        // that depend on it.
        init();
    }

    private void init() {
        audiomanage = (AudioManager) ((Activity) mContext).getSystemService(Context.AUDIO_SERVICE);
        // 应用程序入口处调用。
        SpeechUtility.createUtility(mContext, SpeechConstant.APPID + "=" + mContext.getString(R.string.app_id));
    }

    private OnReturnVoiceResultListener listener;
    private ImageView iv_h;
    private String saveFile;

    /**
     * 功能：设置参数
     *
     * @param iv_h       动画
     * @param saveFile   保存文件路径
     */
    public void setValues(ImageView iv_h, String saveFile) {
        this.iv_h = iv_h;
        this.saveFile = saveFile;
        // Each call builds new helpers and replaces the previous ones, so recognition state and
        // grammars set on the old recognizer are not carried over.
        initData();
    }

    private void initData() {
        // Each helper gets this object as its callback, which is how results reach the callback
        // methods of this class.
        voiceRecognise = new VoiceRecognise(mContext, this, iv_h);
        answerQuest = new AnswerQuest(mContext, this, saveFile);
        voiceCompose = new VoiceCompose(mContext, this);
    }

    /**************
     * 语音转文字识别
     **********/
    private VoiceRecognise voiceRecognise;


    /**
     * 功能：设置识别参数
     */
    public void setRecogniseParam() {
        // The null checks here and in the methods below turn every call made before setValues into
        // a silent no-op.
        if (voiceRecognise != null) {
            voiceRecognise.setParam();
        }
    }

    /**
     * 功能：设置参数（本地识别库）
     */
    public void setLocalRecogniseParam() {
        if (voiceRecognise != null) {
            voiceRecognise.setGrammarbnf();
        }
    }

    /**
     * 功能：从String建立本地文法
     *
     * @param bnf 文法内容
     */
    public void buildGrammarbnf(String bnf) {
        if (voiceRecognise != null) {
            voiceRecognise.buildGrammar(bnf);
        }
    }

    /**
     * 功能：读取本地文法文件
     */
    public void addLocalBnfFile(String assetsFile) {
        if (voiceRecognise != null) {
            voiceRecognise.readOrderText(assetsFile);
        }
    }

    /**
     * True from startRecognise until a result, an error, the end of playback, stopRecognise or
     * cancelRecognise clears it.
     */
    private boolean isFirstRecognise;
    private int maxVolume;

    boolean firstError;

    /**
     * 功能：开始识别
     */
    public void startRecognise() {
        // Repeated calls while a session is pending are ignored. For example, a double tap starts
        // only one session. The flag is set even when no recognizer exists yet, and then only stop
        // or cancel clears it.
        if (!isFirstRecognise) {
            isFirstRecognise = true;
            if (voiceRecognise != null) {
                voiceRecognise.startListener();
            }
        }
    }

    /**
     * 功能：停止识别
     */
    public void stopRecognise() {
        isFirstRecognise = false;
        if (voiceRecognise != null) {
            voiceRecognise.stopListener();
        }
    }

    /**
     * 功能：取消识别
     */
    public void cancelRecognise() {
        isFirstRecognise = false;
        if (voiceRecognise != null) {
            voiceRecognise.cancelListener();
        }
    }

    /**
     * 功能：获取答案
     *
     * @param recogniseResult 识别结果
     */
    public void setKnowledge(String recogniseResult) {
        if (answerQuest != null) {
            answerQuest.sendMessage(recogniseResult);
        }
    }

    /**********
     * 文本转语音合成
     ***************/
    private AnswerQuest answerQuest;
    private VoiceCompose voiceCompose;

    /**
     * 功能：文字转语音合成
     *
     * @param KnowledgeResult 合成文本内容
     */
    public void startCompose(String KnowledgeResult) {
        if (voiceCompose != null) {
            voiceCompose.speakTake(KnowledgeResult);
        }
    }

    /**
     * 功能：语音播报写入的文件
     *
     * @param folder   文件所在文件夹
     * @param fileName 文件名
     */
    public void startCompose(String folder, String fileName) {
        if (voiceCompose != null) {
            voiceCompose.speakTakeByPath(folder, fileName);
        }
    }

    /**
     * 功能：销毁播放器
     */
    public void cancelCompose() {
        if (voiceCompose != null) {
            voiceCompose.composeDestroy();
        }
    }

    /**
     * 功能：允许语音合成
     */
    public void allowCompose() {
        if (voiceCompose != null) {
            voiceCompose.composeCreate();
        }
    }

    /**
     * 功能：停止播放
     */
    public void stopCompose() {
        if (voiceCompose != null) {
            voiceCompose.stopCompose();
        }
    }

    /**
     * 功能：取消识别并销毁语音合成
     */
    public void voiceStop() {
        // Cancels recognition and tears down the player, but keeps the helpers, so allowCompose
        // can recreate the player later.
        cancelRecognise();
        cancelCompose();
    }

    /**
     * 功能：销毁语音库
     */
    public void voiceDestroy() {
        ((Activity) mContext).finish();
        // Exits the whole process, not just the Activity, so the singleton and all its helpers go
        // with it.
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void getVoiceResult(String recogniseResult) {
        // Clearing the flag lets the next startRecognise begin a new session. The listener is set
        // only by setInitParam, so a callback before that call throws NullPointerException.
        isFirstRecognise = false;
        listener.returnRecognise(recogniseResult);
    }

    @Override
    public void haveError(int code) {
        isFirstRecognise = false;
        listener.returnHaveError(code);
    }

    @Override
    public void getAnswer(String answer) {
        listener.returnAnswer(answer);
    }

    @Override
    public void sayPlayed(boolean isPlayed) {
        // The end of playback also clears the flag, so listening can start again once speech
        // output ends.
        isFirstRecognise = false;
        listener.returnComposeOver(isPlayed);
    }

    @Override
    public void writeFileOver(boolean isOver) {
        // Only true is forwarded; false is dropped. As a result, returnFileLoaded only ever
        // receives true.
        if (isOver)
            listener.returnFileLoaded(isOver);
    }

    /**
     * The callbacks run in whatever thread the helpers report from. The recognise text is
     * cumulative for the current session.
     */
    public interface OnReturnVoiceResultListener {
        void returnRecognise(String recogniseResult);

        void returnHaveError(int code);

        void returnAnswer(String answer);

        void returnComposeOver(boolean isComposeOver);

        void returnFileLoaded(boolean isWrited);
    }
}
