// Stand-in for the speech cloud SDK's SpeechRecognizer (com.iflytek.cloud): there is no recognition
// engine, so grammar and lexicon calls succeed and every listening session ends with no result.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechRecognizer {
    // Error code for a session that recognised nothing.
    private static final int ERROR_NO_MATCH = 20005;
    // Callbacks come on the main thread, as with the SDK.
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean listening;
    private RecognizerListener recognizerListener;

    private Runnable noResult = new Runnable() {
        @Override
        public void run() {
            listening = false;
            recognizerListener.onError(new SpeechError(ERROR_NO_MATCH));
        }
    };

    // onInit is posted, never called before the caller has the recognizer.
    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (listener != null) {
            recognizer.handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(ErrorCode.SUCCESS);
                }
            });
        }
        return recognizer;
    }

    // No engine to configure.
    public boolean setParameter(String key, String value) {
        return true;
    }

    public int buildGrammar(String grammarType, String grammarContent, final GrammarListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBuildFinish("call", null);
            }
        });
        return ErrorCode.SUCCESS;
    }

    public int updateLexicon(final String lexiconName, String lexiconContent, final LexiconListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLexiconUpdated(lexiconName, null);
            }
        });
        return ErrorCode.SUCCESS;
    }

    public int startListening(RecognizerListener listener) {
        handler.removeCallbacks(noResult);
        recognizerListener = listener;
        listening = true;
        handler.post(noResult);
        return ErrorCode.SUCCESS;
    }

    public boolean isListening() {
        return listening;
    }

    // The session still ends through onError, as a stopped session does.
    public void stopListening() {
        listening = false;
    }

    // A cancelled session reports nothing.
    public void cancel() {
        handler.removeCallbacks(noResult);
        listening = false;
    }
}
