// Stand-in for the speech cloud SDK's SpeechSynthesizer (com.iflytek.cloud): there is no voice, so
// synthesis writes 0.2 s of silence as a 16 kHz mono 16-bit WAV.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SpeechSynthesizer {
    private static final int SAMPLE_RATE = 16000;
    // Error code for an audio file that could not be written.
    private static final int ERROR_FILE_ACCESS = 20010;
    private Handler handler = new Handler(Looper.getMainLooper());

    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
        SpeechSynthesizer synthesizer = new SpeechSynthesizer();
        if (listener != null) {
            synthesizer.handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(ErrorCode.SUCCESS);
                }
            });
        }
        return synthesizer;
    }

    // No engine to configure.
    public boolean setParameter(String key, String value) {
        return true;
    }

    public int synthesizeToUri(String text, String uri, final SynthesizerListener listener) {
        SpeechError error = null;
        try {
            writeSilence(new File(uri), SAMPLE_RATE / 5);
        } catch (IOException e) {
            e.printStackTrace();
            error = new SpeechError(ERROR_FILE_ACCESS);
        }
        final SpeechError result = error;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onCompleted(result);
            }
        });
        return ErrorCode.SUCCESS;
    }

    // Synthesis finishes inside synthesizeToUri, so nothing is left to stop.
    public void stopSpeaking() {
    }

    private static void writeSilence(File file, int samples) throws IOException {
        file.getParentFile().mkdirs();
        int dataSize = samples * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes()).putInt(dataSize);
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(wav.array());
        } finally {
            out.close();
        }
    }
}
