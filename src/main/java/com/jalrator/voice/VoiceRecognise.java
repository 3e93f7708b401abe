/*
 * Wraps an iFlytek SpeechRecognizer for dictation and for recognition of commands from a local
 * grammar, and reports text or error codes to one OnGetVoiceResultListener. Construction reads
 * call.bnf from assets as the grammar and creates the recognizer; its init callback applies
 * dictation parameters. The grammar can be compiled, its command lexicon can be filled from a
 * string or an asset file, and then recognition switches to that grammar. During a session, result
 * segments are collected by sequence number and joined into the text passed on, while an optional
 * ImageView animation follows the start and end of speech.
 */
package com.jalrator.voice;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;

import com.djustice.jay.utils.FucUtil;
import com.djustice.jay.utils.JsonParser;
import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.GrammarListener;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.LexiconListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 名称：VoiceRecognise
 * 描述：语音识别包装类
 *
 */
public class VoiceRecognise {

    private SpeechRecognizer mIat;
    /**
     * Insertion order is kept, so joining the values follows the order in which segments arrived.
     * Keying by sn means a repeated sn replaces its earlier text instead of duplicating it.
     */
    private HashMap<String, String> mIatResults = new LinkedHashMap<>();
    /**
     * This is never changed in this class, so buildGrammar, setParam and setGrammarbnf all select
     * the local engine.
     */
    private String mEngineType = SpeechConstant.TYPE_LOCAL;
    private String mLocalGrammar;
    /**
     * Starts empty. buildGrammar replaces it and readOrderText appends to it, and updateLex always
     * sends the whole accumulated text.
     */
    private String mLocalLexicon = "";
    private String mContent;
    private static final String GRAMMAR_TYPE_BNF = "bnf";
    private Context mContext;
    private InputStream assets;
    private OnGetVoiceResultListener listener;
    private String currentSay;
    private AnimationControl mAnimationControl;
    private boolean firstError, isBuild;
    private int ret = 0;
    private ImageView iv_h;
    private int grammarRet = -1;
    private int notSpeakNum = 0;

    public VoiceRecognise(Context mContext, OnGetVoiceResultListener listener, ImageView iv_h) {
        this.mContext = mContext;
        this.listener = listener;
        this.iv_h = iv_h;
        initData();
    }

    private void initData() {
        mLocalGrammar = FucUtil.readFile(mContext, "call.bnf", "utf-8");
        mIat = SpeechRecognizer.createRecognizer(mContext, mInitListener);
        if (iv_h != null)
            mAnimationControl = new AnimationControl(iv_h);
    }

    /**
     * This starts a chain. A successful build calls updateLex, and a successful lexicon update
     * then applies the local grammar settings in setGrammarbnf. A failure at either step stops the
     * chain with no report.
     */
    public void buildGrammar(String content) {
        // The argument becomes the lexicon that updateLex uses later. The compiled grammar is
        // always the call.bnf text read at construction, never this content.
        mLocalLexicon = content;
        mContent = new String(mLocalGrammar);
        // 设置参数
        mIat.setParameter(SpeechConstant.TEXT_ENCODING, "utf-8");
        mIat.setParameter(SpeechConstant.ENGINE_TYPE, mEngineType);
        grammarRet = mIat.buildGrammar(GRAMMAR_TYPE_BNF, mContent, mLocalGrammarListener);
    }

    private void updateLex() {
        // This step limits the update to the grammar named call and replaces the words of its
        // <command> slot with the full lexicon.
        mContent = new String(mLocalLexicon);
        mIat.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_LOCAL);
        mIat.setParameter(SpeechConstant.GRAMMAR_LIST, "call");
        grammarRet = mIat.updateLexicon("<command>", mContent, mLexiconListener);
    }

    public void setParam() {
        // PARAMS is reset first, so grammar-mode settings from setGrammarbnf, such as
        // LOCAL_GRAMMAR and the threshold, do not carry over into dictation.
        mIat.setParameter(SpeechConstant.PARAMS, null);
        // 设置听写引擎
        mIat.setParameter(SpeechConstant.ENGINE_TYPE, mEngineType);
        // 设置返回结果格式
        mIat.setParameter(SpeechConstant.RESULT_TYPE, "json");

        mIat.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
        // 设置语音前端点
        mIat.setParameter(SpeechConstant.VAD_BOS, "4000");
        // 设置语音后端点
        mIat.setParameter(SpeechConstant.VAD_EOS, "600");
        // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        mIat.setParameter(SpeechConstant.ASR_PTT, "0");
        // 设置音频保存路径
        mIat.setParameter(SpeechConstant.AUDIO_FORMAT, "wav");
        // Every session writes its audio to this same path under external storage.
        mIat.setParameter(SpeechConstant.ASR_AUDIO_PATH, Environment.getExternalStorageDirectory() + "/mscSoul/iat.wav");

    }

    /**
     * Applies the same settings as setParam plus the grammar-specific ones. It is reached directly
     * through the provider or at the end of the lexicon chain.
     */
    public void setGrammarbnf() {
        mIat.setParameter(SpeechConstant.PARAMS, null);
        // 设置听写引擎
        mIat.setParameter(SpeechConstant.ENGINE_TYPE, mEngineType);
        // 设置返回结果格式
        mIat.setParameter(SpeechConstant.RESULT_TYPE, "json");

        mIat.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
        // 设置语音前端点
        mIat.setParameter(SpeechConstant.VAD_BOS, "4000");
        // 设置语音后端点
        mIat.setParameter(SpeechConstant.VAD_EOS, "600");
        // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        mIat.setParameter(SpeechConstant.ASR_PTT, "0");

        // 设置本地识别使用的语法
        mIat.setParameter(SpeechConstant.LOCAL_GRAMMAR, "call");
        // 综合结果的置信值小于40会被拒绝
        mIat.setParameter(SpeechConstant.ASR_THRESHOLD, "40");
        mIat.setParameter("category", "read_word");
        // 设置音频保存路径
        mIat.setParameter(SpeechConstant.AUDIO_FORMAT, "wav");
        mIat.setParameter(SpeechConstant.ASR_AUDIO_PATH, Environment.getExternalStorageDirectory() + "/mscSoul/iat.wav");
    }

    public void startListener() {
        // Segments are cleared before starting, so text from the previous utterance does not
        // prefix the new one.
        mIatResults.clear();
        ret = mIat.startListening(mRecognizerListener);
        if (ret != ErrorCode.SUCCESS) {
            // No session started: the caller hears the error, as from onError
            listener.haveError(ret);
        }
    }

    public void stopListener() {
        // stopListening is called only while a session is recording. In both cases the animation
        // is cancelled.
        if (mIat.isListening())
            mIat.stopListening();

        if (mAnimationControl != null)
            mAnimationControl.cancelAnima();
    }

    public void cancelListener() {
        if (mIat != null)
            mIat.cancel();

        if (mAnimationControl != null)
            mAnimationControl.cancelAnima();
    }

    /**
     * 初始化监听器。
     */
    private InitListener mInitListener = new InitListener() {

        @Override
        public void onInit(int code) {
            // On any other code, no parameters are applied and nothing is reported, so setParam or
            // setGrammarbnf has to be called explicitly.
            if (code == ErrorCode.SUCCESS) {
                //初始化成功，设置参数
                setParam();
            }
        }
    };

    private GrammarListener mLocalGrammarListener = new GrammarListener() {
        @Override
        public void onBuildFinish(String grammarId, SpeechError error) {
            if (error == null) {
                updateLex();
            }
        }
    };

    private LexiconListener mLexiconListener = new LexiconListener() {
        @Override
        public void onLexiconUpdated(String lexiconId, SpeechError error) {
            if (error == null) {
                setGrammarbnf();
            }
        }
    };
    int num = 0;
    private RecognizerListener mRecognizerListener = new RecognizerListener() {

        @Override
        public void onBeginOfSpeech() {
            // Reset at speech start, so a session that ends in an error leaves no stale text from
            // the previous one.
            currentSay = null;
            if (mAnimationControl != null)
                mAnimationControl.startAnima();
        }

        @Override
        public void onError(SpeechError error) {
            if (mAnimationControl != null)
                mAnimationControl.stopAnima();

            // The SDK error code goes to the same haveError callback used when startListening
            // fails, so the caller sees both kinds of failure alike.
            listener.haveError(error.getErrorCode());
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            if (mAnimationControl != null)
                mAnimationControl.stopAnima();

            // A null result is not reported; it restarts listening at once, which also clears the
            // collected segments.
            if (results != null) {
                printResult(results);
            } else
                startListener();
        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            // Keeps the loudest level seen in the shared GlobeValues.currentVolume. Nothing here
            // lowers it again.
            if (volume > GlobeValues.currentVolume)
                GlobeValues.currentVolume = volume;
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

    /**
     * Runs for every segment, whatever isLast is, so the listener hears growing text. For example,
     * segments sn 1 with "打开" and sn 2 with "灯" deliver "打开" and then "打开灯".
     */
    private void printResult(RecognizerResult results) {
        String text = JsonParser.parseIatResult(results.getResultString());

        String sn = null;
        try {
            JSONObject resultJson = new JSONObject(results.getResultString());
            // If the JSON fails to parse, sn stays null and the text is stored under a null key,
            // which the map permits. Each later failure then overwrites that entry.
            sn = resultJson.optString("sn");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mIatResults.put(sn, text);

        StringBuffer resultBuffer = new StringBuffer();
        for (String key : mIatResults.keySet()) {
            resultBuffer.append(mIatResults.get(key));
        }

        currentSay = resultBuffer.toString();
        notSpeakNum = 0;
        listener.getVoiceResult(currentSay);
    }

    public void readOrderText(String fileName) {
        try {
            // Looks the name up as a classpath resource under assets/, so orders.txt resolves to
            // assets/orders.txt inside the package.
            assets = mContext.getClass().getClassLoader().getResourceAsStream("assets/" + fileName);
            InputStreamReader isr = new InputStreamReader(assets);
            BufferedReader br = new BufferedReader(isr);
            StringBuffer buffer = new StringBuffer();
            String line = null;
            while ((line = br.readLine()) != null) {
                // readLine strips the line break, so it is added back to keep each line of the
                // file a separate lexicon line.
                buffer.append(line).append("\n");
            }
            br.close();
            // Files accumulate on top of the existing lexicon. For example, buildGrammar("a\n")
            // followed by a file with lines b and c sends "a\nb\nc\n" to updateLex.
            mLocalLexicon = mLocalLexicon + buffer.toString();
            updateLex();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * getVoiceResult receives the text joined so far in the session. haveError receives either a
     * startListening return code or a SpeechError code.
     */
    public interface OnGetVoiceResultListener {
        void getVoiceResult(String recogniseResult);

        void haveError(int code);
    }
}
