// Stand-in for the question-answer cloud client: the service can't be reached, so every question
// is answered with "" (no answer) and nothing is written to saveFile.
package com.jalrator.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AnswerQuest {
    private OnGetResponseListener listener;
    private Handler handler = new Handler(Looper.getMainLooper());

    public AnswerQuest(Context context, OnGetResponseListener listener, String saveFile) {
        this.listener = listener;
    }

    public void sendMessage(String question) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.getAnswer("");
            }
        });
    }

    public interface OnGetResponseListener {
        void getAnswer(String answer);

        void writeFileOver(boolean isOver);
    }
}
